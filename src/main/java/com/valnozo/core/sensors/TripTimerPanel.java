/*
 * Records the moment of the first stop of the current UTC day in the profile preferences, and
 * restores it on construction only if it still falls on that day. setMoving watches for the change
 * from moving to stopped. setGpsActive flags the panel for a redraw, which update performs by
 * invalidating the time view.
 */
package com.valnozo.core.sensors;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.ClockView;
import com.valnozo.core.views.DateView;
import com.valnozo.core.views.TimeView;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolBase;

import java.util.Calendar;

public class TripTimerPanel extends ToolBase {
	
    Context		context = null;
    TimeView	timeView = null;
    ClockView	clockView = null;
    DateView dateView = null;

    long lastStopTime = 0;
    long lastStartTime = 0;
    long accumulatedMoveTime = 0;
    long accumulatedStopTime = 0;
    
    long todayMoveBeginTime = 0;
    long totalMoveTime = 0;
    long totalStopTime = 0;
    
    long maxStopTime = 0;
    
	private boolean	moving = false;
	private boolean trackingEnabled = false;

    public TripTimerPanel(Context context) {
        super(context);
        this.context = context;
        usesLocation = true; usesHeading = true; usesDeviceOrientation = true; usesOneSecUpdate = true; hasCarMode = true;
        // Today is read as UTC day of year and year, and the same calendar is then reused to read
        // the saved time, so both dates are compared in UTC; a saved time from the previous UTC
        // day gives a different day number and is dropped.
        Calendar todayCalendar = AppUtils.getUtcCalendar(System.currentTimeMillis());
        int todayDay = todayCalendar.get(Calendar.DAY_OF_YEAR);
        int todayYear = todayCalendar.get(Calendar.YEAR);
        
        SharedPreferences prefs = ProfileManager.getCurrentPrefs(this.context);        
        if (prefs != null) {
        	// With no saved value zero is used, which never counts as today, so the begin time stays unset.
        	long moveTime = prefs.getLong("PREF_TODAY_MOVE_BEGIN_TIME", 0);
        	todayCalendar.setTimeInMillis(moveTime);
        	int moveDay = todayCalendar.get(Calendar.DAY_OF_YEAR);
        	int moveYear = todayCalendar.get(Calendar.YEAR);
        	if ((moveDay == todayDay) && (moveYear == todayYear)) {
        		todayMoveBeginTime = moveTime;
        	} else {
        		todayMoveBeginTime = 0;
        	}
        }
    }

    public void refreshView() {
        if (timeView != null) timeView.invalidate();
    }

    public boolean needsUpdate = false;
    private boolean gpsActive = false;

    /** A change of the GPS state is passed on and marks the view for the next update. */
    public void setGpsActive(boolean active) {
        if (active != gpsActive) {
            gpsActive = active;
            onActiveChanged(active);
            needsUpdate = true;
        }
    }

    public void update() {
        needsUpdate = false;
        refreshView();
    }
    
    /**
     * Empty hook called on each change of GPS state; subclasses can override it.
     */
    public void onActiveChanged(boolean acIsConnected) {}
    
    /**
     * Only a change from moving to not moving acts, and only while lastStopTime is still zero;
     * since this method is what sets it, just the first stop after construction is recorded. The
     * day value is saved at most once per instance, and only when none was restored.
     */
    public void setMoving(boolean value) {
    	if (moving && !value) {

    		// special handling for first stop
    		if (lastStopTime == 0) {
    			lastStopTime = System.currentTimeMillis();

    			if (todayMoveBeginTime == 0) {
    				todayMoveBeginTime = lastStopTime;
    				SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);        
    				if (prefs != null) {
    					SharedPreferences.Editor editor = prefs.edit();
    					editor.putLong("PREF_TODAY_MOVE_BEGIN_TIME", todayMoveBeginTime);
    					editor.commit();
    				}
    			}
    		} 
    	}
    	moving = value;
    }
    
    public void onResume() {}
    
    public void onPause() {}

}
