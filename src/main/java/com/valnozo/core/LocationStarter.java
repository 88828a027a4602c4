/*
 * Decides at construction whether location can start: on API 23 and above without a granted
 * fine-location permission, enabled is cleared and start is skipped; otherwise start runs with the
 * activity.
 */
package com.valnozo.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class LocationStarter {

	public boolean enabled = true;

	public LocationStarter(Activity context) {
		if (Build.VERSION.SDK_INT >= 23 &&
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			enabled = false;
		}
		if (enabled) {
			start(context);
		}
	}

	public void start(Activity context) {
	}
}
