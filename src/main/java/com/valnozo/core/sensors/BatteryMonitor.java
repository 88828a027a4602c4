/*
 * Tracks battery level, charge state, temperature and voltage from ACTION_BATTERY_CHANGED
 * broadcasts and estimates the time to a full charge. The receiver copies each broadcast's extras
 * into a BatteryState and posts it through a Handler, so onBatteryState runs on the handler's
 * thread. There the level becomes a percentage, unchanged readings are dropped, and changed ones
 * update the fields, the estimate, CarrierStatus and the view. updateEstimate keeps up to three
 * level-change samples of the current trend to derive a rate, and the view is replaced and
 * refreshed under lock in most paths.
 */
package com.valnozo.core.sensors;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.service.CarrierStatus;
import com.valnozo.core.views.BatteryView;
import com.valnozo.util.ToolBase;

import java.util.concurrent.ArrayBlockingQueue;

public class BatteryMonitor extends ToolBase {

	/**
	 * Static so the latest readings are visible across instances; batteryLevel is a percentage, or
	 * -1 when the broadcast had no usable level or scale.
	 */
	public static int batteryLevel = 0;
	public static int chargeState = BatteryManager.BATTERY_STATUS_UNKNOWN;
	
	/**
	 * Passed to the data store registration in registerFeature.
	 */
	private static final String [] LOCATION_PERMISSIONS = new String [] {Manifest.permission.READ_PHONE_STATE};
	private static final String [] ADDRESS_PERMISSIONS = new String [] {Manifest.permission.READ_PHONE_STATE};
	
	/**
	 * Battery scale (should be 100)
	 */
	protected int batteryScale = 0; 
	/**
	 * Plugged state (0, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB)
	 */
	protected int plugged = 0;
	/**
	 * Voltage (millivolts)
	 */
	protected int voltage = -100;
	/**
	 * Temperature (tenths of a degree Celsius)
	 */
	protected int temperature = -100;
	/**
	 * History of battery samples
	 */
	protected ArrayBlockingQueue<BatterySample>	samples = new ArrayBlockingQueue<BatterySample>(3);
	/**
	 * Charge level on last processed sample
	 */
	protected int	lastLevel = 0;
	/**
	 * Current charge state trend
	 *  0 - other
	 *  1 - charging
	 *  2 - discharging
	 */
	protected int	trend = 0;
	/**
	 * Charge rate in percents per milisecond
	 */
	protected float rate = 0.0f;
	/**
	 * Estimated time in milliseconds till end of charging/discharging
	 */
	protected long estimatedTime = 0;
	
	protected Context context;
	
	public BatteryMonitor(Context ctx) {
		super(ctx);
	    context = ctx;
	    usesOneSecUpdate = false;
	    registerFeature(ctx);
	}
	
