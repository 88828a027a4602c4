/*
 * Holds the armed, acceleration and deceleration flags for a race measurement, plus one optional
 * listener for race-phase events such as start, stop, target speed, plateau and distance. arm()
 * sets the armed flag, and isArmed(), isAcceleration() and isDeceleration() report the three
 * flags. Each private dispatch helper forwards an event to the listener only when one is
 * registered. createView returns null and hasView returns false, so this tool supplies no view.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.valnozo.lib.LocationEx;
import com.valnozo.lib.UlysseTool;

public class RacingTool extends UlysseTool {
	
	Context mContext = null;
		
	private OnStateChangedListener mOnStateChangedListener;
	
	/**
	 * Every callback gets the reporting tool and an event time, so one listener can serve several
	 * tools; the speed and distance callbacks also get the value that triggered them.
	 */
	public interface  OnStateChangedListener {
		void onStartDetected (RacingTool tool, long time); 
		void onStopDetected (RacingTool tool, long time); 
		void onAccelReached (RacingTool tool, float speed, long time);
		void onPlateuDetected (RacingTool tool, float speed, long time, long plateuTime);
		void onDecelReached (RacingTool tool, float speed, long time);
		void onLinearDistancelReached (RacingTool tool, float distance, long time);
		void onDistancelReached (RacingTool tool, float distance, long time);
	}

	public RacingTool(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Only arm() sets this flag and only isArmed() reads it; no method in the class sets it back
	 * to false.
	 */
	private boolean arm = false;
	private boolean acceleration = false;
	private boolean deceleration = false;

	public void onLocation(Location loc) {
	}

 	public void arm() {
 		arm = true;
 	}
 	
 	public void reset() {
 	}
 	
 	public boolean isArmed() {
 		return arm;
 	}
 	
 	public boolean isAcceleration() {
 		return acceleration;
 	}
 	
 	public boolean isDeceleration() {
 		return deceleration;
 	}
 	
    public float getLastAcceleratedSpeed() {
    	return 0;
    }
    
    public boolean isEstimatedDistance() {
    	return false;
    }
    
	/**
	 * Only one listener is kept: a new call replaces the previous one, and passing null stops
	 * event delivery.
	 */
	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mOnStateChangedListener = listener;
	}
	
	/**
	 * Every dispatch helper has the same null check, so an event raised while no listener is
	 * registered is dropped without error.
	 */
	private void dispatchOnStartDetected(long time) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onStartDetected(this, time);
	}
	
	private void dispatchOnStopDetected(long time) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onStopDetected(this, time);
	}
	
	private void dispatchOnAccel(float speed, long time) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onAccelReached(this, speed, time);
	}

	/**
	 * Passes both the event time and the plateau time through unchanged; this class does not
	 * relate the two values.
	 */
	private void dispatchOnPlateu(float speed, long time, long plateuTime) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onPlateuDetected(this, speed, time, plateuTime);
	}

	private void dispatchOnDecel(float speed, long time) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onDecelReached(this, speed, time);
	}

	private void dispatchOnLinearDistance(float distance, long time) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onLinearDistancelReached(this, distance, time);
	}

	private void dispatchOnDistanceReached(float distance, long time) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onDistancelReached(this, distance, time);
	}


	public void setPause(boolean value) {
	}
	
	/**
	 * Returning null here matches hasView() returning false and getView() returning null.
	 */
	public View createView(Context context, int widthBig, int heightBig, int widthSmall, int heightSmall) {
		return null;
	}

	public void destroyView() {
	}
	
	public void attachView(View v) {
	}
	
	public void detachView() {
	}
	
	public boolean hasView() {
		return false;
	}

	public View getView() {
		return null;
	}
	
	public void setLocation(Location loc) {
	}
	 
	public void setHeading(float heading) {
	}
	 
	public void setDeviceOrientation(int orientation) {
	}
	    
	public void oneSecUpdate() {
	}
	    
	public void setCarMode(boolean set) 
	{
	}
    	
	/**
	 * Stored only; this tool has no view to apply the night mode to.
	 */
	private boolean nightMode = false; 
	
	public void setNightMode(boolean night) {
		nightMode = night;
	} 
    
    public void onBeginProfileChange() {
	}    
    
    public void onProfileChanged() {
	}
	
	public void setLocation(LocationEx loc) {
	}
}
