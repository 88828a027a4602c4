package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.FixListener;

import java.util.concurrent.Callable;

/** Registers for fused locations. */
public final class FusedRegisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private FixListener listener;
	
	/**
	 * Instantiates a new fused register task.
	 *
	 * @param manager the manager
	 * @param listener the listener
	 */
	public FusedRegisterTask(LocationSensorManager manager, FixListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.fusedListeners.put(listener, new RangeSample(0L, 0.0f));
	}

}
