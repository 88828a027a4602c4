/*
 * Implements OsAdapter with the fullest set of direct platform calls. Besides foreground services,
 * transitions, intent bounds, car mode, button dimming and backup, it sets view layer types and
 * reports hardware acceleration for views and canvases. It also asks Geocoder whether a geocoding
 * backend exists. Each method is stateless and fetches any system service per call, so callers may
 * use them in any order.
 */
package com.valnozo.lib.util;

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
import android.os.HandlerThread;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class HoneycombOsAdapter implements OsAdapter {

	@Override
	public void startForeground(Service service, NotificationManager nm, int notificationId, Notification notification) {
		service.startForeground(notificationId, notification);		
	}

	@Override
	public void stopForeground(Service service, NotificationManager nm, int notificationId) {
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
		UiModeManager mManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		if (mManager != null) {
			int mode = mManager.getCurrentModeType();
			// Does nothing when the device is already in car mode. Otherwise the GO_CAR_HOME flag
			// also asks the system to launch the car home screen.
			if (mode != Configuration.UI_MODE_TYPE_CAR)
				mManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
		}
	}

	@Override
	public void resetCarMode(Context context) {
		UiModeManager mManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		if (mManager != null) {
			// Flag 0 leaves car mode with no extra behaviour.
			mManager.disableCarMode(0);
		}
	}

	@Override
	public boolean isCarMode(Context context) {
		// Starts as true, so car mode is reported when UiModeManager is unavailable.
		boolean res = true;
		UiModeManager mManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		if (mManager != null) {
			int mode = mManager.getCurrentModeType();
			res = (mode == Configuration.UI_MODE_TYPE_CAR);
		}
		return res;
	}

	@Override
	public void setViewLayerType(View view, int layerType) {
		// No Paint is supplied for compositing the layer.
		view.setLayerType(layerType, null);
	}

	@Override
	public boolean isHardwareAccelerated(View view) {
		// Reflects whether the view is attached to a hardware-accelerated window, so a detached
		// view reports false.
		return view.isHardwareAccelerated();
	}

	@Override
	public boolean isHardwareAccelerated(Canvas canvas) {
		// A canvas backed by a software Bitmap reports false even inside an accelerated window.
		return canvas.isHardwareAccelerated();
	}

	@Override
	public int getScreenOrientation(Context context) {
        int rotation = 0;
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);        
        if (mWindowManager != null) {
        	Display mDisplay = mWindowManager.getDefaultDisplay();
            if (mDisplay != null) {
                // getRotation yields one of the Surface.ROTATION_* values. The result stays 0 when
                // the window manager or display is missing.
                rotation = mDisplay.getRotation();
            }
        }
        return rotation;
	}

	@Override
	public void setDimButtons(Activity activity, boolean set) {
		Window win = activity.getWindow();
		LayoutParams winParams = win.getAttributes();
		// A value of 0 turns the button backlight fully off, while BRIGHTNESS_OVERRIDE_NONE hands
		// control back to the system.
		if (set)
			winParams.buttonBrightness = 0;
		else
			winParams.buttonBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		// The changed params only apply once they are written back to the window.
		win.setAttributes(winParams);
	}

	@Override
	public void backupData(Context context) { 
		// Tells the backup service that this app's data changed, so a backup gets scheduled rather
		// than run at once.
		BackupManager bm = new BackupManager(context);
		if (bm != null)
			bm.dataChanged();
	}

	@Override
	public boolean isGeocoderPresent() {
		// Checks for an installed geocoding backend instead of assuming one, unlike the other
		// implementations.
		return Geocoder.isPresent();
	}

}
