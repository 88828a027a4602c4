/*
 * Tracks GPS health for a status view and for registered listeners. Location fixes arrive through
 * setLocation, satellite reports through the GpsStatus.Listener callback, and oneSecUpdate ages
 * both once a second: it sets the delay and then the timeout flag as the last fix grows older, and
 * lowers the satellite count when status reports stop. Each path writes the shared flag and count
 * fields and pushes them to the attached view under viewAccess. Listeners hear about a change only
 * when the delay or timeout flag flips, or when GPS stops. setPause registers and unregisters the
 * status callback, so satellite data arrives only between setPause(false) and setPause(true).
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.util.Log;
import android.view.View;

import com.valnozo.core.content.UlysseGpsStatus;
import com.valnozo.core.views.GPSView;
import com.valnozo.lib.LocationEx;
import com.valnozo.lib.UlysseTool;

import java.util.ArrayList;

public class GPSTool extends UlysseTool implements GpsStatus.Listener {
    private static final String TAG = "GPSTool";

    /**
     * Holds the result of addGpsStatusListener from setPause, and is also set directly by
     * onGpsEnabled and onGpsDisabled; it is passed to the view and copied into the status
     * snapshot.
     */
    private boolean gpsEnabled = false;

    Context mContext = null;
    LocationManager locationManager = null;
    GPSView mView = null;
    /**
     * Lock held around most uses of mView, so that attaching or destroying the view does not
     * interleave with status pushes to it.
     */
    private Object viewAccess = new Object();

    // GPS flags
    private long lastFixTime = 0;
    private Location lastLocation = new Location("none");
    /**
     * Snapshot returned by getCurrentStatus; within this class it is written only in setLocation,
     * so its satellite counts are the ones current at the last fix.
     */
    private UlysseGpsStatus ulysseGpsStatus = new UlysseGpsStatus();

    /**
     * Both input flags start true, so before the first fix the view and listeners see the GPS as
     * delayed and timed out.
     */
    public boolean gpsInputTimeout = true;
    public boolean gpsInputDelay = true;

    public boolean gpsInvalidInput = true;
    public float gpsAccuracy = 0;

    private GpsStatus gpsStatus = null;

    private int satsTotal = 0;
    private int satsInUse = 0;

    private long lastStatusTime = 0;

    /**
     * Fix-age limits in milliseconds, checked by oneSecUpdate: up to 2500 ms is fresh, above that
     * is delayed, and from 7000 ms on it is also timed out.
     */
    private final static int GPS_INPUT_DELAY_MAX = 2500;
    private final static int GPS_INPUT_TIMEOUT_MAX = 7000;
    
	/**
	 * Satellites whose PRN falls outside 1..MAX_SATS are skipped by processStatus.
	 */
	static final int MAX_SATS = 64;
    
    // listener and dispatcher
	public interface OnGpsStatusUpdatedListener {
		public void onGpsStatusUpdated(boolean inputDelay, boolean inputTimeout, int satsTotal, int satsInUse);
	}

	/**
	 * Created on the first registration; until then it is null and dispatch does nothing.
	 */
	private ArrayList< OnGpsStatusUpdatedListener> mGpsStatusUpdatedListeners;
	
    private boolean nightMode = false;
    
    
	public GPSTool(Context context) {
		super(context);
		mContext = context;
		usesLocation = false;
		usesHeading = true;
		usesDeviceOrientation = true;
		usesOneSecUpdate = true;
		hasCarMode = true;

		// setPause and onGpsStatusChanged use this manager, so it must be obtained before either
		// runs.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

    @Override
    public View createView(Context context, int widthBig, int heightBig, int widthSmall, int heightSmall) {
    	mView = new GPSView(context);
    	if (mView != null) {
    		mView.init(widthBig, heightBig, widthSmall, heightSmall);
    		mView.onUpdatePreferences();
    	}
    	return mView;
    }
    
    @Override
    public void setPause(boolean value) {
    	// Pausing stops satellite status callbacks; resuming registers again and records in
    	// gpsEnabled whether registration succeeded.
    	if (value) {
			locationManager.removeGpsStatusListener(this);
    	} else {
			gpsEnabled = locationManager.addGpsStatusListener(this);
    	}

    	synchronized(viewAccess) {
    		if (mView != null) {
    			Log.d(TAG, "setPause for view = " + value);
    			mView.setPause(value);
    		}
    	}
	}

	@Override
	public void setHeading(float heading) {
	}

	@Override
	public void setLocation(LocationEx loc) {
		// Copies the fix into the kept Location instead of holding on to the caller's object.
		lastLocation.set(loc);
		
		gpsAccuracy = loc.getAccuracy();
		lastFixTime = System.currentTimeMillis();
		
		// A fresh fix clears both flags; listeners are told only if at least one was set before,
		// such as on the first fix after a timeout.
		boolean oldDelay = gpsInputDelay;
		boolean oldTimeout = gpsInputTimeout;
		gpsInputDelay = false;
		gpsInputTimeout = false;

		if (oldDelay != gpsInputDelay || oldTimeout != gpsInputTimeout) {
			dispatchOnGpsStatusUpdatedEvent();
		}
		
		ulysseGpsStatus.accuracy = gpsAccuracy;
		ulysseGpsStatus.gpsEnabled = gpsEnabled;
		ulysseGpsStatus.gpsInputDelay = gpsInputDelay;
		ulysseGpsStatus.gpsInputTimeout = gpsInputTimeout;
		ulysseGpsStatus.gpsInvalidInput = gpsInvalidInput;
		ulysseGpsStatus.satsInUse = satsInUse;
		ulysseGpsStatus.satsTotal = satsTotal;
		
		synchronized(viewAccess) {
			if (mView != null) {
				mView.setStatus(gpsEnabled, gpsInputDelay, gpsInputTimeout, gpsInvalidInput, gpsAccuracy, satsTotal, satsInUse);
			}
		}
	}

	public Parcel getCurrentStatus(Parcel p) {
		// Writes the snapshot with flags 0; a null parcel is returned as is, with nothing written.
		if (p != null) ulysseGpsStatus.writeToParcel(p, 0);
		return p;
	}
	
	public UlysseGpsStatus getCurrentStatus() {
		return ulysseGpsStatus;
	}
	
	@Override
	public void setCarMode(boolean set) {

	}

	@Override
	public void setDeviceOrientation(int orientation) {

	}

	@Override
	public void oneSecUpdate() {
		long time = System.currentTimeMillis();

		boolean oldDelay = gpsInputDelay;
		boolean oldTimeout = gpsInputTimeout;

		// Example: a last fix 2000 ms ago clears both flags, 4000 ms ago gives delay true and
		// timeout false, and 8000 ms ago gives both true.
		if (time - lastFixTime <= GPS_INPUT_DELAY_MAX) {
			gpsInputDelay = false;
			gpsInputTimeout = false;
		} else {
			// check delay
			gpsInputDelay = true;

			// check timeout
			if (time - lastFixTime < GPS_INPUT_TIMEOUT_MAX) {
				gpsInputTimeout = false;
			} else {
				gpsInputTimeout = true;
			}

			// reset sats when they are out of date
			if (time - lastStatusTime > GPS_INPUT_DELAY_MAX && satsTotal > 0) {
				satsTotal--;
			}

		}

		if (oldDelay != gpsInputDelay || oldTimeout != gpsInputTimeout) {
			dispatchOnGpsStatusUpdatedEvent();
		}

		// The view is refreshed on every tick, even when no flag changed, so a falling satellite
		// count still shows.
		synchronized (viewAccess) {
			if (mView != null) {
				mView.setStatus(gpsEnabled, gpsInputDelay, gpsInputTimeout, gpsInvalidInput, gpsAccuracy, satsTotal, satsInUse);
			}
		}
	}

	@Override
	public void onBeginProfileChange() {
	}

	@Override
	public void onProfileChanged() {
	}

	public void setOnGpsStatusUpdatedListener(OnGpsStatusUpdatedListener l) {
		// Duplicates are not checked, so a listener added twice is called twice per event.
		if (mGpsStatusUpdatedListeners == null) {
			mGpsStatusUpdatedListeners = new ArrayList< OnGpsStatusUpdatedListener>();
		}
		if (mGpsStatusUpdatedListeners != null) {
			mGpsStatusUpdatedListeners.add(l);
		}
	}

	public void removeOnGpsStatusUpdatedListener(OnGpsStatusUpdatedListener l) {
		try {
			if (mGpsStatusUpdatedListeners != null) {
				mGpsStatusUpdatedListeners.remove(l);
			}
		} catch (UnsupportedOperationException e) {
			Log.v(TAG, "removing listener exception");
		}
	}

    /**
     * Each listener gets the current flags and counts, and null entries are skipped. The size is
     * read once before the loop. The method returns true in every case.
     */
    public boolean dispatchOnGpsStatusUpdatedEvent() {
        if (mGpsStatusUpdatedListeners != null) {
            int len = mGpsStatusUpdatedListeners.size();
            for (int i = 0; i < len; i++) {
            	OnGpsStatusUpdatedListener listener = mGpsStatusUpdatedListeners.get(i);
                if (listener != null) {
                    listener.onGpsStatusUpdated(gpsInputDelay, gpsInputTimeout, satsTotal, satsInUse);
                }
            }
        }
        
        return true;
    }

    /**
     * Only redraws the view; the new flag reaches it with the next setStatus call from a fix or a
     * tick.
     */
    public void onGpsEnabled() {
    	gpsEnabled = true;

		synchronized(viewAccess) {
			if (mView != null) {
				mView.postInvalidate();
			}
		}
	}

	public void onGpsDisabled() {
    	gpsEnabled = false;
    	
		synchronized(viewAccess) {
			if (mView != null) {
				mView.postInvalidate();
			}
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
        switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			if (locationManager != null) {
				// Passing the previous object lets the manager refill it instead of allocating a
				// new one for each report.
				gpsStatus = locationManager.getGpsStatus(gpsStatus);
				processStatus();
			}
			break;
		case GpsStatus.GPS_EVENT_STARTED:
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			// The delay flag is left as it is, and listeners are notified even if timeout was
			// already set.
			gpsInputTimeout = true;
			
			dispatchOnGpsStatusUpdatedEvent();
			break;
		}
	}

	private void processStatus() {
		lastStatusTime = System.currentTimeMillis();

		int totSats = 0;
		int usedSats = 0;

		Iterable<GpsSatellite> sats = gpsStatus.getSatellites();
		for (GpsSatellite sat : sats) {
			int prn = sat.getPrn();
			if (prn < 1 || prn > MAX_SATS) {
				continue;
			}

			float azimuth = sat.getAzimuth();
			float elevation = sat.getElevation();

			// verify sat parameters
			if (azimuth > 360.0f || azimuth < 0.0f || elevation > 90 || elevation < 0) {
				continue;
			}

			totSats++;

			if (sat.usedInFix()) {
				usedSats++;
			}
		}

		satsTotal = totSats;
		satsInUse = usedSats;

		synchronized (viewAccess) {
			if (mView != null) {
				// The update runs later on the view's thread and reads mView again at that point;
				// the view may have been destroyed in between.
				mView.post(new Runnable() {
					public void run() {
						try {
							mView.setStatus(gpsEnabled, gpsInputDelay, gpsInputTimeout, gpsInvalidInput, gpsAccuracy, satsTotal, satsInUse);
						} 
						catch (NullPointerException ne) { // catch exception if mView is null
						}
					}
				});
			}
		}
	}

	@Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();

		synchronized(viewAccess) {
			if (mView != null) {
				mView.onUpdatePreferences();
			}
		}
	}
	
	@Override
	public void destroyView() {
		synchronized(viewAccess) {
			mView = null;
		}
	}

	@Override
	public void attachView(View v) {
		synchronized(viewAccess) {
			// Pushes night mode and the current status at once, so a re-attached view does not
			// wait for the next tick; a view that is not a GPSView makes the cast throw
			// ClassCastException.
			mView = (GPSView)v;
			if (mView != null) {
				mView.setNightMode(nightMode);
				mView.setStatus(gpsEnabled, gpsInputDelay, gpsInputTimeout, gpsInvalidInput, gpsAccuracy, satsTotal, satsInUse);
			}
		}
	}
	
	@Override
	public void detachView() {
		// Detaching only drops the reference; the status callback stays registered until
		// setPause(true).
		destroyView();
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public boolean hasView() {
		return mView != null;
	}

	@Override
	public void setNightMode(boolean night) {
		this.nightMode = night;
		if (mView != null) {
			mView.setNightMode(nightMode);
		}
	}
	
	@Override
	public void setLocation(Location loc) {
		// Wraps the platform fix so it takes the same path as LocationEx fixes.
		LocationEx locEx = new LocationEx(loc);
		setLocation(locEx);
	}
}
