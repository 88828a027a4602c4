package fenronor.mobility.internal;

import java.util.concurrent.Callable;

/** The Register task for cell transitions. */
public final class CellRegisterTask implements Callable<Boolean> {
	
	/** The owning manager. */
	private LocationSensorManager manager; 
	
	/** The listener. */
	private ManagerCallback listener;
	
	/** The count. */
	private int count;
	
	/** The slot. */
	private int slot;
	
	/** The interval. */
	private long interval; 
	
	/**
	 * Instantiates a new cell register task.
	 *
	 * @param owner the owner
	 * @param listener the listener
	 * @param slotTransitions the slot transitions
	 * @param speedInterval the speed interval
	 * @param minMoveTime the min move time
	 */
	public CellRegisterTask(LocationSensorManager owner, ManagerCallback listener, int slotTransitions, int speedInterval, long minMoveTime) {
		this.manager = owner;
		this.listener = listener;
		this.count = slotTransitions;
		this.slot = speedInterval;
		this.interval = minMoveTime;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Boolean call() {
		return manager.cellListeners.put(listener, new EventKey(count, slot, interval));
	}

}
