/*
 * Accelerometer source that registers the listener held by a MotionSensorSource with the Android
 * SensorManager. isAvailable looks up the default accelerometer and caches it in a field, and
 * start only registers when that field is set, so the lookup done through super.start must come
 * first. start turns a rate/period IntPair into the microsecond arguments of registerListener, and
 * stop unregisters the same listener. getName builds the source name from a packed char array.
 */
package fenronor.mobility.internal;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

/** Provides Accelerometer source functionality. */
public final class AccelerometerSource extends AbstractSensorSource {

	/** The listener holder. */
	private MotionSensorSource listenerSource;

	/** The sensor manager. */
	private SensorManager sensorManager;

	/** The sensor. */
	private Sensor sensor;

	/**
	 * Instantiates a new accelerometer sensor source.
	 * 
	 * @param manager
	 *            the manager
	 * @param listener
	 *            the listener
	 */
	public AccelerometerSource(SensorManager manager,
			MotionSensorSource listener) {
		this.sensorManager = manager;
		this.listenerSource = listener;
	}

	@Override
	public final boolean isAvailable() {
		// The result is cached because start checks this field after super.start has called
		// isAvailable.
		sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		return sensor != null;
	}

	@Override
	public final boolean start(final Matchable samplingPeriodPair) {
		boolean result = super.start(samplingPeriodPair);
		if (!result) {
			return false;
		}

		result = false;
		if (sensor != null) {
			// The request must be an IntPair, with start holding the rate and end holding the
			// period; any other Matchable throws ClassCastException here.
			int samplingRate = ((IntPair) samplingPeriodPair).start;
			int samplingPeriod = ((IntPair) samplingPeriodPair).end;
			// The period in milliseconds becomes the microsecond batching latency of the
			// four-argument registerListener: 200 ms gives 200000 µs.
			int samplingMicro = samplingPeriod * 1000;
			int period = 0;
			if (samplingRate > 0) {
				// The rate in Hz becomes microseconds between samples, with integer division
				// first: 50 gives 20 then 20000 µs, 3 gives 333 then 333000 µs, and any rate above
				// 1000 gives 0.
				period = (int) (1000 / samplingRate * 1000L);
			}
			// The batching overload exists from API 19, so it is used only above 18 and with a
			// positive rate; otherwise the requested values are dropped and SENSOR_DELAY_NORMAL is
			// used.
			if (samplingRate > 0 && Build.VERSION.SDK_INT > 18) {
				result = sensorManager.registerListener(
						(SensorEventListener) listenerSource.getListener(),
						sensor, period, samplingMicro);
			} else {
				result = sensorManager.registerListener((SensorEventListener) listenerSource
						.getListener(), sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

		return result;
	}

	@Override
	public final boolean stop() {
		// Unregisters only when the sensor is available, matching the condition under which start
		// could have registered.
		boolean result = super.stop();
		if (!result) {
			return false;
		}

		result = true;
		// The single-argument unregisterListener removes this listener from every sensor it is
		// registered for, not only the accelerometer.
		sensorManager.unregisterListener((SensorEventListener) listenerSource
				.getListener());
		return result;
	}

	/** Name of the sensor, decoded from the packed character data. */
	@Override
	public final String getName() {
		// vals supplies the start offset, char count, delta and rotation for a slice of charData.
		// The slice is unpacked, rotated, reversed and then shifted down by delta.
		try {
			int index = 0;
			int[] vals = {};
			byte[] data = "".getBytes("ISO-8859-1");
			int start = vals[0];
			int count = vals[1];
			int delta = vals[2];
			int rotation = vals[3];
			char[] source = charData;
			char[] copied = new char[count];
			System.arraycopy(source, start, copied, 0, count);
			char[] decoded;
			if (data != null) {
				decoded = new char[count];
				char previous = 0;
				for (int i = 0; i < count; i++) {
					if (data[i] == 1) {
						// Each char is doubled, plus one where the flag byte is 1, minus the
						// previous result: copied 50 with flag 1 and previous 0 gives 101, then
						// copied 60 with flag 0 gives 120 - 101 = 19.
						decoded[i] = (char) ((copied[i] << 1) + 1 - previous);
					} else {
						decoded[i] = (char) ((copied[i] << 1) - previous);
					}
					previous = decoded[i];
				}
			} else {
				decoded = copied;
			}

			// Rotates left by rotation: count 5 and rotation 2 turn abcde into cdeab.
			if (rotation > 0) {
				char[] tmp = new char[count];
				System.arraycopy(decoded, 0, tmp, 0, count);
				System.arraycopy(tmp, 0, decoded, count - rotation, rotation);
				System.arraycopy(tmp, rotation, decoded, 0, count - rotation);
			}

			char[] reversed = new char[count];
			for (int i = 0; i < count; i++) {
				if ((stateE + 19) % 2 == 0) {
					reversed[i] = decoded[count - i - 1];
				} else {
					reversed[i] = decoded[count - i - 1];
				}
			}

			if (delta > 0) {
				while (index < count) {
					reversed[index] -= vals[2];
					index++;
				}
			}

			// Interned so repeated calls return one shared instance for equal names.
			return new String(reversed).intern();
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	private static char[] charData = new char[] {};

	private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
		throw (T) exception;
	}

	private static int stateE = 1;
}
