package fenronor.mobility.internal;

import android.location.LocationListener;

import java.util.concurrent.Callable;

/** Unregistered to passive network locations. */
public final class PassiveUnregisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private LocationListener listener;

	/**
	 * Instantiates a new passive unregister task.
	 * 
	 * @param owner
	 *            the owner
	 * @param callback
	 *            the callback
	 */
	public PassiveUnregisterTask(final LocationSensorManager owner,
			final LocationListener callback) {
		this.manager = owner;
		this.listener = callback;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.passiveListeners.remove(listener);
	}

}
