package fenronor.pd.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * The service's accelerometer listener.
 */
public class MobilityService$10 implements SensorEventListener {

    private final MobilityService service;

    public MobilityService$10(MobilityService service) {
        this.service = service;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        service.accelerometerSamples++;
        service.mobilityDetector.detect(event.values[0], event.values[1], event.values[2]);
        if (service.motionDetector != null) {
            try {
                service.motionDetector.onAcceleration(service, event.values[0], event.values[1], event.values[2]);
            } catch (Exception e) {
                service.partStopped("MotionDetector", e);
                service.motionDetector = null;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
