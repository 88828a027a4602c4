/*
 * Resolves a location to at most one address on an AsyncTask worker and reports the result through
 * each request's listener as well as through the task result. A static cache shared by every task
 * holds one record per looked-up location. A request within 10 metres of a finished record is
 * answered from it at once. One near a record still in progress joins that record's waiting list,
 * and the task that owns the record answers it. Records whose lookup fails or returns nothing are
 * dropped, so the next nearby request asks the geocoder again.
 */
package com.valnozo.lib;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddressLookupTask extends AsyncTask<AddressRequest, Void, List<Address>> {
	private static final String TAG = "AddressLookupTask";
	public static final int STATE_NON_ACTIVE = 0;
	public static final int STATE_IN_PROGRESS = 1;
	public static final int STATE_FINISHED = 2;
	public static final int STATE_FAILED = 2;
	/**
	 * Read through getState; set to in progress only after the request passes the null checks
	 * below.
	 */
	public int state = STATE_NON_ACTIVE;
	private int nCount = 0;
		
	@Override
	protected List<Address> doInBackground(AddressRequest... param) {
		List<Address> addresses = null;
		
		// A null request or location returns null without calling any listener.
		if (param[0] == null || param[0].location == null)
			return addresses;
		
		state = STATE_IN_PROGRESS;
		double latitude = param[0].location.getLatitude();
		double longitude = param[0].location.getLongitude();
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		AddressRequestRecord request = null;
		boolean inCache = false;
		
		// The cache is static, so every task locks the list itself while scanning or changing it.
		synchronized(addressCache) {
			if (addressCache.size() > 0){
				// Drops at most one earlier request per record whose listener is the same object,
				// so a listener that asks again is not answered twice for the old lookup.
				for (AddressRequestRecord a : addressCache){
					for (AddressRequest ar : a.requests){
						if (ar.listener == param[0].listener){
							a.requests.remove(ar);
							break;
						}
					}
				}

				// A finished record answers at once with count 0. An unfinished one only gets this
				// request queued on it.
				for (AddressRequestRecord a: addressCache){
					if (param[0].location.distanceTo(a.loc) < 10){
						if (a.processed){
							state = STATE_FINISHED;
							param[0].listener.onAddressFound(this, param[0].id, state, 0, a.address, null);
							return a.address;
						} else {
							a.requests.add(param[0]);
							inCache = true;
							request = a;
						}
					}
				}
			}
			// create the new one address detect record
			if (!inCache) {
				// Evicts from the end so indices stay valid while removing, and only evicts
				// records that are finished and have no one waiting. If every record is busy, the
				// cache grows past 15.
				if (addressCache.size() >= 15){
					for (int i = addressCache.size(); i > 0; i--){
						AddressRequestRecord a = addressCache.get(i-1);
						if ((a.requests == null || a.requests.size() == 0) && a.processed){
							addressCache.remove(i-1);
						}
					}
				}
				// New records go to the front, so eviction reaches the oldest first.
				addressCache.add(0, new AddressRequestRecord(param[0].location, param[0]));
				request = addressCache.get(0);
			}
		}
		// A joined request returns null here; its listener is called by the task that owns the
		// record.
		if (inCache)
			return addresses;
		try {
			// wait needs this object's monitor, which is why the retry loop runs inside
			// synchronized(this).
			synchronized(this) {
				nCount = 0;
				// Up to three geocoder calls, with a one-second wait after each empty answer; a
				// non-empty answer ends the loop. Example: empty, then one address, leaves nCount
				// at 2.
				do {
					if (isCancelled()) {
						state = STATE_FAILED;
						return null;
					}
					addresses = geocoder.getFromLocation(latitude, longitude, 1);
					if (addresses == null || addresses.size() == 0) {
						wait(1000);
					}
					nCount++;                                
				} while ((addresses == null || addresses.size() == 0) && nCount < 3);
				
				state = STATE_FINISHED;
				try {
					request.processed = true;
					request.address = addresses;
					// an empty answer is not kept, so a later request nearby asks again
					if (addresses == null || addresses.size() == 0) {
						synchronized (addressCache) {
							addressCache.remove(request);
						}
					}
					// Every request attached to the record is answered, including ones queued by
					// other tasks.
					for (AddressRequest r : request.requests){
						r.listener.onAddressFound(this, r.id, state, nCount, addresses, null);
					}
				} catch (Exception ex){
					failReport(request, ex);
				}
			}
		} catch (IOException e) {
			failReport(request, e);
		} catch (InterruptedException e) {
			failReport(request, e);
		} catch (Exception ex){
			failReport(request, ex);
		}
		return addresses;
	}
	
	/**
	 * Reports the exception message to each waiting listener with STATE_FAILED, ignores errors
	 * thrown by those listeners, and always removes the record from the cache.
	 */
	private void failReport(AddressRequestRecord request, Exception ex){
		String strError = ex.getMessage();
		try {
			for (AddressRequest r : request.requests){
				r.listener.onAddressFound(this, r.id, STATE_FAILED, nCount, null, strError);
			}
		} catch (Exception e){
		}
		finally {
			synchronized (addressCache) {
				addressCache.remove(request);
			}
		}
		return;
	}
	
	public interface OnAddressListener {
		public void onAddressFound(AddressLookupTask task, int id, int state, int count, List<Address> addr, String error);
	}

	/**
	 * One cache entry. processed turns true once its lookup ends, and requests holds everyone
	 * waiting for it.
	 */
	public static class AddressRequestRecord {
		public Location loc = null;
		public List<Address> address = null;
		public boolean processed = false;
		public List<AddressRequest> requests = null;
		public long rqTime = 0;
		
		public AddressRequestRecord(Location location, AddressRequest request) {
			this.loc = location;
			this.requests = new ArrayList<AddressRequest>();
			requests.add(request);
		}
	}
	
	public int getState(){
		return state;
	}

	public int getCount(){
		return nCount;
	}

	/**
	 * Must be set before execute, because doInBackground builds its Geocoder from it.
	 */
	public Context context;
	private static final int MAX_CACHE_SIZE = 15;
	private static ArrayList<AddressRequestRecord> addressCache = new ArrayList<AddressRequestRecord>();

};
