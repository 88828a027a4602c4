package com.valnozo.geo;

/**
 * The altitude is mutable, but equals and hashCode ignore it.
 */
class LatLonAltitude extends LatLon {
	double altitude;
	
	/**
	 * Constructor expects degrees, not radians
	 */
	LatLonAltitude(double latitude, double longitude, double altitude) 	{
		super(latitude, longitude);
		this.altitude = altitude;
	}
}
