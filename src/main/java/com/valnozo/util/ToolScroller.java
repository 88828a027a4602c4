package com.valnozo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Horizontal pager where each child is a full-width tool; tool n starts at scroll x = n * width.
 */
public class ToolScroller extends LinearLayout {
	
	private static String TAG = "ToolScroller"; 


	/**
	 * The constructor replaces this with twice the scroll bar size.
	 */
	protected int dragThreshold = 5;
	
	protected ToolChangeListener toolChangeListener;
	
	private Context context;
	
	private int touchSlop;
	private int maxFlingVelocity;
	
	private int initialTool = 0;
	private boolean autoSnap = true;

	// The tool that we're going to.  If we are currently scrolling, this
	// will be different from currentTool, otherwise it is -1.
	private int pendingTool = -1; 
	
	private int currentTool;

	private ToastHelper toolMenu = null;

	
	private static final int SCROLL_STATE_IDLE = 1;
	private int scrollState = SCROLL_STATE_IDLE;
	
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private boolean tapPending = false;
	private float lastTouchX;
			

	public boolean drawingCacheEnabled = false;
	public boolean loopEnabled = false;

	
	public ToolScroller(Context context) {
		super(context);
		this.context = context;
		scroller = new Scroller(context);
		currentTool = initialTool;
		
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();        
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        dragThreshold = configuration.getScaledScrollBarSize() * 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// The tracker lives from the first event until ACTION_UP releases it, and is then created
		// again on the next event.
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		
		velocityTracker.addMovement(ev);
		
		final int action = ev.getAction();
        final float x = ev.getX();
		
		boolean consume = false;

        switch (action) {
        case MotionEvent.ACTION_DOWN:
        	// A new touch stops any running snap animation at its current position.
        	if (!scroller.isFinished()){
        		scroller.abortAnimation();
        	}
        	
        	lastTouchX = x;
        	tapPending = true;
        	
        	dispatchTouchToChild(ev);
        	break;
        	
        case MotionEvent.ACTION_MOVE:
        	// scrollState is never changed from idle here, so moves always drag the content.
        	if (scrollState == SCROLL_STATE_IDLE) {
        		// detect swipe and track finger
        		
        		// check X drag
        		int deltaX = (int)(lastTouchX - x);
        		lastTouchX = x;
        		
        		if (deltaX < 0) {
        			// finger moves right, the content moves left
        			// on the left end does nothing
        			if (getScrollX() > 0 ) {
        				// The step is limited so scrollX never goes below 0.
        				scrollBy(Math.max(-getScrollX(), deltaX), 0);
        			}
        		}
        		else if (deltaX > 0) 
        		{
        			// finger moves left, the content moves right
        			// on the right and does nothing
        			final int availableToScroll = getChildAt(getChildCount() - 1).getRight()
                    - getScrollX() - getWidth();
        			if (availableToScroll > 0) {
        				scrollBy(Math.min(availableToScroll, deltaX), 0);
        			}
        		}
        		
        		// a drag beyond the threshold is no longer a tap
        		if (Math.abs(deltaX) > dragThreshold) {
        			// Once past the threshold, the child gets ACTION_CANCEL for the rest of the
        			// gesture instead of the move events.
        			tapPending = false;
        		}
        	}	
        	
        	if (tapPending) {
        		dispatchTouchToChild(ev);
        	}
        	else {
        		ev.setAction(MotionEvent.ACTION_CANCEL);
        		dispatchTouchToChild(ev);
        	}
        	
        	break;
        	
        case MotionEvent.ACTION_CANCEL:
        	dispatchTouchToChild(ev);
        	break;
        	
        case MotionEvent.ACTION_UP:
        	// Recorded before any scroll call so the final event goes to the tool that received
        	// the gesture.
        	final int oldTool = getCurrentTool();

        	if (scrollState == SCROLL_STATE_IDLE) {

        		final VelocityTracker velocityTracker = this.velocityTracker; 
              	// Velocity in pixels per second, capped at the system's maximum fling speed; more
              	// than 500 either way counts as a fling.
              	velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);   
              	
              	int initialVelocity = (int)velocityTracker.getXVelocity();
              	if (initialVelocity > 500 && getCurrentTool() > 0) {
                 // Fling enough to move left
              		scrollToTool(getCurrentTool() - 1);
                   	consume = true;	
                } else if (initialVelocity < -500 && 
                		(getCurrentTool() < getChildCount() - 1 || loopEnabled)) {
                	// Fling enough to move right
                	scrollToTool(getCurrentTool() + 1);
                	consume = true;	
                } 
              	else if (snapToNearest() != getCurrentTool()) {
              		consume = true;	
              	}
          	
        		if (this.velocityTracker != null) {
        			this.velocityTracker.recycle();
        			this.velocityTracker = null;
        		}
        	
        	}
        	
        	if (consume) {
            	// A consumed release reaches the child as a cancel, so it does not act as a tap.
            	ev.setAction(MotionEvent.ACTION_CANCEL);
        	}

        	// If the currentTool hasn't changed, send current event so it can 
        	// handle it.
        	// (If we're switching tools, modify the event to be a cancel and send it)
        	dispatchTouchToChildAt(ev, oldTool);	            
        	break;
        }
		
