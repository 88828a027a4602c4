/*
 * Process-wide singleton over Android's LocationManager: getInstance builds it once, and the
 * constructor seeds cached GPS and network fixes from the providers' last known locations. start
 * and stop register and unregister GPS updates, an NMEA listener and a GPS status listener. Each
 * GPS fix that arrives overwrites the cached GPS fix and is then passed to every registered
 * EventListener. loadGpsAssistanceData reads the static context, so getInstance must run first; it
 * then retries on a background thread once a second until the assistance commands go through.
 */
package com.valnozo.toolcore.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.valnozo.toolcore.events2.ListenerList;
import com.valnozo.util.AppUtils;

/**
 * Obtains locations from the GPS provider and passes them on to registered
 * listeners.
 */
public class LocationSensor {
	private static final String TAG = "LocationSensor";

	/**
	 * Callback interface for consumers; onLocationChanged receives each GPS fix.
	 */
	public interface EventListener {
		static public int STAUTS_GPS_ONLINE  = 0;
		static public int STAUTS_GPS_OFFLINE = 1;
		
		void onLocationChanged(Location location);
		void onStatusChanged(int status);
	} 

	
	/**
	 * Pause between assistance attempts, in milliseconds.
	 */
	private static final int ONE_SECOND = 1000;
	/**
	 * Static so that the static loadGpsAssistanceData can reach it; the constructor sets it once,
	 * so later getInstance calls keep the first context.
	 */
	private static Context mContext = null;

	private static LocationSensor mThis = null;

	/**
	 * The worker thread sets this to true after the injection commands succeed, which ends its
	 * loop and stops later calls from starting another thread.
	 */
	private static boolean gpsAssistanceLoaded = false;

	LocationListener mLocationListener = null;
	GpsStatus.NmeaListener mNmeaListener = null;
	GpsStatus.Listener mGpsStatusListener = null;

	/**
	 * Both caches start as empty Locations named after their provider, so the getters return a
	 * non-null object even before any fix is copied in.
	 */
	private Location mLastLocation = new Location("network");
	private Location mLastGpsLocation = new Location("gps");

	
	ListenerList<EventListener> locListenersList = new ListenerList<EventListener>();

	/**
	 * Constructor
	 */
	private LocationSensor(Context context) { 
		mContext = context;
		
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// The cache is updated before listeners are notified, so a listener that calls
				// getLastKnownGpsLocation sees this same fix.
				mLastGpsLocation.set(location);
				fireLocationChanged(location);
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		};

		// This listener and the status listener below do nothing; start adds them and stop removes
		// them.
		mNmeaListener = new GpsStatus.NmeaListener() {

			@Override
			public void onNmeaReceived(long timestamp, String nmea) {
			}

		};

		mGpsStatusListener = new GpsStatus.Listener() {

			@Override
			public void onGpsStatusChanged(int event) {
			}

		};

		// Copies any last known fix from each provider into its cache and leaves the empty default
		// when the provider returns null.
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc != null) {
			mLastGpsLocation.set(loc);
		}
		loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc != null) {
			mLastLocation.set(loc);
		}

	}
	
	public void addLocationListener(EventListener L) {
		locListenersList.add(L);
	}

	public void removeLocationListener(EventListener L) {
		locListenersList.remove(L);
	}
	
    /**
     * Every listener receives the same Location instance that the provider passed in.
     */
    private void fireLocationChanged(final Location location) {
    	locListenersList.forEach(new ListenerList.Visitor<EventListener>() {
			public void accept(EventListener listener) {
				listener.onLocationChanged(location);
			}
    	});
    }


	/**
	 * Get class instance (singleton)
	 * 
	 * @param context
	 * @return
	 */
	public static LocationSensor getInstance(Context context) {
		// Double-checked locking: the lock is taken only while the instance is unset, and the
		// re-check inside it stops two racing threads from both constructing one.
		LocationSensor result = mThis;
		if (result == null) {
			synchronized (LocationSensor.class) {
				result = mThis;
				if (result == null) {
					mThis = result = new LocationSensor(context);
				}
			}
		}
		return result;
	}

	/**
	 * Returns a new copy, so the caller cannot change the cache.
	 */
	public Location getLastKnownLocation() {
		return mLastLocation != null
				? new Location(mLastLocation)
				: null;
	}

	/**
	 * Fills the caller's object without allocating; a null argument is returned as null.
	 */
	public Location getLastKnownLocation(Location location) {
		if (mLastLocation != null && location != null) {
			location.set(mLastLocation);
		}
		return location;
	}

	public Location getLastKnownGpsLocation() {
		return mLastGpsLocation != null
				? new Location(mLastGpsLocation)
				: null;
	}

	public Location getLastKnownGpsLocation(Location location) {
		if (mLastGpsLocation != null && location != null) {
			location.set(mLastGpsLocation);
		}
		return location;
	}

	/**
	 * Start receiving GPS locations, NMEA sentences and GPS status updates
	 */
	public void start() {

		// ---use the LocationManager class to obtain GPS locations---
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		// A minimum time of 0 and a minimum distance of 0 ask for every fix the GPS provider
		// produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);

		locationManager.addNmeaListener(mNmeaListener);

		locationManager.addGpsStatusListener(mGpsStatusListener);

	}

	public void stop() {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(mLocationListener);
		locationManager.removeNmeaListener(mNmeaListener);
		locationManager.removeGpsStatusListener(mGpsStatusListener);

	}

	/**
	 * Load assistance data through the Internet. existing assistance data may
	 * be deleted.
	 */
	public static void loadGpsAssistanceData(final boolean reset) {

		if (!gpsAssistanceLoaded) {
			try { 
				new Thread(new Runnable() {
					public void run() {
						while (!gpsAssistanceLoaded) {

							// With no network the pass does nothing but sleep; if the commands
							// throw, the error is logged and the pass repeats after the pause.
							if (AppUtils.isNetworkAvailable(mContext)) {
								Bundle extra = null;
								LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
								if (locationManager != null) {
									// When reset is true, delete_aiding_data is sent before
									// injection.
									if (reset) {
										locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,
												"delete_aiding_data", null);
									}
									try {
										locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,
												"force_xtra_injection", null);
										locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,
												"force_time_injection", extra);
										gpsAssistanceLoaded = true;
									} catch (Exception ex) {
										Log.e(TAG, "loading assistance exception: " + ex.getMessage());
									}
								}
							}
							try {
								// An interrupt is only logged, and the loop keeps running.
								Thread.sleep(ONE_SECOND);
							} catch (InterruptedException ex) {
								Log.e(TAG, "Thread InterruptedException: " + ex.getMessage());
							}
						}
					}
				}).start();
			} catch (OutOfMemoryError merr) {
				// If the thread cannot be created, the error is logged and no loading takes place.
				Log.e(TAG, merr.getMessage());
			}
		}
	}

}
