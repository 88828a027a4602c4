/*
 * Callback interface for layers added through MapController.addLayer, reporting visible-area
 * changes, taps, POI selection and reset.
 */
package com.valnozo.core.map;

import com.valnozo.toolcore.geo.BoundingBox;
import com.valnozo.toolcore.location.GeoPoint;
import com.valnozo.toolcore.poi.PoiItem;

public interface MapLayer {
	void onBoundsChanged(BoundingBox box, float zoom);
	/**
	 * A tap arrives as a geographic center plus a radius, not as a screen point.
	 */
	void onMapTap(GeoPoint center, float radius);
	void onPoiSelected(PoiItem poi);
	void reset();
}
