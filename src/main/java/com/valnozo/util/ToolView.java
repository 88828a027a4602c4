package com.valnozo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;

/**
 * Custom view to show some widget 
 */
public abstract class ToolView extends View implements SizeListener {

    /**
     * Static, so every instance writes the same value.
     */
    public static int longPressTimeout;

    private ToolMenuListener toolMenuListener;
    private ActionListener actionListener;

    protected String viewTag = "UlysseToolView";
    
    /**
     * Replaced in the constructor by twice the scroll bar size.
     */
    protected int scrollSlop = 1;

    /**
     * viewMode 1 turns on long press detection and sends touches to handleTouch; 0 reports taps;
     * other values ignore touches.
     */
    protected int viewMode = 0; // 0 - static, 1 - updating all pixels 

    private boolean animatePending= false;
    private boolean paused = true;     // are we on pause?

    private TouchActionListener touchActionListener = null;
    private TouchEventListener touchEventListener = null;
    private DataChangedListener dataChangedListener;

    protected boolean hapticEnabled = true;

    protected int placementWidth = -1;
    protected int placementHeight = -1;
    
    protected Context context;
    
    
    public ToolView(Context context) {
        super(context);
        this.context = context;     
        this.scrollSlop = ViewConfiguration.get(context).getScaledScrollBarSize() * 2;
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }
    
    /* switch to animated drawing; the first frame waits for a pending animation to start */
    public void enterAnimationMode() {
    	// The next onDraw draws nothing while an attached animation has not started yet.
    	animatePending = true;
    	viewMode = 1;
    }

    /**
     * Set pause flag to control redraw operations
     * @param newState - new pause state
     */
    public void setPause(boolean newState) {
        paused = newState;
    }
    

    
	@Override
	protected void onDraw(Canvas canvas) {

		if (animatePending) {
	        animatePending = false;
	        Animation ani = this.getAnimation();
	        // Skips this frame only; the flag is already cleared.
	        if (ani != null && !ani.hasStarted()) return;
		}
			
		switch (viewMode) {
		case 1:
			// draw animated frame 
			drawFrame(canvas);
			break;

		default:
			// draw static frame of the view
			drawStatic(canvas);
			break;
		}
	}
    
	protected abstract void drawFrame(Canvas canvas);
	protected abstract void drawStatic(Canvas canvas);
	

    
    protected int resolveHeight(int measureSpec) {
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);
        // Default size used only for UNSPECIFIED: 72 when static, 480 when animated.
        int size = viewMode == 0 ? 72 : 480;
        int result = 0;
        switch (specMode) {
        case MeasureSpec.AT_MOST:
            result = specSize;
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        case MeasureSpec.UNSPECIFIED:
            result = size;
            break;
        }
        
        /* fall back to the placement height when no size is given */
        if (specSize == 0 && placementHeight != -1)
        	result = placementHeight;  
        
