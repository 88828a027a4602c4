package com.valnozo.core.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnozo.core.preferences.ProfileManager;

/**
 * Provides a method to check how many days we already used application
 * and calculate a number of remaining days
 */
public class TrialPeriod {
	
	private final long intervalMillis;
	private final int intervalDays;
	private final String prefKey;
	private final Context context;
	
	/**
	 * Creates a new instance with desired interval in days and SharedPreferences key.
	 */
	public TrialPeriod(Context context, int daysInterval, String sharedPrefsKey) {
		this.context = context;
		intervalDays = daysInterval;
		// The 1000L literal makes the multiplication run in long arithmetic, so a large number of
		// days does not overflow int.
		intervalMillis = (1000L * 60*60*24) * daysInterval; 
		prefKey = sharedPrefsKey;
	}
	
	/**
	 * Returns a number of remaining days.
	 */
	public int getRemainingDays() {
		int remainingDays = 0;
		final long currentTimeMillis = System.currentTimeMillis();
		// If there are no prefs, the method returns 0 remaining days.
		SharedPreferences prefs = ProfileManager.getActivePrefs(context);
	    if (prefs != null) {
	    	long trialPeriodBegin = prefs.getLong(prefKey, 0);
	    	// A stored value of 0 means the trial has not started: the current time is saved as
	    	// the start and the full interval is returned.
	    	if (trialPeriodBegin == 0) {
	    		SharedPreferences.Editor editor = prefs.edit(); 
	    		if (editor != null) {
	    			editor.putLong(prefKey, currentTimeMillis);
	    			editor.commit();
	    		}
	    		remainingDays = intervalDays;
	    	} else {
	    		// Integer division truncates toward zero, so the result goes negative once the
	    		// trial is more than a full day past its end. For example, with a 7-day trial and
	    		// 2.5 days used, the result is 4.
	    		remainingDays = (int)((intervalMillis - (currentTimeMillis - trialPeriodBegin)) / (1000L * 60*60*24));
	    	}
	    }
	    return remainingDays;
	}
	
	

}
