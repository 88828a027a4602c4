/*
 * Shows queued one-time events one at a time as image buttons inside this stacked view, and
 * retires each on a handler timer. beginEvent starts the first queued event, and doEventProcessing
 * runs every eventDuration after that. Each run retires the current event, reports a failure if it
 * was not clicked, plays its out-animation and starts the next. Retired buttons wait in
 * garbageEvents until they were hit or their out-animation has ended, and only then are removed
 * from the view. A click on the current button marks it hit, reports success and advances the
 * queue at once.
 */
package com.valnozo.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContextButton extends StackedView implements View.OnClickListener, View.OnTouchListener {
	
	private static final String TAG = "ContextButton";
	
	private Context mContext;
	private ContextEvent backEvent = null;
	/**
	 * Time in milliseconds each one-time event stays current before the timer retires it; 5500 by
	 * default.
	 */
	private long eventDuration = 5500;
	
	private LinkedList<ContextEvent> oneTimeEvents = new LinkedList<ContextEvent>();
	private LinkedList<ContextEvent>	garbageEvents = new LinkedList<ContextEvent>();
	
	private AtomicBoolean eventStarted = new AtomicBoolean(false);
	private long eventBeginTime = 0;
	private ContextEvent currEvent = null;
	
	private Handler mEventHandler = new Handler();
	private Runnable doEventProcessing = new Runnable() {
        // Runs on the handler's thread, either after the event timer expires or immediately after
        // a hit.
        public synchronized void run() {
			ContextEvent event = null, gcEvent = null;
			long tm = System.currentTimeMillis();

            if (currEvent != null) synchronized(currEvent){
        	    event = currEvent;                
            }

            // Reports a failure for every event retired here unless it was hit; onClick leaves a
            // hit event as currEvent and reports its success itself.
            if (event != null) {
            	// Locking garbageEvents keeps the retire step and its failure report together.
            	synchronized(garbageEvents) {
            		event.tmBegin = tm;
            		garbageEvents.add(event);
            		if (!event.hit)
            			event.listener.onContextEventFailed(event.id);
            	}
            	
            	if (!event.hit && event.animOut != null)
					event.button.startAnimation(event.animOut);
            }

            // poll yields null when the queue is empty, which clears currEvent and lets beginEvent
            // start the next added event at once.
            synchronized(oneTimeEvents) {
            	event = oneTimeEvents.poll();                
            	currEvent = event;
            }

            
            // Sweeps only from the head and stops at the first retired button that is neither hit
            // nor done animating, so later buttons wait behind it.
            gcEvent = garbageEvents.peek();
            while (gcEvent != null) {
            	if (gcEvent.hit || (gcEvent.animOut != null && gcEvent.animOut.hasEnded())) {
       				removeView(gcEvent.button);
            		garbageEvents.remove();
            		gcEvent = garbageEvents.peek();
            	}
            	else 
            		gcEvent = null;
            }
            
            // With a new current event the timer waits a full eventDuration. With only retired
            // buttons left it checks every 500 ms until they are gone. With neither it stops until
            // beginEvent posts it again.
            if (currEvent != null || garbageEvents.size() != 0) {
            	if (currEvent != null) {                    
            		runEvent(currEvent);                    
            		mEventHandler.postDelayed(this, eventDuration);
            	} else
            		mEventHandler.postDelayed(this, ANIMATION_DURATION);
            }
        }
    };
    
    private static final long ANIMATION_DURATION = 500;
    
	/**
	 * Sentinel animation resource id meaning the button appears or leaves without animation.
	 */
	private static final int NO_ANIMATION = -1;
 
	public ContextButton (Context context){
		super(context);
		mContext = context;
	}
 
	public void addOneTimeEvent(int id, String text, Bitmap img, int _animIn, int _animOut, ContextEventListener listener){
		ContextEvent event = new ContextEvent(this, id, text, img, _animIn, _animOut, listener);
		synchronized(oneTimeEvents){
			oneTimeEvents.add(event);    
		}
		beginEvent();
	}
	
	public void addOneTimeEvent(int id, String text, int img, int _animIn, int _animOut, ContextEventListener listener){
		ContextEvent event = new ContextEvent(this, id, text, img, _animIn, _animOut, listener);
		synchronized(oneTimeEvents){
			oneTimeEvents.add(event);    
		}
		beginEvent();
	}

	public void addOneTimeEvent(int id, String text, Drawable draw, int _animIn, int _animOut, ContextEventListener listener){
		ContextEvent event = new ContextEvent(this, id, text, draw, _animIn, _animOut, listener);
		synchronized(oneTimeEvents){
			oneTimeEvents.add(event);    
		}
		beginEvent();
	}

	/**
	 * The background button is added to the view directly and never goes through the queue or the
	 * timer.
	 */
	public void addBackgroundEvent(int id, String text, int buttonMap, ContextEventListener listener){
		ContextEvent event = new ContextEvent(this, id, text, buttonMap, listener);
		backEvent = event;	
		addView(backEvent.button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Takes effect the next time the timer is posted; a timer already pending keeps its old delay.
	 */
	public void setEventDuration(long msDuration){
		eventDuration = msDuration;
	}
    
	/**
	 * Starts an event only when nothing is current. Otherwise the new event waits in the queue for
	 * the timer. Removing pending callbacks first avoids two timers running at once.
	 */
	private void beginEvent() {
		ContextEvent event = null;
		boolean runEvent = false;
		eventBeginTime = System.currentTimeMillis();
		synchronized (oneTimeEvents){
			if (currEvent == null) {
				event = oneTimeEvents.poll();                
				currEvent = event;
				runEvent = true;                    
			}
		}
		// run event If there is the first from queue
		if (runEvent) {
			runEvent(event);
			mEventHandler.removeCallbacks(doEventProcessing);
			mEventHandler.postDelayed(doEventProcessing, eventDuration);
		}
	}

    /**
     * Both animations are reloaded from their resource ids each run and forced to 500 ms. The
     * in-animation applies its start state before playing and keeps its end state after. The
     * out-animation keeps only its end state, so the button stays in its final animated pose until
     * the sweep removes it.
     */
    private void runEvent(ContextEvent event) {
    	event.tmBegin = System.currentTimeMillis();
		if (NO_ANIMATION != event.animInR){
			event.animIn = AnimationUtils.loadAnimation(mContext, event.animInR);
		} else {
			event.animIn = null;
		}
		
		if (event.animIn != null){
			event.animIn.setFillEnabled(true);
			event.animIn.setFillAfter(true);
			event.animIn.setFillBefore(true);
			event.animIn.setDuration(ANIMATION_DURATION);
		}
	
		if (NO_ANIMATION != event.animOutR){
			event.animOut = AnimationUtils.loadAnimation(mContext, event.animOutR);
		} else {
			event.animOut = null;
		}
		
		if (event.animOut != null){
			event.animOut.setFillEnabled(true);
			event.animOut.setFillAfter(true);
			event.animOut.setFillBefore(false);
			event.animOut.setDuration(ANIMATION_DURATION);
		}
		
		// The click listener is set here, so only queued events react to clicks; background
		// buttons get only the touch listener.
		event.button.setVisibility(VISIBLE);
		event.button.setOnClickListener(this);
		invalidate();
		if (event.animIn != null){
			event.button.startAnimation(event.animIn);
		}
		
		addView(event.button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Only the Drawable constructor sets Animated, and the frame animation starts only when
		// that drawable is an AnimationDrawable.
		if (event.Animated && event.button.getDrawable() instanceof AnimationDrawable){
			AnimationDrawable frameAnimation = (AnimationDrawable) event.button.getDrawable();
			if (frameAnimation != null){
				frameAnimation.start();
			}
		}		
	}
            
	public interface ContextEventListener {
		public boolean onContextEvent(int id);
		public boolean onContextEventFailed(int id);
	}

	/**
	 * One queued or background button, its listener and id, and the animations that move it in and
	 * out. hit is set by onClick and read by the timer.
	 */
	static final class ContextEvent {
		public ImageButton button;
		public int id;
		public String text;
		public Bitmap img;
		public long tmBegin;
		public ContextEventListener listener;
		public boolean Animated;
		public boolean hit;
		
		public Animation animIn;
		private int animInR;
		public Animation animOut;
		private int animOutR;
        
		public ContextEvent (ContextButton context, int _id, String _text, Bitmap _img, int _animIn, int _animOut, ContextEventListener _listener){
			button = new ImageButton(context.mContext);
			if (button != null) {
				button.setImageBitmap(_img);
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setOnTouchListener(context);
			}
			id = _id;
			text = _text;
			img = _img;
			listener = _listener;
			tmBegin = 0;
			Animated = false;
			hit = false;
			animInR = _animIn;
			animOutR = _animOut;
		}

		public ContextEvent (ContextButton context, int _id, String _text, int resId, int _animIn, int _animOut, ContextEventListener _listener){
			button = new ImageButton(context.mContext);
			if (button != null) {
				button.setImageResource(resId);
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setOnTouchListener(context);
			}
			id = _id;
			text = _text;
			img = null;
			listener = _listener;
			tmBegin = 0;
			Animated = false;
			hit = false;
			animInR = _animIn;
			animOutR = _animOut;
		}
		
		/**
		 * Used for the background event, so both animations are NO_ANIMATION.
		 */
		public ContextEvent (ContextButton context, int _id, String _text, int resId, ContextEventListener _listener){
			button = new ImageButton(context.mContext);
			if (button != null) {
				button.setImageResource(resId);
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setOnTouchListener(context);
			}
			id = _id;
			text = _text;
			img = null;
			listener = _listener;
			tmBegin = 0;
			Animated = false;
			hit = false;
			animInR = NO_ANIMATION;
			animOutR = NO_ANIMATION;
		}

		/**
		 * The only constructor that sets Animated, allowing runEvent to start a frame animation.
		 */
		public ContextEvent (ContextButton context, int _id, String _text, Drawable draw, int _animIn, int _animOut, ContextEventListener _listener){
			button = new ImageButton(context.mContext);
			if (button != null) {
				button.setImageDrawable(draw);
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setOnTouchListener(context);
			}
			id = _id;
			text = _text;
			img = null;
			listener = _listener;
			tmBegin = 0;
			Animated = true;
			hit = false;
			animInR = _animIn;
			animOutR = _animOut;
		}
	}

	/**
	 * A click on anything other than the current button leaves the pending timer running.
	 */
	@Override
	public void onClick(View v) {
		// Removing the pending timer and posting it with no delay makes doEventProcessing retire
		// the hit event without a failure report and start the next one.
		ContextEvent event;
		// save processing event if exists
    	if (currEvent != null) {
    	    synchronized(currEvent){
    	    	event = currEvent;
    	    	if (event != null && event.button == v){
    	    		event.hit = true;
    	    	}
    	    }
        } else
        	event = null;
    	
    	// execute action of hit button
    	if (event != null && event.hit) {
    		// Don't finish current event or wait message
    		mEventHandler.removeCallbacks(doEventProcessing);
    		// run next event in queue
    		mEventHandler.postDelayed(doEventProcessing, 0);
			event.listener.onContextEvent(event.id);
    	}		
	}

	/**
	 * Gives haptic feedback on press; returning false lets the click still reach onClick.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
		return false;
	}

}
