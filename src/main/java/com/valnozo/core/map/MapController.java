package com.valnozo.core.map;

import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.valnozo.toolcore.geo.BoundingBox;
import com.valnozo.toolcore.poi.PoiItem;
import com.valnozo.track.Track;

import java.util.List;

/**
 * Lifecycle methods are called from the host's callbacks of the same name.
 */
public interface MapController {
	void onPause();
	void onResume();
	void onLowMemory();
	void onDestroy();
	
	View getView();
	
	void centerOnLocation(Location loc, boolean keepLevel);
	void showLocation(Location loc, String name, String extra);
	void showInfo(Location loc, String name, String extra);
	void updateAccuracyCircle(PoiItem location);
	void hideAccuracyCircle(PoiItem location);

	BoundingBox getVisibleBounds(); 
	/**
	 * Converts latitude and longitude to a pixel point in the view returned by getView.
	 */
	Point toScreenPoint(double lat, double lng);
	/**
	 * Reads the camera zoom; setMapType takes a map type (1 normal, 2 satellite), not a zoom level.
	 */
	float getZoom();
	void setMapType(int mapType);
	void setMarkers(int poiType, List<PoiItem> points);
	
	void saveState(Bundle bundle);
	void restoreState(Bundle bundle);

	int setTrack(Track track);
	
	void addLayer(MapLayer layer);
	NavigationSink getNavigator();
}
