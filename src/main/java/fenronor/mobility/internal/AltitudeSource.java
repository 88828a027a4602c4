package fenronor.mobility.internal;

import fenronor.pd.service.sensors.SensorType;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Iterator;

/**
 * Cacher of barometric-induced altitude readings
 */
public final class AltitudeSource extends CacheStore {
    private final SensorEventListener listener;

    @Override
    public Object getListener() {
        return listener;
    }

    public AltitudeSource(final EventBuffer buffer) {
        super(buffer);

        listener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                float pressureValue = event.values[0];

                // ensure value is within bounds
                if (!(pressureValue > 1400.0F) && !(pressureValue < 400.0F)) {
                    float altitudeValue = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressureValue);
                    {
                        OrientationData o = (OrientationData) eventBuffer.sensorDataByType.get(SensorType.PRESSURE);
                        o.timestamp = System.currentTimeMillis();
                        o.yComponent = altitudeValue;
                        o.xComponent = pressureValue;
                    }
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
