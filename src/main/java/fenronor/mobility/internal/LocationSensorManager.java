/*
 * Builds and owns one ResourceCache per listener kind: network, passive, GPS status,
 * accelerometer, fused, barometer, activity and cell. Each cache pairs a platform-facing source
 * with the object that holds its listener and a merger for the requests of registered listeners.
 * The constructor looks up the sensor and location services once and shares them, with a single
 * EventBuffer, through a ListenerContext. Accelerometer registration and removal go through
 * Callable tasks wrapped in FutureTask and run on the main thread by runAndWait, which blocks the
 * caller until the task finishes.
 */
package fenronor.mobility.internal;

import fenronor.pd.internal.ActivitySource;
import fenronor.pd.internal.BarometerSource;
import fenronor.pd.internal.CellSource;
import fenronor.pd.internal.GpsSource;
import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.AccelerometerListener;
import fenronor.pd.service.ServiceLoggingSettings;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.concurrent.FutureTask;

public final class LocationSensorManager {

	private SensorManager sensorManager;

	private LocationManager locationManager;

	/** The types of all the manager listeners known. */
	ResourceCache<LocationListener> networkListeners,
			passiveListeners;

	/**
	 * These caches are package-private because the register and unregister tasks in this package
	 * call put and remove on them directly.
	 */
	ResourceCache<GpsStatus.Listener> gpsStatusListeners;

	ResourceCache<SensorEventListener> accelerometerListeners;

	ResourceCache<LocationListener> fusedListeners;

	ResourceCache<SensorEventListener> barometerListeners;

	ResourceCache<SampleListener> activityListeners;

	ResourceCache<TriggerListener> cellListeners;

	private static int stateA = 0;
	private static int stateB = 1;

	private static int keyOffset = 105;
	private static int keyA = -2073065417;
	private static int keyB = -894382194;
	private static byte[] stringData = new byte[] {};

	/** Decodes an obfuscated string from the packed data. */
	private static String decodeString(int charBase, int lengthBase, byte mask, int indexBase) {
		StringBuilder builder = new StringBuilder();
		int length = lengthBase + keyOffset;
		// A length of -1 means the real length is stored in the data
		boolean readLength = length == -1;
		if (readLength) {
			if (stringData != null) {
				length = (byte) (stringData[keyB + indexBase] + keyOffset);
			} else {
				length = (short) (((short[]) null)[keyB + indexBase] + keyOffset);
			}
		}
		// A zero or negative length yields an empty string without touching the data.
		if (length <= 0)
			return builder.toString();
		int step = stateA + 75;
		stateB = step % 128;
		// The first char needs no data byte, so the run holds length - 1 bytes. index starts at
		// its last byte and walks backwards, skipping the stored length byte when there is one.
		int index = indexBase + length - 2 + keyB + (readLength ? 1 : 0);
		char current = (char) (keyA + charBase);
		builder.append(current);
		for (int count = 1; count < length; count++) {
			if (stringData != null) {
				step = stateB + 73;
				stateA = step % 128;
				// The XOR with mask gives a signed delta, and the char cast keeps the sum to 16
				// bits.
				current = (char) (((byte) stringData[index] ^ mask) + current);
			} else {
				current = (char) (((short) ((short[]) null)[index] ^ mask) + current);
			}
			index--;
			builder.append(current);
		}
		return builder.toString();
	}

