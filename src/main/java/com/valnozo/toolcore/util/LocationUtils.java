/*
 * Gets the newest cached fix from the system location service, preferring the GPS provider and
 * falling back to the network provider; returns null when neither has one.
 */
package com.valnozo.toolcore.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {

	// return last location found
	public static Location findLastKnownLocation(Context context) {
		Location outLoc = null;
		
		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// first get lat/lon coordinates
		outLoc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(outLoc == null)
			outLoc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		return outLoc;
	}
}
