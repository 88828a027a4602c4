package com.valnozo.core.map;

import android.location.Location;

import com.valnozo.toolcore.location.LocationPoint;

/**
 * Target for position and heading updates; isPaused and isActive report its state to callers.
 */
public interface NavigationSink {
	boolean isPaused();
	boolean isActive();

	void updateLocation(Location loc, float avgSpeed);
	void updateLocationAccuracy(Location loc, float accuracy, float bearing);
	void updateBearing(Location loc, float bearing, float bearingAccuracy);
	void updateRoute(LocationPoint start, LocationPoint dest, boolean keepWaypoints);
}
