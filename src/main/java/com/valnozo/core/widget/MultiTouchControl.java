/*
 * A touch surface that mirrors each finger-down and move as a single circular button, slot 0, in
 * the shared TouchButtonManager, then forwards the action and coordinates to an optional
 * TouchActionListener. Real touches use a fixed radius of 50, while dispatchEmulatedEvent lets
 * callers inject events with their own radius. show and hide fade the view in and out over 200 ms,
 * and the animation callback makes it INVISIBLE after a hide.
 */
package com.valnozo.core.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valnozo.core.views.TouchButtonManager;

@SuppressLint("WrongCall")
public class MultiTouchControl extends View implements Animation.AnimationListener {

	public enum Gesture {
		UPDOWN,
		LEFTRIGHT,
		TAP,
		LONGPRESS
	}
	
	public enum ControlMode {
		BRIGHTNESS,
		VOLUME
	}
	
	
	private boolean enabled = true;

	private ControlMode mode = ControlMode.BRIGHTNESS;
	private int radius = 1, lastX = 0, lastY = 0;
	protected Animation showAnimation, hideAnimation;
	
	public MultiTouchControl(Context context) {
		super(context);

		// Fill before and after keeps the animation's alpha applied while it is attached; the
		// listener is this view so onAnimationEnd can finish a hide.
		showAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);		
		showAnimation.setDuration(200);
		showAnimation.setFillAfter(true);
		showAnimation.setFillBefore(true);
		showAnimation.setFillEnabled(true);
		showAnimation.setAnimationListener(this);
		
		hideAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		hideAnimation.setDuration(200);
		hideAnimation.setFillAfter(true);
		hideAnimation.setFillBefore(true);
		hideAnimation.setFillEnabled(true);
		hideAnimation.setAnimationListener(this);	
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	// add UP/DOWN | LEFT/RIGHT | TAP | LONGPRESS action
	public void addTouchAction(Gesture gesture, String name) {
		// Every gesture label goes to button slot 0, the same slot the touch circle uses.
		int index = 0;
		TouchButtonManager.getInstance().addButtonText(index, gesture, name);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Each event is consumed by returning true whatever the listener returns; ACTION_UP only
		// logs and notifies, leaving the circle in place until the next down or hide.
		final int action = event.getAction();
		int x = (int) event.getX(), y = (int) event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Log.d("TouchMulticontrol", "action down");
			emulateDown(x, y, 50);
			break;
		case MotionEvent.ACTION_MOVE:
			Log.d("TouchMulticontrol", "action move");
			emulateMove(x, y, 50);
			break;
		case MotionEvent.ACTION_UP:
			Log.d("TouchMulticontrol", "action up");
			break;
		}
		notifyTouchListener(action, x, y);
	    return true;
	}
	
	
	// dispatches event to the button manager and notifies the touch listener 
	public boolean dispatchEmulatedEvent(int action, int x, int y, int radius) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Log.d("TouchMulticontrol", "emulated down");
			emulateDown(x, y, radius);
			break;
		case MotionEvent.ACTION_MOVE:
			Log.d("TouchMulticontrol", "emulated move");
			emulateMove(x, y, radius);
			break;
		case MotionEvent.ACTION_UP:
			Log.d("TouchMulticontrol", "emulated up");
			break;
		}
		notifyTouchListener(action, x, y);
	    return true;
	}
	
	/**
	 * this.radius keeps the largest radius seen in moves and is never lowered in this class, so
	 * the circle cannot shrink during a drag; drawn size is r + r/4 in integer math, e.g. 50 gives
	 * 62.
	 */
	private void emulateMove(int x, int y, int radius) {
		if (radius > this.radius)
			this.radius = radius; 

		TouchButtonManager.getInstance().updateButton(0, x, y, this.radius + this.radius/4);
	}

	/**
	 * Removing slot 0 before adding keeps at most one circle; the down radius is used as given and
	 * is not stored in this.radius.
	 */
	private void emulateDown(int x, int y, int radius) {
		lastX = x;
		lastY = y;
		
		TouchButtonManager.getInstance().removeButton(0);
		TouchButtonManager.getInstance().addButton(0, x, y, radius+radius/4, null, null, TouchButtonManager.shapeCircle, 0xffffffff, true);
	}


	// listener of touch actions; returns true if the action was processed
	public interface TouchActionListener {
	    boolean onTouchAction(View v, int action, int x, int y);
	}
	
		
	private TouchActionListener touchListener;
	
	
    /**
     * Registers a callback to be invoked on touch actions.
     * 
     * @param onTouchListener The callback to notify.
     */
    public void setOnTouchActionListener(TouchActionListener onTouchListener) {
    	touchListener = onTouchListener;
    }
    
    
    /**
     * Notifies the touch listener if it is set.
     * @param action
     * @param x
     * @param y
     * @return the listener's result, or true if no listener is set
     */
    public boolean notifyTouchListener(int action, int x, int y) {
    	// Defaults to true so callers treat an action as handled when no listener is set.
    	boolean processed = true;
    	if (touchListener != null) {
    		processed = touchListener.onTouchAction(this, action, x, y);
    	}
    	return processed;
    }


	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the hide animation sets INVISIBLE, so once the animation is cleared the view stays
		// hidden rather than reverting to full alpha.
		if (animation == hideAnimation) {
			setVisibility(View.INVISIBLE);
		}
		clearAnimation();
		setAnimation(null);		
	}


	@Override
	public void onAnimationRepeat(Animation animation) {}


	@Override
	public void onAnimationStart(Animation animation) {}
	
	
	public void show() {
		Log.d("TouchMulticontrol", "show");
		startAnimation(showAnimation);		
	}
	
	
	/**
	 * The circle is removed at once, while the view itself fades out.
	 */
	public void hide() {
		startAnimation(hideAnimation);		
		TouchButtonManager.getInstance().removeButton(0);
		Log.d("TouchMulticontrol", "hide");
	}
	
}
