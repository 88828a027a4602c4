/*
 * Watches the light sensor and reports when the reading crosses a hysteresis filter, posting a
 * SensorStateEvent on the default EventBus. Readings go from onSensorChanged into the filter,
 * whose onChanged callback inverts the state into the covered flag. register and unregister start
 * and stop delivery.
 */
package com.valnozo.core.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valnozo.toolcore.sensor.HysteresisSensor;
import com.valnozo.toolcore.sensor.ThresholdSensor;
import de.greenrobot.event.EventBus;

public class MotionSensorHandler implements SensorEventListener, ThresholdSensor.Listener {

    private final Context context;
    private SensorManager sensorManager;
    private Sensor sensor;
    private HysteresisSensor filter;
    
    private boolean occluded = false;

    public class SensorStateEvent {
    	public SensorStateEvent(boolean state) {
    		covered = state;
    	}
    	public final boolean covered;
    }
    
    MotionSensorHandler(Context context) {
        this.context = context;

        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // This instance is passed in so that the filter's transitions arrive at onChanged.
        this.filter = new HysteresisSensor(0.0f, 25.0f, 12.0f, this);
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first value of a light sensor event is the illuminance in lux, and only that value
        // is filtered.
        this.filter.update(event.values[0]);
    }

    /**
     * Registers this listener for the light sensor.
     */
    public void register() {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Unregisters this light sensor listener.
     */
    public void unregister() {
        sensorManager.unregisterListener(this);
    }

	@Override
	public void onChanged(boolean state) {
		// A false filter state is reported as covered, and a true state as uncovered.
		occluded = !state;
		EventBus.getDefault().post(new SensorStateEvent(occluded));
	}

}