		// All events are taken here, so children only see what is dispatched by hand.
		return true;
	}

	
	private void dispatchTouchToChild(MotionEvent ev) {
		View child = getChildAt(currentTool);
		if (child != null) {
			child.onTouchEvent(ev);
		}
	}
	
	private void dispatchTouchToChildAt(MotionEvent ev,  int n) {
		View child = getChildAt(n);
		if (child != null) {
			child.onTouchEvent(ev);
		}
	}
	
    /**
     * Scroll smoothly to the given tool.
     *
     * @param whichTool Tool to display
     */
    public void scrollToTool(int whichTool) {
    	if (!scroller.isFinished()){
    		scroller.abortAnimation();
    	}

        // Always scroll the view when this method is called (even if we think
        // we're on the right tool already) because the scroll position might
        // not be quite right - it might be scrolling horizontally.
        enableDrawingCache();
        // The target is limited to existing children.
        whichTool = Math.max(0, Math.min(whichTool, getChildCount() - 1));
        
        final boolean changingTools = whichTool != currentTool;

        pendingTool = whichTool;
        
    	final View newFocus = getFocusedChild();
        // Focus is cleared only when it sits in the tool being left.
        if (newFocus != null && changingTools && newFocus == getChildAt(currentTool)) {
            // The focus is about to leave the tool
        	newFocus.clearFocus();
        }

        if (changingTools) {
        	notifyToolDeselected(currentTool);
        }

        // Distance from the current scroll position to the left edge of the target tool.
        int delta = whichTool * getWidth()  - getScrollX();
        
        scroller.startScroll(getScrollX(), 0, delta, 0);
        invalidate();
        
        // currentTool is updated in computeScroll when the animation ends, not here.
        if (pendingTool != currentTool) {
        	notifyToolSelected(pendingTool);
        }
            
    }
    
    private int snapToNearest () {
		// Rounds to the nearest tool; with width 480 and scrollX 250 this gives (250+240)/480 = 1.
		int roundedNo = (getScrollX() + (getWidth()/2) )/getWidth();
		scrollToTool(roundedNo);
		return roundedNo; 
    }
    
    
    void enableDrawingCache() {
        // Turn on drawing caches for all Tools
        if (drawingCacheEnabled) {
	        final int count = getChildCount();
	        for (int n = 0; n < count; n++) {
	        	final View layout = getChildAt(n);
	            layout.setDrawingCacheEnabled(true);
	            layout.buildDrawingCache(true);
	        }
        }
    }

    void disableDrawingCache() {
        if (drawingCacheEnabled) {
        	int count = getChildCount();
            for (int i = 0; i < count; i++) {
                getChildAt(i).setDrawingCacheEnabled(false);
            }
        }
    }

    
    /**
     * Returns the index of the currently displayed Tool.
     */
    public int getCurrentTool() {
        return currentTool;
    }

    /**
     * Sets the current Tool.
     * @param currentTool the new current Tool, with 0 being the leftmost Tool.
     */
    public void setCurrentTool(int currentTool) {
        // Jumps to the tool with no animation and no listener calls.
        currentTool = Math.max(0, Math.min(currentTool, getChildCount() - 1));
        this.currentTool = currentTool;
        scrollTo(currentTool * getWidth(), 0);
    }

    
	@Override
	public void computeScroll() {
	    if (scroller.computeScrollOffset()) {
	        scrollTo(scroller.getCurrX(), scroller.getCurrY());
	        postInvalidate();
	        
	    } else if (pendingTool != -1) {
            // We are done scrolling to pendingTool
	    	currentTool = Math.max(0, Math.min(pendingTool, getChildCount() - 1));
	    	pendingTool = -1;
            disableDrawingCache();
	    }
	}
	
	
    @Override
    protected void dispatchDraw(Canvas canvas) {
        long drawingTime = getDrawingTime();

        // if there is a pendingTool > then we are scrolling, and we want to display
        // pendingTool rather than currentTool.
        if (pendingTool >= 0 && pendingTool < getChildCount() && 
        		Math.abs(currentTool - pendingTool) == 1) {
        	// When scrolling, we only draw the the 2 tools being scrolled between
        	View currentTool = getChildAt(this.currentTool);
        	drawChild(canvas, currentTool, drawingTime);
            View pendingTool = getChildAt(this.pendingTool);
            drawChild(canvas, pendingTool, drawingTime);
            
        } else {

        	// Draw the children that cover the left or right edge of the
        	// visible area, taking into account the scroll position.
	        int scrollPos = getScrollX();
	
	        final int left = scrollPos;
	        int right = left + getWidth();
	        
	        int count = getChildCount();
	        View child;

	        for (int i = 0; i < count; i++) {
	        	child = getChildAt(i);
	            
	        	int cl = child.getLeft();
	        	int cr = child.getRight(); 
	        
	        	// Draws children that cover the left or right edge of the visible area.
	        	if ((cl <= left && cr > left) 
	            		|| (cl < right && cr > right)) {
	                drawChild(canvas, child, drawingTime);
	            }
	        }
        }
    }

    
	public interface ToolChangeListener {
		public void onToolSelected(ToolScroller scroller, int activeTool);
		public void onToolDeselected(ToolScroller scroller, int oldTool);
	}
	
	public void setOnToolChangeListener(ToolChangeListener newCL) {
		toolChangeListener = newCL;
	}

	private void notifyToolSelected(int actTool) {
		if (toolChangeListener != null) {
			toolChangeListener.onToolSelected(this, actTool);
		}
	}

	private void notifyToolDeselected(int oldTool) {
		if (toolChangeListener != null) {
			toolChangeListener.onToolDeselected(this, oldTool);
		}
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This specifies the dimensions that our children WANT to be.
        // We need to make sure this doesn't exceed our dimensions (which are
        // controlled by our parent).
        int wTools = MeasureSpec.getSize(widthMeasureSpec);
        int hTools = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measure all of the children to match the size of
        // the entire container, so each tool fills the whole view.
        int count = getChildCount();
        for (int n = 0; n < count; n++) {
            View child = getChildAt(n);
            // Each child gets exactly the container's size, whatever it asked for.
            child.measure(MeasureSpec.makeMeasureSpec(wTools, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(hTools, MeasureSpec.EXACTLY));
        }
    }
	
	public void removeAllTools() {
		this.removeAllViews();
	}
	
	
	public void invalidateCurrentTool() {
		
		View activeTool = getChildAt(getCurrentTool());
		
		if (activeTool != null) {
			activeTool.invalidate();
		}
		
	}
	
	 /**
     * Set the menu listener on all tools
     *
     * @param toolMenuListener the new active listener
     */
    public void setOnToolMenuListener(ToolView.ToolMenuListener toolMenuListener) {
		int count = getChildCount();
		for (int n = 0; n < count; n++) {
			((ToolView)getChildAt(n)).setOnToolMenuListener(toolMenuListener);
		}
    }
    

	
}
