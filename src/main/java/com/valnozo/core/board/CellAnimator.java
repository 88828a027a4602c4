/*
 * Runs a stepped animation over a list of DashItemView on a Handler. startAnimation records the
 * current and target steps, notifies the lifecycle listener and starts each item, then posts
 * doStepChange. Every 25 ms, doStepChange advances one step, passes it to every item and reports
 * currStep/trgStep to the dashboard listener. When the target is reached, it clears the running
 * flag and calls stopAnimation; cancelAnimation removes the pending step instead.
 */
package com.valnozo.core.board;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CellAnimator {
	
	public interface CellAnimatorListener {
		public void onAnimationStarted();
		public void onAnimationCancel();
		public void onAnimationEnded();
		public void doAnimation(float ratio);
	}
	
	private int currStep = 0;
	private int trgStep = 0;
	private static final long animPeriod = 25; //ms

	/**
	 * Receives doAnimation on each step; if it is null, startAnimation refuses to start.
	 */
	private CellAnimatorListener mDashboard = null;
	/**
	 * Only one lifecycle listener is kept; a later addAnimatorListener call replaces it.
	 */
	protected CellAnimatorListener mAnimatorListener = null;
	protected List<DashItemView> mItemList = null;
 	
	private AtomicBoolean animationRuns = new AtomicBoolean(false);
	/**
	 * Bound to the constructing thread's looper, so steps run on that thread.
	 */
	private Handler mHandler = new Handler();
	
	public CellAnimator(CellAnimatorListener appWorkspace) {
		mDashboard = appWorkspace;
	}
	
	public void addAnimatorListener(CellAnimatorListener listener) {
		mAnimatorListener = listener;
	}
	
	/**
	 * Creates the list lazily; null items are ignored.
	 */
	public void addItem(DashItemView item) {
		if (mItemList == null) {
			mItemList = new ArrayList<DashItemView>();
		}
		if (item != null) {
			mItemList.add(item);
		}
	}
	
	public void clearItemAnimations() {
		if (mItemList == null || mItemList.size() <= 0)
			return;
		
		for(int itemIter = mItemList.size() - 1; itemIter >= 0; --itemIter)
			mItemList.get(itemIter).clearAnimation();
			
		// Empties the list, so items must be added again before the next start.
		mItemList.clear();
	}
	
	public boolean isAnimationActive() {
		return animationRuns.get();
	}
	
	public boolean startAnimation(int currStep, int trgStep) {
		
		// A range that doesn't advance, no items, or no dashboard ends the call at once:
		// onAnimationEnded is sent without onAnimationStarted.
		if (currStep >= trgStep || mItemList == null || mItemList.size() <= 0  || mDashboard == null) {
			if (mAnimatorListener != null)
				mAnimatorListener.onAnimationEnded();
			return false;
		}
		
		this.currStep = currStep;
		this.trgStep = trgStep;
		
		if (mAnimatorListener != null) {
			mAnimatorListener.onAnimationStarted();
		}
		
		for (int itemIter = mItemList.size() - 1; itemIter >= 0; --itemIter) {
			mItemList.get(itemIter).startItemAnimation();
		}

		// Posts the stepper only if none is running; otherwise the running one continues with the
		// new range.
		if (!animationRuns.getAndSet(true)) {
			mHandler.removeCallbacks(doStepChange);
			mHandler.postDelayed(doStepChange, 0);
		}
		
		return true;
	}
	
	public void cancelAnimation() {
		
		mHandler.removeCallbacks(doStepChange);
		// Unlike stopAnimation, this sends onAnimationCancel rather than onAnimationEnded.
		animationRuns.set(false);

		if (mAnimatorListener != null ) {
			mAnimatorListener.onAnimationCancel();
		}
		
		if (mItemList == null || mItemList.size() <= 0) {
			return;
		}

		for (int itemIter = mItemList.size() - 1; itemIter >= 0; --itemIter)
			mItemList.get(itemIter).stopItemAnimation();
	}
	
	public void stopAnimation() {
		if (mAnimatorListener != null) {
			mAnimatorListener.onAnimationEnded();
		}
		
		if (mItemList == null || mItemList.size() <= 0) {
			return;
		}
			
		for (int itemIter = mItemList.size() - 1; itemIter >= 0; --itemIter)
			mItemList.get(itemIter).stopItemAnimation();

	}

	private Runnable doStepChange = new Runnable() {
		@Override
		public void run() {
			// Example: start(0, 10) gives ten ticks 25 ms apart with ratios 0.1 to 1.0, and the
			// animation ends on the eleventh.
			if (currStep < trgStep) {
				++currStep;
				for(int itemIter = mItemList.size() - 1; itemIter >=0; --itemIter) {
					mItemList.get(itemIter).setAnimationStep(currStep);
				}
				// notify root view to update and draw itself
				mDashboard.doAnimation((float) currStep / trgStep);
				mHandler.postDelayed(this, animPeriod);
			} else {
				synchronized(animationRuns) {
					mHandler.removeCallbacks(this); // stop animator
					animationRuns.set(false);
					stopAnimation();
				}
			}
		}	
	};
}
