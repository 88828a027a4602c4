/*
 * Tracks whether GPS fixes are fresh and how many satellites are seen and used. It reports that to
 * GpsListener callbacks, a GpsStatusView and a cached ViewSettings. Fixes come from the EventBus
 * LocationPair handler, registered in the constructor, and stamp lastFixTime; platform GpsStatus
 * callbacks recount satellites. updateStatus has to be called repeatedly, since only it turns a
 * missing fix into a timeout and ages the visible-satellite count. Listeners hear only changes of
 * the timeout or firstFix flag, except on GPS_EVENT_STOPPED.
 */
package com.valnozo.core.sensors;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.valnozo.core.data.ViewSettings;
import com.valnozo.core.events.GpsStatusEvent;
import com.valnozo.core.views.GpsStatusView;
import com.valnozo.toolcore.events.LocationPair;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.util.ToolBase;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

public class GpsTool extends ToolBase implements GpsStatus.Listener 
{
	/**
	 * Reflects whether the platform accepted this object as a GpsStatus listener; pausing does not
	 * clear it.
	 */
	private boolean listenerRegistered = false;

	Context appContext = null;
	GpsStatusView gpsView = null;
	private Object lock = new Object();

	// state
	private long lastFixTime = 0;

	/**
	 * Each fix is copied into this one object rather than kept by reference.
	 */
	private Location lastLocation = new Location("none");
	
	// cached data
	private ViewSettings data = new ViewSettings();
	// Simulation
	private boolean simulationMode = false;
	
	// public state
	public boolean firstFix = true;
	/**
	 * Starts true, as does firstFix, so until the first fix both report no usable position.
	 */
	public boolean gpsTimedOut = true;
	public boolean paused = false;
    public float accuracy = 0;

    // satellite lock state
    private GpsStatus gpsStatus = null;
	private int satellitesVisible = 0;
	private int satellitesInFix = 0;
	
	/**
	 * elapsedRealtime of the last satellite recount; updateStatus ages the visible count from it.
	 */
	private long lastSatelliteUpdate = 0;
	
	private boolean nightMode = false;
	
	// GpsListener
    public interface GpsListener {
    	/**
    	 * The second argument is firstFix (see notifyListeners).
    	 */
    	void onGpsUpdate(boolean gpsTimeout, boolean firstFix, int visible, int inFix); 
    }
    
    private ArrayList<GpsListener> listeners;
    
	public GpsTool(Context c)
	{
		super(c);
		appContext = c;
		usesLocation = false;
		usesHeading = true;
		usesDeviceOrientation = true;
		usesOneSecUpdate = true;
		hasCarMode = true;
		
		EventBus.getDefault().register(this);
	}
	
	public View createView(Context context, int x, int y, int width, int height) {
		gpsView = new GpsStatusView(context);
		if (gpsView != null) {
			gpsView.setBounds(x, y, width, height);
			gpsView.reset();
		}
		return gpsView; 
	}
	
	public void registerListener() {
		try {
			LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        	// Removing first keeps repeated calls from adding this listener twice. A
        	// SecurityException leaves listenerRegistered unchanged.
        	lm.removeGpsStatusListener(this);
    		listenerRegistered = lm.addGpsStatusListener(this);
		} catch (SecurityException e) {
		}
	}
	
