package com.valnozo.core.map;

import com.valnozo.toolcore.geo.GeoPoint;
import com.valnozo.toolcore.location.LocationPoint;
import com.valnozo.toolcore.poi.PointOfInterest;

/**
 * Receives location, viewport and POI updates from the map; reset should drop state built from
 * earlier calls.
 */
public interface MapLayer {
	void updateLocation(LocationPoint loc, float bearing);
	void updateBounds(GeoPoint bounds, float zoom);
	void addPoi(PointOfInterest at);
	void reset();
}
