package com.valnozo.core.overlay;

import android.content.SharedPreferences;

/**
 * One app in the overlay list: which app it is, and where each overlay window sits over it in
 * portrait and landscape. Stored in the profile prefs under a key prefix per entry.
 */
public class AppEntry {

	private static final String[] INT_KEYS = {
		"landAltSize",
		"landAltX",
		"landAltY",
		"landCompassSize",
		"landCompassX",
		"landCompassY",
		"landExtraHeight",
		"landExtraWidth",
		"landParkSize",
		"landParkX",
		"landParkY",
		"landSpeedX",
		"landSpeedY",
		"landToolSize",
		"landTripHeight",
		"landTripWidth",
		"landTripX",
		"landTripY",
		"landWeatherSize",
		"landWeatherX",
		"landWeatherY",
		"portAltSize",
		"portAltX",
		"portAltY",
		"portCompassSize",
		"portCompassX",
		"portCompassY",
		"portExtraHeight",
		"portExtraWidth",
		"portExtraX",
		"portExtraY",
		"portParkSize",
		"portParkX",
		"portParkY",
		"portSpeedX",
		"portSpeedY",
		"portToolSize",
		"portTripHeight",
		"portTripWidth",
		"portTripX",
		"portTripY",
		"portWeatherSize",
		"portWeatherX",
		"portWeatherY"
	};

	public String packageName = null;
	public String className = null;
	public String activityName = null;
	public String label = null;
	public int alpha = 0;

	public int landAltSize = 0;
	public int landAltX = 0;
	public int landAltY = 0;
	public int landCompassSize = 0;
	public int landCompassX = 0;
	public int landCompassY = 0;
	public int landExtraHeight = 0;
	public int landExtraWidth = 0;
	public int landParkSize = 0;
	public int landParkX = 0;
	public int landParkY = 0;
	public int landSpeedX = 0;
	public int landSpeedY = 0;
	public int landToolSize = 0;
	public int landTripHeight = 0;
	public int landTripWidth = 0;
	public int landTripX = 0;
	public int landTripY = 0;
	public int landWeatherSize = 0;
	public int landWeatherX = 0;
	public int landWeatherY = 0;
	public int portAltSize = 0;
	public int portAltX = 0;
	public int portAltY = 0;
	public int portCompassSize = 0;
	public int portCompassX = 0;
	public int portCompassY = 0;
	public int portExtraHeight = 0;
	public int portExtraWidth = 0;
	public int portExtraX = 0;
	public int portExtraY = 0;
	public int portParkSize = 0;
	public int portParkX = 0;
	public int portParkY = 0;
	public int portSpeedX = 0;
	public int portSpeedY = 0;
	public int portToolSize = 0;
	public int portTripHeight = 0;
	public int portTripWidth = 0;
	public int portTripX = 0;
	public int portTripY = 0;
	public int portWeatherSize = 0;
	public int portWeatherX = 0;
	public int portWeatherY = 0;

	private final int screenWidth;
	private final int screenHeight;

	public AppEntry(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		reset();
	}

