package fenronor.pd.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * The service's pressure sensor listener: keeps the last reading.
 */
public class Barometer implements SensorEventListener {

    public float pressure;
    public long timestamp;

    @Override
    public void onSensorChanged(SensorEvent event) {
        pressure = event.values[0];
        timestamp = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
