/*
 * Abstract base for tool views that draw in a simple (small) or detailed (big) form, chosen by
 * nType through init. Its measuring takes the size from the layout spec and lets sizes set through
 * the placement setters override it. It holds two optional listeners whose dispatch methods return
 * the listener's answer, or true when none is set.
 */
package com.valnozo.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public abstract class GenToolView extends View
{
	/**
	 * Starts as EMPTY_VIEW until a subclass sets it; in measuring only SIMPLE_VIEW gets the
	 * 72-pixel default, every other type gets 480.
	 */
	protected int nType = EMPTY_VIEW;
	protected String TAG = "SensorView";
	protected Context mContext;
	
	/**
	 * -1 means unset; any other value replaces whatever the layout spec asks for during measuring.
	 */
	protected int mWidth = -1;
	protected int mHeight = -1;
	
	public static final int LONG_PRESS_TIMEOUT = 500;
	
	public static final int SIMPLE_VIEW = 1;
	public static final int DETAILED_VIEW = 2;
	public static final int EMPTY_VIEW = 0;
	
	public abstract boolean init(Context context, int placementWidth, int placementHeight, int nType);
	
	public int getViewType() { return nType; }

	public void setPlacementWidth(int val)
	{
		mWidth = val;
	}
	
	public void setPlacementHeight(int val)
	{
		mHeight = val;
	}
	
	protected abstract void generateBigImage();
	protected abstract void drawBig(Canvas canvas);
	
	protected abstract void generateSmallImage();
	protected abstract void drawSmall(Canvas canvas);
	
	public GenToolView(Context context)
	{
		super(context);
 	}
	
	/**
	 * The spec size wins for AT_MOST and EXACTLY, so the 480 or 72 default survives only
	 * UNSPECIFIED; example: AT_MOST 300 gives 300, but after setPlacementHeight(100) it gives 100.
	 */
	private int measureHeight(int measureSpec) {
	     
		int result = 0;  
	  
		int specMode = MeasureSpec.getMode(measureSpec);  
		int specSize = MeasureSpec.getSize(measureSpec);  
	  
	    int size = 480;
	    if (nType == SIMPLE_VIEW)
	    	size = 72;
	    
	    result = size;
	  
	    if (specMode == MeasureSpec.AT_MOST) {
	    	result = specSize;  
	    } else if (specMode == MeasureSpec.EXACTLY) {  
	    	result = specSize;  
	    }  
	  
	    if (mHeight != -1)
	    	result = mHeight;
	    
	    return result;  
	}
	 
	/**
	 * Same rules as measureHeight, applied to the width spec and mWidth.
	 */
	private int measureWidth(int measureSpec) {
		 
		int result = 0;  
		  
		int specMode = MeasureSpec.getMode(measureSpec);  
		int specSize = MeasureSpec.getSize(measureSpec);  
		  
		int size = 480;
		if (nType == SIMPLE_VIEW)
		    size = 72;
		    
		    result = size;
		  
		if (specMode == MeasureSpec.AT_MOST) {  
			result = specSize;  
		} else if (specMode == MeasureSpec.EXACTLY) {  
			result = specSize;  
		}  
		  
		if (mWidth != -1)
			result = mWidth;
		    
		  return result;  
	}
	 
	@Override  
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
	  
			int mHeight = measureHeight(heightMeasureSpec);  
			int mWidth = measureWidth(widthMeasureSpec);
	  
			setMeasuredDimension(mWidth, mHeight);
	}
	
	private OnTouchActionListener mOnTouchActionListener = null;
	
	/*
	 * Callback fired on a touch action on the view.
	 */
	public interface OnTouchActionListener {
		boolean onTouchAction(GenToolView view);
	}
	
	public void setOnTouchActionListener(OnTouchActionListener l) {
		mOnTouchActionListener = l;	
	}
	
	/**
	 * Returns true when no listener is registered, so callers treat the event as handled.
	 */
	public boolean dispatchOnTouchActionEvent()
	{
		return (mOnTouchActionListener != null ? mOnTouchActionListener.onTouchAction(this) : true);
	}
	
	private OnDataChangedListener mOnDataChangedListener = null;
	
	/*
	 * Callback fired when the view's data changes.
	 */
	public interface OnDataChangedListener {
		boolean onDataChanged(GenToolView view);
	}
	
	public void setOnDataChangedListener(OnDataChangedListener l) {
		mOnDataChangedListener = l;	
	}
	
	public boolean dispatchOnDataChangedEvent()
	{
		return (mOnDataChangedListener != null ? mOnDataChangedListener.onDataChanged(this) : true);
	}
	
	/**
	 * This method activates all necessary settings depending on preference changes
	 */
	public void onUpdatePreferences() {
		// nothing by default
	}

}
