/*
 * Declares the platform operations whose behaviour differs between the adapter classes, so callers
 * hold one OsAdapter without knowing which variant backs it. In stopForeground a notification id
 * of -1 means there is nothing to cancel, and every implementation shown treats it that way.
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
import android.view.View;

public interface OsAdapter {

	public void startForeground(Service service, NotificationManager nm, int notificationId, Notification notification);
	
	public void stopForeground(Service service, NotificationManager nm, int notificationId);
	
	public void overrideActivityTransition(Activity a, int enterAnim, int exitAnim);
	
	public boolean stopHandlerThread(HandlerThread thread);
	
	public void boundsForIntent(Intent intent, Rect rect);
	
	public void setCarMode(Context context); 
	
	public void resetCarMode(Context context); 
	
	/**
	 * Implementations without UiModeManager support return false.
	 */
	public boolean isCarMode(Context context);
	
	public void setViewLayerType(View view, int layerType);
	
	public boolean isHardwareAccelerated(View view);
	
	public boolean isHardwareAccelerated(Canvas canvas);
	
	/**
	 * Every implementation shown returns 0 when the display cannot be reached.
	 */
	public int getScreenOrientation(Context context);
	
	public void setDimButtons(Activity activity, boolean set);
	
	public void backupData(Context context);
	
	public boolean isGeocoderPresent();
}