	/**
	 * False when no entry is stored under the prefix; the fields are left as they were.
	 */
	public boolean load(SharedPreferences prefs, String prefix) {
		String pkg = prefs.getString(prefix + "pkg", null);
		if (pkg == null)
			return false;
		packageName = pkg;
		className = prefs.getString(prefix + "class", className);
		activityName = prefs.getString(prefix + "activity", activityName);
		label = prefs.getString(prefix + "label", label);
		alpha = prefs.getInt(prefix + "alpha", alpha);
		landAltSize = prefs.getInt(prefix + "landAltSize", landAltSize);
		landAltX = prefs.getInt(prefix + "landAltX", landAltX);
		landAltY = prefs.getInt(prefix + "landAltY", landAltY);
		landCompassSize = prefs.getInt(prefix + "landCompassSize", landCompassSize);
		landCompassX = prefs.getInt(prefix + "landCompassX", landCompassX);
		landCompassY = prefs.getInt(prefix + "landCompassY", landCompassY);
		landExtraHeight = prefs.getInt(prefix + "landExtraHeight", landExtraHeight);
		landExtraWidth = prefs.getInt(prefix + "landExtraWidth", landExtraWidth);
		landParkSize = prefs.getInt(prefix + "landParkSize", landParkSize);
		landParkX = prefs.getInt(prefix + "landParkX", landParkX);
		landParkY = prefs.getInt(prefix + "landParkY", landParkY);
		landSpeedX = prefs.getInt(prefix + "landSpeedX", landSpeedX);
		landSpeedY = prefs.getInt(prefix + "landSpeedY", landSpeedY);
		landToolSize = prefs.getInt(prefix + "landToolSize", landToolSize);
		landTripHeight = prefs.getInt(prefix + "landTripHeight", landTripHeight);
		landTripWidth = prefs.getInt(prefix + "landTripWidth", landTripWidth);
		landTripX = prefs.getInt(prefix + "landTripX", landTripX);
		landTripY = prefs.getInt(prefix + "landTripY", landTripY);
		landWeatherSize = prefs.getInt(prefix + "landWeatherSize", landWeatherSize);
		landWeatherX = prefs.getInt(prefix + "landWeatherX", landWeatherX);
		landWeatherY = prefs.getInt(prefix + "landWeatherY", landWeatherY);
		portAltSize = prefs.getInt(prefix + "portAltSize", portAltSize);
		portAltX = prefs.getInt(prefix + "portAltX", portAltX);
		portAltY = prefs.getInt(prefix + "portAltY", portAltY);
		portCompassSize = prefs.getInt(prefix + "portCompassSize", portCompassSize);
		portCompassX = prefs.getInt(prefix + "portCompassX", portCompassX);
		portCompassY = prefs.getInt(prefix + "portCompassY", portCompassY);
		portExtraHeight = prefs.getInt(prefix + "portExtraHeight", portExtraHeight);
		portExtraWidth = prefs.getInt(prefix + "portExtraWidth", portExtraWidth);
		portExtraX = prefs.getInt(prefix + "portExtraX", portExtraX);
		portExtraY = prefs.getInt(prefix + "portExtraY", portExtraY);
		portParkSize = prefs.getInt(prefix + "portParkSize", portParkSize);
		portParkX = prefs.getInt(prefix + "portParkX", portParkX);
		portParkY = prefs.getInt(prefix + "portParkY", portParkY);
		portSpeedX = prefs.getInt(prefix + "portSpeedX", portSpeedX);
		portSpeedY = prefs.getInt(prefix + "portSpeedY", portSpeedY);
		portToolSize = prefs.getInt(prefix + "portToolSize", portToolSize);
		portTripHeight = prefs.getInt(prefix + "portTripHeight", portTripHeight);
		portTripWidth = prefs.getInt(prefix + "portTripWidth", portTripWidth);
		portTripX = prefs.getInt(prefix + "portTripX", portTripX);
		portTripY = prefs.getInt(prefix + "portTripY", portTripY);
		portWeatherSize = prefs.getInt(prefix + "portWeatherSize", portWeatherSize);
		portWeatherX = prefs.getInt(prefix + "portWeatherX", portWeatherX);
		portWeatherY = prefs.getInt(prefix + "portWeatherY", portWeatherY);
		return true;
	}

	public void save(SharedPreferences.Editor editor, String prefix) {
		editor.putString(prefix + "pkg", packageName);
		editor.putString(prefix + "class", className);
		editor.putString(prefix + "activity", activityName);
		editor.putString(prefix + "label", label);
		editor.putInt(prefix + "alpha", alpha);
		editor.putInt(prefix + "landAltSize", landAltSize);
		editor.putInt(prefix + "landAltX", landAltX);
		editor.putInt(prefix + "landAltY", landAltY);
		editor.putInt(prefix + "landCompassSize", landCompassSize);
		editor.putInt(prefix + "landCompassX", landCompassX);
		editor.putInt(prefix + "landCompassY", landCompassY);
		editor.putInt(prefix + "landExtraHeight", landExtraHeight);
		editor.putInt(prefix + "landExtraWidth", landExtraWidth);
		editor.putInt(prefix + "landParkSize", landParkSize);
		editor.putInt(prefix + "landParkX", landParkX);
		editor.putInt(prefix + "landParkY", landParkY);
		editor.putInt(prefix + "landSpeedX", landSpeedX);
		editor.putInt(prefix + "landSpeedY", landSpeedY);
		editor.putInt(prefix + "landToolSize", landToolSize);
		editor.putInt(prefix + "landTripHeight", landTripHeight);
		editor.putInt(prefix + "landTripWidth", landTripWidth);
		editor.putInt(prefix + "landTripX", landTripX);
		editor.putInt(prefix + "landTripY", landTripY);
		editor.putInt(prefix + "landWeatherSize", landWeatherSize);
		editor.putInt(prefix + "landWeatherX", landWeatherX);
		editor.putInt(prefix + "landWeatherY", landWeatherY);
		editor.putInt(prefix + "portAltSize", portAltSize);
		editor.putInt(prefix + "portAltX", portAltX);
		editor.putInt(prefix + "portAltY", portAltY);
		editor.putInt(prefix + "portCompassSize", portCompassSize);
		editor.putInt(prefix + "portCompassX", portCompassX);
		editor.putInt(prefix + "portCompassY", portCompassY);
		editor.putInt(prefix + "portExtraHeight", portExtraHeight);
		editor.putInt(prefix + "portExtraWidth", portExtraWidth);
		editor.putInt(prefix + "portExtraX", portExtraX);
		editor.putInt(prefix + "portExtraY", portExtraY);
		editor.putInt(prefix + "portParkSize", portParkSize);
		editor.putInt(prefix + "portParkX", portParkX);
		editor.putInt(prefix + "portParkY", portParkY);
		editor.putInt(prefix + "portSpeedX", portSpeedX);
		editor.putInt(prefix + "portSpeedY", portSpeedY);
		editor.putInt(prefix + "portToolSize", portToolSize);
		editor.putInt(prefix + "portTripHeight", portTripHeight);
		editor.putInt(prefix + "portTripWidth", portTripWidth);
		editor.putInt(prefix + "portTripX", portTripX);
		editor.putInt(prefix + "portTripY", portTripY);
		editor.putInt(prefix + "portWeatherSize", portWeatherSize);
		editor.putInt(prefix + "portWeatherX", portWeatherX);
		editor.putInt(prefix + "portWeatherY", portWeatherY);
	}

