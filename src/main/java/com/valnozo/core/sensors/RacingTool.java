/*
 * Times acceleration runs from GPS fixes: the time to reach two target speeds and to get 402.576 m
 * in a straight line from the start. Each time is found by linear interpolation between
 * consecutive fixes. A run starts when speed rises through 0.278 m/s; onLocationChanged then
 * counts fixes, back-extrapolates the real start time and fills time60, time100 and
 * timeQuarterMile. A run ends when all three are set, on the 60th tick, on pause, or by the stop
 * action in view mode 4. Accelerometer vectors, acceleration and altitude pass through to the
 * MultitoolView, and onReset picks the target speeds from the speed-unit preference.
 */
package com.valnozo.core.sensors;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.events.GpsPlaceholder;
import com.valnozo.core.events.SpeedEvent;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.MultitoolView;
import com.valnozo.toolcore.events.LocationPair;
import com.valnozo.toolcore.events.Vec3;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.util.ToolBase;
import com.valnozo.util.ToolView;

import de.greenrobot.event.EventBus;

public class RacingTool extends ToolBase implements ToolView.ActionListener {

	private static String logTag = "Multitool";
	
	// target speeds in M/S
	private static double targetSpeed100 = 100/3.6;
	/**
	 * Static, so onReset on any instance changes the targets for every instance. Both are compared
	 * with fix speeds in m/s.
	 */
	private static double targetSpeed60 = 26.822403501933;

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
	MultitoolView racingView = null;
	private Object lock = new Object();
	private int tickCount = 0;
	private int sampleCount = 0;
	private Object resultLock = new Object();
		
	private Boolean measuring = false;
	private boolean stopped = false;
	/**
	 * Fixes handled since the run started, with the start fix itself counted as 1. Interpolated
	 * times are taken only from the third fix on.
	 */
	private int crossingCount = 0;
	
	GeoLocation lastLocation = null;
	GeoLocation startLocation = null;
	GeoLocation endLocation = null;
	GeoLocation previousLocation = null;
	
	private long time60 = 0L;
	private long time100 = 0L;
	private long timeQuarterMile = 0L;
	
	private boolean paused = false;

	private float altitude = 0;
        
	private float accelX = 0;
	private float accelY = 0;
	private float accelZ = 0;
	
	int speedUnits = 0;
        
	/**
	 * When set, the next SpeedEvent posts one GpsPlaceholder and clears this flag.
	 */
	public boolean placeholderPending = false; // placeholder request to GPS  
         
	private boolean nightMode = false;
	
