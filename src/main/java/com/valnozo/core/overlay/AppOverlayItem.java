/*
 * Holds the screen layout of one app's overlay: the speedometer circle, the compass and elevation
 * circles, the trip box, visibility flags and the speedometer action. All of it is stored in
 * SharedPreferences under keys made by prefixing an item id to fixed suffixes. saveAsPref writes
 * every key, clearPref removes the same set, and restoreFromPref reads them back, keeping the
 * current field values where a key is absent. Data saved with version 1 has no positions for the
 * other tools, so they are rebuilt around the speedometer circle.
 */
package com.valnozo.core.overlay;

import android.content.SharedPreferences;

/**
 * class holds data of one app overlay item
 * 
 */
public class AppOverlayItem {
	// serialization constants
	public static final String PREF_APP_OVERLAY_NUM	= "PREF_APP_OVERLAY_NUM";
	public static final String PREF_APP_CLASS	= "_app_class";
	public static final String PREF_APP_PKG	= "_app_pkg";
	public static final String PREF_APP_NAME	= "_app_name";
	public static final String PREF_VERSION	= "_ver";
	public static final String PREF_XPOS		= "_x";
	public static final String PREF_YPOS		= "_y";
	public static final String PREF_RADIUS		= "_radius";
	public static final String PREF_ALPHA		= "_alpha";


	//version 2 constants
	public static final String PREF_COMPASS_XPOS = "_x_cmp";
	public static final String PREF_COMPASS_YPOS = "_y_cmp";
	public static final String PREF_COMPASS_RADIUS = "_radius_cmp";

	public static final String PREF_TRIP_XPOS = "_x_trip";
	public static final String PREF_TRIP_YPOS = "_y_trip";
	public static final String PREF_TRIP_WIDTH = "_trip_w";
	public static final String PREF_TRIP_HEIGHT = "_trip_h";

	public static final String PREF_ELEV_XPOS = "_x_elev";
	public static final String PREF_ELEV_YPOS = "_y_elev";
	public static final String PREF_ELEV_RADIUS = "_radius_elev";

	// which tools are shown, and the speedometer's touch action
	public static final String PREF_SHOW_SPEEDO = "_show_speedo";
	public static final String PREF_SHOW_COMPASS = "_show_cmp";
	public static final String PREF_SHOW_ELEV = "_show_elev";
	public static final String PREF_SHOW_TRIP = "_show_trip";
	public static final String PREF_ACT_SPEEDO = "_act_speedo";

	/**
	 * Written with every save. restoreFromPref also uses it as the version assumed when none is
	 * stored.
	 */
	public final int VERSION = 2;
	
	public String appClass;
	public String appPkg;
	public String appName;
	public int x = 0;
	public int y = 0;
	public int radius = 10;
	public int alpha = 128;

	public int xCompass = 0;
	public int yCompass = 10;
	public int rCompass = 10;
	
	public int xTrip = 10;
	public int yTrip = 0;
	public int wTrip = 50;
	public int hTrip = 20;
	
	public int xElev = 0;
	public int yElev = 10;
	public int rElev = 10;

	public boolean isSpeedo = true;
	public boolean isCompass = true;
	public boolean isElev = true;
	public boolean isTrip = true;
	public int actSpeedo = 0;

	public AppOverlayItem() {
	}

	/**
	 * Default layout for a screen: the speedometer at the left edge, 0.375 down the screen, with
	 * the other tools placed 1.5 radii from it as for version 1 data.
	 */
	public AppOverlayItem(int screenWidth, int screenHeight) {
		// E.g. a 1080x1920 screen gives radius 157 (float math, truncated), x 157 and y 720, which
		// puts the compass at x 392 and the trip box at y 955.
		radius = (int) (0.29166666f * Math.min(screenWidth, screenHeight) / 2);
		x = radius;
		y = (int) (0.375f * screenHeight);

		xCompass = x + radius + radius/2;
		yCompass = y;
		rCompass = radius;
		xTrip = x;
		yTrip = y + radius + radius/2;
		wTrip = radius;
		hTrip = radius;
		xElev = x + radius + radius/2;
		yElev = y + radius + radius/2;
		rElev = radius;
	}

	/**
	 * Save state to shared preference editor
	 * 
	 * @param edit
	 *            editor interface
	 * @param oid
	 *            key of AppOverlayItem
	 */
	public void saveAsPref(SharedPreferences.Editor edit,
			String oid) {

		// Only stages values in the editor, and a null editor is ignored; nothing is stored until
		// the caller commits or applies it.
		if (edit != null) {

			edit.putInt(oid + PREF_VERSION, VERSION);

			edit.putString(oid + PREF_APP_CLASS, appClass);
			edit.putString(oid + PREF_APP_PKG, appPkg);
			edit.putString(oid + PREF_APP_NAME, appName);
			edit.putInt(oid + PREF_XPOS, x);
			edit.putInt(oid + PREF_YPOS, y);
			edit.putInt(oid + PREF_RADIUS, radius);
			edit.putInt(oid + PREF_ALPHA, alpha);

			// version 2 data begin

			edit.putInt(oid + PREF_COMPASS_XPOS, xCompass);
			edit.putInt(oid + PREF_COMPASS_YPOS, yCompass);
			edit.putInt(oid + PREF_COMPASS_RADIUS, rCompass);

			edit.putInt(oid + PREF_TRIP_XPOS, xTrip);
			edit.putInt(oid + PREF_TRIP_YPOS, yTrip);
			edit.putInt(oid + PREF_TRIP_WIDTH, wTrip);
			edit.putInt(oid + PREF_TRIP_HEIGHT, hTrip);
			
			
			edit.putInt(oid + PREF_ELEV_XPOS, xElev);
			edit.putInt(oid + PREF_ELEV_YPOS, yElev);
			edit.putInt(oid + PREF_ELEV_RADIUS, rElev);

			// version 2 data end

			edit.putBoolean(oid + PREF_SHOW_SPEEDO, isSpeedo);
			edit.putBoolean(oid + PREF_SHOW_COMPASS, isCompass);
			edit.putBoolean(oid + PREF_SHOW_ELEV, isElev);
			edit.putBoolean(oid + PREF_SHOW_TRIP, isTrip);
			edit.putInt(oid + PREF_ACT_SPEEDO, actSpeedo);
			
		}
	}