	/**
	 * A SecurityException, or the platform's refusal of GpsStatus listeners (API level above 30),
	 * on resume still marks the listener as registered.
	 */
	public void setPaused(boolean value) {
		// stop listening to GPS data 
		if (value)
			try {
				LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
	    		lm.removeGpsStatusListener(this);
		    } 
			catch (SecurityException | UnsupportedOperationException e) { }
		else
			try {
				LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
	    		listenerRegistered = lm.addGpsStatusListener(this);
		    } 
			catch (SecurityException | UnsupportedOperationException e) 
			{
				listenerRegistered = true;
			}
		 
		synchronized(lock) {
			if(gpsView != null) {
				gpsView.setPause(value);
			}
		}
	}
	
	
	// implementation
	public void onLocationChanged(GeoLocation loc) {
	
	    lastLocation.set(loc);
		accuracy = loc.getAccuracy();
		
		// Uses the monotonic elapsedRealtime clock, not the fix's own time, because updateStatus
		// compares against that same clock.
		lastFixTime = SystemClock.elapsedRealtime();
		boolean oldTimeout = gpsTimedOut;
		boolean oldFirstFix = firstFix;
		
		gpsTimedOut = false;
		firstFix = false;
		// Only a change of either flag notifies listeners, so a steady stream of fixes causes no
		// callbacks.
		if(oldTimeout != gpsTimedOut || oldFirstFix != firstFix) {
			notifyListeners();
		}
		
		// updated cached data
		data.scale = accuracy;
		// ViewSettings fields hold GPS state: scale (just above) holds accuracy, active the
		// registration flag, muted the timeout, vibrate firstFix, sound paused, maxValue the
		// satellites in fix and minValue the satellites visible.
		data.active = listenerRegistered;
		data.muted = gpsTimedOut;
		data.vibrate = firstFix;
		data.sound = paused;
		data.maxValue = satellitesInFix;
		data.minValue = satellitesVisible;
        
		// propagate event to the view
		synchronized(lock) {
			if(gpsView != null) {
				gpsView.updateState(listenerRegistered, gpsTimedOut, firstFix, paused, accuracy, satellitesVisible, satellitesInFix);
			}
		}
	}
	
    public ViewSettings getGpsData() {
    	return data;
    }

    public void updateStatus() {
    	
    	// Simulation forces a healthy state without looking at timestamps and without notifying
    	// listeners.
    	if(simulationMode) {
    		listenerRegistered = true;
    		gpsTimedOut = false;
    		firstFix = false;
    		paused = false;
     		// update state of the view
    		synchronized(lock) {
    			if(gpsView != null) {
    				
    				gpsView.updateState(listenerRegistered, gpsTimedOut, firstFix, paused, accuracy, satellitesVisible, satellitesInFix);
    			}
    		}
    		
    	} else {
			long TIMEOUT1 = 7000; // time out is 7 seconds
			long FIXTIME = 9000; // 9 seconds fix timeout
			long SATELLITE_TIMEOUT = 7000; // satellite freshness period in milliseconds
			
			long now = SystemClock.elapsedRealtime();
			boolean oldTimeout = gpsTimedOut;
			boolean oldFirstFix = firstFix;
			
			// Example: a fix 5 s ago is fresh; 8 s ago sets the timeout but keeps firstFix false;
			// 10 s ago sets both. Since lastFixTime starts at 0, before any fix tdiff is the whole
			// uptime and both flags end up true.
			long tdiff = now - lastFixTime;
			if(tdiff < TIMEOUT1) {
				gpsTimedOut = false;
				firstFix = false;
			} else { 
				gpsTimedOut = true;
				
				if(tdiff < FIXTIME) {
					firstFix = false;
				} else {
					// set imminent fix
					firstFix = true;
				}
	
				// if satellites didn't change for 7 seconds - decrease the visible count
				if( (now - lastSatelliteUpdate) > SATELLITE_TIMEOUT && satellitesVisible > 0 )
					satellitesVisible--;
			}
			
			
			if(oldTimeout != gpsTimedOut || oldFirstFix != firstFix) {
				notifyListeners();
			}
			
			// update state of the view
			synchronized(lock) {
				if(gpsView != null) {
					gpsView.updateState(listenerRegistered, gpsTimedOut, firstFix, paused, accuracy, satellitesVisible, satellitesInFix);
				}
			}
    	}
    }

    public void addListener(GpsListener listener){
    	// Duplicates are not checked, so a listener added twice is called twice.
    	if(listeners == null)
    		listeners = new ArrayList<GpsListener>();
    	if(listeners != null)
    		listeners.add(listener);
    }
    
    public void removeListener(GpsListener listener) {
    	try {
        	// Removes only the first matching entry.
        	if(listeners != null)
        		listeners.remove(listener);
    	} catch(UnsupportedOperationException e) {
    		Log.v("GPSTool", "removing listener exception");
    	}
    }
    
