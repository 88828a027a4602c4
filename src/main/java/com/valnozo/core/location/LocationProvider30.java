/*
 * Wraps the Android LocationManager, or a MockLocationService when isAltGps is set, to receive GPS
 * fixes, NMEA sentences and GNSS status, and republishes them on the default EventBus. Fixes that
 * carry a speed go through onLocationChanged, where altitude may be shifted by the geoidal
 * separation taken from the latest GGA sentence in onNmeaMessage. They then pass through
 * filterLocation, which smooths speed and bearing, and processNewLocation, which posts speed,
 * distance, location and speed-shot events. Satellite updates arrive through GnssCallback or
 * onGpsStatusChanged, refill the shared mSatStatus and post a GpsStatusEvent. The constructor
 * registers the listeners, finish() unregisters them and sets isFinished so that later fixes are
 * ignored, and start() clears the flag and registers again.
 */
package com.valnozo.core.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import common.app.bus.events.DistanceEvent;
import common.app.bus.events.LocationUpdateEvent;
import common.app.bus.events.SpeedShotEvent;

import com.valnozo.core.location.GpsStatusEvent.EngineStatus;
import com.valnozo.core.location.GpsStatusEvent.EventState;
import com.valnozo.core.service.MockLocationService;
import com.valnozo.lib.SpeedFilter;
import com.valnozo.toolcore.location.GgaSentence;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.toolcore.location.NMEAParserLight;
import com.valnozo.toolcore.location.NMEASentence;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;

/**
 * Class to acquire and monitor current location. Basically is a wrapper for
 * LocationManager to acquire location updates.
 * Also process GPS-specific events like satellite quantity change, NMEA parsing.
 * Also handles selection of provider based on settings - alternative location provider can be enabled and selected.  
 * 
 */
@TargetApi(Build.VERSION_CODES.Q)
public class LocationProvider30 extends LocationProviderBase implements LocationListener, GpsStatus.Listener, OnNmeaMessageListener
{
	private static String TAG = "LocationProvider30";
	
	// speed and velocity vector smoothing
	static SpeedFilter speedFilter = new SpeedFilter(3);
	
	/**
	 * newSpeedBearingCalc compares the reported speed with a two-point velocity only when the
	 * reported speed is above this value, a previous fix exists and accuracy is under 25.
	 */
	private static final float MIN_PROCESSED_SPEED = 4.67f; // 4.67 m/sec (10 mph)

	// update intervals
	static final long fastLocationPeriod = 60000L;
	static final long slowLocationPeriod = 60000L;

	private Context mContext = null;
	/**
	 * Becomes true at the first GGA that carries a geoidal separation and is never cleared
	 * afterwards, so the last known separation keeps being applied.
	 */
	private boolean isGeoSeparation = false;
	private boolean isUseMsl = false;
	private float geoidalSeparation = 0.0f;
	    
	// location objects
	private GeoLocation mLastLocation = null;
	/**
	 * The fix before mLastLocation, used as the base for the two-point velocity and for the
	 * segment distance in processNewLocation.
	 */
	private GeoLocation mPrevLocation = null;
	
	// location manager to acquire location updates
	private LocationManager locationManager = null;
	
	private boolean useNmeaLocations = false;
	protected boolean logNmeaErrors = false;
	
	// alternative location provider
	private boolean isAltGps = false;
	private MockLocationService altGps = null;
	
	// singleton instance of LocationProvider
	private static volatile LocationProvider30 mThis = null;
	
	private boolean isFinished = false;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so
	 * GNSS status callbacks are delivered on that thread.
	 */
	private Handler mGnssHandler = new Handler();

	// satellites status of the last update
	private final SatsStatus mSatStatus = new SatsStatus();

	private boolean invalidGpsInputTrigger = false;
	public boolean moving = false;
	private boolean speedValid = false;
	/**
	 * Bearing of the last fix whose speed was kept as moving; it is copied onto fixes at near-zero
	 * speed so the heading holds while stopped.
	 */
	private float lastMovingBearing = 0.0f;
	private boolean useSlowSpeed = false;
	/**
	 * Speeds below this value, in the same units as Location speed, use the smoothed value in
	 * filterLocation; slowSpeed() replaces it.
	 */
	private float slowSpeedThreshold = 1.94f;
	private float currAccel = 0.0f;
	long lastLocationTime = 0L;
	long nextSlowLocationTime = 0L;
	long nextFastLocationTime = 0L;
	/**
	 * Stays at 3000 until the first filtered fix stores its accuracy.
	 */
	float lastLocationAcc = 3000.0f;
	private boolean autoLocationAddress = false;
	/**
	 * maxSpeed, maxSpeedShot, lastSpeed and mLastMaxSpeedLocation together track speed peaks for
	 * SpeedShotEvent in processNewLocation.
	 */
	private float maxSpeed = 0.0f;
	private float maxSpeedShot = 0.0f;
	private float lastSpeed = 0.0f;
	private GeoLocation mLastMaxSpeedLocation = new GeoLocation("");

