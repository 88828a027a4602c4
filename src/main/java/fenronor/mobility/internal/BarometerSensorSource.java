package fenronor.mobility.internal;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Provides Barometer source functionality. */
public abstract class BarometerSensorSource extends AbstractSensorSource {

	/** The sensor type. */
	private final int sensorType;

	/** The sensor manager. */
	private SensorManager sensorManager;

	/** The sensor. */
	private Sensor sensor;

	/** The listener holder. */
	private AltitudeSource listenerHolder;

	/**
	 * Instantiates a new barometer sensor source.
	 * 
	 * @param sensorManager
	 *            the sensor manager
	 * @param listenerHolder
	 *            the listener holder
	 */
	public BarometerSensorSource(SensorManager sensorManager, final AltitudeSource listenerHolder) {
		this.sensorManager = sensorManager;
		this.listenerHolder = listenerHolder;
		this.sensorType = Sensor.TYPE_PRESSURE;
	}

	@Override
	public final boolean isAvailable() {
		sensor = this.sensorManager.getDefaultSensor(this.sensorType);
		return sensor != null;
	}

	@Override
	public final boolean start(final Matchable samplingInfo) {
		boolean result = super.start(samplingInfo);
		if (!result) {
			return false;
		}
		result = false;

		if (sensor != null) {
			result = sensorManager.registerListener((SensorEventListener) listenerHolder.getListener(), sensor,
			                                        SensorManager.SENSOR_DELAY_NORMAL);
		}
		return result;
	}

	@Override
	public final boolean stop() {
		if (!super.stop()) {
			return false;
		}

		boolean result = true;
		sensorManager.unregisterListener((SensorEventListener) listenerHolder.getListener());
		return result;
	}
}
