/*
 * Holds an immutable angle with degrees and radians both fixed at creation by fromDegrees or
 * fromRadians, so neither is recomputed later. Ordering, equality and hashing look only at
 * degrees. Comparing with null logs a debug message and throws IllegalArgumentException.
 */
package com.valnozo.geo;

import android.util.Log;

public class GeoAngle implements Comparable {

	public static final GeoAngle ZERO = fromDegrees(0.);
	public static final GeoAngle QUARTER_TURN_NORTH = fromDegrees(+90.0);
	public static final GeoAngle QUARTER_TURN_SOUTH = fromDegrees(-90.0);
	public static final GeoAngle HALF_TURN = fromDegrees(+180.);
	public static final GeoAngle NEG_HALF_TURN = fromDegrees(-180.);
	public static final GeoAngle FULL_TURN = fromDegrees(+360.);
	public static final GeoAngle NEG_FULL_TURN = fromDegrees(-360.);
	public static final GeoAngle ONE_ARCMINUTE = fromDegrees(1.0 / 60.);
	public static final GeoAngle ONE_ARCSECOND = fromDegrees(1.0 / 3600.0);

	public final double degrees;
	public final double radians;
	
	public static GeoAngle fromDegrees(double degrees) {
		return new GeoAngle(degrees, Math.PI/180. * degrees);
	}

	public static GeoAngle fromRadians(double radians) {
		return new GeoAngle(180./Math.PI * radians, radians);
	}
	
	public final double getDegrees() {
		return degrees;
	}
	
	/**
	 * A non-GeoAngle argument fails the cast with ClassCastException.
	 */
	public int compareTo(Object arg0) {
		return compareValue((GeoAngle) arg0);
	}

	public final int compareValue(GeoAngle angle) {
		if (angle == null) {
			Log.d("GeoAngle", "GeoAngle.compareTo.NullPointer: angle");
			throw new IllegalArgumentException("GeoAngle.compareTo.NullPointer: angle");
		}
		
		// A NaN angle compares as 0 against anything, since both tests are false.
		return (degrees < angle.getDegrees()) ? -1 : (degrees > angle.getDegrees()) ? 1 : 0;
	}
	
	public final String toString() {
		return Double.toString(degrees) + "\u00b0";
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GeoAngle geoAngle = (GeoAngle) o;

		// Double != makes 0.0 equal -0.0 and NaN unequal to itself.
		if (geoAngle.degrees != degrees) return false;

		return true;
	}

	public int hashCode() {
		// Both +0.0 and -0.0 hash to 0, matching equals, which treats them as equal.
		long temp = degrees != +0.0d ? Double.doubleToLongBits(degrees) : 0L;
		return (int) (temp ^ (temp >>> 32));
	}
	

	private GeoAngle(double degrees, double radians) {
		this.degrees = degrees;
		this.radians = radians;
	}
}
