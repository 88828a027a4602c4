package com.fenronor.jedai.core.internal;

import com.fenronor.jedai.common.EventConfig;
import com.fenronor.jedai.common.JedAIEvent;
import com.fenronor.jedai.common.JedAIEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Listeners registered for events, each with the config that filters what it gets. Used on the
 * worker thread only.
 */
public class EventRegistry {

    public final Map<JedAIEventListener, EventConfig> listeners = new HashMap<>();

    public void dispatch(JedAIEvent event) {
        for (Map.Entry<JedAIEventListener, EventConfig> entry : listeners.entrySet()) {
            if ((entry.getValue().getEventTypes() & event.getType()) != 0) {
                entry.getKey().onEvent(event);
            }
        }
    }
}
