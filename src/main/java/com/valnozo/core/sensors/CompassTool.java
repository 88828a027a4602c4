/*
 * Turns location fixes into a heading and a running average speed for a CompassView. Fixes arrive
 * through the EventBus LocationPair handler and feed onLocationChanged, and that handler is
 * registered only while the tool is inactive. onLocationChanged stores bearing and speed, folds
 * the speed into a time-weighted average under sumLock, and pushes bearing and average to the view
 * under lock. GpsTool calls onGpsUpdate to switch the view's input-timeout display, and setView
 * replays stored state onto a newly attached view.
 */
package com.valnozo.core.sensors;

import android.Manifest;
import android.content.Context;
import android.view.View;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.views.CompassView;
import com.valnozo.toolcore.events.LocationPair;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.util.ToolBase;
import com.valnozo.util.ToolView;

import de.greenrobot.event.EventBus;

/**
 * Provider for data for the compass view of the speedometer
 */
public class CompassTool extends ToolBase implements ToolView.ActionListener, GpsTool.GpsListener {

	// permissions required by the tool
	private static final String[] requiredPermissions = {
    	Manifest.permission.ACCESS_FINE_LOCATION,
    	Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final String[] permissionList = {
    	Manifest.permission.ACCESS_FINE_LOCATION,
    	Manifest.permission.ACCESS_COARSE_LOCATION
    };
	
	Context appContext = null;
	CompassView compassView = null;
	private Object lock = new Object();
	private int updateCounter = 0;
	private float bearing = 0;
	private float speed = 0;
    private boolean active = true;	
	private boolean inputTimeoutEnabled = true;
	
	private boolean pendingAction = false;
	
	/**
	 * Time of the previous fix in the fix's own time base; 0 means no fix has arrived yet.
	 */
	private long lastFixTime = 0;
	private float totalTime = 0f;
	private double totalDistance = 0f;
	private float averageSpeed = 0f;
	private Object sumLock = new Object();
	
	private boolean nightMode = false;

	public CompassTool(Context c)
	{
		super(c);
		appContext = c;
		usesLocation = true;
		usesHeading = true;
		usesDeviceOrientation = true;
		usesOneSecUpdate = true;
		hasCarMode = true;
		
		registerTool(appContext);

	}
	
	private void registerTool(Context c) {
		((SpeedometerApplication)(c.getApplicationContext())).dataStore.register("Compass", 0, true, requiredPermissions, permissionList);
	}
	
	
	public View createView(Context context, int x, int y, int width, int height) {
		compassView = new CompassView(context);
		if (compassView != null) {
			compassView.setup(x, y, width, height);
			compassView.reset();
		}
		return compassView; 
	}
	
	public void tick()
	{
		if(!active) {
			updateCounter++;
			// Integer division makes this true once the counter reaches 5, so while inactive it
			// cycles 1, 2, 3, 4, 0.
			if(updateCounter/5 >= 1) {
				updateCounter = 0;
			}
		}
	}


	public void onLocationChanged(GeoLocation loc) {
		// Seeding with the first fix's own time makes its interval zero, so the first average is
		// just that fix's speed.
		if(lastFixTime == 0)
			lastFixTime = loc.getTime();
		
		float bearingNew = loc.getBearing();
		bearing = bearingNew;
		speed = loc.getSpeed();
		
		accumulateSpeed(speed, loc.getTime());
		
		synchronized(lock) {
			if(compassView != null) { 
				compassView.setBearing(bearingNew);
				// The view gets the running average, not the instantaneous speed stored above.
				compassView.setSpeed(averageSpeed);
			}
		}
	}
	
	public float getBearing() {
		return bearing;
	}

    /**
     * Registration is on the EventBus: active=true unregisters this tool, active=false registers
     * it. paused on the view mirrors the same value.
     */
    public void setActive(boolean value) {
		active = value;
		
		synchronized(lock) {
			if(compassView != null) { 
				compassView.paused = value;
			}
		}
		 
		if(value) {
			EventBus.getDefault().unregister(this);
		} else {
			EventBus.getDefault().register(this);
		}
	}
        
    @Override
    public void onGpsUpdate(boolean gpsTimeout, boolean firstFix, int visible, int inFix) {
    	inputTimeoutEnabled = gpsTimeout;
    	synchronized(lock) {
			if(compassView != null) {
				compassView.setInputTimeout(gpsTimeout);
			}
    	}
    }
    
    @Override
    public void onReset() {
    	super.onReset();

    	synchronized(lock) {
			if(compassView != null) {
				compassView.reset();
			}
    	}
    }       
    
	public void clearView()
	{
    	synchronized(lock) {
    		compassView = null;
    	}
	}
    
    public void setView(View view) {
    	synchronized(lock) {
    		// The cast requires a CompassView, and null simply detaches. Stored night mode, pause,
    		// timeout and bearing are replayed so a recreated view matches the current state.
    		compassView = (CompassView) view;
    		if(compassView != null) {
    			compassView.setNightMode(nightMode);
    			compassView.paused = this.active;
    			compassView.setInputTimeout(inputTimeoutEnabled);
    			compassView.setBearing(bearing);
    			compassView.setOnActionListener(this);
    		}
    	}
    }

	public boolean needsUpdate = false;

	public void update() {
		// The flag is cleared before redrawing; invalidate only schedules a redraw of the view.
		needsUpdate = false;
		synchronized (lock) {
			if (compassView != null)
				compassView.invalidate();
		}
	}

	public View getView() {
		return compassView;
	}

	public boolean hasView() {
		return compassView != null;
	}
	
	public void onStop()
	{}

	public void onPause()
	{}

	@Override
	public boolean onAction(ToolView view, int eventCode, int xPos, int yPos, int actionCode) {
		// True only when the action was consumed, which needs an attached view in mode 1.
		boolean retval = false;
		// event 1 in view mode 1 restarts the average speed
		if(eventCode == 1) {
			if(compassView != null && compassView.getMode() == 1) {
				pendingAction = true; 
				resetAverage();
				retval = true;
			}
		}
		return retval;
	}
	
	//=============== Event Bus ============================
	public void onEvent(LocationPair e) {
		onLocationChanged(e.second);
	}

	/**
	 * Assumes speed s held for the whole interval since the previous fix. Example: fixes at 0 ms
	 * with 10 m/s, 1000 ms with 20 m/s and 3000 ms with 5 m/s give averages 10, 20, then 30 m over
	 * 3 s = 10 m/s. With no elapsed time at all the average falls back to s.
	 */
	private void accumulateSpeed(float s, long t) {
		synchronized(sumLock) {
			float passed = (t - lastFixTime)/1000.0f;
			totalDistance = totalDistance + s * passed;
			totalTime = totalTime + passed;
			averageSpeed = totalTime > 0 ? (float)(totalDistance / totalTime) : s;
			lastFixTime = t;
		}
	}
	
	/**
	 * The average restarts at the latest speed. lastFixTime is kept, so the next fix's whole
	 * interval counts toward the new sums.
	 */
	private void resetAverage() {
		synchronized(sumLock) {
			totalTime = 0;
			averageSpeed = speed;
			totalDistance = 0;
		}
	}

}
