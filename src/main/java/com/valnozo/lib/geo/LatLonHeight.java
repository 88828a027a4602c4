package com.valnozo.lib.geo;

/**
 * LatLon plus a height, which convert passes into the OSGB36 datum shift.
 */
class LatLonHeight extends LatLon {
	double height;

	LatLonHeight(double latitude, double longitude, double h) {
		super(latitude, longitude);
		height = h;
	}
	
}
