/*
 * Finds which speed limit applies to a rounded speed, and stores the limit list in shared
 * preferences with one set of keys per speed unit. Lookups scan the list in order and return the
 * first match, so list order decides which limit wins where several accept a speed. Loading stops
 * at the first missing entry, and the defaults fill the list when nothing is stored.
 */
package com.valnozo.core.sensors;

import android.content.SharedPreferences;

import com.valnozo.core.data.AlertSettings;

import java.util.ArrayList;

public class SpeedLimitUtils {
	public static AlertSettings findLimit(ArrayList<AlertSettings> limits, int speed) {
		int index = 0;
		for (AlertSettings limit : limits)
			if (limit.isWithinMax(speed)) 
				return limit;
			else
				index++;
		return null;
	}

	/**
	 * Used when no limit accepts the new speed itself, to find a limit that isInRange reports
	 * between two speeds; the first match wins, and the result is null when none matches.
	 */
	public static AlertSettings findLimitForRange(ArrayList<AlertSettings> limits, int min, int max) {
		int index = 0;
		for (AlertSettings limit : limits)
			if (limit.isInRange(min, max))
				return limit;
			else
				index++;
		return null;
	}
	
	/**
	 * Writes each entry under prefix + index + "_", for example "limit_km_0_", "limit_km_1_". Keys
	 * already stored under the prefix are removed first, so no entries past the list size remain.
	 */
	public static void saveLimits(ArrayList<AlertSettings> limits, SharedPreferences settings, int units)    {
		SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
        	String prefix = getPrefixForUnits(units);
        	for (String key : settings.getAll().keySet())
        		if (key.startsWith(prefix))
        			editor.remove(key);
        	
            StringBuilder str = new StringBuilder();
            synchronized (limits) {
            	int index = 0;
            	for (AlertSettings limitsPack : limits) {
            		str.setLength(0);
            		str.append(prefix);
            		str.append(index);
            		str.append('_');
            		limitsPack.save(editor, str.toString());
            		index++;
            	}
			}
            editor.commit();
        }
    }

    /**
     * Clears the list first, then reads entries 0, 1, 2 and so on, at most ten. For example, four
     * stored entries load indices 0 to 3, index 4 fails and the loop ends with true; if index 0
     * fails, the list is left empty and false tells the caller to supply defaults.
     */
    public static boolean loadLimits(ArrayList<AlertSettings> limits, SharedPreferences settings, int units)    {
    	
    	String prefix = getPrefixForUnits(units);
    	StringBuilder str = new StringBuilder();
    	
    	synchronized (limits) {
    		limits.clear();
        	int index = 0;
        	while (index < 10) {
        		str.setLength(0);
        		str.append(prefix);
        		str.append(index);
        		str.append('_');
    			AlertSettings limitsPack = new AlertSettings(units);
        		if (limitsPack.load(settings, str.toString())) {
        			limits.add(limitsPack);
        			index++;
        		} else {
        			// if first loading tag is wrong - data is absent
        			if (index == 0) 
        				return false;
        			else 
        				break;
        		}
        	}
		}
        return true;
    }

    // units: 1 = miles, 2 = knots, anything else = kilometres
    public static String getPrefixForUnits(int units) {
    	String prefix = "";
    	switch (units) {
		case 1:
			prefix = "limit_ml_";
			break;
		case 2:
			prefix = "limit_kn_";
			break;
		default:
			prefix = "limit_km_";
			break;
		}
		return prefix;
    }
    
    /**
     * Miles get four entries, the first two with extra values; every other unit, knots included,
     * gets the same six values.
     */
    public static void fillDefaultLimits(ArrayList<AlertSettings> limits, int units) {
		synchronized (limits) {
			limits.clear();
			if (units == 1) {
				limits.add(new AlertSettings(units, 50, 48, 51));
				limits.add(new AlertSettings(units, 55, 53, 56));
				limits.add(new AlertSettings(units, 65));
				limits.add(new AlertSettings(units, 75));
			} else {
				limits.add(new AlertSettings(units, 30));
				limits.add(new AlertSettings(units, 50));
				limits.add(new AlertSettings(units, 60));
				limits.add(new AlertSettings(units, 80));
				limits.add(new AlertSettings(units, 100));
				limits.add(new AlertSettings(units, 120));
			}
		}
    }
}
