/*
 * Maps a map-control type code to a new map view, returning null for any code other than 0.
 */
package com.valnozo.core.map;

import android.content.Context;

public class ControlFactory {

	// only map control type 0 is available
	public static MapController create(Context context, int mapControlName) {
		MapController control = null;
		switch (mapControlName) {
		case 0:
			control = new TrackMapView(context);
			break;

		default:
			break;
		}
		return control;
	}
}
