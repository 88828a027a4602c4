/*
 * Receives GPS fixes, NMEA sentences and GPS engine status from Android's LocationManager and
 * republishes them as events on the default EventBus. Listeners are registered in the constructor;
 * stop() sets finished and removes them, and start() clears the flag and registers again. Each fix
 * that carries a speed is wrapped in a GeoLocation, optionally lowered by the geoid separation
 * stored from a GGA sentence, and passed through computeSpeed and applySpeedFilter, which adjust
 * its bearing and speed in place. publishFix then posts speed, consecutive-pair and location
 * events. Status callbacks post GpsStatusEvent objects, and satellite updates reuse one
 * SatelliteList.
 */
package com.valnozo.core.events;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.util.Log;

import com.valnozo.core.service.GpsEmulator;
import com.valnozo.toolcore.events.LocationEvent;
import com.valnozo.toolcore.events.LocationPair;
import com.valnozo.toolcore.events.TimedCount;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.toolcore.location.GgaSentence;
import com.valnozo.toolcore.location.NmeaParser;
import com.valnozo.toolcore.location.NmeaSentence;
import com.valnozo.util.MovingAverage2;

import de.greenrobot.event.EventBus;

@TargetApi(23)
public class GpsLocationProvider implements GpsStatus.Listener, GpsStatus.NmeaListener, LocationListener
{
	static private String LOG_TAG = "LocationProvider23";
	/**
	 * Static, so every provider instance feeds one shared average; applySpeedFilter adds each
	 * fix's reported speed whether or not smoothing is enabled.
	 */
	static MovingAverage2 speedFilter = new MovingAverage2(3); 
	
	private Context context = null;
	/**
	 * Set by the first GGA sentence that has a geoid height and never cleared, so later sentences
	 * without that field leave the last separation in use.
	 */
	private boolean hasGeoidSeparation = false;
	private boolean altitudeCorrection = false;
	private float separation = 0.0f;

	/**
	 * Shifted on every fix that has a speed: the old current becomes previous, so publishFix can
	 * report the pair and the distance between them.
	 */
	private GeoLocation currentLocation = null;
	private GeoLocation previousLocation = null;
	
	private LocationManager locationManager = null;
	private boolean mockEnabled = false;
	protected boolean verbose = false;
	private boolean mock = false;
	
	private GpsEmulator mockProvider = null;
	private GpsLocationProvider gpsListener = null;
	private OnNmeaMessageListener nmeaMessageListener = null;
	
    /**
     * Set by stop() and cleared by start(); publishFix posts nothing while it is true.
     */
    private boolean finished = false;

    private final SatelliteList satellites = new SatelliteList();

    private boolean active = false; 
    public boolean jumpDetected = false;
    private boolean moving = false;

    /**
     * Bearing of the last fix that computeSpeed treated as moving (speed at least 0.1 and no
     * jump); it is copied onto slower fixes.
     */
    private float lastBearing = 0.0f;
    private boolean smoothingEnabled = false;
    /**
     * Speeds below this value, in the metres per second of Location.getSpeed, get the averaged
     * value when smoothing is on; see applySpeedFilter.
     */
    private float smoothingThreshold = 1.94f;

    public float smoothedSpeed = 0.0f;
    public float lastSpeed = 0.0f;
    private float acceleration = 0.0f;
	
    public boolean speedValid = false;
    long lastTime = 0;
    long prevTime = 0;
    long fixTime = 0;
    float lastAccuracy = 3000.0f;
    
    private boolean ready = false;
    /**
     * Peak-tracking state for publishFix: maxSpeed is the highest speed seen while tracking,
     * peakSpeed the speed last reported through a TimedCount, and previousSpeed the speed of the
     * prior fix, which is updated even when tracking is off.
     */
    private float maxSpeed = 0.0f;
    private float peakSpeed = 0.0f;
    private float previousSpeed = 0.0f;
    
	public boolean trackingEnabled = false;
	/**
	 * Remembers the fix of each new top speed, for the peak-speed TimedCount.
	 */
	private GeoLocation trackSegment = new GeoLocation("");
    
	/**
	 * Registration already happens here when getSystemService returns a manager; stop() and
	 * start() later remove it and repeat it.
	 */
	public GpsLocationProvider(Context ctx)
	{
		context = ctx;
		// A SecurityException is swallowed and leaves locationManager null, which skips
		// registration below.
		try {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		} catch(SecurityException e) {
		}
		if (locationManager != null) {
		    registerListener();
		}
	}

    public void stop() {
        Log.d(LOG_TAG, "finish location provider.");
        finished = true;
        unregisterListener();
    }
    
    public void start() {
        Log.d(LOG_TAG, "start location provider.");
        finished = false;
        registerListener();
    }
	
