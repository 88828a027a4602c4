/*
 * Turns location fixes into a readable address by querying the platform Geocoder on a worker
 * thread and formatting the first result on the handler's thread. Fixes arrive through onLocation,
 * either from EventBus LocationPair events or from direct calls, and speed arrives through
 * SpeedEvent. In view mode 0, onLocation feeds updateLevel and chooseMode, which pick a detail
 * level from speed and distance travelled and call requestAddress when a new search is due.
 * requestAddress lets only one lookup run at a time and posts a Message whose what selects the
 * formatter and whose arg1 sends the text either to the view or to listeners. The worker thread
 * touches the view only under lock, while addresses is written by the worker and read by the
 * handler.
 */
package com.valnozo.core.sensors;

import com.valnozo.core.R;
import android.Manifest;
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

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.events.SpeedEvent;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.AddressView;
import com.valnozo.core.views.AddressViewEx;
import com.valnozo.toolcore.events.LocationPair;
import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolBase;
import com.valnozo.util.ToolView;
import com.valnozo.util.AppGlobals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import de.greenrobot.event.EventBus;

public class AddressFinder extends ToolBase implements ToolView.ActionListener {
	
	/**
	 * Receives the formatted text and the id carried in msg.arg2; notifyListeners ignores the
	 * returned boolean.
	 */
	public interface AddressListener {
		boolean onAddressChanged(String address, int id);
	}

