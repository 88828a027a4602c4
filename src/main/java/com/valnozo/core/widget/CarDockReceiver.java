/*
 * Handles a car-dock broadcast by reading the PREF_HANDLE_CARDOCK flag from the current profile.
 * When the flag is off it sets the broadcast result to cancelled; otherwise it only logs.
 */
package com.valnozo.core.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;

public class CarDockReceiver extends BroadcastReceiver {

    private static final String TAG = "CarDockReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		
		// Defaults to true, so with no profile preferences the dock event is accepted.
		boolean useCardock = true;
		
        // check preferences and ignore receiver if needed
        SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(context);
        if (pref != null) {
        	useCardock = pref.getBoolean("PREF_HANDLE_CARDOCK", true);
        }
        
        if (! useCardock) {
        	Log.d(TAG, "ignore CARDOCK");
        	setResultCode(Activity.RESULT_CANCELED);
        } else
        	Log.d(TAG, "use CARDOCK");
	}

}
