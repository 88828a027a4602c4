/*
 * Turns GPS fixes into speed, distance and location events on the default EventBus. Listeners go
 * to the LocationManager GPS provider, or to a MockLocationService when isAltGps holds; they are
 * registered in the constructor and again by start, and removed by finish. A fix that has a speed
 * becomes a GeoLocation. When MSL altitude is requested, it is lowered by the geoidal separation
 * read from NMEA GGA sentences. It then passes through filterLocation for bearing and speed
 * smoothing and reaches processNewLocation, which posts speed-shot, speed, distance and
 * location-update events. GPS engine, satellite and provider on/off changes are posted as
 * GpsStatusEvent.
 */
package com.valnozo.core.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.core.bus.events.DistanceEvent;
import app.core.bus.events.LocationUpdateEvent;
import app.core.bus.events.SpeedShotEvent;

import com.valnozo.core.service.MockLocationService;
import com.valnozo.lib.SpeedFilter;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.toolcore.location.GgaSentence;
import com.valnozo.toolcore.location.NMEAParserLight;
import com.valnozo.toolcore.location.NMEASentence;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;

/**
 * GPS location provider; NMEA GGA sentences are used
 * to obtain the geoidal separation for altitude correction.
 */
@TargetApi(Build.VERSION_CODES.Q)
public class LocationProvider23 extends LocationProviderBase implements
		LocationListener, GpsStatus.Listener, OnNmeaMessageListener {

	private static String TAG = "LocationProvider23";

	/**
	 * Set by finish and cleared by start; while it is set, processNewLocation posts nothing.
	 */
	private boolean isFinished;

	// Context
	private Context mContext = null;

	// service setup
	private boolean isGeoSeparation = false;
	/**
	 * Separation from the latest GGA sentence that carried one, in metres; kept until another one
	 * arrives.
	 */
	private float geoidalSeparation = 0;
	private boolean isUseMsl = false;

	// our last position
	private GeoLocation mLastLocation = null;
	/**
	 * The fix before mLastLocation; processNewLocation measures the distance between these two
	 * fields.
	 */
	private GeoLocation mPrevLocation = null;

	private LocationManager locationManager = null;
	private boolean useNmeaLocations = false;
	protected boolean logNmeaErrors = false;

	private boolean isAltGps = false;
	private MockLocationService altGps = null;
	/**
	 * volatile, so the unlocked first check in get sees a fully published reference.
	 */
	private static volatile LocationProvider23 mThis = null;

	/** Minimum movement speed for correct calculations */
	private static final float MIN_PROCESSED_SPEED = 4.67f;

	/**
	 * Every satellite status update re-fills this one object and posts it again, so a subscriber
	 * that keeps it sees later values.
	 */
	private final SatsStatus mSatStatus = new SatsStatus();
	private boolean invalidGpsInputTrigger = false;
	private boolean speedValid = false;
	/**
	 * Bearing of the last fix that was moving; fixes that are stopped are given this bearing.
	 */
	private float lastMovingBearing = 0;
	private boolean useSlowSpeed = false;
	/**
	 * Speed below which slow-speed smoothing applies when slowSpeed turns it on, in the same units
	 * as Location speed.
	 */
	private float slowSpeedThreshold = 1.94f;
	private float currAccel = 0;

	long lastLocationTime = 0;

	long nextSlowLocationTime = 0;
	long nextFastLocationTime = 0;
	static final long slowLocationPeriod = 60000; // slow metrics update interval
	static final long fastLocationPeriod = 60000; // fast metrics update interval

	float lastLocationAcc = 3000; // last detected accuracy

	private boolean autoLocationAddress = false;

	// max speed tracking for speed shots
	private float maxSpeed = 0;
	/**
	 * Highest peak already reported by a SpeedShotEvent; a new shot needs a higher peak.
	 */
	private float maxSpeedShot = 0;
	private float lastSpeed = 0;
	/**
	 * One reused object, overwritten by copyFrom each time speed drops.
	 */
	private GeoLocation mLastMaxSpeedLocation = new GeoLocation("");

	/**
	 * Static, so every instance shares one filter.
	 */
	static SpeedFilter speedFilter = new SpeedFilter(3);

	public LocationProvider23(Context context) {
		super();
		mContext = context;
		try {
			locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
		} catch (SecurityException e) {}
		// Registration happens here, so fixes arrive from construction on; a SecurityException
		// above leaves the manager null and skips it.
		if (locationManager != null)
			registerListeners();
	}

	/**
	 * Checks the reported speed against a speed derived from the distance to the previous fix. It
	 * updates the fix's bearing and the shared moving, speedValid, currAccel and prevSpeed state,
	 * and returns the speed it settled on.
	 */
	private float newSpeedBearingCalc(GeoLocation newLoc,
			GeoLocation previousLocation) {
		float speed = newLoc.getSpeed();
		float c_speed = 0;
		boolean zeroSpeed = false;

		// A coordinate speed is derived only when there is a previous fix, the accuracy is under
		// 25 and the reported speed is above MIN_PROCESSED_SPEED.
		if (previousLocation != null && newLoc.getAccuracy() < 25
				&& newLoc.getSpeed() > MIN_PROCESSED_SPEED) {
			// calc speed, bearing and accel
			long timeIntervalMs = newLoc.getTime()
					- previousLocation.getTime();
			float distanceM = previousLocation.distanceMeters(newLoc);
			moving = distanceM > 0.5;
			// Example: 20 m over 1000 ms gives 20 m/s. Equal timestamps give NaN for zero
			// distance, which is reset to 0 below, or Infinity, which is capped to 515.
			c_speed = ((float) distanceM * 1e3f) / timeIntervalMs; // Speed in
																	// m/sec
			if (Float.isNaN(c_speed))
				c_speed = 0;
			if (c_speed > 515) // limit speed to near Mach 1.5
				c_speed = 515;

			currAccel = 0;

			speedValid = newLoc.getSpeed() < 515;

			// The reported speed is kept only when the coordinate speed is above 0.56 and the
			// reported speed is below 515. Otherwise the coordinate speed replaces it: a reported
			// 600 with 20 m in 1000 ms yields 20.
			if (c_speed > 0.56 && speedValid) {
				if (speed < 0.1f) {
					currAccel = (speed - currSpeed) / (timeIntervalMs / 1000f);
					if (prevSpeed > 1.4f && currAccel > 30f) { // reject
																// erroneously
																// high
																// acceleration
						speed = prevSpeed;
						zeroSpeed = true;
					}
				}

				if (prevSpeed < 0.1f && speed < 1.4f) {
					speed = 0;
					zeroSpeed = true;
				}
				speedValid = true;
			} else {
				// not enough data to correct speed and calculate valid
				// bearing; reset speed to calculated based on coordinates
				speed = c_speed;
			}
		} else {
			// Without a usable previous fix, only the 515 cap applies to the reported speed.
			speedValid = true;
			if (speed > 515) // limit speed to near Mach 1.5
				speed = 515;
		}

		// bearing correction based on real movement direction
		if (!zeroSpeed && !(speed < 0.1)) {
			lastMovingBearing = newLoc.getBearing();
		} else {
			// A fix under 0.1 takes the last moving bearing, so a stopped fix shows the direction
			// last travelled.
			newLoc.setBearing(lastMovingBearing);
		}

		// prevSpeed feeds the next call's checks.
		if (zeroSpeed) {
			prevSpeed = 0;
		} else {
			prevSpeed = speed;
		}

		return speed;
	}

	private void registerListeners() {

		if (isAltGps) {
			altGps = new MockLocationService(mContext);
			altGps.initialize(true, true);
			altGps.setLocationListener(this);
			Log.d(TAG, "Location listener mock registered");
		} else {
			try {
				try {
					locationManager = (LocationManager) mContext
							.getSystemService(Context.LOCATION_SERVICE);
				} catch (SecurityException e) {}

				if (locationManager != null) {
					// A minimum time and distance of zero ask for every GPS fix.
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0, 0, this);
					locationManager.addNmeaListener(this);
					locationManager.addGpsStatusListener(this);
				} else
					Log.e(TAG, "No location manager acquired.");
			} catch (SecurityException e) {
				Log.e(TAG,
						"SecurityException during location listener registration: "
								+ e.getMessage(), e);
			} catch (RuntimeException ex) {
				Log.e(TAG,
						"Could not register location listener: "
								+ ex.getMessage(), ex);
			}
		}
	}

	private void unregisterLocationListener() {
		if (isAltGps) {
			if (altGps != null)
				altGps.stop();
		} else {
			try {
				locationManager = (LocationManager) mContext
						.getSystemService(Context.LOCATION_SERVICE);
			} catch (SecurityException e) {}
			if (locationManager == null) {
				Log.e(TAG, "No location manager.");
				return;
			}
			try {
				// All three registrations made in registerListeners are removed; a failure is
				// logged, not thrown.
				locationManager.removeUpdates(this);
				locationManager.removeNmeaListener(this);
				locationManager.removeGpsStatusListener(this);
			} catch (SecurityException ex) {
				Log.e(TAG,
						"Could not unregister location listener: "
								+ ex.getMessage(), ex);
			} catch (RuntimeException ex) {
				Log.e(TAG,
						"Could not unregister location listener: "
								+ ex.getMessage(), ex);
			}
		}
	}

	@Override
	public synchronized GeoLocation filterLocation(GeoLocation mLastLocation,
			GeoLocation prevLocation) {
		isValidLocation = true;

		float acc = mLastLocation.getAccuracy();

		// update speed, bearing and acceleration parameters
		newSpeedBearingCalc(mLastLocation, prevLocation);

		// newSpeedBearingCalc changes bearing and speed state but not the fix's speed, so this is
		// still the reported speed.
		float newLocSpeed = mLastLocation.getSpeed();

		// smooth speed
		float newSpeed = speedFilter.filter(newLocSpeed);

		long currentTime = mLastLocation.getTime();
		lastLocationTime = currentTime;

		// Example with threshold 1.94: when currSpeed is 5 and a new fix reports 1.0, speed drops
		// straight to 1.0. The next slow fix finds currSpeed below the threshold and takes the
		// smoothed value. At or above the threshold, or with slow mode off, the raw speed is used.
		if (useSlowSpeed && newLocSpeed < slowSpeedThreshold) {
			if (currSpeed > slowSpeedThreshold && currSpeed > newLocSpeed) {
				// start cutting speed
				currSpeed = newLocSpeed;
			} else {
				currSpeed = newSpeed;
			}
		} else {
			currSpeed = newLocSpeed;
		}

		// The chosen speed is written into the fix, which processNewLocation then reports.
		mLastLocation.setSpeed(currSpeed);

		lastLocationAcc = acc;

		return (mLastLocation);
	}

	@Override
	public void finish() {
		Log.d(TAG, "finish location provider.");
		isFinished = true;
		unregisterLocationListener();
	}

	@Override
	public android.location.Location getLastLocation() {
		android.location.Location lastLoc = null;
		try {
			// Returns the network provider's last known fix, or null when there is none or access
			// is refused.
			lastLoc = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			Log.e(TAG, "SecurityException on getLastLocation()");
		}
		return lastLoc;
	}

	@Override
	public void onGpsStatusChanged(int status) {
		GpsStatus gpsStatusGPS = null;
		GpsStatusEvent statusEvent = null;
		try {
			// The status is fetched once for every case; it stays null if access was refused.
			gpsStatusGPS = locationManager.getGpsStatus(null);
		} catch (SecurityException e) {}
		switch (status) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			// With both states UNDEFINED the event's state is UNDEFINED, so only the engine status
			// and the time to first fix carry information.
			statusEvent = new GpsStatusEvent(GpsStatusEvent.EventState.UNDEFINED,
					GpsStatusEvent.EventState.UNDEFINED, null,
					GpsStatusEvent.EngineStatus.FIRST_FIX,
					(gpsStatusGPS == null) ? 0 : gpsStatusGPS
							.getTimeToFirstFix());
			break;

		case GpsStatus.GPS_EVENT_STARTED:
			statusEvent = new GpsStatusEvent(GpsStatusEvent.EventState.UNDEFINED,
					GpsStatusEvent.EventState.UNDEFINED, null,
					GpsStatusEvent.EngineStatus.STARTED, 0);
			break;

		case GpsStatus.GPS_EVENT_STOPPED:
			statusEvent = new GpsStatusEvent(GpsStatusEvent.EventState.UNDEFINED,
					GpsStatusEvent.EventState.UNDEFINED, null,
					GpsStatusEvent.EngineStatus.STOPPED, 0);
			break;

		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

			if (gpsStatusGPS != null) {
				mSatStatus.init(gpsStatusGPS.getSatellites());
				// Satellite updates are posted with engine status FIRST_FIX and are skipped when
				// no GpsStatus was obtained.
				statusEvent = new GpsStatusEvent(GpsStatusEvent.EventState.UNDEFINED,
						GpsStatusEvent.EventState.UNDEFINED, mSatStatus,
						GpsStatusEvent.EngineStatus.FIRST_FIX, 0);
			}
			break;
		}

		// Status codes not listed above post nothing.
		if (statusEvent != null) {
			EventBus.getDefault().post(statusEvent);
		}
	}

	@Override
	public void onLocationChanged(Location location) {

		// Fixes without a speed are dropped before any state changes, so they never become
		// mPrevLocation.
		if (!location.hasSpeed())
			return;

		long currentTimeMillis = System.currentTimeMillis();
		GeoLocation currLoc = new GeoLocation(location);
		if (isUseMsl && isGeoSeparation) {
			// Example: a GPS altitude of 120 m with a separation of 45 m gives 75 m. This needs
			// both the MSL option and a GGA separation already seen.
			currLoc.setAltitude(currLoc.getAltitude() - geoidalSeparation);
		}
		// The fields shift before filtering because processNewLocation reads them for the
		// distance.
		mPrevLocation = mLastLocation;
		mLastLocation = currLoc;

		currLoc = filterLocation(currLoc, mPrevLocation);
		mLastLocation = currLoc;

		// This local holds the filtered current speed, not a track maximum.
		float maxSpeed = currLoc.getSpeed();

		processNewLocation(currLoc, maxSpeed);
	}

	@Override
	public void onNmeaMessage(String message, long timestamp) {

		if (message.startsWith("$") == false) {
			return;
		}

		// Characters 3 to 5 hold the sentence type, after the '$' and the two-letter talker id, as
		// in $GPGGA.
		if (message.regionMatches(3, "GGA", 0, 3) == false) {
			return;
		}

		// NumberFormatException is caught before its superclass IllegalArgumentException, as Java
		// requires, and is dropped without logging.
		try {
			NMEASentence sentence = NMEAParserLight.parse(message);
			// Type 0 is treated as GGA and cast to it.
			if (sentence.getSentenceType() == 0) {
				GgaSentence ggaSen = (GgaSentence) sentence;

				if (ggaSen.hasGeoidalSeparation) {
					isGeoSeparation = true;
					// Once set, isGeoSeparation stays true, and GGA sentences without the field
					// keep the last value.
					geoidalSeparation = ggaSen.geoidalSeparation.floatValue();
				}
			}
		} catch (UnsupportedEncodingException e) {
			return;
		}

		catch (NumberFormatException e) { // some time we get wrong NMEA strings
											// with non-numbers
		} catch (IllegalArgumentException e) { // some time we get wrong NMEA
												// strings with non-numbers
			if (logNmeaErrors) {
				Log.i(TAG, e.getMessage() + ", nmea: " + message);
			}
		} catch (NullPointerException e) {
			if (logNmeaErrors) {
				Log.i(TAG, e.getMessage() + ", nmea: " + message);
			}
		}
	}

	/**
	 * Provider status callbacks are ignored; enable and disable are reported below.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			// satFixed FALSE makes the event state FALSE; onProviderEnabled posts TRUE the same
			// way.
			EventBus.getDefault().post(
					new GpsStatusEvent(GpsStatusEvent.EventState.FALSE,
							GpsStatusEvent.EventState.UNDEFINED, null,
							GpsStatusEvent.EngineStatus.UNDEFINED, 0));
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			EventBus.getDefault().post(
					new GpsStatusEvent(GpsStatusEvent.EventState.TRUE,
							GpsStatusEvent.EventState.UNDEFINED, null,
							GpsStatusEvent.EngineStatus.UNDEFINED, 0));
		}
	}

	private void onOldStatusChanged(int newStatus) {
	}

	@Override
	public synchronized void processNewLocation(GeoLocation lastLocation, float maxSpeed) {
		if (isFinished)
			return;

		// Trace with speeds 10, 20, 25, 22: the peak rises to 25. Then 22 < 25 stores the 22 fix
		// and posts a shot, since 25 beats maxSpeedShot. A following 20 stores that fix but posts
		// nothing, because 22 is no new record.
		if (makeScreenshot) {
			// A speed shot fires when speed starts to fall after a new peak. The location of the
			// first fix after the peak is used for the shot's time.
			if (maxSpeed > this.maxSpeed) { // set new track max
				this.maxSpeed = maxSpeed;
			} else if (maxSpeed < lastSpeed) { // speed starts dropping
				// remember last location near max speed
				mLastMaxSpeedLocation.copyFrom(lastLocation);
				// make event with max speed on every max speed detection
				if (lastSpeed > maxSpeedShot) {
					maxSpeedShot = lastSpeed;
					EventBus.getDefault().post(
							new SpeedShotEvent(0, mLastMaxSpeedLocation
									.getTime()));
				}
			}
		}
		// Updated even when shots are off, so the drop check always compares against the previous
		// fix.
		lastSpeed = maxSpeed;

		EventBus.getDefault().post(new SpeedEvent(maxSpeed));
		
		// Uses the fields, not the parameter; the first fix has no predecessor and reports 0.
		float distance = (mPrevLocation != null) ? mLastLocation.distanceMeters(mPrevLocation) : 0;
		
		// distance between the last two locations
		EventBus.getDefault().post(new DistanceEvent(mPrevLocation, mLastLocation, distance));

		EventBus.getDefault().post(new LocationUpdateEvent(lastLocation));
	}

	@Override
	public void slowSpeed(boolean slowEn, float threshold) {
		// filterLocation reads these from the next fix on.
		useSlowSpeed = slowEn;
		slowSpeedThreshold = threshold;
	}

	@Override
	public void start() {
		Log.d(TAG, "start location provider.");
		isFinished = false;
		registerListeners();

	}

	@Override
	public void useMsl(boolean useMsl) {
		// Read in onLocationChanged, where it also needs a GGA separation to take effect.
		isUseMsl = useMsl;
	}

	@Override
	public LocationProvider23 get(Context context) {
		// The first provider asked becomes the one instance; mThis is checked again inside the lock
		// before it is set.
		if (mThis == null) {
			synchronized (LocationProvider23.class) {
				if (mThis == null) {
					mThis = this;
				}
			}
		}

		return mThis;
	}

	public void onPermissionGranted() {
	}

}