	/**
	 * Removes exactly the keys saveAsPref writes for this id, so a reused id cannot pick up
	 * earlier values.
	 */
	public static void clearPref(SharedPreferences.Editor edit, String oid) {

		if (edit != null) {

			edit.remove(oid + PREF_VERSION);

			edit.remove(oid + PREF_APP_CLASS);
			edit.remove(oid + PREF_APP_PKG);
			edit.remove(oid + PREF_APP_NAME);
			edit.remove(oid + PREF_XPOS);
			edit.remove(oid + PREF_YPOS);
			edit.remove(oid + PREF_RADIUS);
			edit.remove(oid + PREF_ALPHA);
			
			// version 2
			edit.remove(oid + PREF_COMPASS_XPOS);
			edit.remove(oid + PREF_COMPASS_YPOS);
			edit.remove(oid + PREF_COMPASS_RADIUS);

			edit.remove(oid + PREF_TRIP_XPOS);
			edit.remove(oid + PREF_TRIP_YPOS);
			edit.remove(oid + PREF_TRIP_WIDTH);
			edit.remove(oid + PREF_TRIP_HEIGHT);

			edit.remove(oid + PREF_ELEV_XPOS);
			edit.remove(oid + PREF_ELEV_YPOS);
			edit.remove(oid + PREF_ELEV_RADIUS);

			edit.remove(oid + PREF_SHOW_SPEEDO);
			edit.remove(oid + PREF_SHOW_COMPASS);
			edit.remove(oid + PREF_SHOW_ELEV);
			edit.remove(oid + PREF_SHOW_TRIP);
			edit.remove(oid + PREF_ACT_SPEEDO);
		}
	}

	/**
	 * Restore AppOverelayItem contents from shared preferences
	 * 
	 * @param pref
	 *            shared preferences
	 * @param oid
	 *            key of AppoverlayItem
	 * @return always true
	 */
	public boolean restoreFromPref(SharedPreferences pref, String oid) {
		// Unlike the editor in saveAsPref, pref must not be null. An item with no stored version
		// is read as version 2, and each missing key keeps its current field value.
		int ver = pref.getInt(oid + PREF_VERSION, VERSION);

		appClass = pref.getString(oid + PREF_APP_CLASS, appClass);
		appPkg = pref.getString(oid + PREF_APP_PKG, appPkg);
		appName = pref.getString(oid + PREF_APP_NAME, appName);
		x = pref.getInt(oid + PREF_XPOS, x);
		y = pref.getInt(oid + PREF_YPOS, y);
		radius = pref.getInt(oid + PREF_RADIUS, radius);
		alpha = pref.getInt(oid + PREF_ALPHA, alpha);
		isSpeedo = pref.getBoolean(oid + PREF_SHOW_SPEEDO, isSpeedo);
		isCompass = pref.getBoolean(oid + PREF_SHOW_COMPASS, isCompass);
		isElev = pref.getBoolean(oid + PREF_SHOW_ELEV, isElev);
		isTrip = pref.getBoolean(oid + PREF_SHOW_TRIP, isTrip);
		actSpeedo = pref.getInt(oid + PREF_ACT_SPEEDO, actSpeedo);

		if (ver > 1) {
			// read from second version

			xCompass = pref.getInt(oid + PREF_COMPASS_XPOS, xCompass);
			yCompass = pref.getInt(oid + PREF_COMPASS_YPOS, yCompass);
			rCompass = pref.getInt(oid + PREF_COMPASS_RADIUS, rCompass);

			xTrip = pref.getInt(oid + PREF_TRIP_XPOS, xTrip);
			yTrip = pref.getInt(oid + PREF_TRIP_YPOS, yTrip);
			wTrip = pref.getInt(oid + PREF_TRIP_WIDTH, wTrip);
			hTrip = pref.getInt(oid + PREF_TRIP_HEIGHT, hTrip);

			xElev = pref.getInt(oid + PREF_ELEV_XPOS, xElev);
			yElev = pref.getInt(oid + PREF_ELEV_YPOS, yElev);
			rElev = pref.getInt(oid + PREF_ELEV_RADIUS, rElev);
		} else {
			// Version-1 layout: integer radius/2 makes the offset 1.5 radii rounded down, e.g.
			// radius 157 gives 157 + 78 = 235.
			xCompass = x + radius + radius/2;
			yCompass = y;
			rCompass = radius;

			xTrip = x;
			yTrip = y + radius + radius/2;
			wTrip = radius;
			hTrip = radius;
			
			xElev = x + radius + radius/2;
			yElev = y + radius + radius/2;
			rElev = radius;
		}
		
		return true;
	}	
}
