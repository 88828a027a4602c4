/*
 * Drives frame callbacks. After begin, each listener registered with addListener is called on a
 * Handler every animPeriod milliseconds with the current time. A listener that returns false is
 * dropped, and the loop stops by itself once no listener asks for more frames. begin must then be
 * called again for listeners added later.
 */
package com.valnozo.core.widget;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class Animator {
		
	/**
	 * Static, so every Animator uses the period set by the most recently constructed one.
	 */
	private static long animPeriod = 100;
	
	private AtomicBoolean animationRuns = new AtomicBoolean(false);

	/**
	 * List of clients waiting for animation frame event 
	 */
	protected ArrayList<OnAnimationFrameListener> onFrameListeners = new ArrayList<OnAnimationFrameListener>();

	private Handler mHandler = new Handler();

	
	/**
	 * Callback interface for listeners
	 */
	public interface OnAnimationFrameListener {
		
		/**
		 * Cyclic call of animation frame.
		 * 
		 * @param time Current time in milliseconds
		 * @return If method returns FALSE the listener will be removed from the list
		 */
		boolean onAnimationFrame(long time);
	}

	public Animator(long animationPeriod) {
		animPeriod = animationPeriod;
	}

	public synchronized void begin() {
		// getAndSet stops a second begin from posting a second loop while one is already running.
		if (!animationRuns.getAndSet(true)) {
			mHandler.removeCallbacks(doAnimationStep);
			mHandler.postDelayed(doAnimationStep, 0);
		}
	}

	public void stop() {
		synchronized (animationRuns) {
			mHandler.removeCallbacks(doAnimationStep);
			animationRuns.set(false);
		}
	}

	private Runnable doAnimationStep = new Runnable() {

		public void run() {
			final long time = System.currentTimeMillis();
			int size = onFrameListeners.size();
			if (size > 0) {
				boolean stopAnimation = true;
				Iterator<OnAnimationFrameListener> iter = onFrameListeners.iterator();
				while (iter.hasNext()) {
					// Listeners are dropped through the iterator while the list is walked.
					// Listeners should not call addListener or removeListener from inside
					// onAnimationFrame, because that changes the list during the iteration.
					if (iter.next().onAnimationFrame(time)) {
						stopAnimation = false;
					} else
						iter.remove();
				}
				if (stopAnimation) {
					mHandler.removeCallbacks(this);
					animationRuns.set(false);

				} else {
					mHandler.postDelayed(this, animPeriod);
				}
			} else {
				synchronized (animationRuns) {
					mHandler.removeCallbacks(this);
					animationRuns.set(false);
				}
			}
		}
	};

	public void addListener(OnAnimationFrameListener val) {
		onFrameListeners.add(val);
	}

	public void removeListener(OnAnimationFrameListener val) {
		onFrameListeners.remove(val);
	}

}
