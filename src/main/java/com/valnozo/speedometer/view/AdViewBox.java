/*
 * Wraps a banner ad view and a dimming overlay so a parent layout can treat them as one unit,
 * passing each measure, layout and visibility call to both. The constructor always creates the
 * overlay but creates the banner only when the mode is not USE_SENSE. onUpdatePreferences reads
 * the night-mode settings from the current profile's preferences, sets the overlay's fill colour
 * and shows or hides it. After finish both references are null, so the size getters return 0 and
 * the forwarding methods do nothing.
 */
package com.valnozo.speedometer.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.speedometer.LocationValet;
import com.valnozo.speedometer.RefreshHandler;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdViewBox {
	private static String	TAG = "AdViewBox";
	private Context			mContext = null;
	public AdView			mainAdView = null;
	
	LocationValet locationValet				= null;
	public DimView dimView = null;
	
	/** Ad unit ids for the adult and child audiences. */
	private static final String AD_UNIT_ADULT_ID	= "YOUR_ADULT_AD_UNIT_ID";
	private static final String AD_UNIT_CHILD_ID	= "YOUR_CHILD_AD_UNIT_ID";
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	
	public static boolean isAdult = true;
	
	RefreshHandler		handler;
	
	private boolean nightMode = false;
	private float nightColorDim = 0.0f;
	private int clrDim = 0;
	
	public final static int USE_ADMOB = 0;
	public final static int USE_SENSE = 1;
	
	public final int mode;
	
    /**
     * The context is cast to Activity whenever mode is not USE_SENSE, so callers must pass an
     * Activity then. The audience flag is stored in a static field, so each new instance
     * overwrites it for all instances.
     */
    public AdViewBox(Context context, int mode, boolean isAdult) {
		mContext = context;
		dimView = new DimView (context);
		this.mode = mode;
		if(mode == USE_SENSE) {
			Log.d(TAG, "Init MM ads block");
		}
		else {
			if(isAdult) {
				mainAdView = new AdView((Activity) context, AdSize.BANNER, AD_UNIT_ADULT_ID);
			}
			else {
				mainAdView = new AdView((Activity) context, AdSize.BANNER, AD_UNIT_CHILD_ID);
			}
		}

        AdViewBox.isAdult = isAdult;
	}
    
	public void setNightMode(boolean val) {
		onUpdatePreferences();
	}

	public void	onUpdatePreferences() {
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if(pref != null) {
			nightMode = pref.getBoolean("PREF_NIGHT_MODE", false);
			nightColorDim = pref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			// Only the alpha comes from the dim factor; the colour itself is black. With the
			// default 0.4, the alpha is (int)(0.4 * 255) = 102.
			clrDim = Color.argb((int)(nightColorDim*255.0f), 0, 0, 0);
			if(dimView != null)
				dimView.fillColor = clrDim;
		}
		
		// This runs even when no preferences were found, in which case the previously read
		// nightMode decides the overlay's visibility.
		if(dimView != null)
			if(nightMode) {
				dimView.setVisibility(View.VISIBLE);
				dimView.invalidate();
			}
			else
				dimView.setVisibility(View.INVISIBLE);		
	}
	
	protected boolean canFit(int adWidth) {
	    // Converts the width from dp to pixels. For example, 320 dp at a density of 2.0 is 640 px,
	    // which fits only if the screen is at least 640 px wide.
	    int adWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, mContext.getResources().getDisplayMetrics());
	    DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
	    return (metrics.widthPixels >= adWidthPx);
	}
	
	public void layout(int l, int t, int r, int b) {
    	if(mainAdView != null) {
			mainAdView.layout(l, t, r, b);
    	}
		if(dimView != null)
			dimView.layout(l, t, r, b);
	}
	
	public void setVisibility(int val) {
    	if(mainAdView != null) {
			mainAdView.setVisibility(val);
    	}
		// The overlay follows the requested visibility only in night mode; otherwise it stays
		// hidden even if the box is shown.
		if(dimView != null)
			if(nightMode)
				dimView.setVisibility(val);
			else
				dimView.setVisibility(View.INVISIBLE);
	}
	
	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
    	if(mainAdView != null) {
    		mainAdView.measure(widthMeasureSpec, heightMeasureSpec);
    	}
		if(dimView != null)
			dimView.measure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public View getCurrentView() {
		return mainAdView;
	}
	
	/**
	 * The listener is cleared before loading is stopped and the view is destroyed, so no callback
	 * reaches a destroyed view.
	 */
	public void finish() {
		if(mainAdView != null) {
	        mainAdView.setAdListener(null);
	        mainAdView.stopLoading();
	        mainAdView.destroy();
	        mainAdView = null;
		}
		
		if(dimView != null)
			dimView = null;
    }
    
    
    /**
     * In USE_SENSE mode there is no banner, so the box reports a height of zero.
     */
    public int getMeasuredHeight() {
    	if(mainAdView != null)
    		return mainAdView.getMeasuredHeight();
    	else
    		return 0;
    }
    
    public int getMeasuredWidth() {
    	if(mainAdView != null)
    		return mainAdView.getMeasuredWidth();
    	else
    		return 0;
    }
    
    /** Overlay that darkens the ad area in night mode. */
    public static class DimView extends View {
    	public int transparency = 0;
    	public int fillColor = 0;
    	
    	private Paint paint = null;
    	
    	public DimView(Context context) {
			super(context);
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
		}

    	@Override
    	protected void onDraw(Canvas canvas) {
    		// Each draw paints the whole view with the current fillColor. A colour change
    		// therefore appears only after the view is invalidated.
    		paint.setColor(fillColor);
    		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    	}
    	
    }
}
