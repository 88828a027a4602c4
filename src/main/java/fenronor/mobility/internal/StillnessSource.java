package fenronor.mobility.internal;

import fenronor.pd.service.sensors.SensorType;

import java.util.Iterator;

/**
 * Records the trigger state and forwards trigger events to registered listeners.
 */
public final class StillnessSource extends CacheStore implements TriggerListenerProvider {

    private TriggerListener listener;

    @Override
    public Object getListener() {
        return listener;
    }

    public StillnessSource(final EventBuffer buffer) {
        super(buffer);
        listener = new TriggerListener() {

            @Override
            public void onTrigger() {

                {
                    StepDetectorData data = (StepDetectorData) eventBuffer.sensorDataByType.get(SensorType.STEP_DETECTOR);
                    long timestamp =  System.currentTimeMillis();
                    data.timestamp = timestamp;
                    data.active = true;
                }

                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    TriggerListener l = (TriggerListener) iterator.next();
                    l.onTrigger();
                }
            }

            @Override
            public void onReset() {
                {
                    StepDetectorData data = (StepDetectorData) eventBuffer.sensorDataByType.get(SensorType.STEP_DETECTOR);
                    long timestamp =  System.currentTimeMillis();
                    data.timestamp = timestamp;
                    data.active = false;
                }
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    TriggerListener l = (TriggerListener) iterator.next();
                    l.onReset();
                }
            }
        };
    }
}
