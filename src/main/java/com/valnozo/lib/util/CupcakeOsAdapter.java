/*
 * Implements OsAdapter with only the calls this variant supports. Foreground state is toggled
 * through a reflected Service.setForeground call, with a separate notify or cancel after it.
 * Transitions, intent bounds, car mode, layer types, button dimming and backup do nothing, and the
 * queries return fixed answers. The class holds no state beyond its log tag, so callers may use
 * its methods in any order.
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
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CupcakeOsAdapter implements OsAdapter {

	private static final String TAG = "CupcakeOsAdapter";
	
	/**
	 * The service is marked foreground before the notification is posted. The two steps are
	 * independent, so the notification is still posted when the reflected call fails.
	 */
	public void startForeground(Service service, NotificationManager nm, int notificationId, Notification notification) {
		setServiceForeground(service, true);
		nm.notify(notificationId, notification);
	}
	
	/**
	 * An id of -1 means there is no notification to remove, so only the foreground flag is
	 * cleared. Any other id, e.g. 5, also cancels notification 5.
	 */
	public void stopForeground(Service service, NotificationManager nm, int notificationId) {
		setServiceForeground(service, false);
		if (notificationId != -1) {
			nm.cancel(notificationId);
		}
	}
	
	/**
	 * Looks up setForeground(boolean) at run time rather than calling it directly, so the class
	 * loads even where the method is absent. Every lookup or invocation failure is logged and
	 * swallowed, and the method returns normally.
	 */
	private void setServiceForeground(Service service, boolean set) {
        try {
    		Method m = Service.class.getMethod("setForeground", Boolean.TYPE);
			m.invoke(service, set);
		} catch (SecurityException e) {
			Log.e(TAG,"Unable to set service foreground state", e);
		} catch (NoSuchMethodException e) {
			Log.e(TAG,"Unable to set service foreground state", e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG,"Unable to set service foreground state", e);
		} catch (IllegalAccessException e) {
			Log.e(TAG,"Unable to set service foreground state", e);
		} catch (InvocationTargetException e) {
			Log.e(TAG,"Unable to set service foreground state", e);
		}		
	}

	@Override
	public void overrideActivityTransition(Activity a, int enterAnim,
			int exitAnim) {
	}

	@Override
	public boolean stopHandlerThread(HandlerThread thread) {
		return false;
	}

	@Override
	public void boundsForIntent(Intent intent, Rect rect) {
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

	/**
	 * Returns 0 when no window manager or default display is available. Otherwise it returns the
	 * display's getOrientation value.
	 */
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
