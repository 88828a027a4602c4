/*
 * Abstract custom view for a tool that draws itself in a small or big layout through subclass
 * hooks and turns touches into listener callbacks. In the small layout every touch is consumed: a
 * press gives haptic feedback and a release notifies the touch-action listener. In the big layout,
 * a press accepted by onTouchDetected starts a long-press timer on a Handler. A release before the
 * timer fires dispatches a data-changed event, the timer firing calls onLongClickDetected, and
 * moving beyond moveSlope cancels the timer. An external touch-event listener sees each event
 * first and can take it over. Measurement uses fixed defaults unless the parent constrains the
 * size or a placement size was set.
 */
package com.valnozo.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;

public abstract class UlysseToolView extends View implements ICommandSink {
	public final static int STD_ACTION_TAP 		 	= 1;
	public final static int STD_ACTION_LONG_CLICK 	= 2;

	public final static int VIEW_TYPE_SMALL 		= 0;
	public final static int VIEW_TYPE_BIG 			= 1;
	
	
	protected String TAG = "UlysseToolView";

	private OnDataChangedListener 	mOnDataChangedListener;
	private OnTouchActionListener 	mOnTouchActionListener;
	private OnTouchEventListener	mOnTouchEventListener;
	private OnActionListener 		mActionListener;
	private OnToolMenuListener		mToolMenuListener;
	
	/**
	 * Movement tolerance in pixels before a pending long press is cancelled; the constructor sets
	 * it to twice the scaled scroll bar size.
	 */
	protected int moveSlope = 1;

	/**
	 * Static, so each new instance overwrites it with the system long-press timeout in
	 * milliseconds.
	 */
	public static int LONG_PRESS_TIMEOUT;

	protected int viewType = VIEW_TYPE_SMALL;
	/**
	 * Set by a size switch, so the next onDraw can skip one frame while an attached animation has
	 * not started yet.
	 */
	private boolean lockDraw = false;
	private boolean onPause = true;

    protected boolean isTouchFeedback   = true;

    /**
     * Placement sizes, where -1 means not set; a set value is used only when the measure spec size
     * is 0.
     */
    protected int     mWidth            = -1;
    protected int     mHeight           = -1;

	public UlysseToolView(Context context) {
		super(context);
		mContext = context;
		ViewConfiguration vc = ViewConfiguration.get(context);
		
		moveSlope = vc.getScaledScrollBarSize() * 2;
		LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
	}
	
	public void setBigView(){
		lockDraw = true;
		viewType = VIEW_TYPE_BIG;
	}

	public void setSmallView(){
		lockDraw = true;
		viewType = VIEW_TYPE_SMALL;
	}
	
	public void setPause(boolean value){
		onPause = value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(lockDraw)
		{
			// The lock is cleared before the check, so at most one draw is skipped per size
			// switch.
			lockDraw = false;
			Animation anim = getAnimation();
			if(anim != null && !anim.hasStarted())
				return;
		}

		// Any viewType other than VIEW_TYPE_BIG draws the small view.
		switch(viewType){
			case VIEW_TYPE_BIG:
				drawBigView(canvas);
				break;
			default:
				drawSmallView(canvas);
				break;
		}
	}


	public abstract boolean init(int w, int h, int d, int fh);

	public abstract void unbindDrawables();

	protected abstract void drawBigView(Canvas canvas);
	
	protected abstract void drawSmallView(Canvas canvas);
	
	public abstract boolean prepareAuxButton(UlysseImageButton button);

	protected abstract void generateSmallImage();
	
	protected abstract void generateBigImage();
	
	protected abstract boolean onTouchDetected(MotionEvent me);

	/**
	 * Called when a long click is detected in the big view.
	 */
	protected abstract void onLongClickDetected();

	public abstract void setNightMode(boolean val);
	
	/**
	 * Starts from 72 for small or 480 for big, then takes the spec size under AT_MOST or EXACTLY.
	 * Finally it uses mHeight when the spec size is 0 and a placement height was set. Example:
	 * UNSPECIFIED with size 0 and mHeight 200 gives 200, AT_MOST 300 gives 300, and EXACTLY 0 with
	 * mHeight -1 gives 0.
	 */
	protected int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if(viewType == VIEW_TYPE_SMALL) result = 72;
		else result = 480;
		
