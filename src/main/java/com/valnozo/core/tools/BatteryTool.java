/*
 * Tracks the device battery from system battery-change broadcasts and estimates the time to full
 * or to empty. While not paused, the receiver turns each broadcast into a BatteryData and posts it
 * through a Handler, so handleBatteryData runs on that Handler's thread rather than inside
 * onReceive. When any value differs from the cached one, the cache is replaced and
 * calculateDynamics updates the charge rate and remaining time. Listeners are then notified and
 * the attached BatteryView is redrawn. The view reference is shared with the attach and destroy
 * calls under the viewAccess lock.
 */
package com.valnozo.core.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import com.valnozo.core.service.CarrierStatus;
import com.valnozo.core.views.BatteryView;
import com.valnozo.lib.LocationEx;
import com.valnozo.lib.UlysseTool;

import java.util.concurrent.ArrayBlockingQueue;

public class BatteryTool extends UlysseTool {

	public BatteryTool(Context context) {
		super(context);
		
		mContext = context;
		// Battery data arrives only by broadcast, so this tool asks for no one-second tick.
		usesOneSecUpdate = false;
	}
	
	protected static final int IDLE = 0;
	protected static final int CHARGING = 1;
	protected static final int DISCHARGING = 2;

	/**
	 * Capacity of the sample queue; a rate is computed only once it is full, which takes two
	 * recorded level steps after the seeded sample.
	 */
	protected static final int SAMPLESETSIZE = 3;

	/**
	 * Static, so the latest level percentage and BatteryManager status are shared by every
	 * instance and readable without one; the level is -1 when a broadcast had no usable level or
	 * scale.
	 */
	public static int mBatteryLevel = 0;
    public static int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	protected int mBatteryScale = 0;
    protected int mBatteryPlugStatus = 0;
    protected int mBatteryVoltage = -100;
    protected int mBatteryTemperature = -100;

	protected ArrayBlockingQueue<Sample> mDynSamples = new ArrayBlockingQueue<Sample>(
			SAMPLESETSIZE);
	protected int mDynPrevLevel = 0;
	protected int mDynamicsStatus = IDLE;
	/**
	 * Change of the level percentage per millisecond, measured from the oldest to the newest
	 * sample.
	 */
	protected float mDynamics = 0;
	/**
	 * Estimated milliseconds derived from mDynamics; it stays 0 after a mode change until the
	 * queue refills.
	 */
	protected long mRemainingTime = 0;
	
	
    protected BatteryView mView = null;
    private Object viewAccess = new Object();
    private float coeffF = 1.8f;
    
