/*
 * A full-area view that turns real or emulated touches into a circle drawn by the shared
 * TouchButton in slot 0. A touch down recreates that circle at the touch point, and moves drag it
 * with a radius that only grows. Every action, handled or not, is then passed to the registered
 * OnTouchActionListener. show and hide fade the view in and out, and hiding also removes the
 * circle.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valnozo.core.views.TouchButton;

public class TouchMulticontrol extends View implements Animation.AnimationListener {

	private static final String TAG = "TouchMulticontrol";

	public static final int STD_ACTION_TAP = 1;
	public static final int STD_ACTION_LONG_CLICK = 2;
	
	public enum Mode {
		BRIGHTNESS,
		VOLUME,
	}
	
	public enum Icon {
		UPDOWN,
		LEFTRIGHT,
		TAP,
		LONGPRESS,
	}
	
	private boolean verticalDir = true;
	private Mode mMode = Mode.BRIGHTNESS;
	
	/**
	 * Largest touch radius seen so far; it starts at 1 and a touch down does not reset it, so it
	 * carries over from one gesture to the next.
	 */
	private int touchRad = 1;
	private int startX = 0;
	private int startY = 0;
	
    protected Animation	animShow;
    protected Animation animHide;

    
	public TouchMulticontrol(Context context) {
		super(context);

    	animShow = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
    	animShow.setDuration(200);
    	// The fill flags keep the faded state after each animation ends until onAnimationEnd
    	// clears it.
    	animShow.setFillAfter(true);
    	animShow.setFillBefore(true);
    	animShow.setFillEnabled(true);
    	animShow.setAnimationListener(this);
    	
    	animHide = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
    	animHide.setDuration(200);
    	animHide.setFillAfter(true);
    	animHide.setFillBefore(true);
    	animHide.setFillEnabled(true);
    	animHide.setAnimationListener(this);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    }

    /**
     * Only the mode and direction are stored; the start coordinates passed here are not kept.
     */
    public void setMode(Mode mode, boolean vertical, int startX, int startY) {
    	mMode = mode;
    	verticalDir = vertical;
    }
    
    public void addTextLine(Icon icon, String text) {
    	
		TouchButton.get().addTextLine(0, icon, text);
    }
    
    public void resetTextes() {
    	TouchButton.get().resetTextes(0);
    }
    
    /**
     * Real touches use a fixed radius of 50, while emulated ones pass their own. Returning true
     * keeps the gesture's later events coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	int action = event.getAction();
    	int eventX = (int)event.getX();
    	int eventY = (int)event.getY();
    	
    	switch (action)
    	{
    	case MotionEvent.ACTION_DOWN:
    		Log.d(TAG, "action down");
    		processTouchDown(eventX, eventY, 50);
			
    		break;
    		
    	case MotionEvent.ACTION_MOVE:
    		Log.d(TAG, "action move");
    		
			processTouchMove(eventX, eventY, 50);
    		
    		break;
    		
    	case MotionEvent.ACTION_UP:
    		Log.d(TAG, "action up");
    		break;
    	default:
    	}
    	
    	// Every action, including up and unhandled ones, reaches the listener with the touch
    	// coordinates.
    	dispatchOnActionEvent(action, eventX, eventY);
    	
    	return true;
    }
    
    
    public boolean onEmulatedTouch(int action, int x, int y, int radius) {
    	
    	switch(action) {
    	
    	
    	case MotionEvent.ACTION_DOWN:
    		Log.d(TAG, "emulated down");
    		
    		processTouchDown(x, y, radius);
    		
    		break;
    		
    	case MotionEvent.ACTION_MOVE:
    		Log.d(TAG, "emulated move");
    		
    		processTouchMove(x, y, radius);

    		break;
    		
    	case MotionEvent.ACTION_UP:
    		Log.d(TAG, "emulated up");
    		
    		break;
    	default:
    	}
    	
    	dispatchOnActionEvent(action, x, y);
    	
    	return true;
    }

    private void processTouchMove(int x, int y, int radius) {
    	// keep the largest radius seen so far
    	if (radius > touchRad)
    		touchRad = radius;
    	// The radius is enlarged by a quarter using integer division: 50 gives 50 + 12 = 62.
    	TouchButton.get().moveButton(0, x, y, touchRad + touchRad/4);
    }
    
    private void processTouchDown(int x, int y, int radius) {
    	startX = x;
    	startY = y;
    	// Removing slot 0 first makes each touch down start one fresh circle instead of stacking
    	// buttons.
    	TouchButton.get().destroyTouchButton(0);
		TouchButton.get().addTouchButton(0, 
				x, y, 
				radius/4 + radius, 
				null, null, 
				TouchButton.TYPE_CIRCLE, 
				-1, true);
    }
    

	public void onAnimationEnd(Animation animation) {
		// Only the fade-out ends in INVISIBLE; clearing the animation afterwards stops the fill
		// from holding its last frame.
		if (animation == animHide)
			setVisibility(View.INVISIBLE);
		
		clearAnimation();
		setAnimation(null);
		
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
	

	public void show() {
		Log.d(TAG, "show");
		startAnimation(animShow);
	}
	
	public void hide() {
		startAnimation(animHide);
		// The circle is removed at once, while the fade-out still runs on the view.
		TouchButton.get().destroyTouchButton(0);
		Log.d(TAG, "hide");
	}
	
	public void hideFast() {
		TouchButton.get().destroyTouchButton(0);
		setVisibility(View.INVISIBLE);
		Log.d(TAG, "hideFast");
	}
	
	// Listener for action events
	  private OnTouchActionListener mActionListener;
	  public void setOnTouchActionListener(OnTouchActionListener l) {
	    mActionListener = l;
	  }

	  public interface OnTouchActionListener {
	    boolean onTouchAction(View w, int event, int arg1, int arg2);
	  }


		public boolean dispatchOnActionEvent(int event, int arg1, int arg2) {
		    if (mActionListener != null) {
		        return mActionListener.onTouchAction(this, event, arg1, arg2);
		    }
		    // With no listener registered, the event counts as handled.
		    return true;
		}
	
}
