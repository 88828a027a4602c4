/*
 * Represents a point stored as integer microdegrees with an integer altitude. Degrees become
 * microdegrees by multiplying by 1E6 and truncating, and are read back by multiplying by 1E-6.
 * Equality and hashing use all three integers.
 */
package com.valnozo.toolcore.location;

import android.location.Location;

import com.valnozo.toolcore.util.GeoLimits;
import com.valnozo.toolcore.util.GeoMath;

public class GeoPoint implements Coordinate, GeoLimits {
	
	public final int latE6;
	public final int lonE6;
	protected int altitude;
	
	public Object clone() {
		return copy();
	}

	public GeoPoint(int latE6, int lonE6, int altitude) {
		this.latE6 = latE6;
		this.lonE6 = lonE6;
		this.altitude = altitude;
	}

	public GeoPoint(int latE6, int lonE6) {
		this.latE6 = latE6;
		this.lonE6 = lonE6;
	}

	/**
	 * The int cast truncates toward zero, so 12.3456789 degrees is stored as 12345678 and reads
	 * back as 12.345678; altitude stays 0.
	 */
	public GeoPoint(double latitude, double longitude) {
		this.latE6 = (int) (latitude * 1E6);
		this.lonE6 = (int) (longitude * 1E6);
	}

	public GeoPoint(double latitude, double longitude, double alt) {
		this.latE6 = (int) (latitude * 1E6);
		this.lonE6 = (int) (longitude * 1E6);
		this.altitude = (int)alt;
	}
	
	public GeoPoint(Location location) {
		this(location.getLatitude(), location.getLongitude(), location.getAltitude());
	}

	public GeoPoint(GeoPoint other) {
		this.latE6 = other.latE6;
		this.lonE6 = other.lonE6;
		this.altitude = other.altitude;
	}
	
	public int getLonE6() {return lonE6;}
	public int getLatE6() {return latE6;}
	public double getLongitude(){return (lonE6*1.0E-6);}
	public double getLatitude(){return (latE6*1.0E-6);}

	public GeoPoint copy() {
		return new GeoPoint(latE6, lonE6, altitude);
	}

	public String toString(){
		return "" + latE6 + "," + lonE6 + "," + altitude;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj == this)
			return true;

		// Compares exact runtime classes, so a GeoPoint never equals an instance of a subclass
		// such as Track, even at the same position and altitude.
		if (obj.getClass() == this.getClass()) {
			GeoPoint gp = (GeoPoint) obj;
			return (gp.latE6 == latE6 && gp.lonE6 == lonE6 && gp.altitude == altitude);
		}

		return false;
	}

	public int hashCode(){
		return (latE6 * 17 + lonE6) * 37 + altitude;
	}

	/**
	 * The distance is computed by GeoMath from the truncated microdegree position.
	 */
	public double distanceTo(double lat2, double lon2) {
		return (float) GeoMath.distanceBetween(getLatitude(),
				getLongitude(), lat2, lon2);
	}

}
