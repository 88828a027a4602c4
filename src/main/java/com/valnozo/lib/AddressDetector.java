package com.valnozo.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Looks up addresses for locations on a background thread and reports them to registered
 * listeners, reusing a shared cache of recent results.
 */
public class AddressDetector {
	public static class AddressRecord {
		public Location loc = null;
		public List<Address> address = null;
		
		public AddressRecord(Location location, List<Address> adr) {
			this.loc = location;
			this.address = adr;
		}
	}
	public Address address = null;
	/**
	 * Static, so every detector shares it; nothing in this class ever writes it.
	 */
	static String locationAddressString = "No address found";
	/**
	 * Static and shared by all instances, newest record at index 0; every access is guarded by
	 * synchronizing on the list itself.
	 */
	private static ArrayList<AddressRecord> addressCache = new ArrayList<AddressRecord>();
	private AtomicBoolean findLocationAccessed = new AtomicBoolean(false);
	private Context mContext;	
	private Geocoder geocoder;

	public String getLocationAddressString(){
		return AddressDetector.locationAddressString;
	}

	public AddressDetector(Context context){
		mContext = context;
		geocoder = new Geocoder(context, Locale.getDefault());
	}

	/**
	 * Returns at once; the result reaches listeners on the worker thread, not the caller's thread.
	 * When the geocoder throws IOException, listeners get a null list.
	 */
	public void findLocationAddress(final Location lastLocation, final int nMsg, final boolean useCache){
		//get new runnable
		new Thread(new Runnable() {
	        public Handler uiCallback;

			@SuppressLint("HandlerLeak")
			public void run() {
				// A Handler created with no Looper argument needs a Looper on the current thread,
				// so one is prepared first.
				Looper.prepare();
				uiCallback = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						@SuppressWarnings("unchecked")
						List<Address> adr = (List<Address>) msg.obj;
						if (adr != null && adr.size() > 0){
							Log.d(TAG, "Address found");
						}
						dispatchOnAddressFoundEvent(msg.what, adr);
					}
				};
				// A location within 10 metres of a cached one reuses that record's address and
				// skips the geocoder.
				if (useCache) synchronized(addressCache){
					if (addressCache.size() > 0){
						for (AddressRecord a: addressCache){
							if (lastLocation.distanceTo(a.loc) < 10){
								// this thread's looper is never run, so deliver the message directly
								uiCallback.dispatchMessage(Message.obtain(uiCallback, nMsg, a.address));
								Log.d(TAG, "Address found in cache");
								return;
							}
						}
					}
				}
				// Find the first address.
				double latitude = lastLocation.getLatitude();
				double longitude = lastLocation.getLongitude();
				List<Address> addresses;
				try {
					Log.d(TAG, "begin address lookup");
					// Blocking network call, which is why this runs off the main thread. It asks
					// for at most one result.
					addresses = geocoder.getFromLocation(latitude, longitude, 1);
					Log.d(TAG, "address found");
					synchronized(addressCache) {
						// Keeps the cache bounded: with 16 records the one at index 15 is dropped
						// before the new one goes in at 0, so the size never exceeds 16.
						if (addressCache.size() > 15){
							addressCache.remove(15);
						}
						Log.d(TAG, "address added to cache");
						// The result is cached even when it is null or empty, so a later nearby
						// request gets that same empty answer from the cache.
						addressCache.add(0, new AddressRecord(lastLocation, addresses));
					}
					dispatchOnAddressFoundEvent(nMsg, addresses);
				} catch (IOException e) {
					e.printStackTrace();
					dispatchOnAddressFoundEvent(nMsg, null);
				}
			}
		}).start();
	}

	private static final String TAG = "AddressDetector";

	private ArrayList<OnAddressFoundListener> mOnAddressFoundListeners;
	/**
	 * Adds a listener without checking for duplicates, so one added twice is called twice per
	 * event.
	 */
	public void setOnAddressFoundListener(OnAddressFoundListener l){
		if (mOnAddressFoundListeners == null)
			mOnAddressFoundListeners = new ArrayList<OnAddressFoundListener>();

		if (mOnAddressFoundListeners != null){
			synchronized(mOnAddressFoundListeners){
				mOnAddressFoundListeners.add(l);
			}                
		}        
	}
	public void removeOnAddressFoundListener(OnAddressFoundListener l){
		try{                
			if (mOnAddressFoundListeners != null){
				synchronized(mOnAddressFoundListeners){
					mOnAddressFoundListeners.remove(l);
				}    
			}
		}catch (UnsupportedOperationException ex){
			Log.v(TAG, "removing listener exception");
		}
	}

	private ArrayList<OnAddressFoundListener> deleteList = new ArrayList<OnAddressFoundListener>();

	/**
	 * Runs on whichever thread found the address. Listeners returning false are collected and
	 * removed only after the loop, so the list is never changed while it is being indexed. The
	 * return value is always true.
	 */
	public boolean dispatchOnAddressFoundEvent(int nMsg, List<Address> adr){
		if (mOnAddressFoundListeners != null){
			synchronized(mOnAddressFoundListeners){
				ArrayList<OnAddressFoundListener> snapshot = new ArrayList<OnAddressFoundListener>(mOnAddressFoundListeners);
				int len = snapshot.size();
				OnAddressFoundListener listener = null;
				deleteList.clear();
				for (int i=0; i<len; i++){                    
					listener = snapshot.get(i);
					boolean res = true;
					if (listener != null){
						res = listener.onAddressFound(this, nMsg, adr);
					}
					if (!res){
						deleteList.add(listener);
					}
				}
				// if some listener has return false it means
				// it is not interested in receiving events any more,
				// so we've to delete it from list of the listeners
				for (OnAddressFoundListener l : deleteList){
					// Safe to call here while holding the lock, because Java monitors are
					// reentrant.
					removeOnAddressFoundListener(l);
				}
				deleteList.clear();
			}
		}
		return true;
	}

	/**
	 * Callback for address results; adr may be null or empty when nothing was found.
	 */
	public interface OnAddressFoundListener {
		/**
		 * Called whenever new address is found.
		 *
		 * @param detector       Calling address detector.
		 * @return Return true if listener wants to receive next events.
		 *
		 * Return false if listener wants to be deleted from observers list.
		 */
		public boolean onAddressFound(AddressDetector detector, int nMsg, List<Address> adr);
	}

}
