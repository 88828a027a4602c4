package fenronor.mobility.internal;

import android.location.LocationListener;

import java.util.concurrent.Callable;

/** The Register task for passive network locations. */
public final class PassiveRegisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private LocationListener listener;
	
	/** The minimum interval */
	private long minTime; 
	
	/** The minimum distance. */
	private float minMeters;

	/**
	 * Instantiates a new passive register task.
	 *
	 * @param manager the manager
	 * @param listener the listener
	 * @param minTime the min time
	 * @param minMeters the min meters
	 */
	public PassiveRegisterTask(LocationSensorManager manager, LocationListener listener, long minTime, float minMeters) {
		this.manager = manager;
		this.listener = listener;
		this.minTime = minTime;
		this.minMeters = minMeters;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.passiveListeners.put(listener, new RangeSample(minTime, minMeters));
	}

}
