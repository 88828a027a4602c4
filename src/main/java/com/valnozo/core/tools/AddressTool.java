/*
 * Turns location fixes into a readable address, shown in an AddressView or handed to
 * OnAddressFoundListeners. setLocation and setSpeed feed the movement state. In automatic mode,
 * getAddressMode picks a static, urban or highway mode from speed with hysteresis, and accumulated
 * travel distance decides when to ask again. findLocationAddress runs Geocoder lookups on a worker
 * thread, one at a time, and posts each result to uiCallback. uiCallback formats the result for
 * the chosen mode and either updates the view or dispatches it by request id. The view reference
 * is shared with that thread under viewAccess.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.AddressView;
import com.valnozo.core.views.AddressViewEx;
import com.valnozo.lib.LocationEx;
import com.valnozo.lib.UlysseTool;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddressTool extends UlysseTool implements UlysseToolView.OnActionListener {
	private static String TAG = "AddressTool";
	
	/**
	 * These are accumulated distances in the units distanceToEx returns. Passing the limit for the
	 * current mode triggers a fresh lookup, so faster modes ask less often.
	 */
	private static final float STATIC_ADDRESS_DISTANCE = 50;
	private static final float URBAN_ADDRESS_DISTANCE = 300;
	private static final float FREEWAY_ADDRESS_DISTANCE = 2000;

	/**
	 * These are speed thresholds compared with currSpeed. Below 1.0 the static branch of
	 * getAddressMode applies, and the other two values bound the urban and highway ranges.
	 */
	private static final float STATIC_ADDRESS_SPEED = 1.f; 
	private static final float MAX_SLOW_ADDRESS_SPEED = 5.6f;
	private static final float MAX_URBAN_ADDRESS_SPEED = 16.7f; 
	
	/**
	 * Added to or subtracted from the speed bounds so that a mode change needs a clear margin. For
	 * example, static switches to urban above 7.0, but urban drops back only below 4.2, so a speed
	 * near 5.6 does not flip the mode.
	 */
	private static final float hysteresisVal = 1.4f; // speed hysteresis between modes
	
	private static final int MODE_STATIC = 0;
	private static final int MODE_URBAN = 1;
	private static final int MODE_HIGHWAY = 2;
	
	// Address modes for showing/filtering
	private int addressMode = MODE_STATIC;

	// Address modes for preferences
	public static final int MODE_ADDRESS_AUTO 	= 0;
	public static final int MODE_ADDRESS_MANUAL = 1;
	public static final int MODE_COORDINATES	= 2;
	
	/**
	 * Message.what codes that tell uiCallback how to format the geocoder result; with
	 * MSG_EXCEPTION, obj carries the error text.
	 */
	private static final int MSG_STATIC_ADDERSS	= 0;
	private static final int MSG_URBAN_ADDERSS	= 1;
	private static final int MSG_HIGHWAY_ADDERSS = 2;
	private static final int MSG_COUNTRY_ADDERSS = 3;
	private static final int MSG_EXCEPTION = 4;
	
	/**
	 * Message.arg1 codes. Internal results update the view and the cache, while external ones go
	 * to listeners with arg2 as the request id.
	 */
	private static final int REQ_INTERNAL = 0;
	private static final int REQ_EXTERNAL = 1;
	
	Context mContext = null;
	AddressView mView = null;
	/**
	 * Lock for every access to mView that the geocoding thread can race with.
	 */
	private Object viewAccess = new Object();

	/**
	 * Accuracy of the previous moving fix. It starts high so the first real fix counts as an
	 * improvement in the static-mode checks.
	 */
	private float lastLocationAcc = 3000;
	private float lastAddressAskDistance = 0;
	private long lastMovingTime = 0;
	
	private List<Address> addresses;
	
	Location lastLocation = null;
	Location lastMovingLocation = null;
	private boolean slowSpeedAddress = true;
	public float currSpeed = 0.0f;
	
	private boolean tripBegins = false;
	private boolean moving = false;
	private long tripBeginTime = 0;
	
	private boolean pause = true;
	
	String locationAddressString = "Address not found";

	private String strGeocoderNotResponds;
	private String strAddressNotFound;
	
	private ArrayList<OnAddressFoundListener> mAddressFoundListeners;

	/**
	 * Created without a Looper argument, so it handles messages on the thread that constructs the
	 * tool. The worker thread posts here, and all formatting and view updates run on that thread.
	 */
	private Handler uiCallback = new Handler () {
		public void handleMessage (Message msg) {
			boolean fail = true;
			// An empty result or an exception yields a fallback text and leaves fail true.
			if (addresses == null || addresses.size() <= 0 || msg.what == MSG_EXCEPTION) {
				if (msg.what == MSG_EXCEPTION && msg.obj != null) {
					locationAddressString = "Google Geocoding:\n" + (String)msg.obj;
				}
				else {
					// No address found for current location
					locationAddressString = strGeocoderNotResponds;
				}
			}
			else {
				// Get the first address
				Address address = addresses.get(0);
				StringBuilder sb = new StringBuilder();

				if (msg.what == MSG_STATIC_ADDERSS) {
					// The loop runs up to and including getMaxAddressLineIndex, so every indexed
					// line is appended. A line that returns -1 appends nothing and leaves
					// fail true.
					for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
						if (address.getAddressLine(i) != null && i < 1)
							sb.append(address.getAddressLine(i)).append("\n");
						else
							sb.append(address.getAddressLine(i)).append(", ");
						
						fail = false;
					}
				}
				else if (msg.what == MSG_URBAN_ADDERSS) {
					String sAddr = address.getAddressLine(0);
					if (sAddr != null) {
						boolean added = false;
						for (int i = sAddr.length() - 1; i >= 0; i--) {
							if ((sAddr.charAt(i) == ' ') && (i < sAddr.length() - 1)) {
								// drop the trailing word if it starts with a digit (house number)
								if (Character.digit(sAddr.charAt(i + 1), 10) != -1) {
									sb.append(sAddr, 0, i).append("\n");
									added = true;
								} else {
									sb.append(sAddr).append("\n");
									added = true;
								}
								break;
							}
						}
						
						// A line with no space, or with only a trailing space, is kept whole.
						if (!added)
							sb.append(sAddr).append("\n");
					}
					
					for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
						if (address.getAddressLine(i) != null)
							sb.append(address.getAddressLine(i)).append(", ");
					}
					
					fail = false;
				}
				else if (msg.what == MSG_HIGHWAY_ADDERSS) {
					// Highway mode keeps only the locality before the country.
					if (address.getLocality() != null)
						sb.append(address.getLocality()).append("\n");
					
					fail = false;
				}
				
				sb.append(address.getCountryName());
				
				locationAddressString = sb.toString();

				if (locationAddressString == null) {
					locationAddressString = strAddressNotFound;
					fail = true;
				}
			}
			
			// Internal results are cached in lastAddress and lastFailFlag so that attachView can
			// replay them into a later view.
			if (msg.arg1 == REQ_INTERNAL) {
				lastAddress = locationAddressString;
				lastFailFlag = fail;
				synchronized (viewAccess) {
					if (mView != null)
						mView.setAddress(locationAddressString, fail);
				}
			}
			else {
				// REQ_EXTERNAL. Notify the listener with the new address
				dispatchOnAddressFoundEvent(locationAddressString, msg.arg2);
			}
		}
		
	};
	
	private AtomicBoolean findLocationAccessed = new AtomicBoolean(false);
	private int autoAddress = 0;
	private float autoAddressSlow = 1.0f;

	private String lastAddress = null;
	private boolean lastFailFlag = false;
	
	private boolean nightMode = false;
	
	private Geocoder geocoder;
	private Geocoder geocoderEn;

	public AddressTool (Context context) {
		super(context);
		mContext = context;
        geocoder = new Geocoder(mContext, Locale.getDefault());
        geocoderEn = new Geocoder(mContext, Locale.US);

        usesLocation = true;
		usesHeading = true;
		usesDeviceOrientation = true;
        usesOneSecUpdate = true;
        hasCarMode = true;
	}

	@Override
	public View createView(Context context, int widthBig, int heightBig,
			int widthSmall, int heightSmall) {
		// Pushes the current pause state and address mode into the new view so that it starts in
		// sync with the tool.
		mView = new AddressView(context);
		if (mView != null) {
			mView.init(widthBig, heightBig, widthSmall, heightSmall);
			mView.setOnActionListener(this);
			mView.onPause = pause;
			mView.setAutoaddress(autoAddress);
		}
		
		return mView;
	}
	
    public interface OnAddressFoundListener {
	    boolean onAddressFound (String address, int requestId);
    }
	
    /**
     * Both public lookups use static formatting and route the result to listeners tagged with
     * requestId. findCurrentAddress does nothing until a fix has arrived, because
     * findLocationAddress returns early on a null location.
     */
    public void findAddress (Location loc, int requestId) {
    	findLocationAddress(loc, MSG_STATIC_ADDERSS, REQ_EXTERNAL, requestId);
	}
    
    public void findCurrentAddress (int requestId) {
    	findLocationAddress(lastLocation, MSG_STATIC_ADDERSS, REQ_EXTERNAL, requestId);
    }

	@Override
	public void oneSecUpdate() {

	}

	@Override
	public void setCarMode(boolean set) {

	}

	@Override
	public void setDeviceOrientation(int orientation) {

	}

	@Override
	public void setHeading(float heading) {

	}

	@Override
	public void setLocation(LocationEx loc) {
		// The first fix seeds lastMovingTime from the fix time; later updates use the wall clock.
		if (lastMovingTime == 0)
			lastMovingTime = loc.getTime();
		
		// On the first fix, automatic mode asks for an address at once and manual mode only stores
		// the fix. Coordinates mode falls through so that the view still receives it.
		if (lastLocation == null) {
			lastLocation = loc;
			lastMovingLocation = loc;
			if (autoAddress == 0 || autoAddress == 1) {
				if (autoAddress == 0)
					findLocationAddress(lastLocation, MSG_STATIC_ADDERSS, REQ_INTERNAL, 0);
				return;
			}
		}
		
		// Coordinates mode: only pass the location to the view
		if (autoAddress == 2) {
			synchronized (viewAccess) {
				if (mView != null) {
					mView.setLocation(loc);
				}
			}
			return;
		}

		// Distance is ignored when either fix is coarser than 50, so poor fixes never add up
		// toward a lookup.
		float deltaDist = loc.distanceToEx(lastLocation);
		if ((lastLocation.getAccuracy() > 50.f) ||
			(loc.getAccuracy() > 50.f))
			deltaDist = 0;

		// Standing still means moving less than 5 at a speed under 1.4; nothing accumulates and no
		// lookup is made.
		if ((deltaDist < 5.f) && (currSpeed < 1.4f)) {
			// Almost not moving now - just remember it
			lastLocation = loc;
			lastMovingTime = System.currentTimeMillis();
		}
		else {
			// A jump while the speed is under 1.4 is not counted, so jitter while nearly stopped
			// adds no distance.
			if (currSpeed < 1.4f)
				deltaDist = 0;
			
			lastAddressAskDistance += deltaDist;
			float accNew = loc.getAccuracy();
			boolean requestAddress = false;
			lastLocation = loc;
			
			// Only automatic mode requests addresses here. A lookup fires on a mode change or when
			// the accumulated distance passes the mode's limit, e.g. in urban mode once more than
			// 300 has added up.
			if (autoAddress == 0) {
				int newAddresMode = getAddressMode(currSpeed, loc);
				switch (newAddresMode) {
				case MODE_STATIC:
					if (addressMode != MODE_STATIC)
					{
						addressMode = MODE_STATIC;
						requestAddress = true;
					}
					else if (lastAddressAskDistance > STATIC_ADDRESS_DISTANCE) {
						// slowSpeedAddress starts true and nothing here changes it, so in static
						// mode a lookup fires whenever more than 50 has accumulated.
						if (accNew < lastLocationAcc)
							requestAddress = true;
						if (slowSpeedAddress)
							requestAddress = true;
					}
					break;
				case MODE_URBAN:
					if (addressMode != MODE_URBAN) {
						addressMode = MODE_URBAN;
						requestAddress = true;
					} else if (lastAddressAskDistance > URBAN_ADDRESS_DISTANCE)
						requestAddress = true;
					break;
				case MODE_HIGHWAY:
					if (addressMode != MODE_HIGHWAY) {
						addressMode = MODE_HIGHWAY;
						requestAddress = true;
					} else if (lastAddressAskDistance > FREEWAY_ADDRESS_DISTANCE)
						requestAddress = true;
					break;
				}
				
				if (requestAddress) {
					// Resetting starts the count toward the next lookup. The reset happens even if
					// findLocationAddress then drops the request for lack of network or because a
					// lookup is running.
					lastAddressAskDistance = 0.f;
					switch (addressMode) {
					case MODE_STATIC:
						findLocationAddress(lastLocation, MSG_STATIC_ADDERSS, REQ_INTERNAL, 0);
						break;
					case MODE_URBAN:
						findLocationAddress(lastLocation, MSG_URBAN_ADDERSS, REQ_INTERNAL, 0);
						break;
					case MODE_HIGHWAY:
						findLocationAddress(lastLocation, MSG_HIGHWAY_ADDERSS, REQ_INTERNAL, 0);
						break;
					}
				}
			}
			// Remembered for the accuracy comparisons on the next update.
			lastLocationAcc = accNew;
		}
	}
	
	/**
	 * Returns the mode for this speed, starting from the current addressMode. Under speed 1.0 with
	 * more than 50 accumulated, it returns static only if accuracy improved, and otherwise keeps
	 * the current mode. In every other case the hysteresis thresholds apply; from static, 20 gives
	 * highway (above 18.1) and 10 gives urban (above 7.0).
	 */
	private int getAddressMode (float speed, Location loc) {
		if (speed < STATIC_ADDRESS_SPEED && lastAddressAskDistance > STATIC_ADDRESS_DISTANCE) {
			float accWifCurr = loc.getAccuracy();
			
			if (accWifCurr < lastLocationAcc) {
				// address for static mode
				return MODE_STATIC;
			}
		}
		else {
			switch (addressMode) {
			case MODE_STATIC:
				// STATIC to URBAN or HIGHWAY
				if (speed > MAX_SLOW_ADDRESS_SPEED + hysteresisVal) {
					if (speed > MAX_URBAN_ADDRESS_SPEED + hysteresisVal)
						return MODE_HIGHWAY;
					else
						return MODE_URBAN;
				}
				break;
			case MODE_URBAN:
				// URBAN to HIGHWAY
				if (speed > MAX_URBAN_ADDRESS_SPEED + hysteresisVal)
					return MODE_HIGHWAY;
				
				// URBAN to STATIC
				if (speed < MAX_SLOW_ADDRESS_SPEED - hysteresisVal)
					return MODE_STATIC;
				break;
			case MODE_HIGHWAY:
				// HIGHWAY to URBAN or STATIC
				if (speed < MAX_URBAN_ADDRESS_SPEED - hysteresisVal) {
					if (speed < MAX_SLOW_ADDRESS_SPEED - hysteresisVal)
						return MODE_STATIC;
					else
						return MODE_URBAN;
				}
				break;
			}
		}
		return addressMode;
	}

	@Override
	public void setLocation(Location loc) {
		// Wraps a plain Location so that both overloads share one path.
		LocationEx locEx = new LocationEx(loc);
		setLocation(locEx);
	}
	
	/**
	 * A speed above 1.4 marks the tool as moving. The start time is recorded only on the first
	 * such call, and tripBegins stays true afterwards.
	 */
	public void setSpeed(float speed) {
		currSpeed = speed;
		if (currSpeed > 1.4f) {
			// moving
			if (!tripBegins) {
				tripBeginTime = System.currentTimeMillis();
			}
			tripBegins = true;
			moving = true;
		}
		else {
			moving = false;
		}
	}

	@Override
	public void setPause(boolean value) {
		// Stored so that views created or attached later get the same pause flag.
		pause = value;
		synchronized (viewAccess) {
			if (mView != null)
				mView.onPause = value;
		}
	}

	public String getLocationAddressString () {
		return locationAddressString;
	}
	
	public Location getLastLocation () {
		return lastLocation;
	}
	
	private void findLocationAddress(final Location location, final int nMsg, final int src, final int requestId) {
		// Requests are dropped, not queued, when there is no location or no network.
		if (location == null || !Utils.isNetworkConnected(mContext))
			return;

		// getAndSet lets only one geocoding thread run at a time. A request made while one is
		// running is discarded, and the flag is cleared in finally.
		if (!findLocationAccessed.getAndSet(true)) {
			// start geocoding thread
			try {
				Thread thrd = new Thread() {
					// run is synchronized so that wait can be called on the thread's own monitor,
					// pausing 3 seconds after an empty result.
					public synchronized void run() {

						synchronized (viewAccess) {
							if (mView != null)
								mView.setRefreshState(true);
						}
						double latitude = location.getLatitude();
						double longitude= location.getLongitude();
						Message msg = new Message();
						msg.what = nMsg;
						msg.arg1 = src;
						msg.arg2 = requestId;
			    	   
			    	   try {
			    		   int nCount = 0;
			    		   try {
			    			   if (ApiFeatures.getInstance().getOsAdapter().isGeocoderPresent())
			    			   do {
			    				   addresses = geocoder.getFromLocation(latitude, longitude, 1);
			    				   if (addresses == null || addresses.size() == 0)
			    					   wait(3000);
			    				   nCount++;
			    			   } while ((addresses == null || addresses.size() == 0) && nCount < 3);
				    	   
			    			   // The message is sent once the attempts end, and the handler treats
			    			   // a still-empty list as no answer.
			    			   uiCallback.sendMessage(msg);
			    		   } catch (IOException e) {
			    			   msg.what = MSG_EXCEPTION;
			    			   msg.obj = e.getMessage();
			    			   uiCallback.sendMessage(msg);
			    		   } catch (InterruptedException e) {
			    			   return;
			    		   }
			    	   }
			    	   catch (Exception e) {
			    		   // nothing to do
			    	   }
			    	   finally {

			    		   synchronized (viewAccess) {
			    			   if (mView != null)
			    				   mView.setRefreshState(false);
			    		   }
			    		   // Cleared last, so a new request can start only after the view's
			    		   // refresh state has been reset.
			    		   findLocationAccessed.set(false);
					   }
					}
				};
				
				thrd.start();
			}
			catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemory in creating working thread");
			}
		}
	}
	
	@Override
    public void onUpdatePreferences () {
		super.onUpdatePreferences();
		
		// Reads the saved address mode, defaulting to automatic.
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			autoAddress = pref.getInt("PREF_ADDRESS_VIEW_MODE", 0);
			synchronized (viewAccess) {
				if (mView != null) {
					mView.onUpdatePreferences();
					mView.setAutoaddress(autoAddress);
				}
			}
		}
		
		Resources r = mContext.getResources();
		// These fallback texts are used by uiCallback when geocoding gives no answer, and they
		// stay null until this method runs.
		strGeocoderNotResponds = r.getString(R.string.geocoder_not_responds);
		strAddressNotFound = r.getString(R.string.address_not_found);
		
		// When the view is hosted in an AddressViewEx, that parent re-checks night mode after the
		// preferences change.
		if (mView != null) {
			ViewParent parent = mView.getParent();
			if (parent != null && parent instanceof AddressViewEx) {
				AddressViewEx v = (AddressViewEx)(parent);
				v.checkNightMode();
			}
		}
	}
	
	@Override
	public void saveState() {
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt(	"PREF_ADDRESS_VIEW_MODE",
							autoAddress);
			edit.commit();
		}
	}
	
	/**
	 * Duplicates are allowed, so a listener added twice is notified twice.
	 */
	public void setOnAddressFoundListener (OnAddressFoundListener l) {
		if (mAddressFoundListeners == null)
			mAddressFoundListeners = new ArrayList<OnAddressFoundListener> ();

		if (mAddressFoundListeners != null)
			mAddressFoundListeners.add(l);
	}
	
	public void removeOnAddressFoundListener (OnAddressFoundListener l) {
		try {

			if (mAddressFoundListeners != null)
				mAddressFoundListeners.remove(l);
		}
		catch (UnsupportedOperationException e) {
			Log.v(TAG, "removing listener exception");
		}
	}
	
	/**
	 * Runs on the handler's thread. Each non-null listener is notified in order whatever it
	 * returns, and the method always returns true.
	 */
	public boolean dispatchOnAddressFoundEvent (String address, int requestId) {
		if (mAddressFoundListeners != null) {
			OnAddressFoundListener listener;
			int len = mAddressFoundListeners.size();
			for (int i = 0; i < len; i++) {
				listener = mAddressFoundListeners.get(i);
				if (listener != null) {
					listener.onAddressFound(address, requestId);
				}
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onAction(UlysseToolView view, int event, int value1,
			int value2, int value3) {
		// Event 1 cycles the mode 0, 1, 2 and back to 0, saves it and updates the view, then
		// returns false.
		if (event == 1) {
			// Button press
			autoAddress++;
			if (autoAddress > 2)
				autoAddress = 0;

			// update preferences
			SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("PREF_ADDRESS_VIEW_MODE",
							autoAddress);
				edit.commit();
			}
			
			synchronized (viewAccess) {
				if (mView != null)
					mView.setAutoaddress(autoAddress);
			}

			return false;
		}
		else if (event == 0) {
			if (lastLocation != null) {
				findLocationAddress(lastLocation, MSG_STATIC_ADDERSS, REQ_INTERNAL, 0);
				return true;	// handled
			}
		}
		return false;
	}

	@Override
	public void destroyView() {
		synchronized (viewAccess) {
			// Only drops the reference; the geocoding thread checks mView under the same lock
			// before using it.
			mView = null;
		}
	}

	@Override
	public void attachView(View v) {
		synchronized (viewAccess) {
			mView = (AddressView)v;
			if (mView != null) {
				mView.setNightMode(nightMode);
				mView.setOnActionListener(this);
				mView.onPause = pause;
				mView.setAutoaddress(autoAddress);
				
				// The address from the last internal lookup and the last fix are replayed into the
				// newly attached view.
				if (lastAddress != null) {
					mView.setAddress(lastAddress, lastFailFlag);
					mView.setLocation(lastLocation);
				}
			}
		}
	}
	
	@Override
	public void detachView () {
		destroyView();
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public boolean hasView() {
		return (mView != null);
	}

	@Override
	public void setNightMode(boolean nightModeOn) {
		nightMode = nightModeOn;
		if (mView != null) 
			mView.setNightMode(nightMode);
	}

	@Override
	public void onBeginProfileChange() {
		
	}

	@Override
	public void onProfileChanged() {
		
	}
}
