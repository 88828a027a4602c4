/*
 * Fills the tool contract with no behaviour: it creates no view, ignores location, heading,
 * orientation and timer callbacks, and only records the night-mode flag it is given.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.valnozo.lib.LocationEx;
import com.valnozo.lib.UlysseTool;

public class MoveDetectorTool extends UlysseTool {

	public interface IMoveListener {
		public void onMovingDetected(long time);
	}

	private boolean nightMode = false;

	public MoveDetectorTool(Context context) {
		super(context);
	}

	public void setMinimalAcceleration(float acceleration) {
	}

	@Override
	public void setPause(boolean value) {
	}
	
    @Override
    public View createView(Context context, int widthBig, int heightBig, int widthSmall, int heightSmall) {
    	// With no view created, hasView returns false and getView returns null to match.
    	return null;
    }
    
    @Override
    public void destroyView() {
    }
    
    @Override
    public void attachView(View v) {
    }
    
    @Override
    public void detachView() {
    }

    @Override
    public boolean hasView() {
    	return false;
    }

    @Override
    public View getView() {
    	return null;
    }
    
	public void arm() {
	}
	
	/**
	 * The listener is not stored, and the method returns true for any argument, including null.
	 */
	public boolean addOnMovingDetectingListener(IMoveListener l) {
		return true;
	}

	public void removeOnMovingDetectingListener(IMoveListener l) {
	}

	@Override
	public void setLocation(Location loc) {
	}

	@Override
	public void setHeading(float heading) {
	}

	@Override
	public void setLocation(LocationEx loc) {
	}
	
	@Override
	public void setDeviceOrientation(int orientation) {
	}

	@Override
	public void oneSecUpdate() {
	}

	@Override
	public void setCarMode(boolean set) {
	}

	@Override
	public void onBeginProfileChange() {
	}

	@Override
	public void onProfileChanged() {
	}

	@Override
	public void setNightMode(boolean night) {
		this.nightMode = night;
	}
}
