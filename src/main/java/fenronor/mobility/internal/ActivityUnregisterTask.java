package fenronor.mobility.internal;

import java.util.concurrent.Callable;

/** Unregisters activity listeners. */
public final class ActivityUnregisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager;

	/** The listener. */
	private SampleListener listener;
	
	/**
	 * Instantiates a new activity unregister task.
	 *
	 * @param owner the owner
	 * @param listener the listener
	 */
	public ActivityUnregisterTask(LocationSensorManager owner, SampleListener listener) {
		this.manager = owner;
		this.listener = listener;

	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.activityListeners.remove(listener);
	}

}
