/*
 * Hosts one OverlaySetupViewSmall that fills the group and tracks presses on it inside a window
 * managed through WindowManager. setupLayoutParams builds and stores the window parameters.
 * makeActive and makeInactive change the stored window type and push it with updateViewLayout, so
 * they need those parameters and an attached view. A down inside the view's screen rect, or an
 * outside touch landing inside it, starts a long-press timer; a move past moveSlope or the up
 * cancels it, and the up also destroys the touch button and calls makeInactive.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.views.TouchButton;

public class OverlaySetupWorkspace extends ViewGroup {

    private static final String TAG = "OverlaySetupView";

    protected WindowManager.LayoutParams layoutParams;

    protected int layoutResId;

    /**
     * Static, so every instance shares the value each constructor reads from ViewConfiguration.
     */
    public static int LONG_PRESS_TIMEOUT;

    View mPresentView = null;

    private float touchX = 0;
    private float touchY = 0;
    protected int moveSlope = 1;

    // Button size if no size defined
 	private int mToastSize = 0;

    public void setMinSize(int sz) {
    	mToastSize = sz;
    }

    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
       if (mPresentView != null)
    	   mPresentView.layout(l, t, r, b);
    }    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
          int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
          int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
          if (measuredWidth == 0)
       	   measuredWidth = mToastSize;
          if (measuredHeight == 0)
       	   measuredHeight = mToastSize;
          setMeasuredDimension(measuredWidth, measuredHeight);
          
          if (mPresentView != null)
        	  mPresentView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), 
   				 MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }
 
    protected boolean onTouchDetected(MotionEvent event) {
    	return true;
    }

    public OverlaySetupWorkspace(Context context) {
        super(context);
        
        ViewConfiguration vc = ViewConfiguration.get(context);
        // Twice the scaled scrollbar size, so the drag threshold scales with screen density.
        moveSlope = vc.getScaledScrollBarSize()*2;
        LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
        
        mPresentView = new OverlaySetupViewSmall(context);
        addView(mPresentView);
    }

 	protected int notificationId = 0;
    
    /**
     * Decided at down or at an outside touch, and used by move and up to ignore gestures that
     * began elsewhere.
     */
    private boolean inside = false;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (isInside(this, (int) event.getRawX(), (int) event.getRawY()))
					inside = true;
				else
					inside = false;
				if (onTouchEvent_pressActive(event, inside))
						return true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (onTouchEvent_Move(event, inside))
						return true;
				break;
			case MotionEvent.ACTION_UP:
				if (onTouchEvent_Up(event, inside))
						return true;
				break;
			// Outside touches arrive because of FLAG_WATCH_OUTSIDE_TOUCH; one whose raw point
			// falls inside this view's rect switches to the alert window type and begins a press.
			case MotionEvent.ACTION_OUTSIDE:
				if ((event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) && 
						isInside(this, (int) event.getRawX(), (int) event.getRawY())){
					makeActive();
					inside= true;
					onTouchEvent_pressActive(event, inside);
				}
				else
					inside = false;
				break;
        }
        return false;
    }

    /**
     * The long-press runnable is removed before reposting, so at most one is pending; true is
     * returned whenever inside, even if onTouchDetected refuses.
     */
    private boolean onTouchEvent_pressActive(MotionEvent event, boolean inside) {
    	if (inside) {
	    	touchX = event.getX();
	    	touchY = event.getY();
	    	if (onTouchDetected(event)){
	            mLongClickHandler.removeCallbacks(doLongClick);
	            mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
	    	}
	    	return true;
    	}
    	return false;
    }
    
    private boolean onTouchEvent_Move(MotionEvent event, boolean inside) {
    	if (inside) {
	    	// Compared in view-local coordinates against the down point; once past moveSlope the
	    	// long press is cancelled and, if onTouchDetected refuses, the touch button is
	    	// destroyed.
	    	if ((Math.abs(touchX - event.getX()) > moveSlope)
				  || (Math.abs(touchY - event.getY()) > moveSlope)) {
       			mLongClickHandler.removeCallbacks(doLongClick);
	        	if (!onTouchDetected(event))
	        		TouchButton.get().destroyTouchButton(0);
	        }
	    	return true;
    	}
    	return false;
    }
    
    private boolean onTouchEvent_Up(MotionEvent event, boolean inside) {
    	if (inside) {
	    	// Cancelling first keeps the long press from firing after release.
	    	mLongClickHandler.removeCallbacks(doLongClick);

			touchX = event.getX();
			touchY = event.getY();
			TouchButton.get().destroyTouchButton(0);
			onActionUpOrLongClick(false);
			onTouchDetected(event);
			makeInactive();
			
	    	return true;
    	}
    	return false;
    }
    
    /**
     * Created with no Looper argument, so it posts to the thread that built this view.
     */
    private Handler mLongClickHandler = new Handler();
    private Runnable doLongClick = new Runnable() {
        @Override
        public void run() {
        	onActionUpOrLongClick(true);
        }
    };

    /**
     * Only the long-click path does anything; with false nothing is called.
     */
    private synchronized void onActionUpOrLongClick(boolean isLongClick) {
    	if (isLongClick) {
    			onLongClickDetected();
    	}
    }
 
    /**
     * Empty hook for subclasses, run on the handler's thread when a press lasts
     * LONG_PRESS_TIMEOUT.
     */
    protected void onLongClickDetected() {
    	
    }
    
    public int getGravity() {
       return Gravity.TOP | Gravity.LEFT;
    }
    
    /**
     * Stores the parameters in layoutParams, which makeActive and makeInactive then modify, so
     * this must run first; top-left gravity makes the window's x and y offsets from that corner.
     */
    public WindowManager.LayoutParams setupLayoutParams() {
        layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = getGravity();
        return layoutParams;
    }

	public void makeActive() {
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.updateViewLayout(this, layoutParams);
	}

	public void makeInactive() {
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.updateViewLayout(this, layoutParams);
	}

	protected int getLeftOnScreen() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return location[0];
    }

    protected int getTopOnScreen() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Both edges are inclusive, so a view at x 100 with width 50 accepts 100 through 150.
     */
    protected boolean isInside(View view, int x, int y) {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        x1 = location[0];
        y1 = location[1];
        x2 = x1 + view.getWidth();
        y2 = y1 + view.getHeight();
        if ((x >= x1 && x <= x2) && (y >= y1 && y <= y2))
            return true;
        return false;
    }
}
