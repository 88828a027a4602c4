/*
 * Returns a new map view for MAP_GOOGLE or MAP_OSM, passing 256 to the OSM constructor; any other
 * value gives null.
 */
package com.valnozo.core.map;

import android.content.Context;

public class MapViewFactory {
	public static final int MAP_GOOGLE = 0;
	public static final int MAP_OSM = 1;
	
	public static INMapView getMap(Context context, int mapType) {
		if (mapType == MAP_GOOGLE) {
			return new GoogleMapViewImpl(context);
		} else if (mapType == MAP_OSM) {
			return new OsmMapViewImpl(context, 256);
		}
		
		return null;
	}

}
