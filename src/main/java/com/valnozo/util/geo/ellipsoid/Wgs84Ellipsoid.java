package com.valnozo.util.geo.ellipsoid;

import com.valnozo.util.geo.Ellipsoid;

/**
 * World Geodetic System 1984 (WGS 84) reference ellipsoid.
 */
public class Wgs84Ellipsoid extends Ellipsoid {
	/**
	 * Define a WGS 84 reference ellipsoid.
	 */
	public final static Wgs84Ellipsoid WGS84 = new Wgs84Ellipsoid();	

	/**
	 * Creates a reference ellipsoid with the WGS 84 axis values in meters.
	 */
	public Wgs84Ellipsoid() {
		super(6378137.0, 6356752.3142);
	}
}
