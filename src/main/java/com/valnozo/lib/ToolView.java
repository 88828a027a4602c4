package com.valnozo.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Base for tool pages. Subclasses render a big and a small form and set nType to choose the
 * default size.
 */
public abstract class ToolView extends View {

	protected  Context mContext;
	protected int nType = 0;
	public static final int EMPTY_VIEW = 0;
	public static final int SIMPLE_VIEW = 1;
	public static final int DETAILED_VIEW = 2;
	
	/**
	 * Milliseconds.
	 */
	public static final int LONG_PRESS_TIMEOUT = 500; // 0.5s

	protected String TAG = "ToolView";
	
	/**
	 * A value of -1 means unset. Any other value set via setPlacementWidth or setPlacementHeight
	 * overrides the measure spec entirely.
	 */
	protected int mWidth = -1;
	protected int mHeight = -1;
	
	public ToolView(Context context) {
		super(context);
	}
	
	public int getViewType() {
		return nType;
	}
	
	abstract public boolean init (Context context, int val, int x, int y);

	public void setPlacementWidth(int val) {
		mWidth = val;
	}
	
	public void setPlacementHeight(int val) {
		mHeight = val;
	}

	protected abstract void generateBigImage();
	protected abstract void generateSmallImage();

	protected abstract void drawBig(Canvas canvas);
	protected abstract void drawSmall(Canvas canvas);
	
	private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        // Fallback for UNSPECIFIED specs: 480, or 72 for SIMPLE_VIEW. AT_MOST and EXACTLY use the
        // spec size instead, and a placement size beats both.
        result = 480;
        if (nType == SIMPLE_VIEW)
        	result = 72;
        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
        	result = specSize;
        }
        
        if (mHeight != -1)
        	result = mHeight;

        return result;
	}

	private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

    	// Same precedence as measureHeight: placement, then spec size for AT_MOST or EXACTLY, then
    	// 480 or 72 for SIMPLE_VIEW.
    	result = 480;
        if (nType == SIMPLE_VIEW)
        	result = 72;
        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } 
        
        if (mWidth != -1)
        	result = mWidth;
        return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredHeight = measureHeight(heightMeasureSpec);
		int measuredWidth = measureWidth(widthMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}	
	
	public void onUpdatePreferences() {
	}
	
    /**
     * Listener notified when the data of this ToolView changes.
     */
    private OnDataChangedListener mOnDataChangedListener;

    /**
     * Interface definition for a callback to be invoked when a {@link ToolView}'s data changes.
     */
    public interface OnDataChangedListener {
        /**
         * Called when the data of a ToolView has changed.
         * 
         * @param v ToolView in which data has changed.
         * 
         * @return True if the data change event was handled this time (skip the default behavior).
         */
        boolean onDataChanged(ToolView v);
    }
	
    /**
     * Set the listener that will be called when the data changes.
     * 
     * @param l The callback that will run
     */
    public void setOnDataChangedListener(OnDataChangedListener l) {
        mOnDataChangedListener = l;
    }
    
    /**
     * Call this view's OnDataChanged listener, if it is defined.
     */
    public boolean dispatchOnDataChangedEvent() {
        // Returns true when no listener is set, the same as a listener that handled the change.
        if (mOnDataChangedListener != null) {
            return mOnDataChangedListener.onDataChanged(this);
        }
        return true;
    }
    
    /**
     * Listener notified of touch actions on this ToolView.
     */
    private OnTouchActionListener mOnTouchActionListener;

    /**
     * Interface definition for a callback to be invoked on a touch action in a {@link ToolView}.
     */
    public interface OnTouchActionListener {
        /**
         * Called when a touch action happens in a ToolView.
         * 
         * @param v ToolView that was touched.
         * 
         * @return True if the touch action was handled.
         */
        boolean onTouchAction(ToolView v);
    }
	
    /**
     * Set the listener that will be called on a touch action.
     * 
     * @param l The callback that will run
     */
    public void setOnTouchActionListener(OnTouchActionListener l) {
        mOnTouchActionListener = l;
    }    

    /**
     * Call this view's OnTouchAction listener, if it is defined.
     */
    public boolean dispatchOnTouchActionEvent() {
        // Returns true when no listener is set, so callers treat an unobserved touch action as
        // handled.
        if (mOnTouchActionListener != null) {
            return mOnTouchActionListener.onTouchAction(this);
        }
        return true;
    }

}
