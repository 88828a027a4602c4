/*
 * Provider-neutral map contract: the host forwards lifecycle calls, sets the map type, traffic and
 * a camera listener, draws a track, and shows speed and elevation markers.
 */
package com.valnozo.core.map;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.valnozo.lib.track.Track;
import com.valnozo.toolcore.geometry.NGeoBounds;

public interface INMapView {

	/**
	 * Values for setMapType; implementations translate them to provider map types.
	 */
	int MAP_NONE = 0;
	int MAP_NORMAL = 1;
	int MAP_SATELLITE = 2;
	int MAP_TERRAIN = 3;
	int MAP_HYBRID = 4;

	INMapController getNController();

	View getView();

	int getZoomLevel();
	
	int getMaxZoomLevel();

	/**
	 * The Google implementation returns 1 when the track was drawn and 0 otherwise.
	 */
	int addTrack(Track t);
	
	void removeTrack();

	void onCreate(Bundle savedInstanceState);
	void onDestroy();
	void onLowMemory();
	void onPause();
	void onResume();
	void onSaveInstanceState(Bundle outState);

	void setMapType(int mapType);

	void setTrafficEnabled(boolean enabled);

	void setMapEventsListener(IMapEvents listener);
	void removeMapEventsListener();

	/**
	 * An empty snippet shows the title only.
	 */
	void showSpeedInfo(Location pt, String title, String snippet);
	/**
	 * The same empty-snippet rule applies as in showSpeedInfo.
	 */
	void showElevationInfo(Location pt, String title, String snippet);
	
	NGeoBounds getViewBounds();

}
