/*
 * Provides a time display tool. It builds a TimeView, ClockView or DateView on request and
 * invalidates the attached TimeView on each one-second update, while ignoring location, heading,
 * orientation, car mode and pause. It also keeps the start time of today's first stamped period.
 * The constructor restores that time from the current profile's preferences, keeping it only if it
 * falls on the current day and year, and setMoving stamps and stores it while it is still unset.
 * Night mode is stored and forwarded to the TimeView if one exists.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.ClockView;
import com.valnozo.core.views.DateView;
import com.valnozo.core.views.TimeView;
import com.valnozo.lib.LocationEx;
import com.valnozo.lib.UlysseTool;
import com.valnozo.lib.Utils;

import java.util.Calendar;

public class TimeTool extends UlysseTool {

	Context		mContext	= null;
	TimeView	mView 		= null;
	ClockView	mClockView 	= null;
	DateView	mDateView	= null;
	
	/**
	 * Epoch milliseconds when the current period began; 0 means not yet stamped, and setMoving
	 * only stamps it while it is 0.
	 */
	long currMovingBegin = 0;
	long currMoving = 0;
	long currStay = 0;
	long currMovingTotal = 0;
	/**
	 * Epoch milliseconds of today's first stamped period, shared with the
	 * PREF_TODAY_MOVE_BEGIN_TIME preference; 0 means unset for today.
	 */
	long todayMovingBegin = 0;
	long todayMoving = 0;
	long todayStay = 0;
	long todayMovingTotal = 0;

	private boolean isMoving = false;
	private boolean nightMode = false;

	public TimeTool(Context context) {
		super(context);
		mContext = context;

		usesLocation = true;
		usesHeading = true;
		usesDeviceOrientation = true;
		usesOneSecUpdate = true;

		hasCarMode = true;
		
		// restore today's value of moving
		Calendar cal = Utils.getCalendar(System.currentTimeMillis());
		// Day-of-year and year are compared together, since day 45 of one year must not match day
		// 45 of the next.
		int day = cal.get(Calendar.DAY_OF_YEAR);
		int year = cal.get(Calendar.YEAR);
		
		SharedPreferences mySharedPreferences = ProfileManager.getCurrentSharedPreferences(mContext);
		if (mySharedPreferences != null) {
			// With no stored value the default is 0, which never falls on today and so leaves
			// today's begin time unset.
			long lastMove = mySharedPreferences.getLong("PREF_TODAY_MOVE_BEGIN_TIME", 0);
			cal.setTimeInMillis(lastMove);
			int dayLast = cal.get(Calendar.DAY_OF_YEAR);
			int yearLast = cal.get(Calendar.YEAR);
			if (dayLast == day && yearLast == year)
				todayMovingBegin = lastMove;
			else
				todayMovingBegin = 0;
		}

	}

	@Override
	public View createView(Context context, int width, int height, int iconWidth, int iconHeight) {
		mView = new TimeView(context);
		if (mView != null)
			mView.init(width, height, iconWidth, iconHeight);
		return mView;
	}

	public View createClockView(Context context, int width, int height, int iconWidth, int iconHeight) {
		mClockView = new ClockView(context);
		if (mClockView != null)
			mClockView.init(width, height, iconWidth, iconHeight);
		return mClockView;
	}

	public View createDateView(Context context, int width, int height, int iconWidth, int iconHeight) {
		mDateView = new DateView(context);
		if (mDateView != null)
			mDateView.init(width, height, iconWidth, iconHeight);
		return mDateView;
	}

	@Override
	public void setLocation(Location location) {
	}
	
	@Override
	public void setLocation(LocationEx location) {
	}

	@Override
	public void setHeading(float value) {
	}

	@Override
	public void setDeviceOrientation(int value) {
	}

	@Override
	public void oneSecUpdate() {
		if (mView != null) {
			mView.invalidate();
		}
	}
	
	@Override
	public void setCarMode(boolean set) {
	}
	
	@Override
	public void setPause(boolean value) {
	}

	public void setMoving(boolean isMoving) {
		
		// Only a change of state is acted on, so repeated calls with the same value stamp nothing.
		if (this.isMoving != isMoving) {
			// state is changed

			if (!isMoving && currMovingBegin == 0) {
				// remember when the current period began
				currMovingBegin = System.currentTimeMillis();
				// adjust total moving info if it is today
				if (todayMovingBegin == 0) {
					todayMovingBegin = currMovingBegin;
					SharedPreferences mySharedPreferences = ProfileManager.getCurrentSharedPreferences(mContext);
					if (mySharedPreferences != null) {
						SharedPreferences.Editor edit = mySharedPreferences.edit();
						// commit writes synchronously, so a later instance created on the same day
						// reads this value back in its constructor.
						edit.putLong("PREF_TODAY_MOVE_BEGIN_TIME", todayMovingBegin);
						edit.commit();
					}
				}
			
			}
			
		}
		
		// Updated after the check so the comparison above used the previous state.
		this.isMoving = isMoving;
	}

	@Override
	public void destroyView() {
		mView = null;
	}

	@Override
	public void attachView(View v) {
		// The cast fails with ClassCastException for any view that is not a TimeView.
		mView = (TimeView) v;
	}

	@Override
	public void detachView() {
		destroyView();
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public boolean hasView() {
		return (mView != null);
	}

	@Override
	public void setNightMode(boolean enabled) {
		nightMode = enabled;
		if (mView != null)
			mView.setNightMode(nightMode);
	}

	@Override
	public void onBeginProfileChange() {
		// nothing to save
	}
	
	@Override
	public void onProfileChanged() {
	}

}
