package fenronor.mobility.internal;

/**
 * A sensor store that hands out the listener its source feeds samples to.
 */
public interface SampleListenerProvider {
	Object getListener();
}
