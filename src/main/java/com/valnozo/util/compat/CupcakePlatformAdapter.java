package com.valnozo.util.compat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The CupcakePlatformAdapter is the default implementation of the 
 * CompatApi and does its best to cope with what 1.5 lacks.
 *
 */
public class CupcakePlatformAdapter implements CompatApi {

	public CupcakePlatformAdapter() {
		super();
	}

	@Override
	public void startForeground(Service service, NotificationManager nm, int id, Notification n) {
		// Without startForeground, the flag is set by reflection and the notification is posted by
		// hand.
		setForeground(service, true);
		nm.notify(id, n);
	}

	@Override
	public void stopForeground(Service service, NotificationManager nm, int id) {
		setForeground(service, false);
		// -1 means there is no notification to cancel; the foreground flag is cleared either way.
		if (id != -1) nm.cancel(id);
	}

	@Override
	public void overridePendingTransition(Activity activity, int inAnimation, int outAnimation) {
		// Not available on cupcake
	}

	@Override
	public void setSourceBounds(Intent intent, Rect r) {
		// Empty because this is not Eclair
	}

	@Override
	public void enableCarMode(Context context) {
		//Do nothing with cupcake
	}

	@Override
	public void disableCarMode(Context context) {
		//Do nothing with cupcake
	}

	@Override
	public boolean isInCarMode(Context context) {
		//Not with cupcake
		return false;
	}

	@Override
	public void setLayerType(View view, int layerType) {
		// do nothing with cupcake (always software)
	}

	@Override
	public boolean isViewHardwareAccelerated(View view) {
		// cupcake does not support hw acceleration
		return false;
	}

	@Override
	public boolean isCanvasHardwareAccelerated(Canvas canvas) {
		// cupcake does not support hw acceleration
		return false;
	}

	@Override
	public int getDisplayRotation(Context context) {
		// Uses the older getOrientation call. Returns 0 when the window manager or display is
		// unavailable.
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
		//Not with cupcake
	}

	@Override
	public void notifyBackupDataChanged(Context context) {
		//Not in cupcake
	}

	@Override
	public boolean isGeocoderPresent() {
		// Always reports true.
		return true;
	}
	
	// Service.setForeground is called by reflection
	private void setForeground(Service service, boolean enter) {
		try {
			// Looked up by reflection so this class loads even where Service.setForeground is
			// absent. Every failure is only logged and never reaches the caller.
			Method m = Service.class.getMethod("setForeground", boolean.class);
			m.invoke(service, enter);
		} catch (SecurityException e) {
			Log.e("CupcakeOsAdapter", "Unable to set service foreground state", e);
		} catch (NoSuchMethodException e) {
			Log.e("CupcakeOsAdapter", "Unable to set service foreground state", e);
		} catch (IllegalArgumentException e) {
			Log.e("CupcakeOsAdapter", "Unable to set service foreground state", e);
		} catch (IllegalAccessException e) {
			Log.e("CupcakeOsAdapter", "Unable to set service foreground state", e);
		} catch (InvocationTargetException e) {
			Log.e("CupcakeOsAdapter", "Unable to set service foreground state", e);
		}
	}
}
