/*
 * Pages horizontally between child views, one tool per page, with snap targets computed as index
 * times the view width and each child measured to the scroller's full size. onTouchEvent drags
 * scrollX with the finger and forwards events to the current child until a single move step
 * exceeds movingThreshold, after which the child gets a cancel. On release, the fling velocity or
 * the nearest page picks a target, and snapToTool starts a Scroller animation. computeScroll steps
 * that animation and, once it ends, commits mNextTool into mCurrentTool. The listener hears
 * onToolLeave and then onToolChange when the snap starts, not when it ends.
 */
package com.valnozo.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class ToolScroller extends LinearLayout {
	private static String TAG = "ToolScroller";

	private static final int INVALID_TOOL = -1;
	private static final int SCROLL_DURATION = 1000;		// 1 sec
	private static final int SNAP_VELOCITY = 500;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

    protected int     movingThreshold = 5;
	private boolean mAllowLongPress;
	
	private Context mContext;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private int mCurrentTool;
	private int mDefaultTool = 0;
	private int mMaximumVelocity;
	private int mTouchSlop;
	private boolean mFirstLayout = true;
	private float mLastMotionX;
	private float mLastMotionY;
	private int mNextTool = INVALID_TOOL;
	
	private ModeToast modeToast = null;
	
	/**
	 * Gates the drag and fling branches in onTouchEvent; no shown code changes it from its initial
	 * value.
	 */
	private int mTouchState = TOUCH_STATE_SCROLLING;
	/**
	 * Set true on each down; cleared by the first move step larger than movingThreshold, after
	 * which the current child receives cancels instead of moves.
	 */
	private boolean bPropagate = false;

	protected OnToolChangeListener mOnToolChangeListener;

    public  boolean useChildCaching = false;

    public  boolean oneStep = false;

	/**
	 * Scroller.computeScrollOffset also advances the scroller's current position, so this check
	 * has that side effect.
	 */
	public boolean isInScroll() { 
		return mScroller.computeScrollOffset();
	}
	
	public ToolScroller(Context context) {
		super(context);
		mContext = context;
		mScroller = new Scroller(context);
		mCurrentTool = mDefaultTool;
		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // Runs after the field initializer, so the initial value of 5 is always replaced here.
        movingThreshold = configuration.getScaledScrollBarSize() * 2;
	}


	private void sendEvent2CurrChild(MotionEvent ev) {
		View v = getChildAt(mCurrentTool);
		if (v != null) {
			v.onTouchEvent(ev);
		}
	}
	
	private void sendEvent2Child(MotionEvent ev, int nChild) {
		View v = getChildAt(nChild);
		if (v != null) {
			v.onTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Obtained lazily on the first event and recycled on up, so each gesture starts with a
		// fresh tracker.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}

		mVelocityTracker.addMovement(ev);
		final int action = ev.getAction();
		final float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }

            // Remember where the motion event started
			mLastMotionX = x;

			bPropagate = true;
            sendEvent2CurrChild (ev);
            break;
		}

		case MotionEvent.ACTION_MOVE: {

			if (mTouchState == TOUCH_STATE_SCROLLING) {
            
            // Positive when the finger moves left, which scrolls the content right; last x 200 and
            // new x 180 give deltaX 20.
            int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;

            if (deltaX < 0) {
				if (getScrollX() > 0) {
					// Clamps so scrollX never goes below 0: with scrollX 10 and deltaX -25, this
					// scrolls by -10.
					scrollBy(Math.max(-getScrollX(), deltaX), 0);
				}} else if (deltaX > 0) {
                    // Space left before the last child's right edge reaches the view's right edge;
                    // with three 480-wide children, right edge 1440, scrollX 900 and width 480,
                    // this is 60, so a deltaX of 100 scrolls only 60.
                    final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - getScrollX() - getWidth();
                    if (availableToScroll > 0) {
                        scrollBy(Math.min(availableToScroll, deltaX), 0);
                    }
                }

                if (Math.abs(deltaX) > movingThreshold) {
	      				bPropagate = false;
	      			}
			}

            if (bPropagate) {
				sendEvent2CurrChild (ev);
            } else {
            	// Rewrites the caller's event in place, so the child sees a cancel and the event
            	// stays a cancel afterwards.
            	ev.setAction(MotionEvent.ACTION_CANCEL);
    			sendEvent2CurrChild (ev);
            }
			break;
		}
		case MotionEvent.ACTION_CANCEL: {   
            sendEvent2CurrChild (ev);
			break;
		}
		case MotionEvent.ACTION_UP: 
		    {      
		    	// The up goes to the tool that was current at release; mCurrentTool only changes
		    	// later, in computeScroll.
		    	int nChild = mCurrentTool;
			
		        boolean toolChange = false;
			if (mTouchState == TOUCH_STATE_SCROLLING) {
		    		
                final VelocityTracker velocityTracker = mVelocityTracker;
				// Units of 1000 give pixels per second, capped at the system maximum fling
				// velocity; positive means the finger moved right, toward the previous tool.
				velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocityX = (int) velocityTracker.getXVelocity();

				if (velocityX > SNAP_VELOCITY && mCurrentTool > 0) {
                    // Fling hard enough to move left
					snapToTool(mCurrentTool - 1);
					toolChange = true;
				} else if (velocityX < -SNAP_VELOCITY
						&& (mCurrentTool < getChildCount() - 1 || oneStep)) {
                    // Fling hard enough to move right
					snapToTool(mCurrentTool + 1);
					toolChange = true;
				} else {
					// The returned index is unclamped, so a result past the last tool also counts
					// as a change here.
					int maxTool = snapToDestination();
					if (maxTool != mCurrentTool)
						toolChange = true;
				}

				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
			} 
		        // When a snap to another page was triggered, the child gets a cancel instead of
		        // the up, so the release does not act as a tap on it.
		        if (toolChange) ev.setAction( MotionEvent.ACTION_CANCEL );
        		sendEvent2Child (ev, nChild);
			
			break;
		}
		}

		return true;

	}

	/**
	 * Scrolls to the given tool, clamped to the range of existing tools.
	 */
	public void snapToTool(int whichTool) {
		if (!mScroller.isFinished()) {      
			mScroller.abortAnimation();
		}

		enableChildrenCache();

		// With no children, the inner min gives -1 and the outer max turns it into 0.
		whichTool = Math.max(0, Math.min(whichTool, getChildCount() - 1));
		boolean changingTools = (whichTool != mCurrentTool);

		// Read by dispatchDraw to draw the two pages involved and by computeScroll to commit the
		// tool once the animation ends.
		mNextTool = whichTool;
		
		// We might need to modify focus now
        View focusedChild = getFocusedChild();
        if (focusedChild != null && changingTools && focusedChild == getChildAt(mCurrentTool)) {
            focusedChild.clearFocus();
        }
		
		if (changingTools) {
			performToolLeave(mCurrentTool);
		}
		
		final int newX = whichTool * getWidth();
		final int delta = newX - getScrollX();

		// Animates from the current scrollX by delta with the Scroller's default duration;
		// invalidate leads to computeScroll calls that apply each step.
		mScroller.startScroll(getScrollX(), 0, delta, 0);
		invalidate();

		// Fires at the start of the snap, while mCurrentTool still holds the old index, so
		// getCurrentTool inside the callback returns the tool being left.
		if (mNextTool != mCurrentTool) {
			performToolChange(mNextTool);
		}
	}

	private int snapToDestination() {
    	
		final int screenWidth = getWidth();
        // Rounds to the nearest page: with width 480, scrollX 250 gives (250+240)/480 = 1, and
        // scrollX 230 gives 0.
        final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;

        snapToTool(whichScreen);

        return whichScreen;
    }

    void enableChildrenCache() {
        // Drawing caches are built for every child only when useChildCaching is set;
        // clearChildrenCache undoes this when the snap ends.
        if (useChildCaching) {
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View layout = (View) getChildAt(i);
                layout.setDrawingCacheEnabled(true);
                layout.buildDrawingCache(true);
            }
        }
    }

    void clearChildrenCache() {
        if (useChildCaching) {
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View layout = (View) getChildAt(i);
                layout.setDrawingCacheEnabled(false);
            }
        }
    }
	
	public boolean isDefaultToolShowing() {
		return mCurrentTool == mDefaultTool;
	}

	/**
	 * Returns the index of the currently displayed tool.
	 * 
	 * @return The index of the currently displayed tool.
	 */
	public int getCurrentTool() {
		return mCurrentTool;
	}

	/**
	 * Sets the current tool.
	 * 
	 * @param currentTool
	 *            The new tool.
	 */
	public void setCurrentTool(int currentTool) {
		mCurrentTool = Math.max(0,
				Math.min(currentTool, getChildCount() - 1));
		// Jumps without animation and without calling the listener.
		scrollTo(mCurrentTool * getWidth(), 0);
	}

	@Override
	public void computeScroll() {
		// While the animation runs, each frame scrolls to its current point and posts another
		// invalidate, so this method keeps being called until the scroller finishes.
		if (mScroller.computeScrollOffset()) {
			int ScrollX = mScroller.getCurrX();
			int ScrollY = mScroller.getCurrY();

			scrollTo(ScrollX, ScrollY);
			postInvalidate();
		} else if (mNextTool != INVALID_TOOL) {
			// Clamped again because the child count may have changed since the snap started;
			// mNextTool is reset so this branch runs once per snap.
			mCurrentTool = Math.max(0,
					Math.min(mNextTool, getChildCount() - 1));
			mNextTool = INVALID_TOOL; 
			clearChildrenCache();  	
		}
	}

    @Override
    protected void dispatchDraw(Canvas canvas) {
    	
        boolean restore = false;
        
        final long drawingTime = getDrawingTime();

		// During a snap between adjacent tools, only those two are drawn; otherwise any child
		// spanning the left or right edge is drawn. For example, scrollX 500 and width 480 show
		// 500..980, so child 1 (480..960) and child 2 (960..1440) are drawn.
		if (mNextTool >= 0 && mNextTool < getChildCount() && Math.abs(mCurrentTool - mNextTool) == 1) {
    		drawChild(canvas, getChildAt(mCurrentTool), drawingTime);
    		drawChild(canvas, getChildAt(mNextTool), drawingTime);
		} else {
			final int scrollPos = this.getScrollX();                          // The left edge of the view.
			final int scrollPosMax = scrollPos + this.getWidth();     // The right edge of the view.

			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View v = getChildAt(i);
				final int childLeft  = v.getLeft();    // Left side of child in view coordinates.
				final int childRight = v.getRight();   // Right side of child in view coordinates.
				if ((childLeft <= scrollPos && childRight > scrollPos) || (childLeft < scrollPosMax && childRight > scrollPosMax)) {
					drawChild(canvas, v, drawingTime);
				}
			}
		}

        if (restore) {
            canvas.restore();
        }    	
    }	
	
	public static interface OnToolChangeListener {
		void onToolChange(ToolScroller scroller, int whichTool);
		void onToolLeave(ToolScroller scroller, int whichTool);
	}

	public void setOnToolChangeListener(OnToolChangeListener listener) {
		this.mOnToolChangeListener = listener;
	}
	
	private void performToolChange(int which) {
		if (mOnToolChangeListener != null) {
			mOnToolChangeListener.onToolChange(this, which);
		}
	}
	
	private void performToolLeave(int which) {
		if (mOnToolChangeListener != null) {
			mOnToolChangeListener.onToolLeave(this, which);
		}
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // The children are then measured again at exactly the scroller's size, overriding what
        // LinearLayout gave them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The children are given the same width and height as the scroller
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
        	View v = getChildAt(i);
            v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));        	
        }
    }

    public void unbindDrawables() {
    	this.removeAllViews();
    }
    
    public void doOneSecUpdate() { 
    	View v = getChildAt(mCurrentTool);
    	if (v != null) {
            v.invalidate();
    	}
    }
    
    public void setOnToolMenuListener(UlysseToolView.OnToolMenuListener l) {
    	int count = getChildCount();
    	for (int i = 0; i < count; i++) {
    		// Every child must be a UlysseToolView, or this cast throws.
    		UlysseToolView v = (UlysseToolView)getChildAt(i);
    		v.setOnToolMenuListener(l);
    	}
    }
}
