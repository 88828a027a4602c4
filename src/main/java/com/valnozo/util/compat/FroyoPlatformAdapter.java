/*
 * Implements CompatApi with framework calls from API level 8. It covers foreground services,
 * activity transitions, intent source bounds, car mode through UiModeManager, display rotation,
 * button brightness and backup notification. The hardware acceleration queries report false, and
 * setLayerType does nothing. ActivityTransitions creates it by name for levels from Froyo up to
 * below Honeycomb.
 */
package com.valnozo.util.compat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.UiModeManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * This is a full implementation of the version 2.2 using android API. 
 * Instantiated by name from ActivityTransitions.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class FroyoPlatformAdapter implements CompatApi{

	public FroyoPlatformAdapter() {
		super();
	}

	@Override
	public void startForeground(Service service, NotificationManager nm, int id, Notification n) {
		service.startForeground(id, n);
	}

	@Override
	public void stopForeground(Service service, NotificationManager nm, int id) {
		boolean removeNotification = false;
		// An id of -1 means there is no notification to remove. Any other id makes stopForeground
		// drop the notification, and nm.cancel then cancels that id as well.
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
		UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager != null) {
			// Switches only when not already in car mode. ENABLE_CAR_MODE_GO_CAR_HOME also asks
			// the system to open the car home screen.
			if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR) {
				uiModeManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
			}
		}
	}

	@Override
	public void disableCarMode(Context context) {
		UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager != null) {
			// A flags value of 0 leaves car mode without asking the system to return to the
			// regular home screen.
			uiModeManager.disableCarMode(0);
		}
	}

	@Override
	public boolean isInCarMode(Context context) {
		UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		// A missing UiModeManager counts as car mode, so callers get true when the service cannot
		// be reached.
		return uiModeManager == null || uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
	}

	@Override
	public void setLayerType(View view, int layerType) {
		// do nothing because froyo does not support HW acceleration
	}

	@Override
	public boolean isViewHardwareAccelerated(View view) {
		// froyo does not support HW acceleration
		return false;
	}

	@Override
	public boolean isCanvasHardwareAccelerated(Canvas canvas) {
		// froyo does not support HW acceleration
		return false;
	}

	@Override
	public int getDisplayRotation(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if(null != wm) {
			Display display = wm.getDefaultDisplay();
			if(null != display) {
				// getRotation returns a Surface.ROTATION_ constant. The fallback 0 below, used
				// when the window service or display is missing, equals ROTATION_0.
				return display.getRotation();				
			}
		}
		return 0;
	}

	@Override
	public void setButtonBrightness(Activity activity, boolean alterMode) {
		Window window = activity.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		if(alterMode) {
			// With alterMode, the button backlight is set fully off.
			lp.buttonBrightness = 0.0f;
		}
		else {
			// a negative value means no override
			lp.buttonBrightness = -1.0f;
		}
		// The changed attributes must be set back on the window to take effect.
		window.setAttributes(lp);
	}

	@Override
	public void notifyBackupDataChanged(Context context) {
		BackupManager bm = new BackupManager(context);
		if(null != bm) {
			// dataChanged only schedules a backup pass for this package; it does not run one now.
			bm.dataChanged();
		}
	}

	@Override
	public boolean isGeocoderPresent() {
		return true;
	}
}
