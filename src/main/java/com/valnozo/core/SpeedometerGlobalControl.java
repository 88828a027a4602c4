/*
 * Holds the broadcast action, extra key and the start and stop values for control broadcasts;
 * subclasses implement onReceive.
 */
package com.valnozo.core;

import android.content.BroadcastReceiver;

public abstract class SpeedometerGlobalControl extends BroadcastReceiver {

	public static final String ACTION_CONTROL = "com.valnozo.speedometer.action.ACTION_CONTROL";
	public static final String EXTRA_STATE = "extra";
	public static final int START_APP = 1;
	public static final int STOP_APP = 2;
}
