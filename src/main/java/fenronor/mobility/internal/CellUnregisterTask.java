package fenronor.mobility.internal;

import java.util.concurrent.Callable;

/** The Unregister task for cell transitions */
public final class CellUnregisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private ManagerCallback listener;
	
	/**
	 * Instantiates a new cell unregister task.
	 * @param owner the owner
	 * @param listener the listener
	 */
	public CellUnregisterTask(LocationSensorManager owner, ManagerCallback listener) {
		this.manager = owner;
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.cellListeners.remove(listener);
	}

}