	/**
	 * Notify event listeners
	 * @return always true
	 */
    public boolean notifyListeners() {
    	boolean retval = false;
    	
    	if(listeners != null) {
	    	// The size is read once before the loop, and null entries are skipped.
	    	final int N=listeners.size();
	    	for (int i=0; i<N; i++) {
	    		GpsListener listener = listeners.get(i);
	    		if(listener != null) {
	    			listener.onGpsUpdate(gpsTimedOut, firstFix, satellitesVisible, satellitesInFix);
	    		}
	    	}
    	}
		retval = true;
    	
    	return retval;
    }    	
    
    /** 
     * This is called when GPS status or satellites status changes
     * @param event - one of the GpsStatus.GPS_EVENT_* values
     */
	@Override
	public void onGpsStatusChanged(int event) {
		switch(event) {
		// STOPPED always notifies, even when firstFix was already true. Event types other than
		// these two are ignored.
		case GpsStatus.GPS_EVENT_STOPPED:
			// GPS stopped - wait for a new fix
			firstFix = true;
			notifyListeners();
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		    if(lm != null) {
	    		// Passing the previous GpsStatus lets the platform refill that object instead of
	    		// returning a new one.
	    		gpsStatus = lm.getGpsStatus(gpsStatus);
	    		updateSatellites();
		    }
			break;
		}
	}

	/**
	 * This is called when satellites status changes
	 */
	private void updateSatellites() {
		
		// Stamped before filtering, so even a recount that finds no valid satellite restarts the
		// aging period in updateStatus.
		lastSatelliteUpdate = SystemClock.elapsedRealtime();
		Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
		
		int satsVisible = 0;
		int satsInFix = 0;
		
		for(GpsSatellite s : satellites) {
			int prn = s.getPrn();
			// ignore satellites with PRN < 1 or PRN > 64
			if(prn < 1 || prn > 64) {
				continue;
			}
			
			// Filter out bogus satellites - with invalid azimuth or elevation
			float az = s.getAzimuth();
			float el = s.getElevation();
			
			// Only azimuth 0..360 and elevation 0..90 inclusive pass. A passing satellite counts
			// as visible, and also as in fix if the platform reports it was used.
			if(az > 360 || az < 0 || el > 90 || el < 0) {
				continue;
			}
			
			satsVisible++;
			
			if(s.usedInFix()) {
				satsInFix++;
			}
		}
		
		satellitesVisible = satsVisible;
		satellitesInFix = satsInFix;
		
		// Update GPS view
		synchronized(lock) {
			if(gpsView != null) {
				// The view update is posted to the view's thread. The runnable reads gpsView and
				// the state fields when it runs, not when it was posted.
				gpsView.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							// update the view when in correct thread
							gpsView.updateState(listenerRegistered, gpsTimedOut, firstFix, paused, accuracy, satellitesVisible, satellitesInFix);
						} catch(NullPointerException e) {
							// ignore this - probably view was removed
						}
					}
				});
			}
		}
	}

	public void onStop()
	{}
	
	public void onPause()
	{}

    @Override
    public void onReset() {
    	super.onReset();

    	synchronized(lock) {
			if(gpsView != null) {
				gpsView.reset();
			}
    	}
    }       
    
	public void clearView()
	{
    	synchronized(lock) {
    		gpsView = null;
    	}
	}
    
    
	public void setView(View view) {
		synchronized(lock) {
			// The cast requires a GpsStatusView. A non-null view gets night mode and the current
			// state at once.
			gpsView = (GpsStatusView)view;
			// update data in UI
			if(gpsView != null) {
				gpsView.setNightMode(nightMode);
				
				gpsView.updateState(listenerRegistered, gpsTimedOut, firstFix, paused, accuracy, satellitesVisible, satellitesInFix);
			}
		}
	}
	
	public View getView() {
		return gpsView;
	}

	public boolean hasView() {
		return gpsView != null;
	}

	//=========================== EventBus ===========================
	public void onEvent(LocationPair e) {
		onLocationChanged(e.second);
	}

	public void onEvent(GpsStatusEvent e) {
		// paused becomes true exactly when the event reports availability TRUE, and false for any
		// other TriState value.
		paused = ( e.available == GpsStatusEvent.TriState.TRUE ); 
	}
	
}
