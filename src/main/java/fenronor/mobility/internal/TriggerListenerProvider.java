package fenronor.mobility.internal;

/**
 * A sensor store that hands out the trigger listener its source notifies.
 */
public interface TriggerListenerProvider {
	Object getListener();
}
