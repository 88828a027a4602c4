package fenronor.mobility.internal;

import fenronor.pd.service.userstate.EventSource;

/**
 * Takes the registration of a handler for the events of one source.
 */
public interface UserStateEventListener {
	void onEvent(EventSource eventSource, EventHandler eventHandler);
}
