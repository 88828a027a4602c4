package com.fenronor.jedai.common;

/**
 * Receives the events it was registered for with {@link JedAIApi#registerEvents}.
 */
public interface JedAIEventListener {

    void onEvent(JedAIEvent event);
}