    public RacingTool(Context c)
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
		((SpeedometerApplication)(c.getApplicationContext())).dataStore.register("Racing Meter", 0, true, requiredPermissions, permissionList);
	}
	

    public View createView(Context context, int x, int y, int width, int height) {
		racingView = new MultitoolView(context);
		if (racingView != null) {
			racingView.setDimensions(x, y, width, height);
			racingView.reset();
			racingView.setOnActionListener(this);
		}
		return racingView; 
    }
    
    public void tick()
    {
        if(!paused)
        {
        	boolean measurementCompleted = false; 
        	synchronized(measuring)	{
	        	if(measuring) {
					tickCount++;
					// The 60th tick of a run ends it and shows whatever times were reached; times
					// not reached stay 0.
					if(tickCount >= 60) {
						measuring = false;
						measurementCompleted = true; 
					}
	        	}
        	}
        	
        	if(measurementCompleted) {
    			synchronized(lock) {
    				if(racingView != null) {
    					racingView.stopTimer();
    					racingView.setLapTimes(time60, time100, timeQuarterMile, stopped);
    			    }
    			}
        	}
        }
    }
    
	// GPS listener
	public void onLocationChanged(GeoLocation loc) {
		// The first fix only seeds lastLocation, since a speed change needs two fixes.
		if (lastLocation == null)
		{
			lastLocation = loc;
		}
		else
		{
			float lss = lastLocation.getSpeed();
			float speed = loc.getSpeed();

			boolean startedMeasurement = false;
			// A run starts when the previous speed was below 0.278 m/s and this one is above it.
			if(lss < 0.278 && speed > 0.278) 
			{
				// start measuring
				startedMeasurement = true;
			}
			
			synchronized(measuring) {
				// The second clause also needs startedMeasurement, so this reduces to a start
				// crossing; a new crossing restarts even a run in progress.
				if(startedMeasurement || (stopped && startedMeasurement && !measuring)) {
					sampleCount = 0;
					stopped = false;
					tickCount = 0;
					crossingCount = 0;
					// startLocation is the fix before the crossing and endLocation the first fix
					// past it.
					startLocation = lastLocation;
					endLocation = loc;
					
					time60 = 0L;
					time100 = 0L;
					timeQuarterMile = 0L;
					startedMeasurement = true;
					measuring = true;
				}
				else {
					startedMeasurement = false;
				}
			}
			
			if(startedMeasurement) {
				synchronized(lock) {
					if(racingView != null) {
						racingView.setLapTimes(time60, time100, timeQuarterMile, stopped);
						racingView.startTimer();
					}
				}
			}
			
			long lastTime = lastLocation.getTime();
			long lastCrossingTime = 0;
			synchronized(measuring)
			{
				if(measuring) 
				{
					// endLocation stays the first fix of the run, so this is that fix's time.
					lastCrossingTime = endLocation.getTime();
					crossingCount++;
					// On the second fix the start is back-extrapolated to zero speed along the
					// line through the first two fixes. Example: 1 m/s at 1000 ms and 3 m/s at
					// 2000 ms give fp1 = 0.5 and a start time of 500 ms, which is written into
					// startLocation.
					if(crossingCount==2) {
						float dSpeed = loc.getSpeed() - endLocation.getSpeed();
						if(dSpeed != 0) {
							float fp1 = endLocation.getSpeed() / dSpeed;
							
							long startTime = endLocation.getTime() - (long)((loc.getTime() - lastCrossingTime) * fp1);
							startLocation.setTime(startTime);
						}
					}
					
					if((time60 == 0) && (crossingCount > 2) ) {
						if (speed > targetSpeed60 ) {
							double v1 = targetSpeed60 - lss;
							double dv = speed - lss;
							// Interpolates when the target speed was passed between the previous
							// fix and this one. Example: 25 m/s at 10000 ms and 29 m/s at 11000 ms
							// with a 26.82 m/s target give dt = 455 ms, so 10455 minus a 500 ms
							// start is 9955 ms.
							long dt = (long)(v1 / dv * (loc.getTime()  - lastTime)); 
							time60 = lastTime + dt - startLocation.getTime();
							if(time60 < 0) {
								Log.e(logTag, "r60 v1="+v1 + " dV=" + dv + " dT=" + dt + " time="+loc.getTime() +
										" last time="+lastTime + " start time="+startLocation.getTime());
							}
						}
					}
					
					if((time100 == 0) && (crossingCount > 2) ) {
						if (speed > targetSpeed100 ) {
							double v1 = targetSpeed100 - lss;
							double dv = speed - lss;
							long dt = (long)(v1 / dv * (loc.getTime()  - lastTime));
							time100 = lastTime + dt - startLocation.getTime();
							if(time100 < 0) {
								Log.e(logTag, "r100 v1="+v1 + " dV=" + dv + " dT=" + dt + " time="+loc.getTime() +
										" last time="+lastTime + " start time="+startLocation.getTime());
							}
						}
					}
					
					if((timeQuarterMile == 0) && (crossingCount > 2) ) {
						float distanceTotal = loc.distanceInMeters((Location) startLocation);
						// Interpolates the moment the straight-line distance from the start
						// crosses the 402.576 m mark. This time is measured from the start time.
						if(distanceTotal > 402.5764895330113) {
							double ds1 = 402.5764895330113 - lastLocation.distanceInMeters((Location) startLocation);
							double dds = distanceTotal - 402.5764895330113 + ds1;
							// ds1 / dds is the share of the last interval spent reaching the mark,
							// since dds equals the change in distance from the start. Example: 400
							// m then 410 m give a share of 0.2576.
							long dtQM = (long)(ds1/dds * (loc.getTime() - lastTime)); 
							timeQuarterMile = lastTime + dtQM - startLocation.getTime();
						}
					}
					
				}
			
				// Runs on every fix after the first, measuring or not, so the view always shows
				// the current times.
				updateView();
				
				// Once all three times are nonzero the run ends; they stay set until the next
				// start.
				if(time60 != 0 && time100 != 0 && timeQuarterMile != 0) {
					synchronized(measuring) {
						measuring = false;
					}
	
					synchronized(lock) {
						if(racingView != null) {
							racingView.stopTimer();
						}
					}
				}
				
			}
			
			// Speed change divided by the fix interval in milliseconds, so the unit is m/s per ms.
			// Two fixes with the same time give an infinite or NaN value.
			float accel = (speed - lss)/( loc.getTime() - lastTime);
			lastLocation = loc;
			
			synchronized(lock) {
				if(racingView != null) {
					racingView.setAccel(accel);
					racingView.setAltitude((float)loc.getAltitude());
				}
			}
			
		}
		
	} 
	
	private void updateView() {
		synchronized(lock)
		{
			if(racingView != null)
			{
				racingView.setLapTimes(time60, time100, timeQuarterMile, stopped);
			}
		}
	}
	
	public void setPaused(boolean p) {
		paused = p;
		if(paused)
		{
			// Pausing abandons any run and clears its times. Resuming does not restart a run; a
			// new start crossing is needed.
			synchronized(measuring)
			{
				measuring = false;
				crossingCount = 0;
				time60 = 0;
				time100 = 0;
				timeQuarterMile = 0;
				 
				synchronized(lock) {
					if(racingView != null) {
						racingView.stopTimer();
				    }
				}
			}
		}
		// The tool receives location, Vec3 and SpeedEvent events only while not paused.
		if(p)
			EventBus.getDefault().unregister(this);
		else
			EventBus.getDefault().register(this);
	}

	public void setAltitude(float alt)
	{
		altitude = alt;
	}
	
    /**
     * update the view with the new accelerometer data
     */
    public void setAcceleration(float x, float y, float z) {
    	accelX = x;
    	accelY = y;
    	accelZ = z;

    	synchronized(lock) {
			if(racingView != null) {
				racingView.updateSpeeds(accelX, accelY, accelZ);
			}
    	}
    }

    
	public void onPause()
	{}

	public void onStop()
	{}
		

    @Override
    public void onReset() {
    	super.onReset();

    	SharedPreferences prefs = ProfileManager.getCurrentPrefs(appContext);
		if ( prefs != null) 
		{
			// A non-numeric preference makes parseInt throw. The default branch values equal
			// 100/3.6 and 60/3.6.
			speedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
			
			switch(speedUnits)
			{
			case 1:
				targetSpeed100 = 44.704005836555;
				targetSpeed60 = 26.822403501933;
				break;
			case 2:
				targetSpeed100 = 51.44445747704034;
				targetSpeed60 = 30.866674486224206;
				break;
			default:
				targetSpeed100 = 27.77777777777778;
				targetSpeed60 = 16.666666666666668;
				break;
			}

		}    
    	
    	synchronized(lock) {
			if(racingView != null) {
				racingView.reset();
			}
    	}
    }       
    
	public void clearView()
	{
    	synchronized(lock) {
    		if(racingView != null) {
    			// The listener is detached before the view is dropped, so the old view no longer
    			// calls back into this tool.
    			racingView.setOnActionListener(null);
    		}
    		racingView = null;
    	}
	}
    
    
	public void setView(View view) {
		synchronized(lock) {
			// Replays night mode, accelerometer values and the last fix's altitude; lap times are
			// sent again on the next fix.
			racingView = (MultitoolView)view;
			// update data in UI
			if(racingView != null) {
				racingView.setNightMode(nightMode);
				
				racingView.updateSpeeds(accelX, accelY, accelZ);
				if(lastLocation != null)
					racingView.setAltitude((float)lastLocation.getAltitude());
				racingView.setOnActionListener(this);
			}
		}
	}
	
	public View getView() {
		return racingView;
	}

	public boolean hasView() {
		return racingView != null;
	}

	@Override
	public boolean onAction(ToolView view, int eventCode, int xPos, int yPos, int actionCode) {
		boolean retval = false;
		if(eventCode == 1) {
    		// stop counting current segment (view mode 4)
			if(racingView != null && racingView.getMode() == 4) {
    			// stopped goes to setLapTimes so the view can show a run stopped by the user; the
    			// next start crossing clears it.
    			stopped = true;
    			measuring = false;
    			time60=0;
    			time100=0;
    			timeQuarterMile=0;
	    		racingView.stopTimer();
    	    	updateView();
    	    	retval = true;
    		}
		}
		return retval;
	}	 
	
	//=============== Event Bus ============================
	public void onEvent(LocationPair e) {
		onLocationChanged(e.second);
	}

	public void onEvent(Vec3 e) {
		setAcceleration(e.x, e.y, e.z);
	}
	
	public void onEvent(SpeedEvent e) {
		// The event's speed value is stored through setAltitude.
		setAltitude(e.speed);
		if(placeholderPending) {
			placeholderPending = false;
			EventBus.getDefault().post(new GpsPlaceholder());
		}
	}

}
