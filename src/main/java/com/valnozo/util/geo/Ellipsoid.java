package com.valnozo.util.geo;

/**
 * A reference ellipsoid, given by its semi-major (equatorial) and semi-minor
 * (polar) axes.
 */

public abstract class Ellipsoid {
	/**
	 * Semi-major axis (equatorial) radius.
	 */
	public double semiMajorAxis;

	/**
	 * Semi-minor axis (polar) radius.
	 */
	public double semiMinorAxis;

	/**
	 * Square of eccentricity.
	 */
	public double eccentricitySquared;

	/**
	 * Flattening.
	 */
	public double flattening;

	/**
	 * Constructs a reference ellipsoid.
	 * 
	 * @param semiMajorAxis
	 *            equatorial radius.
	 * @param semiMinorAxis
	 *            polar radius.
	 */
	public Ellipsoid(double semiMajorAxis, double semiMinorAxis) {
		// The derived values below are computed once, here. Assigning the public axis fields later
		// does not update flattening or eccentricitySquared.
		this.semiMajorAxis = semiMajorAxis;
		this.semiMinorAxis = semiMinorAxis;

		double a2 = semiMajorAxis * semiMajorAxis;
		// f = (a - b) / a. For WGS 84: (6378137 - 6356752.3142) / 6378137 ≈ 0.0033528.
		flattening = (semiMajorAxis - semiMinorAxis) / semiMajorAxis;
		// e² = (a² - b²) / a². For WGS 84 this is ≈ 0.00669438. A semi-major axis of 0 gives NaN
		// or infinity here, not an exception.
		eccentricitySquared = (a2 - semiMinorAxis * semiMinorAxis) / a2;
	}

	/**
	 * Return a readable string representation of the object.
	 */
	@Override
	public String toString() {
		return (new StringBuilder()).append("[semi-major axis = ")
				.append(semiMajorAxis).append(", semi-minor axis = ")
				.append(semiMinorAxis).append("]").toString();
	}
}
