package com.fenronor.jedai.common;

/**
 * Debug-only hooks for testing visits, logging and crash handling.
 */
public interface DevTools {
    void clearVisitsTable();

    void setLogLevel(JedAILogLevel logLevel);

    void simulateCrash();

    /**
     * Simulate a visit with the given config
     */
    void simulateEvent(SimulatedVisitConfig.Builder config);

}
