/*
 * Extends the platform Location with an initial bearing, a coordinate midpoint and distance
 * helpers. The distance helpers pass latitudes and longitudes to GeoMath and narrow the result to
 * float. A cache flag and value are copied by copyFrom and marked invalid by set.
 */
package com.valnozo.toolcore.location;

import android.location.Location;

import com.valnozo.toolcore.util.GeoMath;

public class GeoLocation extends Location {

	private static double degToRad = Math.PI/180.0;
	
	private double lastLatitude = 0;
	private double lastLongitude = 0;
	private double lastAltitude = 0;
	private double lastBearing = 0;
	private float lastAccuracy = 0.0f;
	private float lastSpeed = 0.0f;
	private boolean cacheValid = false;
	private double cachedValue = 0;
	
	private final float[] resultBuffer = new float[2];

	public GeoLocation(Location loc) {
		super(loc);
	}

	public GeoLocation(String provider) {
		super(provider);
	}

	public Location copy() {
		return new Location(this);
	}

	// copy from another geo location
	public void copyFrom(GeoLocation other) {
		super.set(other);
		cacheValid = other.cacheValid;
		cachedValue = other.cachedValue;
	}
	
	/**
	 * Marks the cached value invalid whenever the position is replaced through set.
	 */
	@Override
	public void set(Location l) {
		super.set(l);
		cacheValid = false;
	}

	public float distanceInMeters(Location dest) {
		return distanceBetween(this, dest);
	}

	public GeoLocation midpointWith(double lat2, double lon2) {
		return midpoint(this, lat2, lon2);
	}
	
	/**
	 * Averages latitudes and longitudes separately rather than along a great circle, so (10, 20)
	 * and (30, 40) give (20, 30); the result has an empty provider and takes the altitude of l1.
	 */
	public static GeoLocation midpoint(GeoLocation l1, double lat2, double lon2) { // Midpoint of two lat/lon points, altitude taken from the first

		    double MPlat = (l1.getLatitude() + lat2) / 2;
		    
		    double MPlong = (l1.getLongitude() + lon2) / 2;  		    
		    double altitude = l1.getAltitude();
		    
		    GeoLocation loc = new GeoLocation(""); 
		    loc.setLatitude(MPlat);
		    loc.setLongitude(MPlong);
		    loc.setAltitude(altitude);
		    
		    return loc;
    
	}

	public static float distanceBetween(Location l1, Location l2) {
		return (float) GeoMath.distanceBetween(l1.getLatitude(),
				 l1.getLongitude(),  l2.getLatitude(),
				l2.getLongitude());
	}
	
	public static float distanceBetween(double lat1, double lon1, double lat2,
			double lon2) {
		return (float) GeoMath.distanceBetween(lat1, lon1, lat2, lon2);
	}

	/**
	 * Return the initial bearing in degrees from North
	 * 
	 * @param lat2
	 * @param lon2
	 * @return
	 */
	public double bearingToPoint(double lat2, double lon2) {
		double lat1 = getLatitude() * degToRad;
		double lon1 = getLongitude() * degToRad;
		lat2 = lat2 * degToRad;
		lon2 = lon2 * degToRad;

		double dLon = (lon2 - lon1);

		// y and x are the east and north components of the initial great-circle direction from
		// this point toward lat2, lon2.
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
				* Math.cos(lat2) * Math.cos(dLon);

		// atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps that to 0 up
		// to 360, so -90 becomes 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
}
