/*
 * Times a standing-start run from location fixes. A race starts when speed rises past 0.278 m/s.
 * It then records when speed first passes two thresholds and when the distance from the start
 * passes a fixed length, each found by linear interpolation between the two fixes on either side.
 * Race state is guarded by racerAccess and the view by viewAccess; a race ends when all three
 * times are known, after 60 one-second ticks, or on pause. The same fixes feed acceleration and
 * altitude to the view, while callers supply the average speeds, and onUpdatePreferences picks the
 * thresholds from the speed-unit setting.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.MultitoolView;
import com.valnozo.lib.LocationEx;
import com.valnozo.lib.UlysseTool;
import com.valnozo.lib.UlysseToolView;

public class Multitool extends UlysseTool implements UlysseToolView.OnActionListener {
	private static String TAG = "Multitool";
	/**
	 * Speed thresholds in m/s, compared with LocationEx.getSpeed; they are static, so
	 * onUpdatePreferences changes them for every instance.
	 */
	private static double EDGE_100 = 100 / 3.6; // in m/s
	private static double EDGE_60 = 26.822403501933;
	/**
	 * Finish distance in metres, measured in a straight line from the start fix with distanceToEx.
	 */
	private static final double QUOTER_MILE_METERS = 402.5764895330113;
	
	public static final String PREF_MODE = "PREF_MT_MODE";
	public static final String PREF_EXT_MODE = "PREF_MT_EXT_MODE";

    Context mContext = null;
	MultitoolView mView = null;
    private Object viewAccess = new Object();
    
    
	// one-second timer
	private int racerTimer = 0;
	private int stopTimer = 0;
	
	private Object racerAccess = new Object();
	/**
	 * Race state; racerAccess guards it, since assigning inRacing swaps in a different Boolean
	 * object.
	 */
	private Boolean inRacing = false;
	private boolean racingArmed = false;
	
	/**
	 * Fixes seen since the race started, with the detecting fix counted as 1; back-dating uses the
	 * second fix, and the threshold checks begin with the third.
	 */
	private int raceLocations = 0;
	
	LocationEx lastLocation = null;
	LocationEx racingStartLocation = null;
	LocationEx racingDetectLocation = null;
	LocationEx racingCalcLocation = null;
	private long racing60Time = 0;
	private long racing100Time = 0;
	private long racingQuoterTime = 0;
	
	private float currSpeed = 0;
	private float averageSplitSpeed = 0;
	private float averageTripSpeed = 0;
	private float averageTripTotalSpeed = 0;
	
	int mSpeedUnits = 0;
	
	public boolean beginSplitAverage = false;
	
    private boolean nightMode = false;
    
	public Multitool(Context context) {
		super(context);
		mContext = context;
		usesLocation = true;
		usesHeading = true;
		usesDeviceOrientation = true;
		usesOneSecUpdate = true;
		hasCarMode = true;
	}

	@Override
	public View createView(Context context, int widthBig, int heightBig,
			int widthSmall, int heightSmall) {
		mView = new MultitoolView(context);
		if (mView != null) {
			mView.init(widthBig, heightBig, widthSmall, heightSmall);
			mView.onUpdatePreferences();
			mView.setOnActionListener(this);
		} 

    	return mView;
    }
    
	@Override
	public void oneSecUpdate() {
		boolean stop = false;

		synchronized (racerAccess) {
			if (inRacing) {
				racerTimer++;
				// About a minute of ticks ends an unfinished race; the view then gets whatever
				// times were recorded, with zero for those not reached.
				if (racerTimer >= 60) {
					inRacing = false;
					stop = true;
				}
			}
		}
		if (stop) {
			synchronized(viewAccess) {
				if (mView != null) {
					mView.stopRacing();
					mView.setRacingData(racing60Time, racing100Time, racingQuoterTime, racingArmed);
				}
			}
		}
	}

	@Override
	public void onBeginProfileChange() {
	}

	@Override
	public void onProfileChanged() {
	}

	@Override
	public void setCarMode(boolean set) {
	}

	@Override
	public void setDeviceOrientation(int orientation) {
	}

	@Override
	public void setHeading(float heading) {
	}

    @Override
	public void setLocation(LocationEx loc) {
		// The first fix only seeds lastLocation, since speed change and acceleration need a
		// previous fix.
		if (lastLocation == null) {
			lastLocation = loc;
		} else {
			float speed = loc.getSpeed();
			float lastSpeed = lastLocation.getSpeed();
			// 0.278 m/s is about 1 km/h; the race starts on the fix where speed rises from below
			// this value to above it.
			boolean autoStart = lastSpeed < 0.278 && speed > 0.278;

			boolean start = false;

			synchronized(racerAccess) {
				if (autoStart || (racingArmed && autoStart && !inRacing)) {
					stopTimer = 0;
					racingArmed = false;
					racerTimer = 0;
					raceLocations = 0;
	
					// The fix before the rise becomes the start point, so distance and times are
					// measured from where the vehicle still stood.
					racingStartLocation = lastLocation;
					racingDetectLocation = loc;
					racing60Time = 0;
					racing100Time = 0;
					racingQuoterTime = 0;
					inRacing = true;
					
					start = true;
				}
			}

			if (start) {
				synchronized(viewAccess) {
					if (mView != null) {
						mView.setRacingData(racing60Time, racing100Time, racingQuoterTime, racingArmed);
						mView.startRacing();
					}
				}
			}

			long lastTime = lastLocation.getTime();

			synchronized (racerAccess) {
				if (inRacing) {
					raceLocations++;
					
					long detectTime = racingDetectLocation.getTime();
					
					// On the second fix in the race, the start time is moved back by extrapolating
					// speed to zero. Example: detected at 2 m/s, next fix 1000 ms later at 4 m/s
					// gives d = 1000*2/2 = 1000 ms, so the start is 1000 ms before the detect fix.
					if (raceLocations == 2 && speed > racingDetectLocation.getSpeed()) {
						long d1 = loc.getTime() - detectTime;
						double d = d1 * (racingDetectLocation.getSpeed()/(speed - racingDetectLocation.getSpeed()));
						long newTime = detectTime - (long)d;
						
						racingStartLocation.setTime(newTime);
					}
					
					// Example with the km/h thresholds: previous fix at 15 m/s, this fix at 18
					// m/s, 1000 ms apart; v1 = 1.67 and dV = 3 give dT = 555 ms, so the result is
					// the previous fix time plus 555 ms, minus the start time.
					if (racing60Time == 0 && raceLocations > 2) {
						if (speed > EDGE_60) {
							double v1 = EDGE_60 - lastSpeed;
							double dV = speed - lastSpeed;
							long dT = (long) (v1 / dV * (loc.getTime() - lastTime));
							racing60Time = lastTime + dT - racingStartLocation.getTime();
							
							if (racing60Time < 0) {
								Log.e(TAG, "r60 v1=" + v1 + " dV=" + dV + " dT=" + dT + " time=" + loc.getTime() + " last time=" + lastTime + " start time=" + racingStartLocation.getTime());
							}
						}
					}
					
					if (racing100Time == 0 && raceLocations > 2) {
						if (speed > EDGE_100) {
							double v1 = EDGE_100 - lastSpeed;
							double dV = speed - lastSpeed;
							long dT = (long) (v1 / dV * (loc.getTime() - lastTime));
							racing100Time = lastTime + dT - racingStartLocation.getTime();
							
							if (racing100Time < 0) {
								Log.e(TAG, "r100 v1=" + v1 + " dV=" + dV + " dT=" + dT + " time=" + loc.getTime() + " last time=" + lastTime + " start time=" + racingStartLocation.getTime());
							}
						}
					}
					
					// Example: previous fix 390 m from the start, this one 420 m; l1 = 12.58 and
					// l2 = 17.42, so the crossing lies 0.419 of the way through the interval, 419
					// ms into a 1000 ms gap.
					if (racingQuoterTime == 0 && raceLocations > 2) {
						float distanceTo = loc.distanceToEx(racingStartLocation);
						if (distanceTo > QUOTER_MILE_METERS) {
							double l1 = QUOTER_MILE_METERS - lastLocation.distanceToEx(racingStartLocation);
							double l2 = distanceTo - QUOTER_MILE_METERS;
							long dT = (long) (l1 / (l1 + l2) * (loc.getTime() - lastTime));
							racingQuoterTime = lastTime + dT - racingStartLocation.getTime();
						}
					}
				}
				// The view gets the times on every fix after the first, whether or not a race is
				// running.
				updateRacerView();

				// Zero means not yet measured, so the race ends only once all three times are set.
				if (racing60Time != 0 && racing100Time != 0 && racingQuoterTime != 0) {
					synchronized (racerAccess) {
						inRacing = false;
					}
					synchronized(viewAccess) {
						if (mView != null) {
							mView.stopRacing();
						}
					}
				}
			}
			// Speed change per millisecond, since fix times are in milliseconds: going from 2 to 4
			// m/s over 1000 ms gives 0.002.
			float accel = (speed - lastSpeed) / (float) (loc.getTime() - lastTime);
			lastLocation = loc;

			synchronized(viewAccess) {
				if (mView != null) {
					mView.setAccel(accel);
					mView.setAltitude((float) loc.getAltitude());
				}
			}
		}
	}

	private void updateRacerView() {
		synchronized(viewAccess) {
			if (mView != null) {
				mView.setRacingData(racing60Time, racing100Time, racingQuoterTime, racingArmed);
			}
		}
	}
	
	@Override
	public void setPause(boolean value) {
		// Pausing discards the current race and its times; resuming does not restart it, and only
		// the next rise past 0.278 m/s does.
		if (value) {
           	synchronized(racerAccess) {
           		inRacing = false;
           		
				raceLocations = 0;

				racing60Time = 0;
				racing100Time = 0;
				racingQuoterTime = 0;
				synchronized(viewAccess) {
					if (mView != null) {
						mView.stopRacing();
					}
				}

           	}

		}
	}

	@Override
	public void saveState() {
		// Saves the view's mode and extended flag to the current profile; nothing is saved without
		// profile preferences or an attached view. commit writes synchronously.
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		
		if (pref != null) {
			synchronized(viewAccess) {
				if (mView != null) {
					int mode = mView.getMode();
					SharedPreferences.Editor edit = pref.edit();
					edit.putInt(PREF_MODE, mode);
					edit.putBoolean(PREF_EXT_MODE, mView.isExtendedMode());
					edit.commit();
				}
			}
		}
	}

	/**
	 * Only stored; the value is not sent to the view.
	 */
	public void setSpeed(float val) {
		currSpeed = val;
	}

	/**
	 * Each of these setters updates its value and then sends all three averages together, so the
	 * view always holds a complete set.
	 */
	public void setAverageSpeeds(float tripSpeed, float totalSpeed, float splitSpeed) {
		averageTripSpeed = tripSpeed;
		averageTripTotalSpeed = totalSpeed;
		averageSplitSpeed = splitSpeed;
		synchronized(viewAccess) {
			if (mView != null) {
				mView.setSpeedInfo(averageTripSpeed, averageTripTotalSpeed, averageSplitSpeed);
			}
		}
	}
	
	public void setAverageSplitSpeed(float val) {
		averageSplitSpeed = val;
		synchronized(viewAccess) {
			if (mView != null) {
				mView.setSpeedInfo(averageTripSpeed, averageTripTotalSpeed, averageSplitSpeed);
			}
		}
	}

	public void setAverageTripSpeed(float val) {
		averageTripSpeed = val;
		synchronized(viewAccess) {
			if (mView != null) {
				mView.setSpeedInfo(averageTripSpeed, averageTripTotalSpeed, averageSplitSpeed);
			}
		}
	}
	
	public void setAverageTripTotalSpeed(float val) {
		averageTripTotalSpeed = val;
		synchronized(viewAccess) {
			if (mView != null) {
				mView.setSpeedInfo(averageTripSpeed, averageTripTotalSpeed, averageSplitSpeed);
			}
		}
	}

	@Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();
		
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			// The unit setting is stored as a string, and a non-numeric value makes
			// Integer.parseInt throw NumberFormatException. Without profile preferences the
			// thresholds stay as they were.
			mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS",  "1"));
			switch (mSpeedUnits) {
			case 1: // 100 mph / 60 mph in m/s
				EDGE_100 = 44.704005836555;
				EDGE_60 = 26.822403501933;
				break;
			case 2: // 100 kn / 60 kn in m/s
				EDGE_100 = 51.44445747704034;
				EDGE_60 = 30.866674486224206;
				break;
			default: // 100 km/h / 60 km/h in m/s
				EDGE_100 = 27.77777777777778;
				EDGE_60 = 16.666666666666668;
				break;
			}
		}
		
		synchronized(viewAccess) {
			if (mView != null) {
				mView.onUpdatePreferences();
			}
		}
	}

	@Override
	public void destroyView() {
		synchronized(viewAccess) {
			// The view's action listener is cleared before the reference is dropped, so a
			// destroyed view no longer calls onAction.
			if (mView != null)
				mView.setOnActionListener(null);
			mView = null;
		}
	}

	@Override
	public void attachView(View v) {
		synchronized(viewAccess) {
			// A re-attached view gets night mode, the averages and the last altitude, and is
			// registered for actions again; racing data reaches it with the next fix.
			mView = (MultitoolView)v;
			if (mView != null) {
				mView.setNightMode(nightMode);
				mView.setSpeedInfo(averageTripSpeed, averageTripTotalSpeed, averageSplitSpeed);
				if (lastLocation != null) {
					mView.setAltitude((float) lastLocation.getAltitude());
				}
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
	public boolean onAction(UlysseToolView view, int action, int data1, int data2, int data3) {
		boolean handled = false;
		
		// action 1 on the view while it shows mode 4 arms the racer
		if (action == 1) {
			if (mView != null) {
				int mode = mView.getMode();
				if (mode == 4) {
					racingArmed = true;
					inRacing = false;
					racing60Time = 0;
					racing100Time = 0;
					racingQuoterTime = 0;
					mView.stopRacing();

					updateRacerView();

					handled =  true;
				}
			}
		}
		
		return handled;
	}

	@Override
	public void setNightMode(boolean night) {
		this.nightMode = night;
		if (mView != null) {
			mView.setNightMode(nightMode);
		}
	}

	@Override
	public void setLocation(Location loc) {
		// Wraps the platform fix so it takes the same path as LocationEx fixes.
		LocationEx locEx = new LocationEx(loc);
		setLocation(locEx);
	}
}