    /**
     * Registers for GPS location updates and NMEA sentences,
     * or starts the GPS emulator when mock mode is on.
     */
    private void registerListener() {
        // In mock mode the GpsEmulator is handed this provider, and no platform listeners are
        // registered.
        if (mock) {
            mockProvider = new GpsEmulator(context);
            mockProvider.setOptions(true, true);
            mockProvider.start2(this);
            Log.d(LOG_TAG, "Location listener mock registered");
        } else {
            try {
                try {
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                } catch(SecurityException e) {
                }

            	if (locationManager != null) {
            		// A minimum time of 0 ms and a minimum distance of 0 m request every fix the
            		// GPS provider produces, delivered to onLocationChanged.
            		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            		// The platform refuses a GpsStatus.NmeaListener from SDK 30 on.
            		if (!locationManager.addNmeaListener(this)) {
            			// The adapter is created once and reused, so unregisterListener can remove
            			// the same instance; it swaps the argument order to match onNmeaReceived.
            			if (nmeaMessageListener == null) {
            				nmeaMessageListener = new OnNmeaMessageListener() {
            					public void onNmeaMessage(String message, long timestamp) {
            						onNmeaReceived(timestamp, message);
            					}
            				};
            			}
            			locationManager.addNmeaListener(nmeaMessageListener, null);
            		}
            		locationManager.addGpsStatusListener(this);
            	} else {
            		Log.e(LOG_TAG, "No location manager acquired.");
            	}
            } catch (SecurityException se) {
                // Failures are logged and not rethrown, so the provider still exists but receives
                // no updates.
                Log.e(LOG_TAG, "SecurityException during location listener registration: " + se.getMessage(), se);
            } catch (RuntimeException re) {
                Log.e(LOG_TAG, "Could not register location listener: " + re.getMessage(), re);
            }
        }
    }

