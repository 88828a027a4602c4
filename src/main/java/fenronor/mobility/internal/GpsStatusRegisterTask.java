package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.GpsStatusListener;

import java.util.concurrent.Callable;

/** Registers a listener for GPS status updates. */
public final class GpsStatusRegisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager;
	
	/** The listener. */
	private GpsStatusListener listener;
		
	/**
	 * Instantiates a new gps status register task.
	 *
	 * @param owner the owner
	 * @param listener the listener
	 */
	public GpsStatusRegisterTask(LocationSensorManager owner, GpsStatusListener listener) {
		this.manager = owner;
		this.listener = listener;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.gpsStatusListeners.put(listener, new NeverEqualValue());
	}

}
