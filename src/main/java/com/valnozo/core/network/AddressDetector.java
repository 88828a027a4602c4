/*
 * Looks up street addresses for coordinates or for a place name with the Android Geocoder on a new
 * background thread, then reports the result on the thread that built the detector. Each lookup
 * posts a Message whose what is the caller's nMsg and whose obj is the address list, or null when
 * the lookup threw. uiCallback logs the result and hands it to dispatchOnAddressFoundEvent, which
 * forwards it to the registered listener. findLocationAddress runs only one lookup at a time,
 * guarded by findLocationAccessed, while findFromLocationName has no such guard.
 */
package com.valnozo.core.network;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddressDetector
{

    static private final String TAG = "AddressDetector";

    private Geocoder    geocoder;
    public Address address = null;
    
	@SuppressWarnings("unused")
	private Context mContext;

    /**
     * Static, so this one value is shared by every AddressDetector instance.
     */
    static String locationAddressString = "No address found";

	@SuppressWarnings("unused")
	public String getLocationAddressString() {
		return locationAddressString;
	}
	
    /**
     * Created without a Looper argument, so messages are handled on the thread that constructed
     * the detector, which must have a Looper.
     */
    private Handler uiCallback = new Handler () 
    {
        public void handleMessage (Message msg) 
        {
			// A null list means the lookup threw, and an empty list means no match; both still
			// reach the listener.
			List<Address> adr = (List<Address>)msg.obj;
			if(adr != null)
			{
				if(adr.size() > 0)
					Log.d(TAG,"Address found"); 
			}
			
			dispatchOnAddressFoundEvent(msg.what, adr);
		}
    };

    private AtomicBoolean   findLocationAccessed = new AtomicBoolean(false);
	
    public AddressDetector(Context context)
    {
        mContext = context;
        geocoder = new Geocoder(context, Locale.getDefault());
    }
    
    public void findLocationAddress(final Location location, final int nMsg) 
    {
        // getAndSet checks and raises the flag in one atomic step, so a call made while a lookup
        // is running returns at once and its nMsg is never reported.
        if(!findLocationAccessed.getAndSet(true))
        {
	        Thread thrd = new Thread ()
	        {
	                public void run ()
	                {
	                	double latitude = location.getLatitude();
	                	double longitude = location.getLongitude();
	                	try
	                	{
	                	    Log.d(TAG,"begin address lookup");
	                		// A limit of 1 means the list holds at most one address.
	                		List<Address> addresses = geocoder.getFromLocation ( latitude, longitude, 1 );
		                    uiCallback.sendMessage (Message.obtain(uiCallback, nMsg, addresses));
	                	}
	                	catch (IOException e) 
	            	    {
	            	        uiCallback.sendMessage (Message.obtain(uiCallback, nMsg, null));
	            	    }
	            	    catch (Exception e)
	            	    {
	            	        uiCallback.sendMessage (Message.obtain(uiCallback, nMsg, null));
	            	    }
	            	    finally
	            	    {
	                        findLocationAccessed.set(false);
	            	    }
	                }
	        };
	        thrd.start();
        }
    }

    public void findFromLocationName(final String locationName, final int maxAddresses, final int nMsg)
    {
        Thread thrd = new Thread()
        {
                public void run()
                {
                    try
                    {
                        Log.d(TAG,"begin address lookup");
                        // maxAddresses caps how many matches the list can hold.
                        List<Address> addresses = geocoder.getFromLocationName(locationName, maxAddresses);
                        uiCallback.sendMessage (Message.obtain(uiCallback, nMsg, addresses));
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        uiCallback.sendMessage (Message.obtain(uiCallback, nMsg, null));
                    }
                }
        };
        thrd.start();
    }
    
    private OnAddressFoundListener mOnAddressFoundListener;

    public interface OnAddressFoundListener
    {
        public boolean onAddressFound(AddressDetector detector, int nResult, List<Address> addresses);
    }

    public void setOnAddressFoundListener(OnAddressFoundListener l)
    {
        mOnAddressFoundListener = l;
    }

    public boolean dispatchOnAddressFoundEvent(int nResult, List<Address> addresses)
    {
        // With no listener set this returns true; otherwise the listener's own return value is
        // passed back, and uiCallback ignores it.
        return (mOnAddressFoundListener != null) ? mOnAddressFoundListener.onAddressFound(this, nResult, addresses) : true;
    }
	
}
