/*
 * Reacts to system dock and UI-mode broadcasts. Entering car or desk mode launches the speedometer
 * activity, if the global start-on-dock preference allows it. Undocking, or leaving either mode,
 * sends the app an internal control broadcast carrying the value 2 through the shared
 * sendBroadcast helper.
 */
package com.valnozo.speedometer;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;

public class DockReceiver extends BroadcastReceiver {

	private static String	TAG = "DockReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive: " + intent.toString());
		String act = intent.getAction();
		if (act.equals(Intent.ACTION_DOCK_EVENT)) {
			// A missing dock-state extra defaults to 0, which equals EXTRA_DOCK_STATE_UNDOCKED, so
			// such an intent is handled as an undock.
			int state = intent.getIntExtra("android.intent.extra.DOCK_STATE", 0);
			if (state == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
				sendBroadcast(context, 2);
				return;
			}
		}
		if (UiModeManager.ACTION_ENTER_CAR_MODE.equals(act) || UiModeManager.ACTION_ENTER_DESK_MODE.equals(act)) {
			SharedPreferences pref = ProfileManager.getGlobalSharedPreferences(context);
			if (pref != null) {
				final boolean startOnDock = pref.getBoolean("PREF_START_ON_DOCK", true);
				if (startOnDock) {
					final Intent i = new Intent(context, UlysseSpeedometer.class);
					// A receiver's context has no activity task of its own, so the activity must
					// start in a new one.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("com.valnozo.dockon#", 1);
					Log.d(TAG, "startActivity: " + i.toString());
					context.startActivity(i);
				}
			}			
		} else if (UiModeManager.ACTION_EXIT_CAR_MODE.equals(act) || UiModeManager.ACTION_EXIT_DESK_MODE.equals(act)) {
			sendBroadcast(context, 2);
		}
	}

	// broadcasts a control command with the given state to the app
	private void sendBroadcast(final Context context, final int state) {

		final Intent broadcast = new Intent("com.valnozo.speedometer.action.ACTION_CONTROL");
		broadcast.putExtra("extra", state);
		context.sendBroadcast(broadcast);

	}

}
