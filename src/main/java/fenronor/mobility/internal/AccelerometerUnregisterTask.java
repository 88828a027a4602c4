package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.AccelerometerListener;

import android.hardware.SensorEventListener;

import java.util.concurrent.Callable;

/** Unregisters accelerometer readings. */
public final class AccelerometerUnregisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private SensorEventListener callback;
	
	/**
	 * Instantiates a new accelerometer unregister task.
	 *
	 * @param owner the owner
	 * @param callback the callback
	 */
	public AccelerometerUnregisterTask(LocationSensorManager owner, AccelerometerListener callback) {
		this.manager = owner;
		this.callback = callback;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.accelerometerListeners.remove(callback);
	}

}
