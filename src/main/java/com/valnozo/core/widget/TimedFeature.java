package com.valnozo.core.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnozo.core.preferences.ProfileManager;

public class TimedFeature
{
	private final Context mContext;	// application context to access shared settings
	private final long mDurationMillis;	// feature duration in milliseconds
	private final int mDurationDays;	// feature duration in days
	private final String mPrefKey;		// key of a shared preference parameter we use as timer
	
	/**
	 * Constructs timer object for a given timed featured.
	 * @param context global application context to deal with shared preferences
	 * @param durationDays total duration of the timed feature in full days
	 * @param prefKey shared preference database key to store activation time stamp 
	 */
	public TimedFeature(Context context, int durationDays, String prefKey) 
	{
		mContext = context;
		mDurationDays = durationDays;
		// Widened to long by the 3600000L literal before the product grows, so 30 days gives
		// 2592000000 ms without int overflow.
		mDurationMillis = durationDays * 24 * 3600000L;
		mPrefKey = prefKey;
	}
	
	/**
	 * Returns number of days remaining until feature expiration. Initializes 
	 * timed feature if it was not initialized earlier
	 * @return number of days left before feature expiration, 0 or less if timed feature has expired
	 */
	public int getDaysLeft()
	{
		int result = 0;
		long now = System.currentTimeMillis();
		
		SharedPreferences pref = ProfileManager.getGlobalSharedPreferences(mContext);
		if (pref != null)
		{
			long firstUseTime = pref.getLong(mPrefKey, 0);
			// Zero is both the missing-key default and the "not started" marker, so the first call
			// here starts the timer and reports the full duration.
			if (firstUseTime == 0) // timer was not initialized
			{
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null)
				{
					edit.putLong(mPrefKey, now);
					// Written synchronously so the start time is stored before the result is
					// returned; if no editor is returned the timer stays unstarted and the next
					// call restarts it.
					edit.commit();
				}
				result = mDurationDays;
			}
			else // feature was initialized previously
			{
				long delta = now - firstUseTime;
				long msLeft = mDurationMillis - delta;
				// Integer division truncates toward zero, so 1.5 days left gives 1 and anything
				// under a full day gives 0, which isExpired treats as expired.
				result = (int) (msLeft / (24 * 3600000));
			}
		}
		// Stays 0 when no preferences are available, so the feature then reads as expired.
		return result;
	}
	
	/**
	 * Checks expiration of timed feature
	 * @return true if the timed feature has expired
	 */
	public boolean isExpired()
	{
		return getDaysLeft() <= 0;
	}
}
