package com.valnozo.util;

import android.content.Context;

public abstract class ToolBase {	

	private DismissListener dismissListener;
	
	public boolean flagZ = false;

	public ToolBase(Context newContext) {
	}


    public boolean usesLocation;
    public boolean usesHeading;	
    public boolean usesDeviceOrientation;	
    public boolean usesOneSecUpdate;	
    public boolean hasCarMode;
    
    
    public void onReset() {
    	
    }
    
    
	/** 
	 * Interface definition for a callback to be invoked before discard
	 * tool.
	 */
	public interface DismissListener {
	    public boolean shouldDismiss (ToolBase tv);
	}


    /**
     * Returns true if the tool can be dismissed at this time
     */
    public boolean canDismiss () {
       	// With no listener, the tool can always be dismissed.
       	return dismissListener != null ? dismissListener.shouldDismiss(this) : true; 
    }


}
