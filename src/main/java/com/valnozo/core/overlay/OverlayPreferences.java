package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnozo.core.preferences.ProfileManager;

/**
 * Stores indicator placements in the active profile prefs, in slots 0..5 per app entry.
 */
public class OverlayPreferences
{
	/**
	 * Scans the entries in order and stops at the first one that fails to load. On a match, sb
	 * holds that entry's key prefix, so the caller can save it back under the same keys.
	 */
	private static AppEntry findOverlayPrefs(Context context, String packageName, SharedPreferences pref, StringBuilder sb)
	{
		String prefKey = OverlayAppsListActivity.AppListAdapter.prefKeyPrefix();
		int num = pref.getInt("PREF_APP_OVERLAY_NUM", 0);
		
		// find config for this app; on return sb holds its key prefix
		AppEntry entry = new AppEntry(480, 800);
		for (int i=0; i<num; i++){
			sb.setLength(0);
			// Keys take the form prefix + index + '_'. For example, index 3 gives the prefix
			// followed by "3_".
			sb.append(prefKey).append(i).append('_');
			if (!entry.load(pref, sb.toString()))
				break;
			if (entry.packageNames.contains(packageName)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The placement is saved only when prefs exist and an entry lists this package. Otherwise the
	 * call does nothing.
	 */
	public static void saveToolPlacement0(Context context, String packageName, int x, int y, int size, boolean isPortrait) {
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				if (isPortrait) {
					entry.portraitX0 = x;
					entry.portraitY0 = y;
					entry.portraitSize0 = size;
				} else {
					entry.landscapeX0 = x;
					entry.landscapeY0 = y;
					entry.landscapeSize0 = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				entry.save(editor, sb.toString());
				// commit writes synchronously, so the stored placement is current when the method
				// returns.
				editor.commit();
			}
		}
	}
	
	public static void saveToolPlacement1(Context context, String packageName, int x, int y, int size, boolean isPortrait)
	{
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				if (isPortrait) {
					entry.portraitX1 = x;
					entry.portraitY1 = y;
					entry.portraitSize1 = size;
				} else {
					entry.landscapeX1 = x;
					entry.landscapeY1 = y;
					entry.landscapeSize1 = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				entry.save(editor, sb.toString());
				editor.commit();
			}
		}
	}
	
	public static void saveToolPlacement2(Context context, String packageName, int x, int y, int size, boolean isPortrait)
	{
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				if (isPortrait) {
					entry.portraitX2 = x;
					entry.portraitY2 = y;
					entry.portraitSize2 = size;
					// Slot 2 also writes the same size to its mirror field.
					entry.portraitSizeMirror2 = size;
				} else {
					entry.landscapeX2 = x;
					entry.landscapeY2 = y;
					entry.landscapeSize2 = size;
					entry.landscapeSizeMirror2 = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				entry.save(editor, sb.toString());
				editor.commit();
			}
		}
	}
	
	public static void saveToolPlacement3(Context context, String packageName, int x, int y, int size, boolean isPortrait)
	{
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				if (isPortrait) {
					entry.portraitX3 = x;
					entry.portraitY3 = y;
					entry.portraitSize3 = size;
				} else {
					entry.landscapeX3 = x;
					entry.landscapeY3 = y;
					entry.landscapeSize3 = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				entry.save(editor, sb.toString());
				editor.commit();
			}
		}
	}
	
	public static void saveToolPlacement4(Context context, String packageName, int x, int y, int size, boolean isPortrait)
	{
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				if (isPortrait) {
					entry.portraitX4 = x;
					entry.portraitY4 = y;
					entry.portraitSize4 = size;
				} else {
					entry.landscapeX4 = x;
					entry.landscapeY4 = y;
					entry.landscapeSize4 = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				entry.save(editor, sb.toString());
				editor.commit();
			}
		}
	}
	
	public static void saveToolPlacement5(Context context, String packageName, int x, int y, int size, boolean isPortrait)
	{
		SharedPreferences pref = ProfileManager.getActivePrefs(context);
		if (pref != null) {
			StringBuilder sb = new StringBuilder();
			AppEntry entry = findOverlayPrefs(context, packageName, pref, sb);
			if (entry != null) {
				if (isPortrait) {
					entry.portraitX5 = x;
					entry.portraitY5 = y;
					entry.portraitSize5 = size;
				} else {
					entry.landscapeX5 = x;
					entry.landscapeY5 = y;
					entry.landscapeSize5 = size;
				}
				
				// save placement
				SharedPreferences.Editor editor = pref.edit();
				entry.save(editor, sb.toString());
				editor.commit();
			}
		}
	}

}
