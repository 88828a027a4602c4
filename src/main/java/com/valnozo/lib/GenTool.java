package com.valnozo.lib;

import android.content.Context;
import android.view.View;

/**
 * This class doesn't implement an overhead of GenToolView.
 * It only references the specific abstractions for tools
 */

public abstract class GenTool
{
	/**
	 * Base for tools that supply simple and detailed views and report data changes through a
	 * listener.
	 */
	public boolean activeState = false;
	
	public void setActive(boolean val)
	{
		activeState = val;
	}
	
	/**
	 * This method activates all necessary settings depending on preference changes
	 */
	public void onUpdatePreferences() {
		// nothing by default
	}
	
	public abstract void setPause(boolean pause);
	
	
	private OnDataChangedListener mOnDataChangedListener = null;
	
	/*
	 * Callback fired when the tool's data changes.
	 */
	public interface OnDataChangedListener {
		boolean onDataChanged(GenTool view);
	}
	
	public void setOnDataChangedListener(OnDataChangedListener l) {
		mOnDataChangedListener = l;	
	}
	
	public boolean dispatchOnDataChangedEvent()
	{
		// With no listener set this reports true, as if the event had been handled.
		return (mOnDataChangedListener != null ? mOnDataChangedListener.onDataChanged(this) : true);
	}
	
	public abstract View createSimpleView(Context context, int placementWidth, int placementHeight);
	
	public abstract View createDetailedView(Context context, int placementWidth, int placementHeight);

}
