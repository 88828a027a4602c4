package com.valnozo.core.map;

import android.location.Location;

import com.valnozo.toolcore.location.Coordinate;

/**
 * Target for position, heading and zoom updates; zoomIn and zoomOut do nothing before a map is set.
 */
public interface NavigationSink {
	boolean zoomOut();
	boolean zoomIn();

	void updateLocation(Location loc, float tilt);
	void updateLocationAccuracy(Location loc, float tilt, float radius);
	void updateBearing(Location loc, float bearing, float tilt);
	void setBounds(Coordinate southwest, Coordinate northeast, boolean animate);
	void setRoute(Coordinate start, Coordinate dest, boolean keepWaypoints);
}
