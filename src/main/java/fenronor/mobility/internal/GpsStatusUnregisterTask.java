package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.GpsStatusListener;

import java.util.concurrent.Callable;

/** Unregisters a listener from GPS status updates. */
public final class GpsStatusUnregisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager;
	
	/** The listener. */
	private GpsStatusListener listener;	
	

	/**
	 * Instantiates a new gps unregister task.
	 *
	 * @param owner the owner
	 * @param listener the listener
	 */
	public GpsStatusUnregisterTask(LocationSensorManager owner, GpsStatusListener listener) {
		this.manager = owner;
		this.listener = listener;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.gpsStatusListeners.remove(listener);
	}

}
