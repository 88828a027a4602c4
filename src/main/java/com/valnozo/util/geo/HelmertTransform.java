package com.valnozo.util.geo;

/**
 * A Helmert transform, given by a translation (dx, dy, dz), a scale factor (ds)
 * and rotations (rx, ry, rz), together with the ellipsoid of the datum.
 */
public abstract class HelmertTransform {
	// The name associated with this Helmert transform
	protected String name = "";
	
	// the ellipsoid of the datum
	protected Ellipsoid ellipsoid = null;

	/**
	 * A subclass constructor sets these instance fields. Wgs84Datum sets the translations and
	 * rotations to 0 and ds to 1, which gives the identity transform.
	 */
	protected double dx; // x translation
	protected double dy; // y translation
	protected double dz; // z translation
	protected double ds; // scale factor
	protected double rx; // rotation about x
	protected double ry; // rotation about y
	protected double rz; // rotation about z
	
	/**
	 * A readable String representation of the object.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// ellipsoid stays null until a subclass constructor assigns it. name and ellipsoid
		// belong to each transform, so every instance prints its own values here.
		sb.append(name).append(" ").append(ellipsoid).append(" dx=")
		.append(dx).append(" dy=").append(dy).append(" dz=").append(dz)
		.append(" ds=").append(ds).append(" rx=").append(rx)
		.append(" ry=").append(ry).append(" rz=").append(rz);
		return sb.toString();
	}
}