	/**
	 * Instantiates a new location manager.
	 * 
	 * @param context
	 *            the context
	 */
	public LocationSensorManager(MobilityService context) {
		sensorManager = (SensorManager) context.getSystemService(decodeString(
				2073065532, -99, (byte) -9,
				894382194).intern());
		locationManager = (LocationManager) context
				.getSystemService(decodeString(2073065525,
						-97, (byte) 108,
						894382199).intern());

		// Created before the context because every source below is built with
		// listenerContext.eventBuffer, so all of them feed this one buffer.
		eventBuffer = new EventBuffer();
		listenerContext = new ListenerContext(context,
				locationManager, this, sensorManager, eventBuffer);

		{ // Setup listeners
			// Network
			NetworkSensorSource gpsSource = new NetworkSensorSource(
					listenerContext.eventBuffer);
			NetworkLocationProvider networkSource = new NetworkLocationProvider(
					listenerContext.service,
					listenerContext.locationManager, gpsSource);
			// The third argument sets how requests from all registered listeners are merged; the
			// network register task always stores RangeSample(0L, 0.0f), so every network listener
			// asks for the same values.
			networkListeners = new ResourceCache<LocationListener>(
					networkSource, gpsSource, new RangeMerger());

			// Passive
			PassiveSensorSource networkSource2 = new PassiveSensorSource(
					listenerContext.eventBuffer);
			PassiveLocationProvider passiveSource = new PassiveLocationProvider(
					listenerContext.service,
					listenerContext.locationManager, networkSource2);
			passiveListeners = new ResourceCache<LocationListener>(
					passiveSource, networkSource2, new RangeMerger());

			GpsStatusSource gpsStatusSource = new GpsStatusSource(
					listenerContext.eventBuffer);
			GpsSource gpsSource2 = new GpsSource(
					listenerContext.service,
					listenerContext.locationManager, gpsStatusSource);
			// GPS status and barometer registrations store a NeverEqualValue and use
			// PassThroughMerger.
			gpsStatusListeners = new ResourceCache<GpsStatus.Listener>(
					gpsSource2, gpsStatusSource, new PassThroughMerger());

			MotionSensorSource motionSensorSource = new MotionSensorSource(
					listenerContext.eventBuffer);
			AccelerometerSource accelerometerSource = new AccelerometerSource(
					listenerContext.sensorManager, motionSensorSource);
			// The accelerometer register task stores IntPair(rate, period) values here, and
			// AccelerometerSource.start casts the request it is given to IntPair.
			accelerometerListeners = new ResourceCache<SensorEventListener>(
					accelerometerSource, motionSensorSource,
					new IntRangeSelector());

			// Passive Fused Location
			GpsSensorSource sensorSource = new GpsSensorSource(
					listenerContext.eventBuffer);
			GpsLocationProvider fusedSource = new GpsLocationProvider(
					listenerContext.service,
					listenerContext.locationManager, sensorSource);
			fusedListeners = new ResourceCache<LocationListener>(
					fusedSource, sensorSource, new RangeMerger());

			// Barometer
			AltitudeSource altitudeSensorSource = new AltitudeSource(
					listenerContext.eventBuffer);
			BarometerSource barometerSource = new BarometerSource(
					listenerContext.sensorManager, altitudeSensorSource);
			barometerListeners = new ResourceCache<SensorEventListener>(
					barometerSource, altitudeSensorSource,
					new PassThroughMerger());

			ActivitySensorSource activitySensorSource = new ActivitySensorSource(
					listenerContext.eventBuffer);
			ActivitySource activitySource = new ActivitySource(
					listenerContext.service, activitySensorSource,
					listenerContext.eventBuffer);
			// Activity registrations store a LongValue holding the sampling interval, combined by
			// MinValueSelector.
			activityListeners = new ResourceCache<SampleListener>(
					activitySource, activitySensorSource, new MinValueSelector());

			StillnessSource stillenesSensor = new StillnessSource(
					listenerContext.eventBuffer);
			CellSource cellSource = new CellSource(
					listenerContext.service, stillenesSensor,
					listenerContext.locationSensorManager, listenerContext.eventBuffer);
			// Cell registrations store an EventKey built from transition count, speed interval and
			// minimum move time.
			cellListeners = new ResourceCache<TriggerListener>(cellSource,
					stillenesSensor, new NonEmptyMerger());
		}
	}

	/** The event buffer. */
	public EventBuffer eventBuffer;

	/** The listener context. */
	private ListenerContext listenerContext;

	/**
	 * Run in main thread.
	 * 
	 * @param task
	 *            the task
	 * @return true, if successful
	 */
	public final boolean runAndWait(final FutureTask<Boolean> task) {
		final LocationSensorManager thisLocationSensorManager = this;

		// The task is posted to the main thread, and the calling thread then waits for it in get.
		PlatformUtils.runOnMainThread(new Runnable() {

			@Override
			public final void run() {
				task.run();
			}
		});

		boolean result = false;
		try {
			// An exception from call or an interruption is caught, logged and turns into false; a
			// null Boolean also unboxes inside this try, so it is caught and gives false.
			result = task.get();
		} catch (Exception e) {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.e,
					thisLocationSensorManager.decodeString(
							2073065487,
							-80, (byte) -97,
							894382206).intern(), e);
		}

		return result;
	}

	/**
	 * Register sensor listener.
	 * 
	 * @param callback
	 *            the callback
	 * @return true, if successful
	 */
	public final boolean registerSensorListener(AccelerometerListener callback,
			int samplingRate, int samplingPeriod) {
		// The result is whatever the accelerometer cache's put returns, so the cache is changed
		// only on the main thread.
		FutureTask<Boolean> task = new FutureTask<Boolean>(
				new AccelerometerRegisterTask(this, callback,
						samplingRate, samplingPeriod));
		return runAndWait(task);
	}

	/**
	 * Unregister sensor listener.
	 * 
	 * @param callback
	 *            the callback
	 * @return true, if successful
	 */
	public final boolean unregisterSensorListener(AccelerometerListener callback) {
		// The result is what the cache's remove returns for this callback.
		FutureTask<Boolean> task = new FutureTask<Boolean>(
				new AccelerometerUnregisterTask(this, callback));
		return runAndWait(task);
	}
}
