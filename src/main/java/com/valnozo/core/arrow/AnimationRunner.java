/*
 * Drives a frame loop over a list of DashItemView objects. start() checks the step range, notifies
 * the UI listener and each item, then posts a step task on a Handler; every 25 ms the task
 * advances the step, pushes it to each item and reports step/totalSteps to the progress listener.
 * At the end step the task stops rescheduling, clears the running flag and calls finish(), which
 * tells the UI listener and each item to stop. Items must be added before start(), or it reports a
 * stop and returns false.
 */
package com.valnozo.core.arrow;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Animation manager - controls animatables' lifecycle
 *
 */
public class AnimationRunner {

	/**
	 * Used in two roles: the constructor's listener gets onProgress from the step task, while the
	 * separately set UI listener gets onStart and onStop.
	 */
	public static interface AnimationListener {
		public void onStart();
		public void onStop();
		public void onProgress(float progress);
	}

	// current animation step
	private int step = 0;
	// total animation step counts
	private int totalSteps = 0;

	// listener for animation process
	private AnimationListener animationListener = null;

	protected AnimationListener uiListener = null;

	// buffer with animatables
	protected List<DashItemView> animatables = null;

	private AtomicBoolean running = new AtomicBoolean(false);

	/** Handler that posts the animation steps.
	 * 
	 */
	private Handler handler = new Handler();

	// step task 
	private Runnable stepTask = new Runnable() {

		@Override
		public void run() {
			// One step per run: start(0, 40) runs 40 steps, about one second at 25 ms each, and
			// the next run ends the loop.
			if(step < totalSteps) {
				step++;

				// iterate through all animatables
				for(int i = animatables.size() - 1; i >= 0; i--) {
					animatables.get(i).setAnimationStep(step);
				}
				// The end step is the denominator, so start(10, 20) reports 0.55 first, not 0.05.
				animationListener.onProgress((float) step/totalSteps);

				handler.postDelayed(this, 25);
			} else {
				synchronized(running) {
					handler.removeCallbacks(this);
					running.set(false);
					finish();
				}
			}
		}

	};

	public AnimationRunner(AnimationListener listener) {
		animationListener = listener;
	}

	public void setUiListener(AnimationListener listener ) {
		uiListener = listener;
	}

	public void addAnimatable(DashItemView animatable) {

		if(animatables == null) animatables = new ArrayList<DashItemView>();

		if(animatable != null) {
			animatables.add(animatable);
		}
	}

	public void clearAnimatables() {
		if(animatables != null && animatables.size() > 0) {
			for(int i = animatables.size() - 1; i >= 0; i--) {
				animatables.get(i).clearAnimation();
			}
			animatables.clear();
		}
	}

	public boolean isRunning() {
		return running.get();
	}

	/** when start the animatable sequence
	 * 
	 * @param start step to start
	 * @param end step to end
	 */

	public boolean start(int start, int end) {

		if( (start >= end) || 
				(animatables == null) || (animatables.size() <= 0) ||
				animationListener == null) 
		{
			if(uiListener != null) uiListener.onStop();
			return false;
		}

		step = start;
		totalSteps = end;

		if(uiListener != null) uiListener.onStart();

		// iterate through all animatables
		for(int i = animatables.size() - 1; i >= 0; i--) {
			animatables.get(i).startAnimation();
		}

		// If a loop is already running, only step and totalSteps change above and the current task
		// carries on with them; otherwise any stale post is dropped and the first step is queued
		// at once.
		if(!running.getAndSet(true)) {
			handler.removeCallbacks(stepTask);
			handler.postDelayed(stepTask, 0);
		}
		return true;
	}

	public void finish() {
		if(uiListener != null) uiListener.onStop();
		if((animatables == null) || (animatables.size() <= 0)) return;

		for(int i = animatables.size() - 1; i >= 0; i--) {
			animatables.get(i).stopAnimation();
		}
	}
}