	/**
	 * Handed to the data store registration in registerFeature as the feature's two permission
	 * lists.
	 */
	private static final String [] LOCATION_PERMISSIONS = new String [] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET};
	private static final String [] ADDRESS_PERMISSIONS = new String [] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET};
	
	Context	context = null;
	
	/**
	 * Fallback texts used until onReset replaces them with the localized resource strings.
	 */
	private String geocoderNotRespondingText = "Geocoder not respond";
	private String addressNotFoundText = "Address not Found";
	/**
	 * Detail level of the last search: 0 uses all address lines, 1 the trimmed first line plus the
	 * rest, 2 only the locality; updateLevel passes it to requestAddress as msg.what.
	 */
	private int level = 0; // current level
	/**
	 * Last text shown in the view and its flag, kept so setView can restore them on a freshly
	 * attached view; addressFound holds the handler's notFound value, which is true when the
	 * formatter appended nothing.
	 */
	private String lastAddress = null;
	private boolean addressFound = false;
	
	AddressView view = null;
	/**
	 * Guards view, which the main thread and the lookup worker thread both read and replace.
	 */
	private Object lock = new Object();


	private String		addressText = "Address not found";
	/**
	 * Result of the latest lookup, written by the worker thread and read by resultHandler after
	 * the message arrives; a lookup made while the geocoder is disabled in settings leaves the
	 * previous result in place.
	 */
	private List<Address> addresses = null;	
	private final Geocoder geocoder;
	/**
	 * Accuracy of the previous processed fix; the large start value lets the first real fix count
	 * as an improvement in chooseMode and updateLevel.
	 */
	private float 		lastAccuracy = 3000.0f;
	/**
	 * Metres counted since the last triggered search; updateLevel resets it to zero whenever it
	 * requests an address.
	 */
	private float		distanceAccumulated = 0.0f;
	private long		lastFixTime = 0;
	private Location	lastLocation = null;
	
	/**
	 * While true, level 0 searches again after more than 50 m regardless of whether accuracy
	 * improved.
	 */
	private boolean		autoSwitch = true;
	/**
	 * 0 searches automatically, 1 searches only on user request through onAction, 2 only passes
	 * fixes to the view; cycled by onAction and saved as PREF_ADDRESS_VIEW_MODE.
	 */
	private int			viewMode = 0;
	
	/**
	 * Mirrors the last setActive argument and is copied into view.paused when a view is created or
	 * attached.
	 */
	private boolean		active = true;
	private float		speed = 0.0f;
	
	private boolean		nightMode = false;

	/**
	 * Runs on the thread whose Looper was current when this object was built. msg.what 0, 1 and 2
	 * pick a formatter, any other value except 4 keeps only the country, and 4 reports a geocoder
	 * IOException whose message is in msg.obj. arg1 0 updates the cached text and the view; any
	 * other value goes to listeners with arg2 as the id.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Show the location name
			boolean notFound = true;
			
			
			boolean temp;
			// An error message takes the else branch even if addresses still holds an older
			// result.
			if (addresses != null && addresses.size() > 0 && msg.what != 4) {
				Address address = addresses.get(0);
				StringBuilder sb = new StringBuilder();
				
				// temp becomes true when the chosen formatter appended nothing, and that value is
				// then reported as not found.
				if (msg.what == 0)
					temp = appendAllLines(address, sb);
				else if (msg.what == 1)
					temp = appendAddressLines(address, sb);
				else if (msg.what == 2)
					temp = appendLocality(address, sb);
				else
					temp = true; // address not changes
				
				// Cuts the text just before the first occurrence of the country name, or of "USA"
				// if the name is absent, so the country appended below appears once on its own
				// line. Example: "Oak Rd, Town, Country, " with country "Country" becomes "Oak Rd,
				// Town" plus a newline, then "Country".
				String country = address.getCountryName();
				if (country != null && country.length() > 0) {
					String temp1 = sb.toString();
					int countryIndex = temp1.indexOf(country);
					if (countryIndex != -1) {
						trimToLine(sb, countryIndex);
						
					} else {
						countryIndex = temp1.indexOf("USA");
						if (countryIndex != -1) {
							trimToLine(sb, countryIndex);
						}
					}
				}
				sb.append(address.getCountryName());

				addressText = sb.toString();
				
				if (addressText == null)
					addressText = addressNotFoundText;
				else
					notFound = temp;

			} else {
				if (msg.what == 4 && msg.obj != null)
					addressText = "Google Geocoding:\n"+(String)msg.obj;
				else
					addressText = geocoderNotRespondingText;
			}			
			
			// Every call to requestAddress in this class passes sendResult 0, so these lookups
			// take the view branch.
			if (msg.arg1 == 0) {
				lastAddress = addressText;
				addressFound = notFound;

				// lock prevents parallel access to the view
				synchronized (lock) {
					  if (view != null) {
						  view.setAddress(addressText, notFound);
					  }
				  }				
			} else {
				// Listeners are not told while ThemeManager.enabled is set.
				if (!ThemeManager.enabled)
					notifyListeners(addressText, msg.arg2);
			}
		}	
		
		// Truncates at the country index, then walks back over trailing separators to the last
		// letter or digit, cuts there and adds a newline. For "Oak Rd, Town, " (length 14) the
		// walk skips the space and the comma and keeps "Oak Rd, Town". If no letter or digit
		// precedes the index, the text stays truncated with no newline.
		private void trimToLine(StringBuilder sb, int countryIndex) {
			sb.setLength(countryIndex);
			for(int i = countryIndex; i > 0;i--) {
				if (Character.isLetterOrDigit(sb.charAt(i-1))) {
					sb.setLength(i);
					sb.append("\n");
					break;
				}
			}
		}

		// Returns false only when a locality was appended.
		private boolean appendLocality(Address address, StringBuilder sb) {
			boolean res = true;
			if (address.getLocality() != null) {
				sb.append(address.getLocality()).append("\n");
				res = false;
			}
			return res;
		}

		private boolean appendAddressLines(Address address, StringBuilder sb) {
			boolean res = true;
			String addr = address.getAddressLine(0);
			if (addr != null) {
				int i = addr.length()-1;
				boolean parsed = false;
				while (i >= 0) {
					if (addr.charAt(i) == 0x20 && i < addr.length()-1) {
						int c = Character.digit(addr.charAt(i+1), 10);
						if (c != -1) {
							sb.append(addr, 0, i).append("\n");
							parsed = true;
						} else {
							sb.append(addr).append("\n");
							parsed = true;
						}
						break;
					}
					i--;
				}
				if (!parsed) {
					sb.append(addr).append("\n");
				}
				
				for(int j = 1; j <= address.getMaxAddressLineIndex(); j++) {
					if (address.getAddressLine(j) != null) {
						sb.append(address.getAddressLine(j)).append(", ");
					}
				}
				res = false;
			}
			
			return res;
		}

		private boolean appendAllLines(Address address, StringBuilder sb) {
			boolean res = true;
			for(int j = 0; j <= address.getMaxAddressLineIndex(); j++) {
				if (address.getAddressLine(j) == null || j >= 1) {
					sb.append(address.getAddressLine(j)).append(", ");					
				} else {
					sb.append(address.getAddressLine(j)).append("\n");
				}
				res = false;
			}
			return res;
		}

	};	
	
	/**
	 * Claimed with getAndSet in requestAddress and cleared in the worker's finally block, so at
	 * most one lookup thread runs and requests arriving in the meantime are dropped rather than
	 * queued.
	 */
	private	AtomicBoolean busy = new AtomicBoolean(false);
	
	/**
	 * Calls each non-null listener in index order and always returns true; nothing happens while
	 * listeners is null.
	 */
	private boolean notifyListeners(String address, int id) {
		if (listeners != null) {
			int num = listeners.size();
			for (int i = 0; i < num; i++) {
				AddressListener listener = listeners.get(i);
				if (listener != null) {
					listener.onAddressChanged(address, id);
				}
			}
		}
		return true;
	}

	private ArrayList<AddressListener> listeners;
	
	/**
	 * Sets the ToolBase flags so that, of those set here, only usesLocation is true, then
	 * registers the feature with the application's data store.
	 */
	public AddressFinder(Context ctx) {
		super(ctx);
		context = ctx;
		
		// Results are localized for the default locale as it was at construction time.
		geocoder = new Geocoder(context, Locale.getDefault());

		usesLocation = true;
		usesHeading = false;
		usesDeviceOrientation = false;
		usesOneSecUpdate = false;
		hasCarMode = false;


		registerFeature(ctx);

	}
	
	private void registerFeature(Context ctx) {
		((SpeedometerApplication)ctx.getApplicationContext()).dataStore.register("Address finder", 
									0, true, 
									LOCATION_PERMISSIONS, ADDRESS_PERMISSIONS);
	}

	
	/**
	 * Builds a new view sized from the given dimensions and copies the current paused state and
	 * view mode into it.
	 */
	public View createView(Context ctx, int w, int h, int m, int o) {
		view = new AddressView(ctx);
        if(view != null) {
	         // scale tool view here
	    	 view.updateScale(w, h, m, o);
	    	 // set up action listener to get user actions
	    	 view.setOnActionListener(this);
	    	 view.paused = active;
	    	 view.setAutoaddress(viewMode);
         }
        return view;
	}

	/**
	 * Reloads the view mode from the current profile and pushes it to the view, replaces the
	 * fallback texts with localized strings, and asks an AddressViewEx parent, if there is one, to
	 * reload its music preferences.
	 */
	@Override
	public void onReset() {
		super.onReset();
		 SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		 if (prefs != null) {
			viewMode = prefs.getInt("PREF_ADDRESS_VIEW_MODE", 0);
    		synchronized (lock) {
    			if (view != null) {
    				view.reset();
    				view.setAutoaddress(viewMode);
    			}
			}
		 }
		 
		 final Resources res = context.getResources();
		 geocoderNotRespondingText = res.getString(R.string.geocoder_not_responds);
		 addressNotFoundText = res.getString(R.string.address_not_found);
		 
		 if (view != null) {
			 ViewParent v = view.getParent();
			 if (v != null && (v instanceof AddressViewEx)) {
				 AddressViewEx vdp = (AddressViewEx)v;
				 vdp.reloadMusicPreferences();
			 }
		 }
	}
	
	/**
	 * Action 1 cycles the view mode 0, 1, 2, 0 and saves it with a synchronous commit; action 0
	 * repeats the lookup at the last fix with full-line formatting. Returns true only when action
	 * 0 finds a stored fix.
	 */
	@Override
	public boolean onAction(ToolView v, int action, int x, int y, int id) {
		if (action == 1) { // cycles the view mode
			viewMode++;
			if (viewMode > 2)
				viewMode = 0;
			 SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
			 if (prefs != null) {
		         SharedPreferences.Editor ed = prefs.edit();
		         ed.putInt("PREF_ADDRESS_VIEW_MODE", viewMode);
		         ed.commit();
			 }	
			 synchronized (lock) {
				if (view != null) {
					view.setAutoaddress(viewMode);
				}
			}
		} else if (action == 0) { // requests the address again
			
			if (lastLocation != null) {
				 requestAddress(lastLocation, 0, 0, 0);
				 return true;
			}
		}

		return false;
	}
	
	public void clearView() {
		synchronized (lock) {
			view = null;
		}
	}
	
	/**
	 * Attaches a view and restores night mode, listener, paused state and mode, plus the last text
	 * and fix if any text has been shown before.
	 */
	public void setView(View v) {
		synchronized (lock) {
			view = (AddressView)v;
			if (view != null) {
				 view.setNightMode(nightMode);
				 view.setOnActionListener(this);
		    	 view.paused = active;
		    	 view.setAutoaddress(viewMode);
		    	 if (lastAddress != null) {
		    		 view.setAddress(lastAddress, addressFound);
		    		 view.setLocation(lastLocation);
		    	 }
			}
		}
	}
	
	/**
	 * Cleared by update after it invalidates the view.
	 */
	public boolean needsUpdate = false;

	public void update() {
		needsUpdate = false;
		synchronized (lock) {
			if (view != null)
				view.invalidate();
		}
	}

	public View getView() {
		synchronized (lock) {
			return view;
		}
	}
	
	public boolean hasView() {
		synchronized (lock) {
			return view != null;
		}
	}	
		
	/**
	 * Delivered by EventBus only while this object is registered, which setActive controls; the
	 * second element of the pair is the fix used.
	 */
	public void onEvent(LocationPair evt) {	
		onLocation(evt.second);
	}
	
	/**
	 * The first fix is stored; in mode 0 it triggers a full-line lookup, modes 0 and 1 stop there,
	 * and mode 2 falls through to the view. Later fixes in modes 0 and 1 are compared with the
	 * previous fix: movement is trusted only when both accuracies are 50 or better, and a move
	 * under 5 m at a speed under 1.4 just replaces the stored fix. Otherwise the distance, zeroed
	 * when speed is under 1.4, is added to distanceAccumulated. Example: fixes 12 m apart with
	 * accuracies 20 and 30 at speed 3 add 12 m.
	 */
	public void onLocation(GeoLocation loc) {
		if (lastFixTime == 0)
			lastFixTime = loc.getTime();
		if (lastLocation == null) {
			lastLocation = loc;
			if (viewMode == 0 || viewMode == 1) {
				if (viewMode == 0)
					requestAddress(lastLocation, 0, 0, 0);
				return;
			}
		}
		
		float newDelta = 0.0f;

		if (viewMode == 2) {
			synchronized (lock) {
				if (view != null) {
					view.setLocation(loc);
				}
			}
		} else {
			
			newDelta = loc.distanceInMeters(lastLocation);
			if (lastLocation.getAccuracy() > 50 || loc.getAccuracy() > 50) {
				newDelta = 0.0f;
			}
			
			if (newDelta < 5.0f && speed < 1.4f) {
				lastLocation = loc;
				lastFixTime = System.currentTimeMillis();
			} else {
				if (speed < 1.4f)
					newDelta = 0;
				distanceAccumulated += newDelta;
				
				float accuracy = loc.getAccuracy();
	
				// lastLocation must hold the new fix before updateLevel runs, because chooseMode
				// and updateLevel compare its accuracy with lastAccuracy, which still holds the
				// previous fix's value until it is set below.
				lastLocation = loc;
				if (viewMode == 0) {		
					updateLevel(loc);
				}
				
				lastAccuracy = accuracy;
			}
			
		}
	}
	
	/**
	 * true pauses: the view is marked paused and the object leaves the EventBus so location and
	 * speed events stop; false resumes by registering again.
	 */
	public void setActive(boolean act) {
		active = act;
		synchronized (lock) {
			if (view != null)
				view.paused = act;
		}
		if(act)  {
			EventBus.getDefault().unregister(this);
		}
		else {
			EventBus.getDefault().register(this);
		}		
	}
	
	public void pause() {
	}	
	
	public void stop() {
	}

	public void release() {
	}
	
	
	/**
	 * A level change always triggers a search; staying on a level triggers one after more than 50,
	 * 300 or 2000 m for levels 0, 1 and 2, and level 0 also needs an accuracy improvement unless
	 * autoSwitch is set. The search uses the level as the formatter choice. Example: at level 1 a
	 * speed of 20 makes chooseMode return 2, so level becomes 2 and a locality-only lookup runs.
	 */
	private	void updateLevel(GeoLocation loc) {
		
			int newLevel = chooseMode(speed, loc);
			
			boolean needSearch = false;
			switch(newLevel) {
		
			case 0:
				if (level != 0) {
					level = 0;
					needSearch = true;
				}
				else if (distanceAccumulated > 50 ) {
					if (lastLocation.getAccuracy() < lastAccuracy) {
						needSearch = true;
					}
					if (autoSwitch) {
						needSearch = true;
					}
				}
				break;
				
			case 1:
				if (level != 1) {
					level = 1;
					needSearch = true;
				}
				else if (distanceAccumulated > 300) {
					needSearch = true;
				}
				break;
				
			case 2:
				if (level != 2) {
					level = 2;
					needSearch = true;
				}
				else if (distanceAccumulated > 2000) {
					needSearch = true;
				}
				break;
			}
			
			if (needSearch) {
				
				distanceAccumulated = 0;
				switch(level) {
				
				case 0:
					requestAddress(lastLocation, 0, 0, 0);
					break;
					
				case 1:
					requestAddress(lastLocation, 1, 0, 0);
					break;
					
				case 2:
					requestAddress(lastLocation, 2, 0, 0);
					break;
				}
			}
	}
	
	// finds need address search level for a point with accuracy and speed
	private int chooseMode(float speed, Location location) {
		// Thresholds differ by direction so the level does not flip back and forth around one
		// speed: level 0 moves up above 7, and to 2 above 18.1; level 2 drops below 15.3, and to 0
		// below 4.2; level 1 drops to 0 below 4.2. Example: a speed of 16 keeps level 1 at 1 and
		// level 2 at 2. When no rule applies, the current level is returned.
		int	newMode = level;
		
		long currentFixTime = lastLocation.getTime();
		
		// Slow movement with more than 50 m gathered falls back to level 0 only when the new fix
		// is more accurate than the previous one; lastLocation already holds the new fix here.
		if(speed < 1.0f && distanceAccumulated > 50) { // 50 m
			float newAccuracy = lastLocation.getAccuracy();
			
			if (newAccuracy < lastAccuracy)
				newMode = 0;
		} else {
			switch(level) {
			
			case 0:
				if (speed > 7) { // 25.2 km/h
					if (speed > 18.1f)
						newMode = 2;
					else
						newMode = 1;
				}
				break;
				
			case 1:
				if (speed > 18.1f) // 65 km/h
					newMode = 2;
				else {
					if (speed < 4.2f) // 15.1 km/h
						newMode = 0;
				}
				break;
				
			case 2:
				if (speed < 15.300001f) {  // 55 km/h
					if (speed < 4.2f) // 15.1 km/h
						newMode = 0;
					else
						newMode = 1;
				}
				break;
			}
		}
		return newMode;
	}
	
	/**
	 * Stores the current speed
	 * @param speedv current speed
	 */
	public void setSpeed(float speedv) {
		speed = speedv;
	}	
	
	/**
	 * Returns without doing anything when the fix is null, the network is down or a lookup is
	 * already running. The worker marks the view as refreshing, queries the geocoder up to three
	 * times with a 3 s wait after each empty result, then posts the message. With the geocoder
	 * disabled in settings, it posts at once with whatever addresses already holds.
	 */
	private void requestAddress(final Location l, final int what, final int sendResult, final int msgId) {
		
		if (l == null)
			return;
		
		if (!AppUtils.isNetworkAvailable(context)) {
			return;
		}
			
		if (!busy.getAndSet(true)) {
			
			try {
				new Thread() {
					// run is synchronized so the thread holds its own monitor, which wait(3000)
					// requires.
					synchronized public void run() {

						synchronized( lock ){
							if (view != null)
								view.setRefreshState(true);
						}
						
						double lon, lat;
						lon = l.getLongitude();
						lat= l.getLatitude();
						Message msg = new Message();
						msg.what = what;
						msg.arg1 = sendResult;
						msg.arg2 = msgId;
						int attempt = 0;
						// background job here
						try {
							if (AppGlobals.getInstance().getSettings().isGeocoderEnabled()) {
								do {
									addresses = geocoder.getFromLocation(lat, lon, 1);
									if (addresses == null || addresses.size() == 0)
										wait(3000);
									attempt++;
								} while ((addresses == null || addresses.size() == 0) && attempt < 3);
							}
							// The finally block still runs after this return, clearing the refresh
							// state and busy.
							resultHandler.sendMessage(msg);
							return;
						} catch (IOException e1) {
							// what 4 makes the handler show the exception message instead of an
							// address.
							msg.what = 4;
							msg.obj = e1.getMessage();
							resultHandler.sendMessage(msg);
						} catch (InterruptedException ie) {
							// An interruption or any other exception posts no message, so the view
							// keeps its previous text.
							Log.e("AddressTool", String.valueOf(ie.getMessage()));
						} catch (Exception e) {
							Log.e("AddressTool", String.valueOf(e.getMessage()));
						} finally {
							synchronized( lock ){
								if (view != null)
									view.setRefreshState(false);
							}
							
							busy.set(false);
						}
					}
				}.start();
			} catch(OutOfMemoryError  e) {
				Log.e("AddressTool", "OutOfMemory during creation of working thread");
			}
			
		}
	}
	
	
	/* currently we receive speed updates here */
	public void onEvent(SpeedEvent evt) {		
		// Speed events arrive the same way as location events, only while this object is
		// registered with EventBus.
		setSpeed(evt.speed);
	}	
	
}