    /** Unregisters the location and NMEA listeners, or stops the emulator in mock mode. */
    private void unregisterListener() {
        if (mock) {
        	if (mockProvider != null) {
        		mockProvider.stop();
        	}
        } else {
            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            } catch(SecurityException e) {
            }

            if (locationManager == null) { 
                Log.e(LOG_TAG, "No location manager.");
                return;
            }
            try {
            	// Both NMEA listener forms are removed because registerListener may have used
            	// either one.
            	locationManager.removeUpdates(this);
            	locationManager.removeNmeaListener(this);
            	if (nmeaMessageListener != null)
            		locationManager.removeNmeaListener(nmeaMessageListener);
            	locationManager.removeGpsStatusListener(this);
            } catch (SecurityException se) {
                Log.e(LOG_TAG, "Could not unregister location listener: " + se.getMessage(), se);
            } catch (RuntimeException re) {
                Log.e(LOG_TAG, "Could not unregister location listener: " + re.getMessage(), re);
            }
        }
    }

	@Override
	public void onProviderDisabled(String provider) {
		// Only changes to the GPS provider are reported; the event sets just the enabled state and
		// leaves the other fields undefined or null.
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			GpsStatusEvent event = new GpsStatusEvent(GpsStatusEvent.TriState.FALSE, GpsStatusEvent.TriState.UNDEFINED, 
					null, GpsStatusEvent.FixState.UNDEFINED, 0);
			EventBus.getDefault().post(event);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			GpsStatusEvent event = new GpsStatusEvent(GpsStatusEvent.TriState.TRUE, GpsStatusEvent.TriState.UNDEFINED, 
					null, GpsStatusEvent.FixState.UNDEFINED, 0);
			EventBus.getDefault().post(event);
		}
	}
	
    // implements GpsStatus.Listener
    public void onGpsStatusChanged(int event) {
    	// Passing null lets LocationManager allocate a fresh GpsStatus; status stays null if
    	// permission is refused, and the first-fix case then reports 0.
    	GpsStatus status = null;
    	try {
    		status =locationManager.getGpsStatus(null);
    	} catch(SecurityException e) {
    	}
    	GpsStatusEvent gpsEvent = null;

    	switch (event) {
    	case GpsStatus.GPS_EVENT_STARTED:
    		gpsEvent = new GpsStatusEvent(GpsStatusEvent.TriState.UNDEFINED, 
    				GpsStatusEvent.TriState.UNDEFINED, 
    				null, GpsStatusEvent.FixState.STARTED, 0);
    		break;
    	case GpsStatus.GPS_EVENT_STOPPED:
            gpsEvent = new GpsStatusEvent(GpsStatusEvent.TriState.UNDEFINED, 
            		GpsStatusEvent.TriState.UNDEFINED, 
    				null, GpsStatusEvent.FixState.STOPPED, 0);
            break;
    	case GpsStatus.GPS_EVENT_FIRST_FIX:
    		gpsEvent = new GpsStatusEvent(GpsStatusEvent.TriState.UNDEFINED, 
    				GpsStatusEvent.TriState.UNDEFINED, 
    				null, GpsStatusEvent.FixState.FIRST_FIX, status != null ? status.getTimeToFirstFix() : 0);
    		break;
    	case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
    		// Every satellite update refills the single satellites field and posts that same
    		// instance, so a subscriber that keeps an earlier event sees later contents; fixStatus
    		// is FIRST_FIX here as well.
    		satellites.updateSatellites(status.getSatellites());
            gpsEvent = new GpsStatusEvent(GpsStatusEvent.TriState.UNDEFINED, 
            		GpsStatusEvent.TriState.UNDEFINED, 
            		satellites, GpsStatusEvent.FixState.FIRST_FIX, 0);
    		break;
    	}
    	
    	// Event codes other than the four handled ones leave gpsEvent null, and nothing is posted.
    	if (gpsEvent != null) {
    		EventBus.getDefault().post(gpsEvent);
    	}
    }
    
	public void setAltitudeCorrection(boolean altitudeCorrection) {
		this.altitudeCorrection = altitudeCorrection;
	}

	// derives speed from consecutive fixes and suppresses implausible spikes
	private float computeSpeed(GeoLocation current, GeoLocation previous) {
		float speed = current.getSpeed();
    	boolean jump = false;
    	// The distance-based estimate runs only when there is an earlier fix, the new fix has
    	// accuracy under 25 m and it reports more than 4.67 m/s; otherwise the reported speed is
    	// kept, capped at 515.
    	if (previous != null && current.getAccuracy() < 25.0f && current.getSpeed() > 4.67f) {
	    	long dt = current.getTime() - previous.getTime();
	    	float dist = previous.distanceInMeters(current);
	    	jumpDetected = dist > 0.5;
	    	// dt is in milliseconds, so the factor 1000 yields metres per second: 12 m covered in
	    	// 1000 ms gives 12000 / 1000 = 12.
	    	speed = (1000 * dist) / dt;
	    	// Zero distance over a zero interval gives NaN, which is mapped to 0; a positive
	    	// distance over zero time gives infinity, which the cap below turns into 515.
	    	if (Float.isNaN(speed)) speed = 0;
	    	if (speed > 515) speed = 515;
	    	
	    	acceleration = 0;
	    	moving = current.getSpeed() < 515;
	    	// When the derived speed exceeds 0.56 and the reported speed is under 515, the result
	    	// becomes the fix's reported speed.
	    	if (speed > 0.56 && moving) {
	    		float newSpeed = current.getSpeed();
	    		if (newSpeed < 0.1f) {
	    			acceleration = (newSpeed - smoothedSpeed)/(dt / 1000.0f);
	    			if (lastSpeed > 1.4 && acceleration > 30) {
	    				jump = true;
	    				newSpeed = lastSpeed;
	    			}
	    		}
	    		if ((lastSpeed < 0.1) && (newSpeed < 1.4f)) {
	    			jump = true;
	    			newSpeed = 0;
	    		}
	    		speed = newSpeed;
	    		moving = true;
	    	}
    	} else {
    		moving = true;
    		if (speed > 515) speed = 515;
    	}

    	// A fix slower than 0.1 or flagged as a jump gets the stored bearing, so a fix at 0.05 m/s
    	// shows the heading of the last moving fix instead of its own.
    	if (!jump && !(speed < 0.1)) {
    		lastBearing = current.getBearing();
    	} else {
    		current.setBearing(lastBearing);
    	}
    	// After a jump lastSpeed restarts at 0; otherwise it keeps this call's speed for the next
    	// call.
    	if (!jump) {
    		lastSpeed = speed;
    	} else {
    		lastSpeed = 0.0f;
    	}
    	return speed;
	}

    public void setSmoothing(boolean smoothingEnabled, float smoothingThreshold) {
    	this.smoothingEnabled = smoothingEnabled;
    	this.smoothingThreshold = smoothingThreshold;
    }
    
    public synchronized GeoLocation applySpeedFilter(GeoLocation current, GeoLocation previous) {
    	speedValid = true;
        float acc = current.getAccuracy();
        // Called for its effects on the bearing, lastSpeed, jumpDetected and moving; its returned
        // speed is not used, and carSpeed below is the fix's own reported speed.
        computeSpeed(current, previous);
        float carSpeed = current.getSpeed();
       	float avgSpeed = speedFilter.addSample(carSpeed);
        lastTime = current.getTime();

        // With smoothing on, speeds under the threshold normally take the running average, but a
        // drop from above the threshold passes through directly. With a threshold of 1.94 and a
        // previous smoothed speed of 5.0, a new 1.0 gives 1.0; a following 1.2, with the previous
        // value now 1.0, gives the average.
        if (smoothingEnabled && carSpeed < smoothingThreshold) {
        	if (smoothedSpeed > smoothingThreshold && smoothedSpeed > carSpeed) {
        		smoothedSpeed = carSpeed;
        	} else {
        		smoothedSpeed = avgSpeed;
        	}
        } else {
        	smoothedSpeed = carSpeed;
        }
        // The fix is changed in place and returned, so the caller's currentLocation carries the
        // smoothed speed.
        current.setSpeed(smoothedSpeed);

        lastAccuracy = acc;
        return current;
    }
	
    @Override
    public void onLocationChanged(Location location) {
    	// Fixes without a speed are ignored entirely: they neither shift previousLocation nor
    	// reach subscribers.
    	if (location.hasSpeed()) {
    		long timeStamp = System.currentTimeMillis();
        	GeoLocation g = new GeoLocation(location);
        	// With altitude correction on, subtracts the geoid separation taken from the latest GGA
        	// sentence, once one has arrived.
        	if (altitudeCorrection && hasGeoidSeparation) g.setAltitude(g.getAltitude() - separation);
			// The fields are shifted before filtering, so publishFix sees this fix paired with the
			// one before it.
			previousLocation = currentLocation;
			currentLocation = g;
			currentLocation = applySpeedFilter(currentLocation, previousLocation);
			publishFix(currentLocation, currentLocation.getSpeed());
       	}
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    
    public synchronized void publishFix(GeoLocation location, float speed) {
    	if (finished) return;

        /*
         * When tracking is enabled, the peak speed is remembered and a TimedCount
         * is posted each time the speed starts to drop below a new peak.
         * SpeedEvent, LocationPair and LocationEvent are posted on every fix.
         */
        if (trackingEnabled) {
        	// Starting from zero state with speeds 3, 5, 4: the 3 and the 5 each raise maxSpeed
        	// and store their fix. At 4 the speed falls below 5, which exceeds peakSpeed 0, so
        	// peakSpeed becomes 5 and a TimedCount with the time of the 5 m/s fix is posted;
        	// trackSegment then holds the 4 m/s fix.
        	if (speed > maxSpeed) {
        		maxSpeed = speed;
        		trackSegment.copyFrom(location);
        	} else if (speed < previousSpeed) {
        		if (previousSpeed > peakSpeed) {
        			peakSpeed = previousSpeed;
        			EventBus.getDefault().post(new TimedCount(0, trackSegment.getTime()));
        		}
        		trackSegment.copyFrom(location);
        	}
        }
        // Updated even when tracking is off, so turning tracking on compares against the last fix
        // seen.
        previousSpeed = speed;
        
        EventBus.getDefault().post(new SpeedEvent(speed));

        // publish location pair with the distance between two consecutive fixes
        float dist = previousLocation != null ? currentLocation.distanceInMeters(previousLocation) : 0;
        // The pair is built from the fields set in onLocationChanged, not from the location
        // argument; on the first fix previousLocation is null and the distance is 0.
        EventBus.getDefault().post(new LocationPair(previousLocation, currentLocation, dist));
        
        // publish current location
        EventBus.getDefault().post(new LocationEvent(location));
    }

    /**
     * Reached both from the platform as a GpsStatus.NmeaListener and through the
     * OnNmeaMessageListener adapter. The check at index 3 skips the '$' and the two-letter talker
     * ID, so $GPGGA and $GNGGA both match. A string shorter than six characters makes
     * regionMatches return false instead of throwing.
     */
    public void onNmeaReceived(long timestamp, String nmea) {
        
        // GGA sentences carry the geoid separation
        if (nmea.startsWith("$") && nmea.regionMatches(3, "GGA", 0, 3)) {
        	try {
        		NmeaSentence sentence = NmeaParser.parse(nmea);
        		// Only a sentence parsed as a GgaSentence is cast to GgaSentence.
        		if (sentence instanceof GgaSentence) {
        			GgaSentence ggaSentence = (GgaSentence)sentence;
        			if (ggaSentence.hasGeoidHeight) {
        				hasGeoidSeparation = true;
        				separation = ggaSentence.geoidHeight.floatValue();
        				Log.d(LOG_TAG, "separation = " + separation);
        			}
        		}
        	} catch (NumberFormatException e) {
        	} catch (IllegalArgumentException e) {
        		// NumberFormatException extends IllegalArgumentException, so it has to be caught
        		// first, and it is dropped silently; other argument and null-pointer failures are
        		// logged only when verbose is set.
        		if (verbose) Log.i(LOG_TAG, e.getMessage() + ", nmea: " + nmea);
        	} catch (NullPointerException e) {
        		if (verbose) Log.i(LOG_TAG, e.getMessage() + ", nmea: " + nmea);
        	}  
        }
    }

}