    @Override
	public void setPause(boolean value) {
    	// Calls must alternate, starting with false, because Android throws when unregistering a
    	// receiver that is not registered.
    	if (value)
    		mContext.unregisterReceiver(mBatInfoReceiver);
    	else
    		mContext.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

    @Override
	public View createView(Context context, int widthBig, int heightBig, int widthSmall, int heightSmall) {
    	mView = new BatteryView(context); 
    	if (mView != null) {
    		mView.init(widthBig, heightBig, widthSmall, heightSmall);
    		mView.update(mBatteryLevel, mBatteryStatus, mBatteryPlugStatus, mRemainingTime, mBatteryTemperature, mBatteryVoltage);
    	}
		return mView;
	}

    /**
     * Built with the default constructor, so it is bound to the Looper of the thread that creates
     * the tool; each message carries a BatteryData in obj.
     */
    private Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            BatteryData bData = (BatteryData)msg.obj;
            handleBatteryData(bData);
        }
    };

    class BatteryData
    {
        public int mLevel = 0;
        public int mVoltage = 0;
        public int mTemperature = 0;
        public int mScale = 100;
        public int mPlugged = 0;
        public int mStatus = 0;

        public BatteryData(int level, int scale, int plugged, int status, int temperature, int volt) {
            mLevel = level;
            mScale = scale;
            mPlugged = plugged;
            mStatus = status;
            mTemperature = temperature;
            mVoltage = volt;
        }
    }

	@Override
	public void setLocation(Location loc) {
	}
	@Override
	public void setHeading(float heading) {
	}
	@Override
	public void setDeviceOrientation(int orientation) {
	}
	
	@Override
	public void oneSecUpdate() {
	}

	@Override
	public void setCarMode(boolean set) { }
    

	// get methods
	public int getLevel() { return mBatteryLevel; }
	public int getScale() { return mBatteryScale; }
	public int getStatus() { return mBatteryStatus; }
	public int getPlugStatus() { return mBatteryPlugStatus; }
	/**
	 * The broadcast gives temperature in tenths of a degree Celsius and voltage in millivolts: 305
	 * gives 30.5 °C and 30.5 × 1.8 + 32 = 86.9 °F, and 4123 gives 4.123 V.
	 */
	public float getTemperatureC() { return (float)mBatteryTemperature / 10; }
	public float getTemperatureF() { return ((float)mBatteryTemperature / 10) * coeffF + 32; }
	public float getVoltage() { return (float)mBatteryVoltage / 1000; }
	// end of get methods
    
	protected void calculateDynamics() {
		int newStatus = mDynamicsStatus;
		// Full, not charging and unknown all fall to IDLE, so only charging and discharging
		// produce estimates.
		switch (mBatteryStatus) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			newStatus = CHARGING;
			break;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			newStatus = DISCHARGING;
			break;
		default:
			newStatus = IDLE;
			break;
		}

		if (newStatus != mDynamicsStatus) {
			// switched
			mDynamicsStatus = newStatus;
			// After a mode change the old samples no longer describe the trend, so the queue
			// restarts from the current level and both estimates are zeroed.
			mDynSamples.clear();
			mDynSamples.offer(new Sample(mBatteryLevel, SystemClock
					.uptimeMillis()));
			mDynPrevLevel = mBatteryLevel;
			
			mDynamics = 0;
			mRemainingTime = 0;
		} else {
			// not switched
			// check for status and level
			if (mDynPrevLevel == mBatteryLevel)
				return;

			// Only a step in the direction of the mode is recorded; a level that stays put or
			// moves the other way adds no sample and keeps mDynPrevLevel.
			if (mDynamicsStatus == CHARGING) {
				// charging
				if (mBatteryLevel > mDynPrevLevel) {
					long currentTimeStamp = SystemClock.uptimeMillis();
					Sample newSample = new Sample(mBatteryLevel,
							currentTimeStamp);

					// Drop the oldest sample when full, so the window always spans the last three
					// recorded levels.
					if (mDynSamples.remainingCapacity() == 0)
						mDynSamples.poll();
					mDynSamples.offer(newSample);

					if (mDynSamples.remainingCapacity() == 0) {
						Sample firstSample = mDynSamples.peek();
						// Example: samples of 50, 51 and 52 taken 60 s apart give 2 / 120000 ms ≈
						// 1.67e-5 per ms, and (100 − 52) / rate ≈ 2 880 000 ms, which is 48
						// minutes to full.
						mDynamics = (float) (mBatteryLevel - firstSample
								.getLevel())
								/ (currentTimeStamp - firstSample
										.getTimeStamp());
						if (mDynamics != 0) {
							mRemainingTime = (long) ((100 - mBatteryLevel) / mDynamics);
						}
					}
					mDynPrevLevel = mBatteryLevel;
				}
			} else if (mDynamicsStatus == DISCHARGING) {
				// discharging
				if (mBatteryLevel < mDynPrevLevel) {
					long currentTimeStamp = SystemClock.uptimeMillis();
					Sample newSample = new Sample(mBatteryLevel,
							currentTimeStamp);

					if (mDynSamples.remainingCapacity() == 0)
						mDynSamples.poll();
					mDynSamples.offer(newSample);

					if (mDynSamples.remainingCapacity() == 0) {
						Sample firstSample = mDynSamples.peek();
						mDynamics = (float) (mBatteryLevel - firstSample
								.getLevel())
								/ (currentTimeStamp - firstSample
										.getTimeStamp());
						if (mDynamics != 0) {
							// While discharging, the current level is divided by the rate,
							// measuring the time until the level reaches zero.
							mRemainingTime = (long) (mBatteryLevel / mDynamics);
						}
					}
					mDynPrevLevel = mBatteryLevel;
				}
			}
		}
	}
	
	protected void handleBatteryData(BatteryData bData) {
        int temp, volt, level, status, plugged, scale;

        level = bData.mLevel;
        scale = bData.mScale;
        status = bData.mStatus;
        plugged = bData.mPlugged;
        temp = bData.mTemperature;
        volt = bData.mVoltage;

        int curLevel = -1;
        // Scale the raw level to a percentage with integer division, e.g. level 45 on scale 200
        // gives 22; a negative level or a scale of zero or less leaves -1.
        if (level >= 0 && scale > 0) {
            curLevel = (level * 100) / scale;
        }

        // A broadcast identical to the cached values is ignored, so the estimates, listeners and
        // view are touched only on a real change.
        if (curLevel != mBatteryLevel || status != mBatteryStatus || temp != mBatteryTemperature ||
                volt != mBatteryVoltage || plugged != mBatteryPlugStatus || scale != mBatteryScale) {

            mBatteryScale = scale;
            mBatteryLevel = curLevel;
            mBatteryStatus = status;
            mBatteryPlugStatus = plugged;
            mBatteryTemperature = temp;
            mBatteryVoltage = volt;

            // Must run after the cache is replaced, since it reads mBatteryLevel and
            // mBatteryStatus, and before the view update, so the new remaining time is the one
            // shown.
            calculateDynamics();
    		dispatchOnDataChangedEvent();
            // CarrierStatus is enabled exactly while the battery reports charging.
            CarrierStatus.setEnabled(mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING);
            synchronized (viewAccess) {
                if (mView != null)
            		mView.update(mBatteryLevel, mBatteryStatus, mBatteryPlugStatus, mRemainingTime, mBatteryTemperature, mBatteryVoltage);
            }
        }
	}
	
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) 
        {
        	// Missing extras become -1; the data is handed to msgHandler instead of being
        	// processed in the receiver.
        	Message msg = msgHandler.obtainMessage();
        	
        	BatteryData bData = new BatteryData(
        			intent.getIntExtra("level", -1),
        			intent.getIntExtra("scale", -1),
        			intent.getIntExtra("plugged", -1),
                    intent.getIntExtra("status", -1),
                    intent.getIntExtra("temperature", -1),
                    intent.getIntExtra("voltage", -1)
                    );
        	msg.obj = bData;
        	msgHandler.sendMessage(msg);
        }
    };

    @Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();
		synchronized (viewAccess) {
            if (mView != null) {
        		mView.refresh();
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
        	// Push the cached night mode and battery values, so a reattached view shows the
        	// current state at once.
        	mView = (BatteryView) v;
        	if (mView != null) {
                mView.setNightMode(nightMode);
        		mView.update(mBatteryLevel, mBatteryStatus, mBatteryPlugStatus, mRemainingTime, mBatteryTemperature, mBatteryVoltage);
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

    private boolean nightMode = false;
    @Override
	public void setNightMode(boolean arg0) {
        nightMode = arg0;
    	if (mView != null)
    		mView.setNightMode(nightMode);
    }
    
    protected Context mContext = null;
    
	@Override
	public void onBeginProfileChange() { }
	
	@Override
	public void onProfileChanged() { }
	
	@Override
	public void setLocation(LocationEx loc) {
	}
    
	/**
	 * One recorded level with the uptime in milliseconds at which calculateDynamics stored it.
	 */
	public class Sample {
		protected int mLevel = 0;
		protected long mTimeStamp = 0;

		public Sample(int level, long timeStamp) {
			mLevel = level;
			mTimeStamp = timeStamp;
		}

		public int getLevel() {
			return mLevel;
		}

		public float getTimeStamp() {
			return mTimeStamp;
		}
	}
}