	/**
	 * Created in the constructor before registerListeners runs, so registering and unregistering
	 * always use the same callback object.
	 */
	GnssStatus.Callback mGnssStatusCallback;

	/**
	 * Instantiates the class.
	 * 
	 * @param context The Android app context.
	 */
	public LocationProvider30(Context context) 
	{
		mContext = context;
		mGnssStatusCallback = new GnssCallback();
		try {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		} catch (SecurityException e) {
			Log.e(TAG, "SecurityException in CTOR");
		}
		
		if (locationManager != null) {
			// Listening starts right after construction; start() registers again later, for
			// example after finish().
			registerListeners();
		}
	}

	/**
	 * Works out a speed for the fix and keeps the bearing steady at low speed, updating
	 * speedValid, moving, currAccel, lastMovingBearing and prevSpeed along the way; the bearing
	 * set on location is the lasting effect that filterLocation relies on.
	 */
	private float newSpeedBearingCalc(GeoLocation location, GeoLocation prevLocation) {
		boolean correctedSpeed = false;
		float newSpeed = location.getSpeed();

		// The fix is taken as reported, capped at 515, when there is no previous fix, accuracy is
		// 25 or worse, or speed is at most MIN_PROCESSED_SPEED; a first fix at 600 therefore
		// yields 515.
		if ((prevLocation == null) || !(location.getAccuracy() < 25) || !(location.getSpeed() > MIN_PROCESSED_SPEED)) {
			speedValid = true;
			if (newSpeed > 515.0f)
				newSpeed = 515.0f;
		} else {
			// calculate velocity from two points of location
			long deltaTime = location.getTime() - prevLocation.getTime();
			
			float distance = prevLocation.distanceTo(location);
			moving = (distance > 0.5);
			float velocity = 0.0f;
			// deltaTime is in milliseconds, so 10 m over 1000 ms gives 10 m/s; a zero deltaTime
			// gives NaN (reset to 0) or infinity (capped to 515 below).
			velocity = (1000.0f * distance / deltaTime);
			if (Float.isNaN(velocity))
				velocity = 0.0f;
			if (velocity > 515.0f) {
				velocity = 515.0f;
			}

			currAccel = 0.0f;
			speedValid = (location.getSpeed() < 515.0f);
			// With a velocity above 0.56 and a reported speed under 515, the reported speed is
			// kept; otherwise the two-point velocity replaces it, so 9 m over 1500 ms gives 6.
			if ((velocity > 0.56) && speedValid) {
				// getting valid values from both GPS speed and velocity (calculated)
				float time = deltaTime / 1000.0f;
				
				if ((location.getSpeed() < 0.1f)) {
					currAccel = (location.getSpeed() - currSpeed) / time;
					// check if there are last valid speed values exist
					if ((prevSpeed > 1.4f) && (currAccel > 30.0f)) {
						// keep previous speed when a sudden drop to zero is reported
						newSpeed = prevSpeed;
						correctedSpeed = true;
					}
				}

				if (prevSpeed < 0.1f && newSpeed < 1.4f) {
					// restore zero speed if there were zero speed before
					newSpeed = 0.0f;
					correctedSpeed = true;
				}

				speedValid = true;
			}
			else {
				// use calculated velocity otherwise
				newSpeed = velocity;
			}
			
		}

		// Below 0.1, or after a correction, the last moving bearing is written back onto the fix;
		// otherwise this fix's bearing becomes the new reference.
		if (correctedSpeed || (newSpeed < 0.1)) {
			location.setBearing(lastMovingBearing);
		}
		else {
			lastMovingBearing = location.getBearing();
		}

		if (correctedSpeed)
			prevSpeed = 0.0f;
		else
			prevSpeed = newSpeed;

		return newSpeed;
	}

	
	/**
	 * Registers listener for location updates from location manager.
	 */
	private void registerListeners() {
		// listen for new GPS fixes
		if (isAltGps) {
			// The mock service delivers fixes straight to onLocationChanged; no NMEA or GNSS
			// status listener is attached in this branch.
			altGps = new MockLocationService(mContext);
			altGps.enable(true, true);
			altGps.setLocationListener(this);
			Log.d(TAG, "Location listener mock registered");
		}
		else {
			try {
				try
				{
					// The manager is fetched again here because the constructor may have failed to
					// obtain it.
					if (locationManager == null) {
						locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
					}
		
				} catch (SecurityException e) {
					Log.e(TAG, "SecurityException in registerListeners() for mContext.getSystemService(Context.LOCATION_SERVICE)");
				}
	
				if (locationManager == null) {
					Log.e(TAG, "No location manager acquired.");
					return;
				}
	
				// A minimum time of 0 and a minimum distance of 0 request every fix the GPS
				// provider produces.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
				locationManager.addNmeaListener(this);
				locationManager.registerGnssStatusCallback(mGnssStatusCallback, mGnssHandler);
			} catch (SecurityException e) {
				// Failures are only logged, so a throw part-way through leaves the earlier
				// registrations in place and the caller carries on.
				Log.e(TAG, "SecurityException during location listener registration: " + e.getMessage(), e);
			} catch (RuntimeException e) {
				Log.e(TAG, "Could not register location listener: " + e.getMessage(), e);
			}
		}
	}

	
	
