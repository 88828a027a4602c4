package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;

import android.hardware.SensorManager;
import android.location.LocationManager;

/**
 * What the sensor sources of a {@link LocationSensorManager} are built from.
 */
final class ListenerContext {

	final MobilityService service;

	final LocationManager locationManager;

	final LocationSensorManager locationSensorManager;

	final SensorManager sensorManager;

	final EventBuffer eventBuffer;

	ListenerContext(MobilityService service, LocationManager locationManager,
			LocationSensorManager locationSensorManager, SensorManager sensorManager, EventBuffer eventBuffer) {
		this.service = service;
		this.locationManager = locationManager;
		this.locationSensorManager = locationSensorManager;
		this.sensorManager = sensorManager;
		this.eventBuffer = eventBuffer;
	}
}
