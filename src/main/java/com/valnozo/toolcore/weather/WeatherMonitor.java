/*
 * Keeps registered listeners supplied with the weather for the device's last known location.
 * startMonitoring posts a location task. When no fix has been used in the last hour, that task
 * takes the GPS or network fix, asks the shared WeatherFetcher for weather, and arms a refresh
 * task that repeats every 15 seconds online or 45 seconds offline. When onWeatherLoaded receives a
 * non-empty result, it cancels the refresh loop, stores the sample nearest to now and pushes it to
 * every listener. Both Handlers bind to the constructing thread's looper, so the monitor must be
 * created on a thread that has one.
 */
package com.valnozo.toolcore.weather;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.valnozo.toolcore.location.Track;
import com.valnozo.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class WeatherMonitor implements WeatherFetcher.WeatherFetcherListener {
	
    private static String TAG = "WeatherMonitor";


	/**
	 * Guarded by its own monitor.
	 */
	private final ArrayList<WeatherListener> listeners = new ArrayList<WeatherListener>();
	private final Context context;
	/**
	 * Last published sample, replayed to listeners added later; null until the first result
	 * arrives.
	 */
	private WeatherInfo currentWeather = null;
	
	private final Handler locationHandler = new Handler();
	private final Handler refreshHandler = new Handler();

	/**
	 * Lets a queued refresh stop itself. It is set when the location task arms the refresh, and
	 * cleared by stopMonitoring and cancelRefresh.
	 */
	private boolean refreshing = false;

	private final Runnable refreshTask = new RefreshTask(this);
	private final Runnable locationTask;
	
	
	public WeatherMonitor(Context context) {
		super();
		this.context = context;
		locationTask = new LocationUpdateTask(this);
	}




	/**
	 * @param listener Listener to add
	 */
	public void addListener(WeatherListener listener) {	
	
		if(listener == null)
			return;
		// add a listener to the list
        synchronized (listeners) {
            listeners.add(listener);	        
        }	
        
        // A late subscriber gets the latest sample at once, on the caller's thread.
        if(currentWeather != null)
        	listener.setWeather(currentWeather);
	}
	
	public void removeListener(WeatherListener listener) {
        // remove a listener from the list
        synchronized (listeners) {
            listeners.remove(listener);
        }
	}
    	
	/**
	 * A zero delay still defers the first check to the handler's looper instead of running it
	 * inline.
	 */
	public void startMonitoring() {
		// run deferred
		locationHandler.postDelayed(locationTask, 0);
	}
	
	/**
	 * Cancels pending location and refresh runs. lastUpdateMillis lives on in the location task,
	 * so after a restart the next fetch waits until an hour after the last successful one.
	 */
	public void stopMonitoring() {
		refreshing = false;
		refreshHandler.removeCallbacks(refreshTask);
		locationHandler.removeCallbacks(locationTask);
	}

	private class LocationUpdateTask implements Runnable {

		private final WeatherMonitor monitor;
		/**
		 * Zero makes the first run always due, since any current time is more than an hour past
		 * the epoch.
		 */
		private long lastUpdateMillis = 0;
		
		public LocationUpdateTask(WeatherMonitor monitor) {
			this.monitor = monitor;
		}

		@Override
		public void run() {

			// if time since last update is too big, let's proceed
			long currentTime = System.currentTimeMillis();
			// Example: a fix used at 10:00 makes a run at 10:50 wait ten more minutes, while a run
			// at 11:01 proceeds.
			if(currentTime - lastUpdateMillis <= 3600000L) {
				// not due yet, check again in 10 min
				locationHandler.postDelayed(this, 10 * 60 * 1000);
				return;
			}
			if(currentTime - lastUpdateMillis > 3600000L) {
					
			
				LocationManager mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);	
				if(mLocationManager == null)
					return;
				
				Location loc = null;

                // Retry delay for the refresh task: 45 s while offline, lowered to 15 s when the
                // network is available.
                int delay = 45000;

				try {
                    // Either permission is enough to read cached fixes. A SecurityException leaves
                    // loc null and the run continues.
                    if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                            (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {

                        loc = mLocationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (loc == null)
                            loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
				} catch (SecurityException se) {
				}

                if (AppUtils.isNetworkAvailable(context)) {
                    // Only a found fix starts the hour-long wait and reposts this task. Otherwise,
                    // further attempts come only from the refresh task.
                    if (loc != null) {
                        lastUpdateMillis = currentTime;
                        // update again in 10 min
                        locationHandler.postDelayed(this, 10 * 60 * 1000);
                    }

                    delay = 15000;

                    // pass the last known location to weather fetcher
                    WeatherFetcher.getInstance(context.getApplicationContext()).getWeather(loc, monitor);
                }
				
				// run the refresh task
				synchronized (refreshHandler) {
					// Re-arming under the lock removes any queued refresh first, so only one
					// refresh chain is pending.
					refreshing = true;
					refreshHandler.removeCallbacks(refreshTask);
					refreshHandler.postDelayed(refreshTask, delay);
				}        			
			}
		}
	}
	
	
	private class RefreshTask implements Runnable {
		
		
		private final WeatherMonitor monitor;
		

		public RefreshTask(WeatherMonitor monitor2) {
			this.monitor = monitor2;
		}

		@Override
		public void run() {
			// try to get new data
			
			synchronized (refreshHandler) {
				// if refreshing is not allowed, remove all tasks
				if(!refreshing) {
					// Also drops any other copies still queued.
					refreshHandler.removeCallbacks(refreshTask);
					return;
				}
				
				try {
					LocationManager mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);			
					
					if(mLocationManager == null)
						return;
					
					Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if(loc == null)
						loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						
					 // check connectivity here
					if (AppUtils.isNetworkAvailable(context)) {
						
						// Without a fix nothing is fetched, but the task still reposts itself
						// every 15 s until a result cancels it.
						if(loc != null)
							WeatherFetcher.getInstance(context.getApplicationContext()).getWeather(loc, monitor);
						
						// repeat the task if needed
						if(refreshing)
							refreshHandler.postDelayed(refreshTask, 15000);
	
					} else {
						if(refreshing)
							// reduce the refresh rate due to lost connectivity
							refreshHandler.postDelayed(refreshTask, 45000);
						
					}
				} catch (SecurityException se) {
				}
			}
		}
	}	


	@Override
	public void onWeatherLoaded(List<Track> tracks) {
		// Only the first track is used. Null or empty input leaves the current weather and the
		// refresh loop unchanged.
		if(tracks != null && tracks.size()>0) {
			Track track = tracks.get(0);
			
			if(track == null)
				return;
			
			List<WeatherInfo> samples = track.getSamples();
			if(samples == null || samples.size() == 0)
				return;
	
			// cancel refresh
			cancelRefresh();
			
			WeatherInfo report = null;
			// Starts at 1,000 hours, so a sample further than that from now is never chosen. For
			// example, samples at now minus 2 h and now plus 30 min pick the latter.
			long minDiff = 3600000000L;
			final long now = System.currentTimeMillis();
			
			// A single sample is published whatever its timestamp.
			if(samples.size() == 1) {
				
				publishWeather(samples.get(0));
				return;
			} else {
				// find the most relevant report
				for(WeatherInfo rep : samples) {
					long diff = Math.abs(now - rep.getTimestamp());
					if(diff < minDiff) {
						minDiff = diff;
						report = rep;
					}
				}
			}
			
			if(report != null)
				publishWeather(report);
		}
	}




	/**
	 * Stores the sample for later subscribers, then notifies a copy taken under the lock, so a
	 * listener can add or remove listeners during its callback.
	 */
	private void publishWeather(WeatherInfo report) {
		currentWeather = report;
		// notify all listener
		ArrayList<WeatherListener> temp;
		synchronized (listeners) {
			temp = new ArrayList<WeatherListener>(listeners);
		}

		if(temp != null && temp.size()>0) {
			for(WeatherListener listener : temp)
				listener.setWeather(report);

		}
	}




	@Override
	public void onProgress(int percent) {
		
	}

	/**
	 * Takes the same lock as a refresh run, so the flag and the queue change together.
	 */
	private void cancelRefresh() {
		synchronized (refreshHandler) {
			refreshing = false;
			refreshHandler.removeCallbacks(refreshTask);
		}
	}
		
}
