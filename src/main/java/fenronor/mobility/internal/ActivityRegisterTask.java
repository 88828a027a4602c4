package fenronor.mobility.internal;

import java.util.concurrent.Callable;

/** Register task to register activity listeners.*/
public final class ActivityRegisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private SampleListener listener;
	
	/** The interval. */
	private long interval;
	
	/**
	 * Instantiates a new activity register task.
	 *
	 * @param owner the owner
	 * @param listener the listener
	 * @param samplingPeriod the interval
	 */
	public ActivityRegisterTask(LocationSensorManager owner, SampleListener listener, long samplingPeriod) {
		this.manager = owner;
		this.listener = listener;
		this.interval = samplingPeriod;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.activityListeners.put(listener, new LongValue(interval));
	}

}
