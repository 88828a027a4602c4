package fenronor.mobility.internal;

import fenronor.pd.service.userstate.EventSource;

public interface EventHandler2 {
	void onEvent(EventSource source, Object... args);
}
