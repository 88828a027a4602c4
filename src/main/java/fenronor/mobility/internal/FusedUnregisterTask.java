package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.FixListener;

import java.util.concurrent.Callable;

/** Unregisters for fused locations. */
public final class FusedUnregisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private FixListener listener;

	/**
	 * Instantiates a new fused unregister task.
	 *
	 * @param manager the manager
	 * @param listener the listener
	 */
	public FusedUnregisterTask(LocationSensorManager manager, FixListener listener) {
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
