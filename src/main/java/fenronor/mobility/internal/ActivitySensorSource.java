package fenronor.mobility.internal;

import fenronor.pd.service.sensors.SensorType;

import java.util.Iterator;

/**
 * Records the time of the latest activity recognition result and forwards its confidences to registered listeners.
 */
public final class ActivitySensorSource extends CacheStore implements SampleListenerProvider {

    private SampleListener listener;

    @Override
    public Object getListener() {
        return listener;
    }

    public ActivitySensorSource(final EventBuffer buffer) {
        super(buffer);
        listener = new SampleListener() {

            @Override
            public void onSamples(long timestamp, int[] xAccelMilliG) {
                {
                    MotionData data = (MotionData) eventBuffer.sensorDataByType.get(SensorType.ACTIVITY_RECOGNITION);
                    data.timestamp = System.currentTimeMillis();
                    data.startTime = timestamp;
                }
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    SampleListener l = (SampleListener) iterator.next();
                    l.onSamples(timestamp, xAccelMilliG);
                }
            }
        };
    }
}
