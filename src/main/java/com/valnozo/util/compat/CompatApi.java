/*
 * Declares platform operations behind one interface. They cover foreground-service control,
 * activity transitions, intent source bounds, car mode, view layer type, hardware-acceleration
 * queries, display rotation, button brightness, backup notification and geocoder availability.
 * Callers hold a CompatApi and do not call these platform APIs directly.
 */
package com.valnozo.util.compat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public interface CompatApi  {

	void startForeground(Service service, NotificationManager manager, int id, Notification notification);
	void stopForeground(Service service, NotificationManager manager, int id);
	void    overridePendingTransition(Activity activity, int enterAnim, int exitAnim);
	void    setSourceBounds(Intent intent, Rect rect);
	void    enableCarMode(Context context);
	void    disableCarMode(Context context);
	boolean isInCarMode(Context context);
	void    setLayerType(View view, int layerType);
	boolean isGeocoderPresent();
	boolean isCanvasHardwareAccelerated(Canvas canvas);
	boolean isViewHardwareAccelerated(View view);
	int     getDisplayRotation(Context context);
	void    setButtonBrightness(Activity activity, boolean dim);
	void    notifyBackupDataChanged(Context context);
}
