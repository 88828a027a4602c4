package com.valnozo.core.tools;

import android.content.SharedPreferences;

import com.valnozo.core.content.SpeedLimit;

import java.util.ArrayList;
import java.util.Iterator;

public class SpeedLimitsUtils {

	/**
	 * Returns a SpeedLimit if current speed matches it or null
	 * @param limits
	 * @param speed
	 * @return SpeedLimit
	 */
	public static SpeedLimit findLimit(ArrayList<SpeedLimit> limits, int speed) {
		// The counter is not used for the result.
		int i = 0;
		Iterator<SpeedLimit> iter = limits.iterator();
		SpeedLimit limit;
		while (iter.hasNext()) {
			limit = iter.next();
			if (limit.isHit(speed)) {
				return limit;
			}
			++i;
		}
		return null;
	}
	
	/**
	 * Returns limit seen between old and current speed, or null if not seen
	 * @param limits
	 * @param fromSpeed
	 * @param toSpeed
	 * @return SpeedLimit
	 */
	public static SpeedLimit findLimit(ArrayList<SpeedLimit> limits, int fromSpeed, int toSpeed) {
		int i = 0;
		Iterator<SpeedLimit> iter = limits.iterator();
		SpeedLimit limit;
		while (iter.hasNext()) {
			limit = iter.next();
			if (limit.isHit(fromSpeed, toSpeed)) {
				return limit;
			}
			++i;
		}
		return null;
	}
	
	/** 
	 * Save list of limits to sharedPreferences 
	 * @param speedUnits units of speed limits
	 * */
	public static void saveLimits(ArrayList<SpeedLimit> limits, SharedPreferences pref, int speedUnits) {
		SharedPreferences.Editor edit = pref.edit();
		// Nothing is saved when no editor is available.
		if (edit != null) {
			// find Preference key to store limits at
			String key = getPrefKey(speedUnits);
			StringBuilder sb = new StringBuilder();
			
			
			// go through all defined speed limits
			synchronized (limits) {
				int i = 0;
				SpeedLimit sl;
				for (Iterator<SpeedLimit> iter = limits.iterator(); iter.hasNext(); ++i) {
					sb.setLength(0);
					sb.append(key).append(i).append('_');
					sl = iter.next();
					sl.saveAsPref(edit, sb.toString());
				}

				// drop the slot after the last saved limit, so a shorter list ends there
				String end = key + i + '_';
				for (String k : pref.getAll().keySet()) {
					if (k.startsWith(end)) {
						edit.remove(k);
					}
				}
			}

			// commit settings
			edit.commit();
		}
	}
	
	/**
	 * Read list of limits from sharedPreferences 
	 * @param speedUnits units of speed limits
	 * */
	public static boolean readLimits(ArrayList<SpeedLimit> limits, SharedPreferences pref, int speedUnits) {
		boolean ret = true;

		// find Preference key to store limits at
		String key = getPrefKey(speedUnits);
		
		StringBuilder sb = new StringBuilder();
		
		// read preferences and fill in limits list
		synchronized (limits) {

			// first delete all pevious items
			limits.clear();
			
			// At most ten limits are read, and reading stops at the first gap, so later slots
			// after a missing index are ignored.
			for (int i = 0; i < 10; ++i) {
				sb.setLength(0);
				sb.append(key).append(i).append('_');
				SpeedLimit sl = new SpeedLimit(speedUnits);
				
				// try to read limit from prefs
				if (sl.restoreFromPref(pref, sb.toString())) {
					limits.add(sl);
				} else {
					// if we could not load first limit, then the whole list returns as misconfigured
					if (i == 0) {
						ret = false;
					}
					// terminate the cycle
					break;
				}
			}
		}
			
		return ret;
	}
	
	/**
	 * Get defaults limits preference key name depending on speed units 
	 * @param speedUnits alias
	 * @return Preference key to access SharedPreferences 
	 */
	public static String getPrefKey(int speedUnits) {
		// find Preference key to store limits at
		String key;
		switch (speedUnits) {
		case 1:
			key = "limit_ml_";
			break;
			
		case 2:
			key = "limit_kn_";
			break;
			
		default:
			key = "limit_km_";
			break;
		}
		
		return key;
	}
	
	
	/**
	 * Set default values to this limits list
	 * @param speedUnits units of speed limits
	 */
	public static void setDefaultLimits(ArrayList<SpeedLimit> limits, int speedUnits) {
		// read preferences and fill in limits list
		synchronized (limits) {
			// first delete all pevious items
			limits.clear();

			// fill in the array depending on speed units
			if (speedUnits == 1) {
				limits.add(new SpeedLimit(speedUnits, 50, 48, 51));
				limits.add(new SpeedLimit(speedUnits, 55, 53, 56));
				limits.add(new SpeedLimit(speedUnits, 65));
				limits.add(new SpeedLimit(speedUnits, 75));
				
			} else {
				limits.add(new SpeedLimit(speedUnits, 30));
				limits.add(new SpeedLimit(speedUnits, 50));
				limits.add(new SpeedLimit(speedUnits, 60));
				limits.add(new SpeedLimit(speedUnits, 80));
				limits.add(new SpeedLimit(speedUnits, 100));
				limits.add(new SpeedLimit(speedUnits, 120));
			}
		}
	}
}
