package com.valnozo.lib;

import android.content.Context;
import android.location.Location;
import android.view.View;

/**
 * Base for tools. The uses* and has* flags declare which updates a host should deliver to the
 * tool.
 */
public abstract class UlysseTool{

    private OnDataChangedListener mOnDataChangedListener;

	public boolean usesLocation = false;
	public boolean usesHeading = false;
	public boolean usesOneSecUpdate = false;
	public boolean usesDeviceOrientation = false;
	public boolean hasCarMode = false;
	public boolean activeState = false;
	
	/**
	 * The context is not kept; subclasses store it if they need it.
	 */
	public UlysseTool(Context context){
	}

	public void setActive(boolean val){
		activeState = val;
	}

	
	/**
	 * Both overloads must be implemented; a host can deliver either the platform Location or a
	 * LocationEx.
	 */
	public abstract void setLocation(Location loc);

	public abstract void setLocation(LocationEx loc);

	/*
	 * methods to support for UlysseToolView objects
	 */
	public abstract View getView();
	
	public abstract boolean hasView();
	
	/**
	 * modeH and controlH are passed through to the implementation unchanged.
	 */
	public abstract View createView(Context context, int scrWidth, int scrHeight, int modeH, int controlH);
	
	public abstract void detachView();
	
	public abstract void attachView(View view);

	public abstract void destroyView();
	
	public abstract void onProfileChanged();
	
	public abstract void onBeginProfileChange();
	
	/**
	 * Called once per second when the tool uses one second updates.
	 */
	public abstract void oneSecUpdate();
	
	public void onUpdatePreferences(){
	}
	
	public abstract void setHeading(float heading);

	public abstract void setNightMode(boolean night);
	
	public void saveState(){
	}

	public abstract void setPause(boolean value);
	/**
	 * 
	 * @param o - device orientation
	 */
	public abstract void setDeviceOrientation(int o);

	public abstract void setCarMode(boolean value);
    
    public interface OnDataChangedListener {
	    /**
	     * Called when some tool display changed.
	     *
	     */
	    public boolean onDataChanged(UlysseTool tool);
	}

	
	 /**
     * Register a callback to be invoked when a change happens to a tool.
     * 
     * @param l
     *            The callback that will run
     */
    public void setOnDataChangedListener(OnDataChangedListener l) {
        mOnDataChangedListener = l;
    }

    /**
     * Returns true when no listener is registered, otherwise returns the listener's result.
     */
    public boolean dispatchOnDataChangedEvent()   {
		if (mOnDataChangedListener != null){
			return mOnDataChangedListener.onDataChanged(this);  
		}
        return true;
    }

}
