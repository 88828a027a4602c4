package fenronor.mobility.internal;

import android.location.LocationListener;

import java.util.concurrent.Callable;

/** Unregisters to Network Provider. */
public final class NetworkUnregisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private LocationListener listener;
	
	/**
	 * Instantiates a new network unregister task.
	 *
	 * @param owner the owner
	 * @param callback the callback
	 */
	public NetworkUnregisterTask(final LocationSensorManager owner, final LocationListener callback) {
		this.manager = owner;
		this.listener = callback;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.networkListeners.remove(listener);
	}

}