	/**
	 * Unregister from location updates.
	 * Called to stop location provider.
	 */
	private void unregisterLocationListener() {
		// Takes the same branch as registerListeners, based on the current isAltGps.
		if (isAltGps) {
			if (altGps != null) {
				altGps.disable();
			}
		}
		else {
			try {
				if (locationManager == null) {
					locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				}
			} catch (SecurityException e) {
				Log.e(TAG, "SecurityException in unregisterLocationListener() for mContext.getSystemService(Context.LOCATION_SERVICE)");
			}
	
			try {
				if (locationManager == null) {
					Log.e(TAG, "No location manager.");
					return;
				}
				// All three registrations are removed, matching what registerListeners added.
				locationManager.removeUpdates(this);
				locationManager.removeNmeaListener(this);
				locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
			} catch (SecurityException e) {
				Log.e(TAG, "Could not unregister location listener: " + e.getMessage(), e);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public synchronized GeoLocation filterLocation(GeoLocation location, GeoLocation prevLocation) {
		// Every fix is marked valid; filtering adjusts speed and bearing but never rejects a fix.
		isValidLocation = true;
		float accuracy = location.getAccuracy();

		// Called for its effect on the fix's bearing and on the speed-tracking fields.
		newSpeedBearingCalc(location, prevLocation);
		float speed = location.getSpeed();
		// Each speed is fed to the filter, so its history stays current even while the slow-speed
		// mode is off.
		float filterSpeed = speedFilter.filter(speed);
		
		lastLocationTime = location.getTime();

		// With threshold 1.94, a fix at 1.0 after currSpeed 5.0 drops straight to 1.0, while a fix
		// at 1.0 after 1.5 takes the smoothed value; at or above the threshold the raw speed is
		// used.
		if (useSlowSpeed && (speed < slowSpeedThreshold)) {
			if ((currSpeed > slowSpeedThreshold) && (currSpeed > speed)) {
				currSpeed = speed;
			}
			else {
				currSpeed = filterSpeed;
			}
		}
		else {
			currSpeed = speed;
		}

		// The fix leaves here carrying currSpeed in place of its reported speed.
		location.setSpeed(currSpeed);
		lastLocationAcc = accuracy;
		return location;
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public void finish() {
		Log.d(TAG, "finish location provider.");
		// The flag is set before unregistering, so any fix still being delivered is dropped by
		// processNewLocation.
		isFinished = true;
		unregisterLocationListener();
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public Location getLastLocation() {
		Location loc = null;
		try {
			// Reads the network provider's cached fix; returns null when none exists or when a
			// SecurityException is caught.
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			Log.e(TAG, "SecurityException on getLastLocation()");
		}
		return loc;
	}

	// ---------------------------------------------------------------------------------------------------------------
	public void onGpsStatusChanged(int event) {
		Iterable<GpsSatellite> satellites = null;
		GpsStatus status = null;
		
			try {
				// A SecurityException is swallowed and leaves status null; FIRST_FIX then reports
				// 0 ms and SATELLITE_STATUS posts nothing.
				status = locationManager.getGpsStatus(null);
			} catch (SecurityException e) {
			}
		
			GpsStatusEvent state = null;
			switch (event) {
		
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				int ttffMillis = 0;
				if (status != null)
					ttffMillis = status.getTimeToFirstFix();
				state = new GpsStatusEvent(EventState.UNDEFINED, EventState.UNDEFINED, null, EngineStatus.FIRST_FIX, ttffMillis);
				break;
		
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// get satellites
				if (status != null) {
					satellites = status.getSatellites();
					mSatStatus.init(satellites);
					// The satellite event reuses EngineStatus.FIRST_FIX and the shared mSatStatus,
					// the same as GnssCallback does, so subscribers that keep the object see it
					// overwritten by the next update.
					state = new GpsStatusEvent(EventState.UNDEFINED, EventState.UNDEFINED, mSatStatus, EngineStatus.FIRST_FIX, 0);
				}
				break;
		
			case GpsStatus.GPS_EVENT_STARTED:
				state = new GpsStatusEvent(EventState.UNDEFINED, EventState.UNDEFINED, null, EngineStatus.STARTED, 0);
				break;
		
			case GpsStatus.GPS_EVENT_STOPPED:
				state = new GpsStatusEvent(EventState.UNDEFINED, EventState.UNDEFINED, null, EngineStatus.STOPPED, 0);
				break;
		
			default:
				break;
			}
		
			if (state != null) {
				EventBus.getDefault().post(state);
			}
	}


	// ---------------------------------------------------------------------------------------------------------------
	// device coordnates has been changed
	@Override
	public void onLocationChanged(Location location) {
		// Fixes without speed are dropped before mPrevLocation and mLastLocation shift, so they
		// affect neither distance nor velocity.
		if (!location.hasSpeed()) {
			return;
		}

		System.currentTimeMillis();
		
		GeoLocation new_location = new GeoLocation(location);
		// geoidalSeparation comes from the latest GGA sentence. Altitude is corrected only when
		// useMsl is set and a GGA has carried it.
		if (isUseMsl && isGeoSeparation) {
			// Subtracting the separation gives the mean-sea-level altitude; for example, 120 m
			// with a separation of 30 m gives 90 m.
			new_location.setAltitude(new_location.getAltitude() - geoidalSeparation);
		}
		
		// The shift must come before filtering so that filterLocation compares the new fix against
		// the previous one.
		mPrevLocation = mLastLocation;
		mLastLocation = new_location;
		new_location = filterLocation(mLastLocation, mPrevLocation);
		mLastLocation = new_location;
		processNewLocation(mLastLocation,  mLastLocation.getSpeed());
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public void onNmeaMessage(String nmeaSentence, long timestamp) 
	{
		if (!nmeaSentence.startsWith("$"))
			return;

		// Matching from index 3 accepts GGA from any two-letter talker, as in "$GPGGA" or
		// "$GNGGA".
		if (nmeaSentence.regionMatches(3, "GGA", 0, 3)) {
			try {
				NMEASentence parsed = NMEAParserLight.parse(nmeaSentence);
	
				switch (parsed.getSentenceType()) {
	
				// Sentence type 0 is handled as GGA, which the cast relies on.
				case 0: {
					GgaSentence gga = (GgaSentence) parsed;
					// A GGA without a separation leaves the last stored value in use.
					if (gga.hasGeoidalSeparation) {
						isGeoSeparation = true;
						geoidalSeparation = gga.geoidalSeparation.floatValue();
					}
					break;
				}
	
				default:
					break;
					
				} // switch
			} catch (UnsupportedEncodingException e) {
			} catch (NumberFormatException e) {
			} catch (IllegalArgumentException e) {
				// Encoding and number-format errors are dropped silently; the other two are logged
				// only when logNmeaErrors is set.
				if (logNmeaErrors)
					Log.i(TAG, e.getMessage() + ", nmea: " + nmeaSentence);
			} catch (NullPointerException e) {
				if (logNmeaErrors)
					Log.i(TAG, e.getMessage() + ", nmea: " + nmeaSentence);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// from LocationListener
	@Override
	public void onProviderDisabled(String provider) {
		// Only the GPS provider is reported, with the first state FALSE; onProviderEnabled mirrors
		// this with TRUE.
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			GpsStatusEvent state = new GpsStatusEvent(EventState.FALSE, EventState.UNDEFINED, null, EngineStatus.UNDEFINED, 0);
			EventBus.getDefault().post(state);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// from LocationListener
	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			GpsStatusEvent state = new GpsStatusEvent(EventState.TRUE, EventState.UNDEFINED, null, EngineStatus.UNDEFINED, 0);
			EventBus.getDefault().post(state);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	public synchronized void processNewLocation(GeoLocation location, float speed) {
		// After finish() no events are posted, even if a fix is still delivered.
		if(isFinished){
			return;
		}
		// Tracks a running peak: for speeds 10, 20, 18, the value 20 sets maxSpeed and stores its
		// fix; at 18 the drop posts a SpeedShotEvent with the time of the 20 fix, and maxSpeedShot
		// becomes 20.
		if (makeScreenshot) 
		{
			if (speed > maxSpeed) 
			{
				maxSpeed = speed;
				mLastMaxSpeedLocation.set(location);
			} 
			else if (speed < lastSpeed) 
			{
				if (lastSpeed > maxSpeedShot) 
				{
					maxSpeedShot = lastSpeed;
					SpeedShotEvent sse = new SpeedShotEvent(0, mLastMaxSpeedLocation.getTime());
					EventBus.getDefault().post(sse);
				}
				mLastMaxSpeedLocation.set(location);
			}
		}

		lastSpeed = speed;

		// provide speed to registered listeners
		SpeedEvent speedEvent = new SpeedEvent(speed);
		EventBus.getDefault().post(speedEvent);

		// Distance is taken from the fields set in onLocationChanged, not from the location
		// parameter; on the first fix mPrevLocation is null and the distance is 0.
		float segmentDistance = 0f;
		if (mPrevLocation != null) {
			segmentDistance = mLastLocation.distanceTo(mPrevLocation);
		}

		DistanceEvent de = new DistanceEvent(mPrevLocation, mLastLocation, segmentDistance);
		EventBus.getDefault().post(de);

		// Events are posted in a fixed order: speed, then distance, then location.
		LocationUpdateEvent locationEvent = new LocationUpdateEvent(location);
		EventBus.getDefault().post(locationEvent);
		
	}
	

	
	// ---------------------------------------------------------------------------------------------------------------
	
	final class GnssCallback extends GnssStatus.Callback {
	    /**
	     * Each GNSS callback posts a GpsStatusEvent in the same form that onGpsStatusChanged
	     * builds for the matching legacy event.
	     */
	    @Override
	    public void onFirstFix(int ttffMillis) {
			super.onFirstFix(ttffMillis);
			GpsStatusEvent state = new GpsStatusEvent(EventState.UNDEFINED, EventState.UNDEFINED, null, EngineStatus.FIRST_FIX, ttffMillis);
			EventBus.getDefault().post(state);
	    }

	    @Override
	    public void onSatelliteStatusChanged(GnssStatus status) {
			super.onSatelliteStatusChanged(status);
			// Refills the shared mSatStatus in place, so the posted object changes with each
			// update.
			mSatStatus.init(status);
			GpsStatusEvent state = new GpsStatusEvent(EventState.UNDEFINED, EventState.UNDEFINED, mSatStatus, EngineStatus.FIRST_FIX, 0);
			EventBus.getDefault().post(state);
	    }

	    @Override
	    public void onStarted() {
			super.onStarted();
			GpsStatusEvent state = new GpsStatusEvent(EventState.UNDEFINED, EventState.UNDEFINED, null, EngineStatus.STARTED, 0);
			EventBus.getDefault().post(state);
	    }

	    @Override
	    public void onStopped() {
			super.onStopped();
			GpsStatusEvent state = new GpsStatusEvent(EventState.UNDEFINED, EventState.UNDEFINED, null, EngineStatus.STOPPED, 0);
			EventBus.getDefault().post(state);
	    }
	}
	
	@Override
	public void slowSpeed(boolean isSlowSpeed, float speedValue) {
		// Takes effect on the next filterLocation call.
		useSlowSpeed = isSlowSpeed;
		slowSpeedThreshold = speedValue;
	}

	@Override
	public void start() {
		Log.d(TAG, "start location provider.");
		// Clearing the flag lets processNewLocation post again once the listeners are
		// re-registered.
		isFinished = false;
		registerListeners();
	}

	@Override
	public void useMsl(boolean isUseMsl) {
		// Altitude correction also needs a GGA carrying a separation; see onLocationChanged.
		this.isUseMsl  = isUseMsl;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public LocationProvider30 get(Context ctx) {
		// The first provider asked becomes the one instance; mThis is checked again inside the lock
		// before it is set.
		LocationProvider30 my = mThis;
		// mThis is volatile, so a reference set inside the lock is seen by readers outside it;
		// every later call returns the first instance, not this one.
		if (my == null) {
			synchronized (LocationProvider23.class) {
				my = mThis;
				if (mThis == null) {
					my = this;
					mThis = my;
				}
			}
		}
		return my;
	}

	private void onOldStatusChanged(int event) {
	}

	public void onPermissionGranted() {
		
	}

}
