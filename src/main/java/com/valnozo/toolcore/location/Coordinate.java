/*
 * Read access to a position in degrees and microdegrees, plus distance.
 */
package com.valnozo.toolcore.location;

public interface Coordinate {
	int getLatE6();
	int getLonE6();
	double getLatitude();
	double getLongitude();
	double distanceTo(double lat, double lon);
}
