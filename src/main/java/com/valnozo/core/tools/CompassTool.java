/*
 * Feeds a compass view with the GPS bearing and a time-weighted average speed. Each location fix
 * updates the cached bearing and speed, folds the speed into a running average over the elapsed
 * fix time, and pushes the bearing and the average to the view under the viewAccess lock. GPS
 * delay, pause state and night mode are cached too, so attachView can restore them on a new view.
 * That view then reports actions back through onAction, where action 1 in view mode 1 restarts the
 * average from the latest speed.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.valnozo.core.views.CompassView;
import com.valnozo.lib.LocationEx;
import com.valnozo.lib.UlysseTool;
import com.valnozo.lib.UlysseToolView;

public class CompassTool extends UlysseTool  
        implements GPSTool.OnGpsStatusUpdatedListener, UlysseToolView.OnActionListener {

    Context mContext = null;
    CompassView mView = null;
    private Object viewAccess = new Object();
    private int secCount = 0;
    private float lastBearing = 0f;
    private float lastSpeed = 0f;
 
    private boolean onPause = true;
    private boolean lastDelay = true;
    private boolean averageActive = false;
    
    // for measuring moving average speed
    private long lastMovingTime = 0;
    private float totalMovingTime = 0f;
    private double totalDeltaSpeed = 0;
    private float currAverageSpeed = 0f;
    private Object accessAverageSpeed = new Object();
    //----------------

	public CompassTool(Context context) {
		super(context);
		
		mContext = context;
		usesLocation = true;
		usesHeading = true;
		usesDeviceOrientation = true;
		usesOneSecUpdate = true;
        hasCarMode = true;
	}

    /**
     * Create appropriate compass view using provided layour parms.
     */
	@Override
	public View createView(Context context, int widthBig, int heightBig,
			int widthSmall, int heightSmall) {
		mView = new CompassView(context);
		if (mView != null) {
			mView.init(widthBig, heightBig, widthSmall, heightSmall);
			mView.onUpdatePreferences();
		}else
            return null;
		
        return mView;
	}

	@Override
	public void setLocation(Location loc) {
        LocationEx locEx = new LocationEx(loc);
        setLocation(locEx);
	}
	
	@Override
	public void setLocation(LocationEx loc) {
        // The first fix only sets the reference time, so its interval is zero and it adds nothing
        // to the average.
        if (lastMovingTime == 0)
            lastMovingTime = loc.getTime();
		lastBearing = loc.getBearing();
        lastSpeed =   loc.getSpeed();

        calcMovingSpeedAverage(lastSpeed, loc.getTime());

        synchronized (viewAccess) {
            if (mView != null) {
				mView.setBearing(lastBearing);
		        // The view shows the running average, not the raw speed of this fix.
		        mView.setSpeed(currAverageSpeed);
			}
        }
	}

	public float getBearing() {
		return lastBearing;
	}

    @Override
    public void setHeading(float heading) {
    }

    @Override
    public void setDeviceOrientation(int orientation) {
    }

    @Override
    public void oneSecUpdate() {
    	secCount++;
		// On successive calls secCount goes 1, 2, 3, 4 and then back to 0.
		if (secCount / 5 >= 1) {
			secCount = 0;
		}
    }

    @Override
    public void setCarMode(boolean set) {
    }

    @Override
    public void setPause(boolean value) {
        onPause = value;
        synchronized (viewAccess) {
            if (mView != null) {
        	    mView.onPause = value;
            }
        }
    }

    @Override
	public void onGpsStatusUpdated(boolean gpsDelay, boolean gpsTimeout,
			int satsTotal, int usedSats) {
		// Cached so that attachView can apply it to a view attached later.
		lastDelay = gpsDelay;
        synchronized (viewAccess) {
            if (mView != null)
                mView.setInputTimeout(lastDelay);
        }
	}

    @Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();
		synchronized (viewAccess) {
            if (mView != null) {
        		mView.onUpdatePreferences();
            }
        }
	}

    @Override
	public void destroyView() {
        synchronized (viewAccess) {
            mView = null;
        }
    }
    
    @Override
	public void attachView(View v) {
        synchronized (viewAccess) {
        	mView = (CompassView) v;
        	if (mView != null) {
                mView.setNightMode(nightMode);
        		mView.onPause = onPause;
        		mView.setInputTimeout(lastDelay);
				mView.setBearing(lastBearing);
                // Registers this tool, so that actions from the view reach onAction.
                mView.setOnActionListener(this);
        	}
        }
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
	public boolean onAction(UlysseToolView view, int action, int arg1, int arg2, int arg3) {
    	// action 1 requests a new speed average while the view is in average mode (1)
    	if (action == 1)
    		if (mView != null && mView.getMode() == 1) {
    			averageActive = true;
    			resetMovingSpeedAverage();
        		return true;
    		}
    	return false;
    }

    // Routines to calculate the average speed
    private void calcMovingSpeedAverage(float speed, long time) {
        synchronized (accessAverageSpeed) {
            // Each speed is weighted by the seconds since the previous fix, making the average
            // distance over time: fixes at 0 s, 2 s and 5 s with speeds 10, 12 and 6 give 0, then
            // 24 over 2 s = 12, then 42 over 5 s = 8.4.
            float deltaT = (float) (time - lastMovingTime) / 1000f;
            totalDeltaSpeed += speed * deltaT;
            totalMovingTime += deltaT;
            // When no time has elapsed the division is skipped and the previous average stays.
            if (totalMovingTime > 0)
                currAverageSpeed = (float) (totalDeltaSpeed / totalMovingTime);
            lastMovingTime = time;
        }
    }
    
    private void resetMovingSpeedAverage() {
        synchronized (accessAverageSpeed) {
            totalMovingTime = 0f;
            // Start from the latest speed rather than zero so the display keeps a value;
            // lastMovingTime is kept, so the next interval is measured from the last fix.
            currAverageSpeed = lastSpeed;
            totalDeltaSpeed = 0;
        }
    }

    private boolean nightMode = false;
    @Override
	public void setNightMode(boolean arg0) {
        nightMode = arg0;
    	if (mView != null)
    		mView.setNightMode(nightMode);
    }
    
	@Override
	public void onBeginProfileChange() { }
	
	@Override
	public void onProfileChanged() { }
}
