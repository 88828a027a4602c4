package com.valnozo.geo;

/**
 * A reference ellipsoid, given by its semi-major (equatorial) and semi-minor (polar) axes in
 * metres. Flattening and eccentricity are derived from the two axes; the third constructor value
 * only documents the shape the subclass was taken from.
 */
public abstract class Ellipsoid {
	public final double semiMajorAxis;
	public final double semiMinorAxis;
	public final double flattening;
	public final double eccentricitySquared;
	public final double eccentricity;

	protected Ellipsoid(double semiMajorAxis, double semiMinorAxis, double shape) {
		this.semiMajorAxis = semiMajorAxis;
		this.semiMinorAxis = semiMinorAxis;
		double a2 = semiMajorAxis * semiMajorAxis;
		flattening = (semiMajorAxis - semiMinorAxis) / semiMajorAxis;
		eccentricitySquared = (a2 - semiMinorAxis * semiMinorAxis) / a2;
		eccentricity = Math.sqrt(eccentricitySquared);
	}
}
