/*
 * Callbacks delivering a new Location and a text message.
 */
package com.valnozo.lib;

import android.location.Location;

public interface GpsLocationReceiver {
	void onNewGpsLocation(Location location);
	void onNewGpsLocationAddress(String msg);
}
