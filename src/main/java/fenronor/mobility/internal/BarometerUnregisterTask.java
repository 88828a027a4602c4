package fenronor.mobility.internal;

import fenronor.pd.service.Barometer;

import java.util.concurrent.Callable;

/** Unregisters barometer readings. */
public final class BarometerUnregisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private Barometer listener;

    /**
     * Instantiates a new barometer unregister task.
     *
     * @param manager the manager
     * @param listener the listener
     */
	public BarometerUnregisterTask(LocationSensorManager manager, Barometer listener) {
		this.manager = manager;
		this.listener = listener;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.barometerListeners.remove(listener);
	}

}
