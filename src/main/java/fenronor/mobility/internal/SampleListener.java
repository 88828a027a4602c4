/*
 * Passes a timestamp with a batch of samples to a listener such as SensorThresholdDetector.
 */
package fenronor.mobility.internal;

public interface SampleListener {
    void onSamples(long timestamp, int[] xAccelMilliG);
}
