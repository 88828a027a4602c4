/*
 * Holds the apps that overlays may appear over, as AppEntry items kept unique by package name
 * because add skips repeats. update rebuilds the list from a JSON array stored under
 * OVERLAY_APP_ITEMS in the default preferences. If that gives nothing, it reads numbered entries
 * from the app preferences and merges matching numbered entries from the default preferences into
 * them. It then puts a default maps entry first if none exists. saveItems writes the whole list
 * back as JSON under the same key.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.valnozo.core.preferences.AppPreferences;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class OverlayAppsList extends ArrayList<AppEntry> {
	private final Context mContext;

	private AppEntry googleNavItem = null;



	public OverlayAppsList(Context context) {
		mContext = context;
	}

	/**
	 * Has a side effect: a matching entry with no activity name gets a default one filled in.
	 */
	private boolean isMapsFound() {
		for (AppEntry item: this) {
			if (item.packageName.contentEquals("com.google.android.apps.maps")) {
				if (item.activityName == null)
					item.activityName = "com.google.android.maps.MapsActivity";
				return true;
			}
		}

		return false;
	}


	/**
	 * Entries live under keys built from getPrefKey plus an index, for example ovrl_app_0_ and
	 * ovrl_app_1_ when the count is 2. Reading stops at the first entry whose load fails, so later
	 * indexes are not read. With addToEmptyList false, loaded entries only update items with the
	 * same package name, and entries with no match are dropped.
	 */
	private void readItems(int screenWidth, int screenHeight, SharedPreferences prefs, boolean addToEmptyList) {
		String prefBaseName = getPrefKey();

		int itemNum = prefs.getInt("PREF_APP_OVERLAY_NUM", 0);
		StringBuilder name = new StringBuilder();

		if (addToEmptyList)
			clear();

		for (int i = 0; i < itemNum; i++) {
			name.setLength(0);
			name.append(prefBaseName).append(i).append('_');

			AppEntry app = new AppEntry(screenWidth, screenHeight);
			if (app.load(prefs, name.toString())) {
				if (addToEmptyList)
					add(app);
				else {
					// merge new properties into item with the same package name
					for (AppEntry item : this) {
						if (item.packageName.contentEquals(app.packageName))
							item.update(app);
					}
				}
			} else
				break;
		}

	}

	/**
	 * Each entry removes at most the first item sharing its package name. The break is required
	 * because the for-each iterator would throw on its next step after a removal.
	 */
	public void delete(List<AppEntry> appsToDelete) {

		for (AppEntry appToDelete: appsToDelete) {
			int i = 0;
			for (AppEntry item: this) {
				if (appToDelete.packageName.contentEquals(item.packageName)) {
					remove(i);
					break;
				}
				
				i++;
			}			
		}
	}


	public void saveItems() {
		SharedPreferences prefs = AppPreferences.getDefaultPrefs(mContext);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				Gson gson = new Gson();
				// Gson serializes the typed array, which is the form update reads back as
				// AppEntry[].
				String json = gson.toJson(toArray(new AppEntry[size()]));
				editor.putString("OVERLAY_APP_ITEMS", json);
				// commit writes synchronously, so the stored JSON is in place when this returns.
				editor.commit();
			}
		}
	}


	/**
	 * The screen size is only used to construct AppEntry objects in the fallback read.
	 */
	public void update() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		if (googleNavItem != null)
			googleNavItem.packageName = "com.google.android.apps.maps";
		
		clear();


		boolean itemsLoaded = false;

		SharedPreferences prefs = AppPreferences.getDefaultPrefs(mContext);

		if (prefs != null) {
			String json = prefs.getString("OVERLAY_APP_ITEMS", "");
			// Skips the empty default, so a missing key falls through to the preference fallback.
			if (json.length() > 1) {
				Gson gson = new Gson();
				try {
					// Items go through the overridden add, so duplicate package names in the JSON
					// are dropped. If parsing fails, or the JSON yields null so the loop throws,
					// the error is caught and itemsLoaded stays false, which starts the fallback
					// read.
					AppEntry[] items = gson.fromJson(json, AppEntry[].class);
					for (AppEntry app: items)
						add(app);
					itemsLoaded = true;
				} catch (Exception e) {
					Log.e("OverlayAppList", e.getMessage());
				}
			}
		}


        if (!itemsLoaded) {
			// no stored JSON list: read the items from the app preferences
			SharedPreferences prefs2 = AppPreferences.getAppPreferences(mContext);
			if (prefs2 != null) {
				readItems(screenWidth, screenHeight, prefs2, true);
			}

			// merge properties stored in the overlay preferences into those items
			prefs = AppPreferences.getDefaultPrefs(mContext);
			if (prefs != null) {
				readItems(screenWidth, screenHeight, prefs, false);
			}
		}


		if (this.size() == 0 || !isMapsFound()) {
			AppEntry mapsItem = OverlayManager.createDefaultMapsApp(mContext);
			if (mapsItem != null) {
				// The index form of add is not overridden, so this insert bypasses the duplicate
				// check and places the maps entry at the top.
				add(0, mapsItem);
			}
		}

	}


	public void updateItem(AppEntry item) {
		for (AppEntry app: this) {
			if (app.packageName.contentEquals(item.packageName)) {
				app.update(item);
			}
		}
	}

	public void updateList(OverlayAppsList updatedList) {
		clear();
		this.addAll(updatedList);
	}



	/**
	 * Returns true even when the item is skipped, so callers cannot tell a duplicate from a real
	 * insert.
	 */
	@Override
	public boolean add(AppEntry app) {
		// skip items with the same package name
		for (AppEntry item: this) {
			if (app.packageName.contentEquals(item.packageName)) {
				return true;
			}
		}
				
		return super.add(app);
	}


	static String getPrefKey() {
		return "ovrl_app_";
	}

}
