/*
 * Pairs a banner AdView with a night dim overlay that share one rectangle, so the workspace
 * measures, lays out and toggles them together. applyPreferences reads night mode and dim strength
 * from the profile preferences, and release tears the ad down. Toolbar boxes create no AdView, so
 * their ad size reads as zero.
 */
package com.valnozo.speedometer.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.SpeedometerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdViewBox{
    private static String TAG = "AdViewBox";

    public static final int AD_BOX_BOTTOM  = 0;
    public static final int AD_BOX_TOOLBAR = 1;

    /**
     * Overwritten by every constructor, so it reflects the last box built.
     */
    public static boolean adultAdsEnabled = true;

    private Context context = null;
     
     public AdView adView = null;
     SpeedometerView speedometer = null;

     public static class NightDimView extends View {
	 public int alpha = 0;
	 public int color = 0;
	 
	 private Paint paint = null;
	 
	 public NightDimView(Context context){
	     super(context);
	     paint = new Paint();
	     paint.setStyle(Paint.Style.FILL);	     
	 }
	 
	
	 @Override
	 protected void onDraw(Canvas canvas) {
	     // Fills the whole view with color, whose alpha carries the dim strength set in
	     // applyPreferences.
	     paint.setColor(color);
	     canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
	 }
     }
     
     public NightDimView dimView = null;
     
     private boolean nightMode = false;
     private float nightDim = 0.0f;
     private int  nightColor = 0;
     

     public final int blockType;
     
     public AdViewBox(Context context, int blockType, boolean showAdultAd){
	 
 	 this.context = context;
 	 dimView = new NightDimView(context);

 	 this.blockType = blockType;

	 if(blockType == AD_BOX_TOOLBAR){
	     Log.d(TAG, "Init additional ads block");
 	 }else{
	     // The context must be an Activity here, or the cast throws.
	     adView = new AdView((Activity)context);

	     adView.setAdSize(AdSize.BANNER);


 		if(showAdultAd)
 		    adView.setAdUnitId("YOUR_AD_UNIT_ID_ADULT");
 		else
 		    adView.setAdUnitId("YOUR_AD_UNIT_ID");

	     // Set an AdListener.
	     adView.setAdListener(new AdListener() {
	         @Override
	         public void onAdLoaded() {

	             Log.d(TAG, "Ad loaded");
	         }

	         @Override
	         public void onAdFailedToLoad(int errorCode) {

	         }
	         
	         @Override
	         public void onAdLeftApplication() {
	        
	         }
	         
	         @Override
	         public void onAdClosed() {
	        
	         }
	         
	         @Override
	         public void onAdOpened() {
	        
	         }
	     });
 	 }// AD_BOX blockType
 	 adultAdsEnabled = showAdultAd;
     }//AdViewBox()

    public void applyPreferences(){
	SharedPreferences pref = ProfileManager.getCurrentPrefs(context);
	if(pref != null){
	    nightMode = pref.getBoolean("PREF_NIGHT_MODE", false);
	    nightDim = pref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
	    // Dim strength maps to the alpha of black: the default 0.4 gives (int) 102.0 = 102.
	    nightColor = Color.argb((int) (nightDim * 255), 0, 0, 0);
	    if(dimView != null)
		dimView.color = nightColor;
	}
	
	// The dim view is shown and redrawn only in night mode; this still runs with no preferences,
	// using the previous values.
	if (dimView != null) {
	    if(nightMode) {
		dimView.setVisibility(View.VISIBLE);
		dimView.invalidate();
	    }else{
		dimView.setVisibility(View.INVISIBLE);
	    }
	}

    }
    public void layoutAds(int left, int top, int right, int bottom){
	if(adView != null){
	    adView.layout(left, top, right, bottom);
	}
	if(dimView != null){
	    dimView.layout(left, top, right, bottom);
	}
    }
    
    /**
     * Outside night mode the dim view stays hidden, whatever visibility is asked for.
     */
    public void setAdVisibility(int visibility){
	if(adView != null)
	    adView.setVisibility(visibility);
	
	if(dimView != null){
	    if(nightMode)
		dimView.setVisibility(visibility);
	    else
		dimView.setVisibility(View.INVISIBLE);
	}
    }
    
    /**
     * Both arguments are MeasureSpecs, passed unchanged to both views.
     */
    public void measureAds(int speedWidth, int speedHeight){
	if(adView != null)
	    adView.measure(speedWidth, speedHeight);
	
	if(dimView != null)
	    dimView.measure(speedWidth, speedHeight);
    }
    
    /**
     * Clears the listener, then pauses and destroys the ad. The dim view is only dropped, so
     * callers remove both views from their parent first.
     */
    public void release() {
	if (adView != null) {
	    Log.d(TAG, "ad finish");
	    adView.setAdListener(null);
	    adView.pause();
	    adView.destroy();
	    adView = null;
	}
	if(dimView != null) {	
	    dimView = null;
	}
    }
    
    /**
     * Returns zero without an AdView, which collapses the ad rectangles that callers compute.
     */
    public int getAdHeight(){
	if(adView != null)
	    return adView.getMeasuredHeight();
	else return 0;
    }

    public int getAdWidth(){
	if(adView != null)
	    return adView.getMeasuredWidth();
	else return 0;
    }

}
