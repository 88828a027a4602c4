package fenronor.mobility.internal;

import fenronor.pd.service.sensors.SensorType;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.Iterator;

/**
 * Caches the latest three-axis sensor reading and forwards events to registered listeners.
 */
public final class MotionSensorSource extends CacheStore {
    private final SensorEventListener listener;

    @Override
    public Object getListener() {

        return listener;
    }

    public MotionSensorSource(final EventBuffer buffer) {
        super(buffer);

        listener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                {
                    MotionData speed =
                            (MotionData) eventBuffer.sensorDataByType.get(SensorType.MOTION);
                    float enter = (float) event.values[0];
                    float speed1 = (float) event.values[1];
                    float accuracy = (float) event.values[2];
                    long time = (long) event.timestamp;

                    long exit = System.currentTimeMillis();

                    speed.timestamp = System.currentTimeMillis();
                    speed.speed = enter;
                    speed.accuracy = speed1;
                    speed.bearing = accuracy;
                    speed.startTime = time;
                    speed.endTime = exit;
                }
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    SensorEventListener l = (SensorEventListener) iterator.next();
                    l.onSensorChanged(event);
                }
            }


            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    SensorEventListener l = (SensorEventListener) iterator.next();
                    l.onAccuracyChanged(sensor, accuracy);
                }
            }
        };
    }
}
