/*
 * Wraps a latitude and longitude in degrees as GeoAngle values for LatLon, and keeps the height in
 * its own field.
 */
package com.valnozo.lib.geo;

import com.valnozo.geo.GeoAngle;
import com.valnozo.geo.LatLon;

class LatLonHeight extends LatLon {
	double height;

	LatLonHeight(double latitude, double longitude, double h) {
		super(GeoAngle.fromDegrees(latitude), GeoAngle.fromDegrees(longitude));
		height = h;
	}
	
}
