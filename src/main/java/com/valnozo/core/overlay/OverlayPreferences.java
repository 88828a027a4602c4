/*
 * Saves a dragged tool's on-screen position and size in the active profile's preferences, inside
 * the entry of the app whose package name matches. Each save method finds that entry, sets the
 * fields for one tool in one orientation, and writes the whole entry back under the key prefix
 * found during the lookup. When there are no active preferences or no matching entry, nothing is
 * written.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnozo.core.preferences.ProfileManager;

public class OverlayPreferences
{
	/**
	 * Scans entry indexes 0 to PREF_APP_OVERLAY_NUM - 1 and returns the first entry whose
	 * packageName matches. On return, sb holds that entry's prefix for the save. A failed load
	 * ends the scan early, and a count of 0 or no match returns null. The same AppEntry object is
	 * reloaded for each index.
	 */
	private static AppEntry findOverlayPrefs(Context context, String packageName, SharedPreferences pref, StringBuilder sb)
	{
		String prefKey = OverlayAppsListActivity.AppListAdapter.prefKeyPrefix();
		int num = pref.getInt("PREF_APP_OVERLAY_NUM", 0);
		
		// find config for this app; on return sb holds its key prefix
		AppEntry entry = new AppEntry(480, 800);
		for (int i=0; i<num; i++){
			sb.setLength(0);
			// Each entry's keys share the list prefix followed by its index and an underscore, so
			// with prefix P, index 2 reads under "P2_".
			sb.append(prefKey).append(i).append('_');
			if (!entry.load(pref, sb.toString()))
				break;
			if (packageName.equals(entry.packageName)) {
				return entry;
			}
		}
		return null;
	}

	public static void saveSpeedPlacement(Context context, String packageName, int x, int y, int size, boolean isPortrait) {
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				// Portrait and landscape placements are kept in separate fields, so saving one
				// orientation leaves the other unchanged.
				if (isPortrait) {
					entry.portSpeedX = x;
					entry.portSpeedY = y;
					entry.portToolSize = size;
				} else {
					entry.landSpeedX = x;
					entry.landSpeedY = y;
					entry.landToolSize = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				// The whole entry is written back under the matched prefix, not only the changed
				// fields. commit writes synchronously, and its result is not checked.
				entry.save(editor, sb.toString());
				editor.commit();
			}
		}
	}
	
	public static void saveCompassPlacement(Context context, String packageName, int x, int y, int size, boolean isPortrait)
	{
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				if (isPortrait) {
					entry.portCompassX = x;
					entry.portCompassY = y;
					entry.portCompassSize = size;
				} else {
					entry.landCompassX = x;
					entry.landCompassY = y;
					entry.landCompassSize = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				entry.save(editor, sb.toString());
				editor.commit();
			}
		}
	}
	
	public static void saveTripPlacement(Context context, String packageName, int x, int y, int size, boolean isPortrait)
	{
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				if (isPortrait) {
					entry.portTripX = x;
					entry.portTripY = y;
					// Trip placements store the single size as both width and height.
					entry.portTripWidth = size;
					entry.portTripHeight = size;
				} else {
					entry.landTripX = x;
					entry.landTripY = y;
					entry.landTripWidth = size;
					entry.landTripHeight = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				entry.save(editor, sb.toString());
				editor.commit();
			}
		}
	}
	
	public static void saveAltitudePlacement(Context context, String packageName, int x, int y, int size, boolean isPortrait)
	{
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				if (isPortrait) {
					entry.portAltX = x;
					entry.portAltY = y;
					entry.portAltSize = size;
				} else {
					entry.landAltX = x;
					entry.landAltY = y;
					entry.landAltSize = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				entry.save(editor, sb.toString());
				editor.commit();
			}
		}
	}
	
	public static void saveParkPlacement(Context context, String packageName, int x, int y, int size, boolean isPortrait)
	{
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				if (isPortrait) {
					entry.portParkX = x;
					entry.portParkY = y;
					entry.portParkSize = size;
				} else {
					entry.landParkX = x;
					entry.landParkY = y;
					entry.landParkSize = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				entry.save(editor, sb.toString());
				editor.commit();
			}
		}
	}
	
	public static void saveWeatherPlacement(Context context, String packageName, int x, int y, int size, boolean isPortrait)
	{
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				if (isPortrait) {
					entry.portWeatherX = x;
					entry.portWeatherY = y;
					entry.portWeatherSize = size;
				} else {
					entry.landWeatherX = x;
					entry.landWeatherY = y;
					entry.landWeatherSize = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				entry.save(editor, sb.toString());
				editor.commit();
			}
		}
	}

}
