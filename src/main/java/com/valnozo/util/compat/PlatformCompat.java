/*
 * Implements CompatApi by calling the platform APIs straight through: Service, Activity, Intent,
 * UiModeManager, View, Canvas, WindowManager, BackupManager and Geocoder. Where a system service
 * lookup returns null, each method falls back to a fixed result or does nothing.
 */
package com.valnozo.util.compat;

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
import android.location.Geocoder;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Class to support different platform solutions.
 */

public class PlatformCompat implements CompatApi {	
	
	/**
	 * Start foreground running for the given service.
	 */
	@Override
	public void startForeground(Service service, NotificationManager manager, int id, Notification notification) {
		// The NotificationManager argument is not used here, because the service posts the
		// notification itself.
		service.startForeground(id, notification);
	}
	
	@Override
	public void stopForeground(Service service, NotificationManager manager, int id) {
		// An id of -1 stops foreground mode but keeps the notification and cancels nothing. Any
		// other id removes it and also cancels that id through the manager, so the manager may be
		// null only when the id is -1.
		service.stopForeground(id != -1);
		if (id != -1)
			manager.cancel(id);
	}
	
	
	
	@Override
    public void	overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
		activity.overridePendingTransition(enterAnim, exitAnim);
    }
	
	@Override
    public void setSourceBounds(Intent intent, Rect rect) {
        intent.setSourceBounds(rect);
    }

	@Override
    public void enableCarMode(Context context) {
		UiModeManager uiManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		// Does nothing when already in car mode. Otherwise it enables car mode with the flag that
		// also starts the car home screen.
		if (uiManager != null && uiManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR)
			uiManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
    }
	
	@Override
    public void disableCarMode(Context context) {
		UiModeManager uiManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		if (uiManager != null)
			uiManager.disableCarMode(0);
    }
	
	@Override
    public boolean isInCarMode(Context context) {
		UiModeManager uiManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		// A missing UiModeManager is reported as car mode, the same as an actual car-mode type.
		if (uiManager == null || uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR)
			return true;
		return false;
    }

	@Override
    public void setLayerType(View view, int layerType) {
    	view.setLayerType(layerType, null);
    }

	@Override
	public boolean isViewHardwareAccelerated(View view) {
		return view.isHardwareAccelerated();
	}
	
	@Override
	public boolean isCanvasHardwareAccelerated(Canvas canvas) {
		return canvas.isHardwareAccelerated();
	}

	@Override
	public int getDisplayRotation(Context context) {
		// Returns 0, the value of no rotation, when the window manager or its default display is
		// unavailable.
		WindowManager winman = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (winman != null) {
			Display display = winman.getDefaultDisplay();
			if (display != null)
				return display.getRotation();
		}
		return 0;
	}
	
	@Override
	public void setButtonBrightness(Activity activity, boolean dim) {
		Window win = activity.getWindow();
	    WindowManager.LayoutParams winParams = win.getAttributes();
	    // A value of 0 turns the button lights off, and -1 drops the override so the system
	    // default applies again.
	    if (dim)
	    	winParams.buttonBrightness = 0f;
	    else
	    	winParams.buttonBrightness = -1f;
	    win.setAttributes(winParams);
	}
	
	@Override
	public void notifyBackupDataChanged(Context context) {
		// Signals the backup service that this app's backup data has changed.
		BackupManager manager = new BackupManager(context);
		if (manager != null) {
			manager.dataChanged();
		}
	}
	

	@Override
	public boolean isGeocoderPresent() {
		return Geocoder.isPresent();
	}
}