	/**
	 * Takes over the stored state of another entry of the same app.
	 */
	public void update(AppEntry other) {
		packageName = other.packageName;
		className = other.className;
		activityName = other.activityName;
		label = other.label;
		alpha = other.alpha;
		landAltSize = other.landAltSize;
		landAltX = other.landAltX;
		landAltY = other.landAltY;
		landCompassSize = other.landCompassSize;
		landCompassX = other.landCompassX;
		landCompassY = other.landCompassY;
		landExtraHeight = other.landExtraHeight;
		landExtraWidth = other.landExtraWidth;
		landParkSize = other.landParkSize;
		landParkX = other.landParkX;
		landParkY = other.landParkY;
		landSpeedX = other.landSpeedX;
		landSpeedY = other.landSpeedY;
		landToolSize = other.landToolSize;
		landTripHeight = other.landTripHeight;
		landTripWidth = other.landTripWidth;
		landTripX = other.landTripX;
		landTripY = other.landTripY;
		landWeatherSize = other.landWeatherSize;
		landWeatherX = other.landWeatherX;
		landWeatherY = other.landWeatherY;
		portAltSize = other.portAltSize;
		portAltX = other.portAltX;
		portAltY = other.portAltY;
		portCompassSize = other.portCompassSize;
		portCompassX = other.portCompassX;
		portCompassY = other.portCompassY;
		portExtraHeight = other.portExtraHeight;
		portExtraWidth = other.portExtraWidth;
		portExtraX = other.portExtraX;
		portExtraY = other.portExtraY;
		portParkSize = other.portParkSize;
		portParkX = other.portParkX;
		portParkY = other.portParkY;
		portSpeedX = other.portSpeedX;
		portSpeedY = other.portSpeedY;
		portToolSize = other.portToolSize;
		portTripHeight = other.portTripHeight;
		portTripWidth = other.portTripWidth;
		portTripX = other.portTripX;
		portTripY = other.portTripY;
		portWeatherSize = other.portWeatherSize;
		portWeatherX = other.portWeatherX;
		portWeatherY = other.portWeatherY;
	}

	public static void clearPrefs(SharedPreferences.Editor editor, String prefix) {
		editor.remove(prefix + "pkg");
		editor.remove(prefix + "class");
		editor.remove(prefix + "activity");
		editor.remove(prefix + "label");
		editor.remove(prefix + "alpha");
		for (String key : INT_KEYS)
			editor.remove(prefix + key);
	}

	/**
	 * Puts the windows back at their default places, as OverlayManager.layoutAppPositions lays
	 * them out for this screen size: speed and compass on the left, trip and altitude on the right.
	 */
	public void reset() {
		int longSide = Math.max(screenWidth, screenHeight);
		int shortSide = Math.min(screenWidth, screenHeight);
		int size = (int) (0.29166666f * shortSide);

		alpha = 255;
		portToolSize = landToolSize = size;
		portCompassSize = portAltSize = portParkSize = portWeatherSize = size;
		landCompassSize = landAltSize = landParkSize = landWeatherSize = size;
		portTripWidth = portTripHeight = landTripWidth = landTripHeight = size;

		portSpeedX = (int) (0.020f * size);
		portSpeedY = (int) (0.375f * longSide - size / 2);
		portCompassX = portSpeedX;
		portCompassY = (int) (portSpeedY + 1.1f * size);
		portTripX = shortSide - (portSpeedX + size);
		portTripY = portSpeedY;
		portAltX = portTripX;
		portAltY = portCompassY;

		landSpeedX = (int) (0.020f * size);
		landSpeedY = (int) (0.375f * shortSide - size / 2);
		landCompassX = landSpeedX;
		landCompassY = (int) (landSpeedY + 1.1f * size);
		landTripX = longSide - (landSpeedX + size);
		landTripY = landSpeedY;
		landAltX = landTripX;
		landAltY = landCompassY;
	}
}
