/*
 * Saves overlay positions for a single app into the global shared preferences. Each setter finds
 * that app's indexed entry with findItem, changes one group of fields on it and writes it back
 * under the same key prefix with a synchronous commit. If the preferences are null or no entry
 * matches, nothing is written.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnozo.core.preferences.ProfileManager;

public class OverlayUtils {
	
	/**
	 * Scans the indexed entries up to PREF_APP_OVERLAY_NUM and stops at the first entry that fails
	 * to restore. A match is an exact test on the package. On return, sb holds the matched
	 * entry's key prefix, which callers reuse to save.
	 */
	private static AppOverlayItem findItem(Context context, String pkgName, SharedPreferences pref, StringBuilder sb) {
		String preff = OverlayAppsListActivity.AppListAdapter.prefKeyPrefix();
		// A missing count reads as 0, so the loop does not run and null is returned.
		int nItems = pref.getInt("PREF_APP_OVERLAY_NUM", 0);
		
		// One item instance is reused for every index, with each restore reading into it.
		AppOverlayItem item = new AppOverlayItem();
		for(int i = 0; i < nItems; i++){
			// The buffer is cleared first so it holds only the current key prefix: the shared
			// prefix, the index, then an underscore.
			sb.setLength(0);
			sb.append(preff).append(i).append('_');
			if (item.restoreFromPref(pref, sb.toString())== false){
				break;
			}
			if (item.appPkg.equals(pkgName)) {
				return item;
			}
		}
		return null;
	}
	
	public static void setAppOverlayParams(Context context, String pkgName, int x, int y, int radius, int alpha) {
		SharedPreferences pref = ProfileManager.getGlobalSharedPreferences(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder(); 
			AppOverlayItem item = findItem(context, pkgName, pref, sb);
			if (item != null) {
				item.x = x;
				item.y = y;
				item.alpha = alpha;
				item.radius = radius;

				SharedPreferences.Editor edit = pref.edit();
				item.saveAsPref(edit, sb.toString());
				// commit writes before returning, so callers that read afterwards see the new
				// values.
				edit.commit();
			}
		}
	}

	/**
	 * Writes only the compass fields; alpha is accepted but not stored.
	 */
	public static void setAppCompassOverlayParams(Context context, String pkgName, int x, int y, int radius, int alpha) {
		SharedPreferences pref = ProfileManager.getGlobalSharedPreferences(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder(); 
			AppOverlayItem item = findItem(context, pkgName, pref, sb);
			if (item != null) {
				item.xCompass = x;
				item.yCompass = y;
				item.rCompass = radius;
				SharedPreferences.Editor edit = pref.edit();
				item.saveAsPref(edit, sb.toString());
				edit.commit();
			}
		}
	}

	public static void setAppTripOverlayParams(Context context, String pkgName, int x, int y, int radius, int alpha) {
		SharedPreferences pref = ProfileManager.getGlobalSharedPreferences(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder(); 
			AppOverlayItem item = findItem(context, pkgName, pref, sb);
			if (item != null) {
				item.xTrip = x;
				item.yTrip = y;
				// Width and height both take the radius value.
				item.wTrip = radius;
				item.hTrip = radius;
				SharedPreferences.Editor edit = pref.edit();
				item.saveAsPref(edit, sb.toString());
				edit.commit();
			}
		}
	}

	/**
	 * Writes only the elevation fields; alpha is accepted but not stored.
	 */
	public static void setAppElevationOverlayParams(Context context, String pkgName, int x, int y, int radius, int alpha) {
		SharedPreferences pref = ProfileManager.getGlobalSharedPreferences(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder(); 
			AppOverlayItem item = findItem(context, pkgName, pref, sb);
			if (item != null) {
				item.xElev = x;
				item.yElev = y;
				item.rElev = radius;
				SharedPreferences.Editor edit = pref.edit();
				item.saveAsPref(edit, sb.toString());
				edit.commit();
			}
		}
	}
}
