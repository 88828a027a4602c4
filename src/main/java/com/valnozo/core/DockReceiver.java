/*
 * Watches dock and UI-mode broadcasts. An undock event, or leaving car or desk mode, is turned
 * into an app control broadcast carrying the value 2 under the key "extra". Dock events with any
 * other state send nothing.
 */
package com.valnozo.core;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DockReceiver extends BroadcastReceiver {

	private static String TAG = "DockReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "ActionDockReceiver: "+intent.toString());

		String action = intent.getAction();
		
		if(action.equals("android.intent.action.DOCK_EVENT")) {
			// An intent without a dock-state extra defaults to undocked, so it also triggers the
			// control broadcast.
			int dockState = intent.getIntExtra("android.intent.extra.DOCK_STATE", Intent.EXTRA_DOCK_STATE_UNDOCKED);
			if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED)
				sendControlBroadcast(context, 2);
		} else if (UiModeManager.ACTION_EXIT_CAR_MODE.equals(action) || 
				UiModeManager.ACTION_EXIT_DESK_MODE.equals(action)) {
			sendControlBroadcast(context, 2);
		}
    }
	
	/**
	 * Sends to any receiver registered for the control action. The state travels as an int extra
	 * named "extra".
	 */
	private void sendControlBroadcast(Context context, int state) {
		Intent i = new Intent("com.valnozo.speedometer.action.ACTION_CONTROL");
		i.putExtra("extra", state);
		context.sendBroadcast(i);
	}
	
}
