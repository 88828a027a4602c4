/*
 * Wraps an AdMob banner together with a DimView overlay that darkens it in night mode. The host
 * forwards measure, layout, visibility and activity lifecycle calls, and each is passed to
 * whichever of the two views exists. In USE_SENSE mode no AdView is created, so the ad calls do
 * nothing and the measured sizes are 0. onUpdatePreferences reads the night flag and the dim level
 * from the current profile's preferences and must run before the overlay gets its colour and
 * visibility.
 */
package com.valnozo.core.map;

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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdViewBox2 {

	private static String TAG = "AdViewBox";
	
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private static final String AD_UNIT_ID_ADULT = "ca-app-pub-0000000000000000/1111111111";	
	
	public static final int USE_ADMOB = 0;
	public static final int USE_SENSE = 1;	
	
    /**
     * Frequently used advertisement sizes.
     */
    private static final int BANNER_AD_HEIGHT = 50;
    private static final int BANNER_AD_WIDTH = 320;
    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int MED_BANNER_HEIGHT = 60;
    private static final int MED_BANNER_WIDTH = 480;
	
    /**
     * Static, so the most recently constructed instance sets it for all; the constructor writes it
     * after choosing the ad unit.
     */
    public static boolean isAdult = true;
    
    private Context mContext = null;
    
	public AdView mainAdView = null;

	public DimView dimView = null;
	
	private boolean nightMode = false;
	private float nightColorDim = 0f;
	private int clrDim = 0;
	
	/**
	 * Any value other than USE_SENSE creates an AdMob banner.
	 */
	public final int mode;

	public AdViewBox2(Context context, int mode, boolean isAdult) {
		
		mContext = context;
		
		dimView = new DimView(context);
		
		if ((this.mode = mode) == USE_SENSE) {
			Log.d(TAG, "Init MM ads block");
		} else {
			// For AdMob
			mainAdView = new AdView((Activity)context);
			mainAdView.setAdSize(AdSize.BANNER);
	        
			// The adult flag picks which ad unit the banner requests.
			if (isAdult)
				mainAdView.setAdUnitId(AD_UNIT_ID_ADULT);
			else
				mainAdView.setAdUnitId(AD_UNIT_ID);			
		
			mainAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLeftApplication() {}

				@Override
				public void onAdClosed() {}
			
				@Override
				public void onAdFailedToLoad(int error) {}
			
				@Override
				public void onAdLoaded() {
					Log.d(TAG, "Ad loaded");
				}
			
				@Override
				public void onAdOpened() {}		
			});
		}
		
        AdViewBox2.isAdult = isAdult;
        
	}
	
	
	public void setNightMode(boolean val) {
		onUpdatePreferences();
	}
	
	public void onUpdatePreferences() {
		
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);  
		
		if (pref != null) {
			nightMode = pref.getBoolean("PREF_NIGHT_MODE", false);
			// The dim level is a 0 to 1 fraction turned into alpha: the default 0.4 gives
			// argb(102, 0, 0, 0), a 40% black overlay.
			nightColorDim = pref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			clrDim = Color.argb((int) (nightColorDim * 255), 0, 0, 0);

			if (dimView != null)
				dimView.fillColor = clrDim;
		}
		
		// Visibility is updated even when no preferences are found, using the last known
		// nightMode.
		if (dimView != null) {
	        if (nightMode) {
	        	dimView.setVisibility(View.VISIBLE);
	        	dimView.invalidate();
	        } else {
	        	dimView.setVisibility(View.INVISIBLE);
	        }
		}
	}
	
	protected boolean canFit(int adWidth) {
		// Converts the ad width from dp to pixels with the screen density and compares it with the
		// screen width, e.g. a 320 dp banner at density 2.0 needs 640 px.
		int adWidthPx = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 
				adWidth, 
				mContext.getResources().getDisplayMetrics());
		
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
	    return metrics.widthPixels >= adWidthPx;
	}

	public void layout(int l, int t, int r, int b) {
		if (mainAdView != null)
			mainAdView.layout(l, t, r, b);
		if (dimView != null)
			dimView.layout(l, t, r, b);
	}

	public void setVisibility(int val) {
		if (mainAdView != null)
			mainAdView.setVisibility(val);
		// The overlay follows the requested visibility only in night mode; otherwise it stays
		// hidden so it never darkens the ad by day.
		if (dimView != null) 
			if (nightMode)
				dimView.setVisibility(val);
			else
				dimView.setVisibility(View.INVISIBLE);
	}

	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mainAdView != null)
			mainAdView.measure(widthMeasureSpec, heightMeasureSpec);
		if (dimView != null)
			dimView.measure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Returns only the ad view, null in USE_SENSE mode; the overlay has to be attached separately.
	 */
	public View getCurrentView() {
		return mainAdView;
	}

	/**
	 * Detaches the listener and drops the overlay reference, so later layout, measure and
	 * preference calls skip the overlay; the AdView itself is released only by onDestroy.
	 */
	public void finish() {
		if (mainAdView != null)
			mainAdView.setAdListener(null);
		if (dimView != null)
			dimView = null;		
	}

	public int getMeasuredHeight() {
		return mainAdView != null ? mainAdView.getMeasuredHeight() : 0;
	}

	public int getMeasuredWidth() {
		return mainAdView != null ? mainAdView.getMeasuredWidth() : 0;
	}

	public void onResume() {
		if (mainAdView != null)
			mainAdView.resume();
	}
	
	public void onPause() {
		if (mainAdView != null)
			mainAdView.pause();
	}
	
	public void onDestroy() {
		if (mainAdView != null)
			mainAdView.destroy();
	}
	
	/**
	 * A full-size rectangle filled with fillColor, which shows nothing until fillColor gets a
	 * nonzero alpha.
	 */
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
			paint.setColor(fillColor);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}
}
