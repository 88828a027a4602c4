package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.AccelerometerListener;

import android.hardware.SensorEventListener;

import java.util.concurrent.Callable;

/** Registers for accelerometer readings.*/
public final class AccelerometerRegisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private SensorEventListener callback;
	
	/** The sampling rate. */
	private int samplingRate;
	
	/** The sampling period. */
	private int samplingPeriod;
	
	/**
	 * Instantiates a new accelerometer register task.
	 *
	 * @param owner the owner
	 * @param callback the callback
	 * @param samplingRate the sampling rate
	 * @param samplingPeriod the sampling period
	 */
	public AccelerometerRegisterTask(LocationSensorManager owner, AccelerometerListener callback, int samplingRate, int samplingPeriod) {
		this.manager = owner;
		this.callback = callback;
		this.samplingRate = samplingRate;
		this.samplingPeriod = samplingPeriod;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.accelerometerListeners.put(callback, new IntPair(samplingRate, samplingPeriod));
	}

}
