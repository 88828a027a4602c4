/*
 * Turns raw degree readings from the orientation sensor into screen orientation codes and tells
 * listeners when a rotation is requested. The current orientation in gUsedDeviceOrientation picks
 * which bands are checked. Readings between the bands leave the request unchanged, so small
 * wobbles near a boundary do not flip it back and forth.
 */
package com.valnozo.lib;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Listeners are called on whatever thread the sensor callbacks arrive on, while holding the
 * listener list lock.
 */
public class DeviceOrientation extends OrientationEventListener {
	
	private static final String TAG = "DeviceOrientation";
	
	// orientation codes: 1 - portrait, 2 - turned right, 3 - upside down, 0 - turned left
	int gReqScreenOrientation = 1;
	int gLastReqScreenOrientation = 1; 
	int gUsedDeviceOrientation = 1;
	private Context mContext;	
	int	gOrientationDeg = 0;
	
    public DeviceOrientation(Context context) {
		super(context);
		listeners = new LinkedList<DeviceOrientationListener>();
		mContext = context;
		gUsedDeviceOrientation = 1;
	}

	@Override
	public void onOrientationChanged(int orientation) {
        // The latest raw reading in degrees, kept even when no band matches.
        gOrientationDeg = orientation;

        boolean isReoriented = false;
        
	    // Portrait: near 0 resets the request silently, 60 to 120 requests 2 and 240 to 300
	    // requests 0. Example: a reading of 90 with request 1 sets 2 and notifies. A following 95
	    // changes nothing. A later 10 sets 1 again without notifying. A flat device reports -1,
	    // which falls under the below-30 test.
	    if (gUsedDeviceOrientation == 1) {
	    	if (orientation < 30 || orientation > 330) {
	    		gReqScreenOrientation = gUsedDeviceOrientation;
	    	}
	    	
	    	if (orientation > 60 && orientation < 120) { // turn right
	    		if (gReqScreenOrientation != 2) {
	    			gReqScreenOrientation = 2;
					isReoriented = true;
	    		}
	    	} else if (orientation > 240 && orientation < 300) { // turn left
	    		if (gReqScreenOrientation != 0) {
	    			gReqScreenOrientation = 0;
					isReoriented = true;
				}
	    	} else	if (orientation < 30 || orientation > 330) {
	    		gReqScreenOrientation = gUsedDeviceOrientation;
	    	}
	     } else if (gUsedDeviceOrientation == 2) {
	    	 if (orientation > 330 || orientation < 30) { // turn right
	    		 // if not turned ~90 degrees - do the portrait
	    		 if (gReqScreenOrientation != 1) {
	    			 gReqScreenOrientation = 1;
	    			 isReoriented = true;
	    		 }
	    	 } else if (orientation > 150 && orientation < 210) { // turn left
	    		 if (gReqScreenOrientation != 3) {
	    			 gReqScreenOrientation = 3;
	    			 isReoriented = true;
	    		 }
	    	 } else if (orientation > 60 && orientation < 120) {
	    		 gReqScreenOrientation = gUsedDeviceOrientation;
	    	 }
	     } else if (gUsedDeviceOrientation == 3) {
	    	 if (orientation > 60 && orientation < 120) { // turn right
	    		 if (gReqScreenOrientation != 2){
	    			 gReqScreenOrientation = 2;
	    			 isReoriented = true;
	    		 }
	    	 } else if (orientation > 240 && orientation < 300) { // turn left
	    		 if (gReqScreenOrientation != 0) {
	    			 gReqScreenOrientation = 0;
	    			 isReoriented = true;
	    		 }
	    	 } else {
				gReqScreenOrientation = gUsedDeviceOrientation;
			 }
	     } else if (gUsedDeviceOrientation == 0) {
	    	 if (orientation > 240 && orientation < 300) { // turn left
	    		 gReqScreenOrientation = gUsedDeviceOrientation;
	    	 }
	    	 if (orientation > 330 || orientation < 30) { // turn right
		    	 if (gReqScreenOrientation != 1) {
		    		 gReqScreenOrientation = 1;
		    		 isReoriented = true;
		    	 }
	    	 } else if (orientation > 150 && orientation < 210) { // turn left
		    	 if (gReqScreenOrientation != 3) {
		    		 gReqScreenOrientation = 3;
		    		 isReoriented = true;
		    	 }
	    	 } else if (orientation > 240 && orientation < 300) {
				gReqScreenOrientation = gUsedDeviceOrientation;
			 }
	     }
        	
        // Only a change to a new rotated code notifies. The listeners' boolean results are
        // ignored, and null entries are skipped.
        if (isReoriented)
			synchronized(listeners){
				ListIterator<DeviceOrientationListener> iter = listeners.listIterator();
				while (iter.hasNext()){
					DeviceOrientationListener item = iter.next();
					if (item != null)
						item.onOrientationChanged(gReqScreenOrientation);
				}        	 
			}    
	}

    /**
     * Created in the constructor before any add. Adding the same listener twice makes it notified
     * twice.
     */
    private LinkedList<DeviceOrientationListener> listeners = null;
    
	public void addListener(DeviceOrientationListener listener){
		synchronized(listeners){
			listeners.add(listener);
		}
	}
	
	public void removeListener(DeviceOrientationListener listener){
		synchronized(listeners){
			listeners.remove(listener);
		}
	}
	
	public interface DeviceOrientationListener {
		public boolean onOrientationChanged(int orientation);
	}
	
}
