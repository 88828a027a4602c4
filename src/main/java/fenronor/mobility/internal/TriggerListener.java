/*
 * SensorThresholdDetector calls onTrigger once, when its hit count reaches requiredHits.
 */
package fenronor.mobility.internal;

public interface TriggerListener {
    void onTrigger();
    void onReset();
}
