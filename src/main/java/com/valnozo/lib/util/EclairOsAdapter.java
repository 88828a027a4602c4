/*
 * Implements OsAdapter by calling Service.startForeground and stopForeground directly, and it
 * applies activity transition overrides and intent source bounds. Car mode, layer types, button
 * dimming and backup do nothing here, and the queries return fixed answers. Like the other
 * implementations it holds no state, so any call order works.
 */
package com.valnozo.lib.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.HandlerThread;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class EclairOsAdapter implements OsAdapter {

	/**
	 * The platform call both marks the service foreground and shows the notification, so no
	 * separate notify is made.
	 */
	@Override
	public void startForeground(Service service, NotificationManager nm, int notificationId, Notification notification) {
		service.startForeground(notificationId, notification);		
	}

	@Override
	public void stopForeground(Service service, NotificationManager nm, int notificationId) {
		// Passes true only when the id is not -1, which removes the foreground notification. With
		// -1 the notification stays up and nothing is cancelled.
		service.stopForeground((notificationId != -1));
		if (notificationId != -1) {
			nm.cancel(notificationId);
		}
	}

	@Override
	public void overrideActivityTransition(Activity a, int enterAnim, int exitAnim) {
		a.overridePendingTransition(enterAnim, exitAnim);
	}

	@Override
	public boolean stopHandlerThread(HandlerThread thread) {
		return false;
	}

	@Override
	public void boundsForIntent(Intent intent, Rect rect) {
		intent.setSourceBounds(rect);
	}

	@Override
	public void setCarMode(Context context) {
	}

	@Override
	public void resetCarMode(Context context) {
	}

	@Override
	public boolean isCarMode(Context context) {
		return false;
	}

	@Override
	public void setViewLayerType(View view, int layerType) {
	}

	@Override
	public boolean isHardwareAccelerated(View view) {
		return false;
	}

	@Override
	public boolean isHardwareAccelerated(Canvas canvas) {
		return false;
	}

	@Override
	public int getScreenOrientation(Context context) {
        int rotation = 0;
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);        
        if (mWindowManager != null) {
        	Display mDisplay = mWindowManager.getDefaultDisplay();
            if (mDisplay != null) {
                rotation = mDisplay.getOrientation();
            }
        }
        return rotation;
	}

	@Override
	public void setDimButtons(Activity activity, boolean set) {
	}

	@Override
	public void backupData(Context context) {
	}

	@Override
	public boolean isGeocoderPresent() {
		return true;
	}

}
