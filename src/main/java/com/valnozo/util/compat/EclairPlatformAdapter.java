package com.valnozo.util.compat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * This is a full implementation of the version 2.1 using android API. 
 * Instantiated by name from ActivityTransitions.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class EclairPlatformAdapter implements CompatApi{

	/**
	 * Chosen by ActivityTransitions for API levels 5 to 7, from ECLAIR up to before FROYO. The
	 * platform posts the notification itself here.
	 */
	@Override
	public void startForeground(Service service, NotificationManager nm, int id, Notification n) {
		service.startForeground(id, n);
	}

	@Override
	public void stopForeground(Service service, NotificationManager nm, int id) {
		boolean removeNotification = false;
		// An id of -1 keeps the notification. Any other id removes it with stopForeground(true)
		// and also cancels it through nm.
		if (id != -1) {
			removeNotification = true;
		}
		service.stopForeground(removeNotification);
		if (removeNotification) {
			nm.cancel(id);
		}
	}

	@Override
	public void overridePendingTransition(Activity activity, int inAnimation, int outAnimation) {
		activity.overridePendingTransition(inAnimation, outAnimation);
	}

	@Override
	public void setSourceBounds(Intent intent, Rect r) {
		intent.setSourceBounds(r);
	}

	@Override
	public void enableCarMode(Context context) {
		//Not in eclair
	}

	@Override
	public void disableCarMode(Context context) {
		//Not in eclair
	}

	@Override
	public boolean isInCarMode(Context context) {
		//Not in eclair
		return false;
	}

	@Override
	public void setLayerType(View view, int layerType) {
		// do nothing because eclair does not support HW acceleration
	}

	@Override
	public boolean isViewHardwareAccelerated(View view) {
		// eclair does not support HW acceleration
		return false;
	}

	@Override
	public boolean isCanvasHardwareAccelerated(Canvas canvas) {
		// eclair does not support HW acceleration
		return false;
	}

	@Override
	public int getDisplayRotation(Context context) {
		// getOrientation is used here, not getRotation. Returns 0 when no window manager or
		// display is available.
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if(null != wm) {
			Display display = wm.getDefaultDisplay();
			if(null != display) {
				return display.getOrientation();				
			}
		}
		return 0;
	}

	@Override
	public void setButtonBrightness(Activity activity, boolean alterMode) {
		//Not in eclair
	}

	@Override
	public void notifyBackupDataChanged(Context context) {
		//Not with eclair
	}

	@Override
	public boolean isGeocoderPresent() {
		// Always reports true.
		return true;
	}
}
