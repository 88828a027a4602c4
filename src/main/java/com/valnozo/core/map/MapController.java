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

	BoundingBox getCenter(); 
	/**
	 * Converts latitude and longitude to a pixel point in the view returned by getView.
	 */
	Point toScreenPoint(double lat, double lng);
	/**
	 * Zoom is read as a float but set as an int level, so a fractional zoom cannot be restored
	 * exactly through setZoom.
	 */
	float getZoom();
	void setZoom(int level);
	void setMarkers(int poiType, List<PoiItem> points);
	
	void saveState(Bundle bundle);
	void restoreState(Bundle bundle);

	int setTrack(Track track);
	
	void addLayer(MapLayer layer);
	NavigationSink getNavigator();
}