	private void registerFeature(Context ctx) {
		((SpeedometerApplication)ctx.getApplicationContext()).dataStore.register("Battery monitor", 
									0, true, 
									LOCATION_PERMISSIONS, ADDRESS_PERMISSIONS);
	}

	
	/**
	 * true unregisters and false registers, so calls must alternate starting with false; the
	 * platform throws IllegalArgumentException when unregistering a receiver that is not
	 * registered.
	 */
	public void setReceiving(boolean rcv) {
		if (rcv) { // do not receive - unregister
			context.unregisterReceiver(receiver);
		} else { // receive events
			context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}
	
	/**
	 * View that shows battery level, charge state and remaining time
	 */
	protected BatteryView view = null;
	private Object lock = new Object();
	
	/**
	 * Creates the view and fills it at once with the last known readings, so it does not wait for
	 * the next broadcast.
	 */
	public View createView(Context ctx, int w, int h, int m, int o) {
		view = new BatteryView(ctx);
        if(view != null) {
        	// created and init an view required for tool instance 
	    	view.init(w, h, m, o);
            view.update(batteryLevel, chargeState, plugged, estimatedTime, temperature, voltage);
         }
        return view;
	}

    private float threshold = 1.8f;

	/**
	 * Raw broadcast extras for one update; missing extras arrive as -1.
	 */
	class BatteryState {
		public int level = 0;
		public int voltage = 0;
		public int temperature = 0;
		public int scale = 100;
		public int plugged = 0;
		public int status = 0;
		
		public BatteryState(int lev, int scale, int plug, int status, int temp, int volt) {
			level = lev;
			this.scale = scale;
			plugged = plug;
			this.status = status;
			temperature = temp;
			voltage = volt;
		}
	}
	
	/**
	 * Update estimated remaining time to battery full or discharged state. 
	 */
	protected void updateEstimate() {
		// A change of trend discards the history and restarts it with one sample, so a rate needs
		// two more level steps in the trend's direction. Steps the other way are ignored and leave
		// lastLevel unchanged. Once the queue holds three samples, the rate is the level change
		// over the time between oldest and newest, in percent per millisecond. Example while
		// charging: 50% at 0 ms and 52% at 1,200,000 ms give about 1.67e-6, and the remaining 48
		// percent divided by that gives 28,800,000 ms, eight hours.
		int currentTrend = 0;
		
		// update current trend
        switch(chargeState) {
        case BatteryManager.BATTERY_STATUS_CHARGING:
        	currentTrend = 1;
        	break;
        case BatteryManager.BATTERY_STATUS_DISCHARGING:
        	currentTrend = 2;
        	break;
        default:
        	currentTrend = 0;
        	break;
        }
        
        if (currentTrend != trend) { // charging or discharging switch changed
        	// all info is new - reset history
        	trend = currentTrend;
        	samples.clear();
        	samples.offer(new BatterySample(batteryLevel, SystemClock.uptimeMillis()));
        	lastLevel = batteryLevel;
        	rate = 0.0f;
        	estimatedTime = 0;
        	
        } else { // charging or discharging did not change
        	
        	if (lastLevel == batteryLevel) // no charge level  changes
        		return;
        	
        	if (trend == 1) { // charging
        		if (batteryLevel > lastLevel) {        			
        			long currentTime = SystemClock.uptimeMillis();
        			BatterySample current = new BatterySample(batteryLevel, currentTime);        			
        			// The queue holds at most three samples, so the oldest is dropped first to
        			// make room.
        			if (samples.remainingCapacity() == 0)
        				samples.poll();
        			samples.offer(current);
        			if (samples.remainingCapacity() == 0) {
        				BatterySample prev = samples.peek();
        				rate = (float)(batteryLevel - prev.getLevel()) / (float)(currentTime - prev.getTime());
        				if (rate != 0.0f)
        					estimatedTime = (long)((100-batteryLevel) / rate);
        			}
        			lastLevel = batteryLevel;
        		}
        		
        	} else if (trend == 2) { // discharging
        		
        		if (batteryLevel < lastLevel) {
        			long currentTime = SystemClock.uptimeMillis();
        			BatterySample current = new BatterySample(batteryLevel, currentTime);        
        			if (samples.remainingCapacity() == 0)
        				samples.poll();
        			samples.offer(current);
        			if (samples.remainingCapacity() == 0) {
        				BatterySample prev = samples.peek();
        				rate = (float)(batteryLevel - prev.getLevel()) / (float)(currentTime - prev.getTime());
        				if (rate != 0.0f)
        					estimatedTime = (long)((batteryLevel) / rate);
        			}
        			lastLevel = batteryLevel;
        		}        		
        	}
        }
	}
	
	/**
	 * Bound to the Looper of the thread that built this object, which is where onBatteryState
	 * runs.
	 */
	private  Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            BatteryState state = (BatteryState)msg.obj;
            onBatteryState(state);
		}
	};
	
	
	private boolean nightMode = false;
	
	/**
	 * The level is scaled to percent, for example 45 with scale 50 gives 90; a negative level or a
	 * non-positive scale gives -1. batteryScale starts at 0, so the first broadcast with a
	 * positive scale always passes the unchanged check.
	 */
	protected void onBatteryState(BatteryState state) {
        int level = state.level;
        int scale = state.scale;
        int status = state.status;
        int plug = state.plugged;
        int temp = state.temperature;
        int volt = state.voltage;

        int prevLevel = batteryLevel;
        // Update battery level  
        if (0 <= level && scale > 0) {
            batteryLevel = (level * 100) / scale;
        } else {
            batteryLevel = -1;
        }
        
        // Skip the update if nothing changed
        if(prevLevel == batteryLevel && status == chargeState && 
        		temp == temperature && volt == voltage && plug == plugged &&
        		scale == batteryScale)
        	return;

        batteryScale = scale;
        chargeState = status;
        plugged = plug;
        temperature = temp;
        voltage = volt;
        
        updateEstimate();
        
        canDismiss();

        // CarrierStatus is enabled only while the reported status is charging.
        if (chargeState == BatteryManager.BATTERY_STATUS_CHARGING)
        	CarrierStatus.setEnabled(true);
        else
        	CarrierStatus.setEnabled(false);
    	
        synchronized (lock) {
        	if (view != null)
        		view.update(batteryLevel, chargeState, plugged, estimatedTime, temperature, voltage);
		}
	}
	
	
	/**
	 * Only copies the extras; all processing is handed to the handler.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
        public void onReceive(Context context, Intent intent) {
            Message msg = handler.obtainMessage();
            BatteryState state = new BatteryState(intent.getIntExtra("level", -1),
                    intent.getIntExtra("scale", -1),
                    intent.getIntExtra("plugged", -1),
                    intent.getIntExtra("status", -1),
                    intent.getIntExtra("temperature", -1),
                    intent.getIntExtra("voltage", -1));

            msg.obj = state;
            handler.sendMessage(msg);
        }
    };
	
	
	
	
	public void clearView() {
		synchronized (lock) {
			view = null;
		}
	}
	
	/**
	 * Attaches a view and fills it with the stored readings and night mode.
	 */
	public void setView(View v) {
		synchronized (lock) {
			view = (BatteryView)v;
		    if (view != null) {
		    	view.setNightMode(nightMode);
		    	view.update(batteryLevel, chargeState, plugged, estimatedTime, temperature, voltage);
		    }
		}
	}
	
	public View getView() {
		return view;
	}
	
	public boolean hasView() {
		return view != null;
	}	
	
	public void pause() {
	}
	
	public void stop() {
	}
	
	
	/**
	 * Resets the view under lock; the stored readings are kept.
	 */
	@Override
	public void onReset() {
		super.onReset();
		synchronized (lock) {
			if (view != null)
				view.reset();
		}
	}
	
	/*
	 * Internal class to hold battery sample at one point of time  
	 */
	public class BatterySample {
		
		/**
		 * Level in percent and time from SystemClock.uptimeMillis, as recorded by updateEstimate.
		 */
		protected int level = 0;
		protected long time = 0;
		
		public BatterySample(int level, long time) {
			this.level = level;
			this.time = time;
		}
		
		public int getLevel() {
			return level;
		}
		
		/**
		 * Returned as float, so the rate calculation in updateEstimate subtracts times in floating
		 * point.
		 */
		public float getTime() {
			return time;
		}
		
	}
}
