/*
 * Adds to the platform image button a drawable rotation and a pair of show/hide animations.
 * setOrientation rotates the drawable about its center by an angle chosen from the given Surface
 * rotation and switches the scale type to MATRIX. setShowAnimation and setHideAnimation must run
 * before show and hide, which start those stored animations unless the same one is already
 * attached.
 */
package com.valnozo.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.view.Surface;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * 
 * Base class for Ulysse image buttons.
 * It can show and hide buttons using show/hide animations.
 */
public class UlysseImageButton extends ImageButton implements ScreenOrientable {

	protected Animation animShow, animHide;
	private int defOrientation = Surface.ROTATION_0;
	Context mContext;

	public UlysseImageButton(Context context) {
		super(context);
		mContext = context;
	}
	
	private int orientation;

	@Override
	public int setOrientation(int _orientation) {
		orientation = _orientation;
		// rotates the image around its center; relies on the measured size of the view
	    Matrix matrix = this.getImageMatrix();
        matrix.reset();
        // Before the first layout pass these are 0, so the pivot falls on the top-left corner; odd
        // sizes lose half a pixel, e.g. 101 pivots at 50.
        int w = this.getMeasuredWidth();
        int h = this.getMeasuredHeight();
        matrix.preTranslate(-w/2, -h/2);
        if(defOrientation == Surface.ROTATION_0) {
        	// A value outside the four rotations matches no case, so the two translations cancel
        	// and the image is left unrotated.
        	switch(orientation) {
	        	case Surface.ROTATION_0:
	        		break;
	        	case Surface.ROTATION_90:
	                matrix.postRotate(-90);
	        		break;
	        	case Surface.ROTATION_180:
	                matrix.postRotate(180);
	        		break;
	        	case Surface.ROTATION_270:
	                matrix.postRotate(90);
	        		break;
        	}
        } else {
        	switch(orientation) {
	        	case Surface.ROTATION_0:
	                matrix.postRotate(90);
	        		break;
	        	case Surface.ROTATION_90:
	        		break;
	        	case Surface.ROTATION_180:
	                matrix.postRotate(-90);
	        		break;
	        	case Surface.ROTATION_270:
	                matrix.postRotate(180);
	        		break;
        	}
        }
        matrix.postTranslate(w/2, h/2);
        this.setImageMatrix(matrix);
        // ImageView applies the image matrix only in MATRIX scale type, so without this the
        // rotation would not show.
        this.setScaleType(ImageView.ScaleType.MATRIX);
        
		return 0;
	}
	
	public void setShowAnimation(int animationID, long Duration) {
		animShow = AnimationUtils.loadAnimation(mContext, animationID);
		// Fill before and after keep the start and end transformation applied outside the
		// animation's run, so a hidden button stays in its end state.
		animShow.setFillEnabled(true);
		animShow.setFillBefore(true);
		animShow.setFillAfter(true);
		animShow.setDuration(Duration);
	}
	
	public void setHideAnimation(int animationID, long Duration) {
		animHide = AnimationUtils.loadAnimation(mContext, animationID);
		animHide.setFillEnabled(true);
		animHide.setFillBefore(true);
		animHide.setFillAfter(true);
		animHide.setDuration(Duration);
	}
	
	public void show() {
		Animation a = getAnimation();
		// Skips restarting when this animation is already attached, so repeated calls do not jump
		// back to its start.
		if(a != null && a == animShow) {} else {
			clearAnimation();
			startAnimation(animShow);
		}
	}
	
	public void hide() {
		Animation a = getAnimation();
		if(a != null && a == animHide) {} else {
			clearAnimation();
			startAnimation(animHide);
		}
	}

	public Animation getShowAnimation() {
		return animShow;
	}

	public Animation getHideAnimation() {
		return animHide;
	}
	
}
