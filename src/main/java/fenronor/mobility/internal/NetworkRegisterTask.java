package fenronor.mobility.internal;

import android.location.LocationListener;

import java.util.concurrent.Callable;

/** Register task for Network Provider locations. */
public final class NetworkRegisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private LocationListener listener;
	
	/**
	 * Instantiates a new network register task.
	 * @param owner the owner
	 * @param callback the callback
	 */
	public NetworkRegisterTask(final LocationSensorManager owner, final LocationListener callback) {
		this.manager = owner;
		this.listener = callback;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.networkListeners.put(listener, new RangeSample(0L, 0.0f));
	}

}
