/*
 * Receives location and GPS status callbacks, keeps the latest fix in a static Location shared by
 * all instances, and notifies one registered OnDataChangedListener. When automatic addressing is
 * on, a fix may start a background reverse-geocoding thread. That thread passes its result to a
 * Handler, which builds the address text and notifies the listener a second time. The update
 * interval and distance come from the default shared preferences. The constructor only reads them,
 * and onUpdatePreferences must be called to register with the LocationManager. The Handler is
 * bound to the constructing thread's Looper, so the object must be built on a thread that has one.
 */
package com.valnozo.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class UlysseLocationListener implements GpsStatus.Listener, LocationListener{
	private static final String TAG = "UlysseLocationListener";
	
	/**
	 * Minimum gap in milliseconds between locality-only lookups at higher speeds; it is compared
	 * against fix times.
	 */
	static final long fastLocationPeriod = 300000; // 5 minutes
	/**
	 * Minimum gap in milliseconds between full-address lookups at speeds from 1 to under 5 m/s.
	 */
	static final long slowLocationPeriod = 60000; // 1 minute
	
	private LocationManager locationManager;
	private Context mContext;
	/**
	 * Static, so all instances share it and each constructor replaces it. onLocationChanged copies
	 * into it rather than swapping it, so a reference from getLastLocation stays current.
	 */
	private static Location mLocation;
	private boolean gpsEnabled = false;
	
	private Geocoder geocoder;
	/**
	 * Written by the lookup thread and read by the Handler on the looper thread; it holds at most
	 * one result.
	 */
	private List <Address> addresses;
	
	private boolean autoAddress = true;
	
	long lastLocationTime = 0;
	/**
	 * Fix times before which no further slow or fast lookup starts; both begin at zero, so the
	 * first qualifying fix triggers one.
	 */
	long nextSlowLocationTime = 0;
	long nextFastLocationTime = 0;
	
	/**
	 * Static and shared across instances; it keeps its last value when a lookup fails with
	 * IOException.
	 */
	static String locationAddressString = "No address found";
	
	/**
	 * Static settings filled by updatePreferences: the period in milliseconds and the distance as
	 * adjusted there.
	 */
	static long gpsUpdatePeriodActive = 1000;
	static long gpsUpdateDistanceActive = 5;
	static int gpsActivityMode = 1;
	static boolean useMeter = true;
	
	private OnDataChangedListener	    mOnDataChangedListener;

	public interface OnDataChangedListener {
	    /**
	     * Called when the location data changed.
	     *
	     */
	    public boolean onDataChanged(UlysseLocationListener tool);
	}

	
	public UlysseLocationListener(Context context){
		mContext = context;
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// do a cold start of location 
		mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		// Cold start falls back from the last GPS fix to the last network fix, then to an empty
		// location with provider "none", so mLocation is not null after construction.
		if(mLocation == null){
			mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);		
			if(mLocation == null )
				mLocation = new Location("none");
		}
	
		geocoder = new Geocoder(context, Locale.getDefault());
		
		// Reads the settings only; no updates are requested until onUpdatePreferences runs.
		updatePreferences();
	}
	
	public void setAutoAddressUpdate(boolean val){
		autoAddress = val;
	}
	
	public boolean getAutoAddressUpdate(){
		return autoAddress;
	}
    
	// hook for reacting to GPS state changes
	private void gpsEnableChanged(){    
	}
	
	
	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "location changed");
    	// Copies into the existing object instead of storing the argument, so callers holding
    	// getLastLocation see the new fix.
    	mLocation.set(location);
    	if (autoAddress){
	    	// do reverse geocoding auto-found address as string for displaying
	    	// depending on current speed 
	    	long t = mLocation.getTime();
	    	float speed = mLocation.getSpeed();
	    	
	    	// Speed is in metres per second. Below 1, a full address is looked up on every fix.
	    	// From 1 to under 5, a full lookup runs at most once per slowLocationPeriod. A fix in
	    	// that range whose slow period has not passed falls to the else branch and may still
	    	// start a locality lookup if the fast period has passed. At 5 and above, a locality
	    	// lookup runs at most once per fastLocationPeriod. Example: speed 3 at t=1,000,000
	    	// with nextSlowLocationTime 0 triggers a lookup and sets it to 1,060,000; a fix at
	    	// 1,030,000 does not.
	    	if ( speed < 1f ){
	    		findLocationAddress(mLocation, 0);
	    	}
	    	else if ( speed < 5f && t > nextSlowLocationTime ){
	    		nextSlowLocationTime = t + slowLocationPeriod;
	    		findLocationAddress(mLocation, 0);
	    	}
	    	else{
	    		if ( t > nextFastLocationTime){
	    			nextFastLocationTime = t + fastLocationPeriod;
	    			// Message code 1 makes the Handler show locality plus country instead of all
	    			// address lines.
	    			findLocationAddress(mLocation, 1);
	    		}
	    	}
    	}
		// Fires on every fix, before any address result arrives; the Handler fires again once a
		// lookup finishes.
		dispatchOnDataChangedEvent();
	}

	@Override
	public void onProviderDisabled(String provider) {
		gpsEnabled = false;
		gpsEnableChanged();
	}

	@Override
	public void onProviderEnabled(String provider) {
		gpsEnabled = true;
		gpsEnableChanged();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only the "gps" provider becoming AVAILABLE sets the flag; other statuses leave
		// gpsEnabled unchanged.
		if("gps".equals(provider)){
	        switch (status) {
	            case LocationProvider.AVAILABLE:
	            		gpsEnabled = true;
	            		gpsEnableChanged();
	                break;
	        }
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Only GPS_EVENT_STARTED changes state; the first fix and stop events are just logged.
		switch(event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			Log.d(TAG, "GPS first fix");
			break;
		case GpsStatus.GPS_EVENT_STARTED:
			Log.d(TAG, "GPS event started");
			gpsEnabled = true;
			gpsEnableChanged();
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			Log.d(TAG, "GPS event stopped");
			break;
		}
	}

	public String getLocationAddressString(){
		return locationAddressString;
	}

	public Location getLastLocation(){
		return mLocation;
	}
	
	/**
	 * Each call starts a new thread. Concurrent lookups share the addresses field, so the Handler
	 * reads whichever result was written last. nMsg becomes msg.what and selects the text format.
	 */
	private void findLocationAddress(final Location location, final int nMsg) {

        Thread thrd = new Thread() {
            public void run() {
            	double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                try {
                    Log.d(TAG, "begin address lookup");
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    // Sent only after a successful lookup; on IOException no message goes out and
                    // the address text keeps its previous value.
                    uiCallback.sendEmptyMessage(nMsg);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thrd.start();
    }
    private Handler uiCallback = new Handler() {
        public void handleMessage(Message msg) {
            // An empty or absent result shows the coordinates of the current mLocation, which may
            // be newer than the one that was looked up.
            if (addresses == null || addresses.size() <= 0) {
            	
            	// show location even without address
    			double lat = mLocation.getLatitude();
    			double lng = mLocation.getLongitude();
    			locationAddressString = String.format("Lat: %f\", Lon: %f", lat, lng);
    			
            } else {
            	Log.d(TAG, "Address found");
                Address address = addresses.get(0);
                StringBuilder sb = new StringBuilder();
                
                // Code 0 joins every address line with newlines; any other code uses just the
                // locality. The country name is appended in both cases.
                if (msg.what == 0){
                	for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                		sb.append(address.getAddressLine(i)).append("\n");
                }
                else{
                	sb.append(address.getLocality()).append("\n");
                }
                
                sb.append(address.getCountryName());
                locationAddressString = sb.toString();
                if (locationAddressString == null) {
                	locationAddressString = "address not\nidentified";
                }
                
            }
            dispatchOnDataChangedEvent();
        }
    };

    
    public void updatePreferences(){
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(mySharedPreferences != null){
			// Both settings are stored as strings and parsed with Integer.parseInt, which throws
			// NumberFormatException on non-numeric text. The period is given in seconds, so "1"
			// becomes 1000 ms.
			gpsUpdatePeriodActive = Integer.parseInt(mySharedPreferences.getString("PREF_GPS_UPDATE_FREQ_ACT", "1")) * 1000;
			gpsUpdateDistanceActive = Integer.parseInt(mySharedPreferences.getString("PREF_GPS_UPDATE_DIST_ACT", "5"));
			useMeter = mySharedPreferences.getBoolean("PREF_USE_METERS", true);
			// When meters are off, the distance is divided by 3 with integer division, so the
			// default 5 becomes 1 and any value below 3 becomes 0.
			if(!useMeter)
				gpsUpdateDistanceActive /= 3;
		}
	}
	
	public void onUpdatePreferences() {
		updatePreferences();
		// attach to Application GPS monitor
		locationManager.removeUpdates(this);	
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsUpdatePeriodActive, gpsUpdateDistanceActive, this);	
		locationManager.removeGpsStatusListener(this);
		// gpsEnabled takes the result of adding the status listener, which is true when it was
		// added.
		gpsEnabled = locationManager.addGpsStatusListener(this);
		gpsEnableChanged();
	}

	 /**
     * Register a callback to be invoked when the location data changes.
     * 
     * @param l
     *            The callback that will run
     */
    public void setOnDataChangedListener(OnDataChangedListener l) {
        mOnDataChangedListener = l;
    }

    public boolean dispatchOnDataChangedEvent()   {
		if (mOnDataChangedListener != null){
			return mOnDataChangedListener.onDataChanged(this);  
		}
        // With no listener registered, the event counts as handled.
        return true;
    }
}
