package fenronor.mobility.internal;

import fenronor.pd.service.Barometer;

import java.util.concurrent.Callable;

/** Register for barometer readings.*/ 
public final class BarometerRegisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private Barometer listener;
	
	/**
	 * Instantiates a new barometer register task.
	 *
	 * @param owner the owner
	 * @param listener the listener
	 */
	public BarometerRegisterTask(LocationSensorManager owner, Barometer listener) {
		this.manager = owner;
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.barometerListeners.put(listener, new NeverEqualValue());
	}

}
