package com.valnozo.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes one location in the background, sharing results through a static list of
 * entries so that nearby requests reuse one lookup.
 */
public class GeocodeTask extends AsyncTask<GeocodeRequest, Void, List<Address>> {
	public Context context;

	// 0 = idle, 1 = running, 2 = finished
	public int status = 0;
	private int retryCount = 0;

	/**
	 * One geocoded spot: requests waiting on it until resolved, then the addresses found handed to
	 * every later request within ten metres.
	 */
	public static class CacheEntry {
		public Location location = null;
		public List<Address> addresses = null;
		public boolean resolved = false;
		
		public List<GeocodeRequest> waiting = null;
		public long timestamp = 0l;
		
		public CacheEntry(Location l, GeocodeRequest request) {
			location = l;
			waiting = new ArrayList<GeocodeRequest>();
			waiting.add(request);
		}
	}
	
	/**
	 * Newest entries sit at index zero; every access is synchronized on this list because tasks
	 * run on different threads.
	 */
	private static ArrayList<CacheEntry> pendingRequests = new ArrayList<CacheEntry>();

	public interface GeocodeCallback {
		public void onResult(GeocodeTask task, int callerCode, int status,
				int retryCount, List<Address> addresses, String errorMessage);
	}

	@Override
	protected List<Address> doInBackground(GeocodeRequest... request) {
		return geocode(request);
	}

	public int getGeocodeStatus() {
		return status;
	}

	/**
	 * Only request[0] is used. A null request or location returns null at once, with no callback.
	 */
	protected List<Address> geocode(GeocodeRequest... request) {
		List<Address> result = null;
		if (request[0] == null || request[0].location == null)
			return result;

		status = 1;
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		CacheEntry ce = null;
		double latitude;
		double longitude;

		// drop the same callback from the lists of waiting requests
		synchronized (pendingRequests) {
			boolean found = false;		
			
			// clean old waiting requests
			if (pendingRequests.size() > 0) {
				// A callback waits on at most one entry per list, so breaking after the removal
				// avoids iterating a list that was just changed.
				for (CacheEntry c : pendingRequests) {
					for (GeocodeRequest r : c.waiting) {
						if (r.callback == request[0].callback) {
							c.waiting.remove(r);
							break;
						}
					}
				}
				// find a location in cache
				for (CacheEntry c : pendingRequests) {
					// Requests closer than ten metres to a cached location share its entry instead
					// of starting a new lookup.
					if (request[0].location.distanceTo(c.location) < 10.0f) {
						if (c.resolved) {
							status = 2;
							request[0].callback.onResult(this, 
									request[0].requestCode, 
									status,
									0, 
									c.addresses, null);
							return c.addresses;
						} else {
							c.waiting.add(request[0]);
							found = true;
							ce = c;
							// the task already running this lookup calls back every waiter
							return null;
						}
					}
				}
			}

			// Once 15 entries exist, resolved entries nobody waits on are dropped; the count can
			// stay above 15 while others are still pending.
			if (!found) {
				// check size of pending queue
				if (pendingRequests.size() >= 15) {
					// clean old requests
					int size = pendingRequests.size();
					// Walks backwards so removals do not shift indexes still to be visited.
					for (int i = size; i > 0; i--) {
						CacheEntry c = pendingRequests.get(i - 1);
						if ((c.waiting == null || c.waiting.size() == 0)
								&& c.resolved) {
							pendingRequests.remove(i - 1);
						}
					}
				}

				// issue a new request
				ce = new CacheEntry(request[0].location, request[0]);
				// Added at the front so later scans meet the newest entry first.
				pendingRequests.add(0, ce);
			}
		}

		latitude = request[0].location.getLatitude();
		longitude = request[0].location.getLongitude();
		try{
			synchronized(this){
			retryCount = 0;
			// Tries up to three times, sleeping one second after each empty answer; wait() holds
			// this task's monitor, which the enclosing synchronized provides.
			while (true) {
				if (isCancelled()) {
					status = 2;
					return null;
				}
	
				result = geocoder.getFromLocation(latitude, longitude, 1);
				if (result == null || result.size() == 0) {
					this.wait(1000);
				}
				// A found address or the third attempt ends the loop; after three empty attempts
				// the callbacks get the empty or null result with no error message.
				retryCount++;
				if ((result != null && result.size()>0) ||
					retryCount >= 3)
					break;
			}
	
			// set the pending entry as resolved
			status = 2;
			try{
				List<GeocodeRequest> waiters;
				synchronized (pendingRequests) {
					ce.resolved = true;
					ce.addresses = result;
					// an empty answer is not kept, so a later request nearby asks again
					if (result == null || result.size() == 0)
						pendingRequests.remove(ce);
					waiters = new ArrayList<GeocodeRequest>(ce.waiting);
				}
	
				// Every request that joined while the lookup ran gets the same result and retry
				// count.
				for (GeocodeRequest r : waiters) {
					r.callback.onResult(this, r.requestCode, status, 
							retryCount, result, null);
				}
	
			} catch (Exception e) {
				notifyFailure(ce, e);
			}
			}
		}catch(IOException e){
			notifyFailure(ce, e);
		} catch (InterruptedException e) {
			notifyFailure(ce, e);
		} catch (Exception e) {
			notifyFailure(ce, e);
		}

		return result;
	}


	/**
	 * Removes the entry from the shared list so a later request retries the lookup, then reports
	 * the error message to all requests that were waiting on it.
	 */
	private void notifyFailure(CacheEntry ce, Exception e) {
		String message = e.getMessage();
		List<GeocodeRequest> waiters;
		synchronized (pendingRequests) {
			pendingRequests.remove(ce);
			waiters = new ArrayList<GeocodeRequest>(ce.waiting);
		}
		try{
			for (GeocodeRequest r : waiters) {
				r.callback.onResult(this, r.requestCode, 
						2,
						retryCount, 
						null, message);
			}
	
		} catch (Exception ex) {
		}
	}
	
}
