package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService$8;

import java.util.concurrent.Callable;

/** Unregisters for fused locations. */
public final class FusedUnregisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private MobilityService$8 listener;

	/**
	 * Instantiates a new fused unregister task.
	 *
	 * @param manager the manager
	 * @param listener the listener
	 */
	public FusedUnregisterTask(LocationSensorManager manager, MobilityService$8 listener) {
		this.manager = manager;
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.fusedListeners.remove(listener);
	}

}
