package com.valnozo.toolcore.util;

import com.valnozo.toolcore.utils.ConstGeo;

/**
 * Great-circle distances on a sphere of the WGS84 equatorial radius, in meters.
 */
public class GeoMath {

	/**
	 * Haversine distance between two points given in degrees.
	 */
	public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
		final double dLat = Math.toRadians(lat2 - lat1);
		final double dLon = Math.toRadians(lon2 - lon1);
		final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return ConstGeo.RADIUS_EARTH_METERS * c;
	}

	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		return distanceBetween(lat1, lon1, lat2, lon2);
	}
}
