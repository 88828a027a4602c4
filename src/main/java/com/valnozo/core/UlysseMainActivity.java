/*
 * Base activity whose subclasses open a trip meter screen and which exposes a public way to start
 * activities for a result.
 */
package com.valnozo.core;

import android.app.Activity;
import android.content.Intent;

public abstract class UlysseMainActivity extends Activity {

	public abstract void startTripMeterActivity();
	
	public void runActivityForRes(Intent i, int requestCode) {
		startActivityForResult(i, requestCode);
	}
	
}
