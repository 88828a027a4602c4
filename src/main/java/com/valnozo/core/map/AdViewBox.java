/*
 * Pairs an optional AdMob banner with a translucent black overlay view that dims the banner in
 * night mode, and passes each measure, layout, visibility and lifecycle call on to whichever of
 * the two views exists. In mode 1 no banner is created, so the ad calls do nothing and the ad size
 * reads as 0. refreshNightMode must run to load the overlay colour and visibility from the current
 * profile preferences. After that, setAdVisibility shows the overlay only while night mode is on.
 */
package com.valnozo.core.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdViewBox {
    
	private static String TAG = "AdViewBox";
	
	private Context context = null;
	
	public AdView adView = null;
	public DimView dimView = null;
	
	private boolean nightMode = false;
	private float dimAmount = 0;
	private int dimColor = Color.TRANSPARENT;
	
	/**
	 * Mode 1 leaves adView null. Every other value builds a smart banner.
	 */
	public final int mode;
	public static boolean enabled = true;
	
	public AdViewBox(Context ctx, int mode, boolean isHD) {
		context = ctx;
		
		dimView = new DimView(context);
		
		this.mode = mode;
		if (mode == 1) {
			Log.d(TAG, "Init MM ads block");
		} else {
			adView = new AdView((Activity) context);
			adView.setAdSize(AdSize.SMART_BANNER);
			if (isHD) {
			    adView.setAdUnitId("YOUR_AD_UNIT_ID_HD");
			} else {
				adView.setAdUnitId("YOUR_AD_UNIT_ID");
			}

			adView.setAdListener(new AdListener() {
			   @Override
			   public void onAdLoaded() {
			      Log.d(TAG, "Ad loaded");
			   }

			   @Override
			   public void onAdFailedToLoad(int errorCode) {
			   }

			   @Override
			   public void onAdOpened() {
			     // Called when an ad opens an overlay that
			     // covers the screen.
			   }

			   @Override
			   public void onAdLeftApplication() {
			     // Called when the user has left the app.
			   }

			   @Override
			   public void onAdClosed() {
			     // Called when the user is about to return
			     // to the app after tapping on an ad.
			   }
			});
		}
		// This is a static flag, so every new instance overwrites it with its own isHD value.
		AdViewBox.enabled = isHD;
	}
	
	public void refreshNightMode() {
		// If no preferences are returned, the earlier nightMode value is kept and only the
		// visibility is reapplied.
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		if (prefs!=null) {
			nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
			dimAmount = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			// With the default of 0.4, alpha is (int)(0.4 * 255) = 102, which gives black at about
			// 40 percent opacity.
			dimColor = Color.argb((int) (dimAmount * 255), 0, 0, 0);
			if (dimView!=null) {
				dimView.color = dimColor;
			}
		}
		
		if (dimView!=null) {
			if (nightMode) {
				dimView.setVisibility(View.VISIBLE);
				// Invalidating makes onDraw repaint with the colour that was just set.
				dimView.invalidate();
			} else {
				dimView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void layoutAds(int l, int t, int r, int b) {
		if (adView!=null)
			adView.layout(l, t, r, b);
		if (dimView!=null)
			dimView.layout(l, t, r, b);
	}
	
	public void setAdVisibility(int vis) {
		if (adView!=null)
			adView.setVisibility(vis);
		if (dimView!=null) {
			// Outside night mode the overlay stays invisible, even when the ad itself is being
			// shown.
			if (nightMode) {
				dimView.setVisibility(vis);
			} else {
				dimView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void measureAds(int width, int height) {
		if (adView!=null)
			adView.measure(width, height);
		if (dimView!=null)
			dimView.measure(width, height);
	}
	
	public int getAdHeight() {
		// This reads the measured height, so it is only meaningful after measureAds has run.
		return (adView!=null)?adView.getMeasuredHeight():0;
	}
	
	public int getAdWidth() {
		return (adView!=null)?adView.getMeasuredWidth():0;
	}
	
	public void resumeAds() {
		if (adView!=null)
			adView.resume();
	}
	
	public void pauseAds() {
		if (adView!=null)
			adView.pause();
	}
	
	public void destroyAds() {
		if (adView!=null)
			adView.destroy();
	}

	//
	// Dim view
	//
	public static class DimView extends View {

		public int spareValue = 0;
		public int color = Color.TRANSPARENT;
		private Paint paint = null;

		public DimView (Context context) {
			super(context);

			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The colour is read again on every draw, so changing the field and then invalidating
			// is enough to update the view.
			paint.setColor(color);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}
}