		if(specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY){
			result = specSize;
		}
		if(specSize == 0 && mHeight != -1)
			result = mHeight;

		return result;
	}

	
	/**
	 * Same rule as measureHeight, with mWidth as the placement fallback.
	 */
	protected int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		if(viewType == VIEW_TYPE_SMALL) result = 72;
		else result = 480;
		
		if(specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY){
			result = specSize;
		}
		if(specSize == 0 && mWidth != -1)
			result = mWidth;

		return result;
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredHeight = measureHeight(heightMeasureSpec);
		int measuredWidth = measureWidth(widthMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}


	public void setOnTouchActionListener(OnTouchActionListener l){
		mOnTouchActionListener = l;
	}
	
	
	public boolean dispatchOnTouchActionEvent()   {
		if (mOnTouchActionListener != null){
			return mOnTouchActionListener.onTouchAction(this);
		}
        return true;
    }

    public void setOnTouchEventListener(OnTouchEventListener l){
    	mOnTouchEventListener = l;
    }

    /**
     * Returns false when no listener is set, unlike the other dispatchers, so onTouchEvent carries
     * on with its own handling.
     */
    public boolean dispatchOnTouchEvent(MotionEvent event)   {
        if (mOnTouchEventListener != null){
            return mOnTouchEventListener.onTouchEvent(this, event);
        }
        return false;
    }
    
    public void setOnDataChangedListener(OnDataChangedListener l) {
        mOnDataChangedListener = l;
    }

    public boolean dispatchOnDataChangedEvent()   {
		if (mOnDataChangedListener != null){
			return mOnDataChangedListener.onDataChanged(this);  
		}
        return true;
    }
    
    /**
     * Called from the preferences - just do nothing if has no preferences - base behaviour.
     */
    public void onUpdatePreferences(){    	
    }
    
    public void setViewMode(int mode){
    }
    
    public void setPlacementWidth(int val){
    	mWidth = val;
    }

    public void setPlacementHeight(int val){
    	mHeight = val;
    }
	
	private float touchX = 0, touchY = 0;

	private boolean longClickFired = false;
	
	private Handler mLongClickHandler = new Handler();
	
	/**
	 * Runs on the thread that created the view, LONG_PRESS_TIMEOUT ms after an accepted press,
	 * unless it is removed by a release, cancel, large movement or stopTouchAction.
	 */
	private Runnable doLongClick = new Runnable() {
			public void run() {
				onActionUpOrLongClick(true);
			}
		};
	
	
	protected Context mContext;
	
	@Override	
	public boolean onTouchEvent(MotionEvent event) {
		// A listener that consumes the event also cancels any pending long press, so a gesture
		// taken over midway cannot later fire a long click.
		if (dispatchOnTouchEvent(event)) {
			mLongClickHandler.removeCallbacks(doLongClick);
			return true;
		}
		int act = event.getAction();

		if (viewType == VIEW_TYPE_BIG){
			switch(act){

			case MotionEvent.ACTION_DOWN:
				// Only a press the subclass accepts starts tracking. Otherwise the method falls
				// through to return false, and the view then receives no further events from that
				// gesture.
				if(onTouchDetected(event)){
					// Clearing any earlier timer and the fired flag resets state left by a
					// previous gesture.
					mLongClickHandler.removeCallbacks(doLongClick);
					longClickFired = false;
					mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
					touchX = event.getX();
					touchY = event.getY();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				// A release cancels the pending long press and, unless a long press already fired,
				// reports a tap by dispatching a data-changed event.
				mLongClickHandler.removeCallbacks(doLongClick);
				if (!longClickFired)
					onActionUpOrLongClick(false);
				// The subclass still sees the release and decides whether it is consumed.
				return onTouchDetected(event);
			case MotionEvent.ACTION_MOVE:
				// Small jitter within moveSlope of the press point is consumed without reaching
				// the subclass and keeps the long-press timer alive. Larger movement cancels the
				// timer and forwards the event.
				if( (Math.abs(touchX - event.getX()) > moveSlope) || (Math.abs(touchY - event.getY()) > moveSlope)){
					mLongClickHandler.removeCallbacks(doLongClick);
					return onTouchDetected(event);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture drops the timer without reporting a tap or a long click.
				mLongClickHandler.removeCallbacks(doLongClick);
				return onTouchDetected(event);
			default:
				break;
			}
		}
		else if(viewType == VIEW_TYPE_SMALL){
			// Small views react to press and release only; every event is consumed so that the
			// release still arrives.
			if(act == MotionEvent.ACTION_DOWN){
				if(isTouchFeedback)
					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				return true;
			}
			if(act == MotionEvent.ACTION_UP){
				dispatchOnTouchActionEvent();
			}
			return true;
		}
		return false;
	}

	public void stopTouchAction(){
		// Cancels a pending long press without resetting longClickFired, so a later release still
		// skips the tap if a long click already fired.
		mLongClickHandler.removeCallbacks(doLongClick);
	}
	
	/**
	 * A long click marks the gesture so the following release does not also report a tap; a short
	 * release is sent out as a data-changed event.
	 */
	private synchronized void onActionUpOrLongClick(boolean longClick){
		if (longClick) {
			longClickFired = true;
			onLongClickDetected();
		}
		else{
			dispatchOnDataChangedEvent();
		}
	}

	/**
	 * Lays out the view using float coordinates.
	 */
	public void layout(float left, float top, float right,
			float bottom){
		// Casting truncates toward zero, so 10.9 becomes 10 and -0.5 becomes 0.
		layout( (int)left, (int)top, (int)right, (int)bottom);
	}
	
    /**
     * Register a callback to be invoked when action changes in UlysseToolViev component.
     * 
     * @param l
     *            The callback that will run
     */
    public void setOnActionListener(OnActionListener l) {
        mActionListener = l;
    }

    /*
     *  communicate with the parent view
     */
    public boolean dispatchOnActionEvent(int actionId, int tag, int sub, int mode)   {
		// With no listener, the action counts as handled; the data-changed, touch-action and
		// tool-menu dispatchers use the same default.
		if (mActionListener != null){
			return mActionListener.onAction(this, actionId, tag, sub, mode);  
		}
        return true;
    }

    public void freezeView(boolean freeze){
    	
    }

    /** 
     * Register callback to ask for tool local menu
     * @param l
     *              The callback that will run
     */
    public void setOnToolMenuListener(OnToolMenuListener l) {
    	mToolMenuListener = l;
    }

    /** 
     * dispatch tool menu click event
     * @param x, y - screen coordinates of click
     */
    public boolean dispatchOnToolMenu(float x, float y)   {
		if (mToolMenuListener != null){
			return mToolMenuListener.onToolMenu(this, x, y);  
		}
        return true;
    }

    
    /**
     * The defaults describe an empty menu: zero entries, and getMenuItem returns null for any
     * index.
     */
    public int getMenuNumber() { return 0; }
    
    public UlysseMenuItem getMenuItem(int index) {return null;}
    
    @Override
    public void onMenuCommand(int commandId, int parameter) {}
    
	public abstract void activateView(boolean active);


    public interface OnTouchActionListener {
	    /**
	     * Called when click on tool.
	     *
	     */
	    public boolean onTouchAction(UlysseToolView v);
	}

	public interface OnTouchEventListener{
		public boolean onTouchEvent(UlysseToolView v, MotionEvent event);
	}
	
    public interface OnDataChangedListener {
	    /**
	     * Called when the tool view data changed.
	     *
	     */
	    public boolean onDataChanged(UlysseToolView v);
	}

    public interface OnActionListener {
	    public boolean onAction(UlysseToolView v, int actionId, int tag, int sub, int mode);
	}
    
    /**
     * Interface to create local tool menu for the tool
     * @see void setOnToolMenuListener(OnToolMenuListener l)
     */
    public interface OnToolMenuListener {
    	public  boolean onToolMenu(UlysseToolView v, float x, float y);
    }
    

}
