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
                    MotionData motion =
                            (MotionData) eventBuffer.sensorDataByType.get(SensorType.MOTION);
                    float speed = event.values[0];
                    float accuracy = event.values[1];
                    float bearing = event.values[2];
                    long time = event.timestamp;

                    long now = System.currentTimeMillis();

                    motion.timestamp = System.currentTimeMillis();
                    motion.speed = speed;
                    motion.accuracy = accuracy;
                    motion.bearing = bearing;
                    motion.startTime = time;
                    motion.endTime = now;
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
