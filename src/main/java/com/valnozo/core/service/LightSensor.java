package com.valnozo.core.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class LightSensor implements SensorEventListener{
	// Night trigger with tolerance (for automatic switching of the screen 
	// backlight, when crossing the trigger up or down with the given tolerances)
	public static final float NIGHT_TRIGGER = 15.0f;
	public static final float NIGHT_TOLERANCE_UP = 10.0f;
	public static final float NIGHT_TOLERANCE_DOWN = 3.0f;
	
	private SensorManager mSensorManager;
	private Sensor mLight;
	private final Context mContext;
	
	private boolean firstEvent = true;
	
	private float lastValue = 0;
	private float triggerUp = 0;
	private float triggerDown = 0;

	private IUlysseSensorEventListener listener = null;

	LightSensor(Context context) {
		mContext = context;
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null when the device has no light sensor.
		mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);		
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The first reading always notifies and becomes the baseline for later comparisons.
		if(firstEvent) {
			lastValue = event.values[0];
					
			// notify listeners
			triggerListener(event);
		}
		else {
			float val = event.values[0];
			
			// code to trigger from low value to high or vice versa
			if((val > lastValue && val > triggerUp) ||
				(val < lastValue && val < triggerDown)) {
				
				// notify listeners
				triggerListener(event);
			}
			// Updated on every reading, so each further rise above triggerUp notifies again, not
			// just the first crossing.
			lastValue = val;
		}
		firstEvent = false;
	}
	
	public void activate() {
		mSensorManager.registerListener(this, mLight, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void deactivate() {
		mSensorManager.unregisterListener(this);
	}
	
	/**
	 * Note tolDown comes before TolUp. With NIGHT_TRIGGER 15, down 3 and up 10, triggerUp is 25
	 * and triggerDown 12. Until this is called both are 0.
	 */
	public void setTriggerValue(float value, float tolDown, float TolUp) {
		triggerUp = value + TolUp;
		triggerDown = value - tolDown;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	////  Listener part
	///////////////////////////////////////////////////////////////////////////
	
	private void triggerListener(SensorEvent event) {
		
		if(listener != null) {
			listener.onSensorTriggered(event);
		}
	}

	// add custom listener to handle even sensor changed above setTriggerValue values
	public void setListener(IUlysseSensorEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Only onSensorTriggered is called from this class.
	 */
	public interface IUlysseSensorEventListener {
		public void onSensorTriggered(SensorEvent event);
		public void onSensorChanged(SensorEvent event);
	}
	
}