        return result;
    }
    
    protected int resolveWidth(int measureSpec) {
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);
        final int size = viewMode == 0 ? 72 : 480;
        int result = 0;
        switch (specMode) {
        case MeasureSpec.AT_MOST:
            result = specSize;
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        case MeasureSpec.UNSPECIFIED:
            result = size;
            break;
        }
        
        /* fall back to the placement width when no size is given */
        if (specSize == 0 && placementWidth != -1)
        	result = placementWidth;  
        
        return result;
    }    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int h = resolveHeight(heightMeasureSpec);
        int w = resolveWidth(widthMeasureSpec); 
        
        setMeasuredDimension(w, h);
    }

    /**
     * Interface definition for a callback to be invoked when a static view is tapped.
     */
    public interface TouchActionListener {
        /**
         * Called when action confirmed by touch
         *
         * @param tv The ToolView that was touched.
         *
         */
        boolean onConfirmTouch (ToolView tv);
    }

    /**
     * Set the touch action listener
     *
     * @param tal the new active listener
     */
    public void setOnTouchActionListener(TouchActionListener tal) {
        touchActionListener = tal;
    }

    /**
     * Notifies the touch action listener; returns true if there is none.
     */
    public boolean confirmTouchAction() {
        // With no listener the action counts as confirmed.
        return touchActionListener != null ? touchActionListener.onConfirmTouch(this) : true;
    }
    
    /** 
     * Interface definition for a callback to be invoked before touch events 
     * are processed by ToolView touch handler.
     */
    public interface TouchEventListener {
        /** 
         * Called when touch event occurs on the view.

         * @param tv The ToolView whose touched.
         * 
         */
        boolean onTouchIntercept (ToolView tv, MotionEvent ev);
    }

    /**
     * Set the touch event listener
     *
     * @param tel the new active listener
     */
    public void setOnTouchEventListener(TouchEventListener tel) {
        touchEventListener = tel;
    }

    /**
     * Passes the event to the touch event listener; returns true if it was handled there.
     */
    public boolean notifyTouchEvent(MotionEvent ev) {
        // With no listener the event is not intercepted.
        return touchEventListener != null ? touchEventListener.onTouchIntercept(this, ev) : false;
    }

    /** 
     * Interface definition for a callback to be invoked when tool data changes.
     */
    public interface DataChangedListener {
        /** 
         * Called when tool has data to save
         *
         * @param tv The ToolView whose tool contains data.
         *
         */
        boolean onDataChanged (ToolView tv);
    }
    
    public void setOnDataChangedListener(DataChangedListener dcl) {
        dataChangedListener = dcl;
    }

    /**
     * Notifies the data changed listener; returns true if there is none.
     */
    public boolean confirmDataChange() {
        // With no listener the change counts as accepted.
        return dataChangedListener != null ? dataChangedListener.onDataChanged(this) : true;
    }

    /**
     * Reset all tool parameters
     */
    public void reset() {
    }
    
    /**
     * Sets new display mode
     */
    public void setViewMode(int newMode) {
        
    }

    
    /**
     * For custom layout
     */
    public void setPlacementWidth(int newWidth) {
    	placementWidth = newWidth;
    }
    /**
     * For custom layout
     */
    public void setPlacementHeight(int newHeight) {
    	placementHeight = newHeight;
    }
    
    
	/**
	 * Handles touches: animated views detect long presses and pass events
	 * to handleTouch, static views report taps to the touch action listener.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		
		// pass this event if it has been already processed
		if (notifyTouchEvent(ev)) {
			// An intercepted event also cancels a pending long press.
			handler.removeCallbacks(longPressRunnable);
			return true;
		}
			
        final int action = ev.getAction();
        
    	if (viewMode == 1) {
    		
            switch (action) {
	            case MotionEvent.ACTION_DOWN:
	            	
	            	// The long press timer only starts when handleTouch accepts the down event;
	            	// otherwise the rest of the gesture is not delivered here.
	            	if (handleTouch(ev)) {
			            handler.removeCallbacks(longPressRunnable);
			            handler.postDelayed(longPressRunnable, (long) longPressTimeout);
						downX = ev.getX();
						downY = ev.getY();
						return true;
	            	}
	            	else {
	            		return false;
	            	}
	            	
	            case MotionEvent.ACTION_UP:
	          		handler.removeCallbacks(longPressRunnable);
					// Releasing before the timeout fires reports a data change instead of a long
					// press.
					handlePressTimeout(false);
					return handleTouch(ev);

	            case MotionEvent.ACTION_MOVE:
	                // Movement beyond scrollSlop in either axis cancels the long press and passes
	                // the move on; smaller moves are swallowed.
	                if (Math.abs(downX-ev.getX()) > scrollSlop || Math.abs(downY-ev.getY()) > scrollSlop )
	                {
	                    // we have moved this view, so we do something
	                    // to indicate it if we want, this code is the same
	                    // as on release
	           			handler.removeCallbacks(longPressRunnable);
						return handleTouch(ev);
	                }
	                return true;
            
	            case MotionEvent.ACTION_CANCEL:
	            	handler.removeCallbacks(longPressRunnable);
		    		return handleTouch(ev);
		    		
		    	default:
		    		break;
            }

    	}
    	else if (viewMode == 0) {
    		
            switch (action) {
	            case MotionEvent.ACTION_DOWN:
	            	if (hapticEnabled) 
	            		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	            	break;
	            case MotionEvent.ACTION_UP:
	            	confirmTouchAction();
	            	break;
	            }
    		// Static views consume every event.
    		return true;
    	}	
    	
        return false;
	}
	
	
    public interface ToolMenuListener {
        /** 
         * Called when the tool asks for its menu at the given position
         *
         * @param tv The ToolView whose menu is requested.
         *
         */
        boolean onToolMenu (ToolView tv, final float x, final float y);
    }

	private float downX = 0;
	private float downY = 0;
	/**
	 * Created at construction, so it posts to the thread that built the view.
	 */
	private Handler handler = new Handler();
	private Runnable longPressRunnable = new Runnable () {
		public void run() {
			handlePressTimeout(true);
		}
	};

	/**
	 * Reached from the timer with true or from ACTION_UP with false.
	 */
	private synchronized void handlePressTimeout(boolean longPress) {
		
		if (longPress) {
			// the press lasted long enough
			onLongPress();
		}
		else {
			// the tool has been released
			   confirmDataChange();
		}
	}
	
	protected abstract boolean handleTouch(MotionEvent ev);
	
	protected abstract void onLongPress();
	
	
    /**
     * Set the active menu listener
     *
     * @param tml the new active listener
     */
    public void setOnToolMenuListener(ToolMenuListener tml) {
        toolMenuListener = tml;
    }

    
    public boolean confirmToolMenu(final float x, final float y) {
        // With no listener the menu request counts as accepted.
        return toolMenuListener != null ? toolMenuListener.onToolMenu(this, x, y) : true;
    }

    /**
     * Determine count of menu items for this tool
     */
    public int getMenuNumber() {
        return 0;
    }

    public IdLabel getMenuItem(int code) {
        return null;
    }

    
    /** 
     * Interface definition for a callback - fo
     * processing action events.
     */
    public interface ActionListener {
        /** 
         * Called if ToolView set callback for actions processing

         * @param tv The ToolView whose touched.
         * @param actionCode selected action
         * @param toolId tool, results of which are displayed
         * @param contentId content type on the display
         * @param mountId mounting point of the data provider
         * 
         */
        boolean onAction (ToolView tv, int actionCode, int toolId, int contentId, int mountId);
    }

    /**
     * Set the action listener
     *
     * @param al the new active listener
     */
    public void setOnActionListener(ActionListener al) {
        actionListener = al;
    }

    public boolean dispatchAction(int actionCode, int toolId, int contentId, int mountId) {
        // With no listener the action counts as handled.
        return actionListener != null ? actionListener.onAction(this, actionCode, toolId, contentId, mountId) : true;
    }


    /**
     * Set the active state
     * @param newState - new active state
     */
    public void setActive(boolean newState) {
    }
    
    public abstract void setNightMode(boolean newState);
    
    public abstract void refresh();
    
    public abstract void setBorderWidth(float newWidth);

	
	@Override
	public void onSizeChanged(int w, int h) {
	}
    
}
