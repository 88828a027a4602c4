package com.valnozo.core.map;

import android.location.Location;

import com.valnozo.toolcore.location.Coordinate;

/**
 * Target for position and heading updates; isPaused and isActive report its state to callers.
 */
public interface NavigationSink {
	boolean isPaused();
	boolean isActive();

	void updateLocation(Location loc, float tilt);
	void updateLocationAccuracy(Location loc, float tilt, float radius);
	void updateBearing(Location loc, float bearing, float tilt);
	void setBounds(Coordinate southwest, Coordinate northeast, boolean animate);
	void setRoute(Coordinate start, Coordinate dest, boolean keepWaypoints);
}
