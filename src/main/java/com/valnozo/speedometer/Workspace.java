/*
 * Extends the speedometer workspace with an ad box and fits it into the measure, layout and
 * teardown passes. mAdBox is shared state guarded by the adViewAccess lock. adViewUpdateMeasures
 * creates the box on demand before measuring it, and the layout methods then place it by its
 * measured size. destroyAd and killAd detach the box, finish it and null the field, so a later
 * measure pass builds a new one. View mode 1 hides the box.
 */
package com.valnozo.speedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.valnozo.core.SpeedometerWorkspaceBase;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.speedometer.view.AdViewBox;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class Workspace extends SpeedometerWorkspaceBase {

	private static String	TAG	= "Workspace";


	public AdViewBox	mAdBox	= null;

	AdView adView = null;

	private Runnable	adRun	= new Runnable() {
									@Override
									public void run() {
										synchronized (adViewAccess) {
										}
									}
								};

	private Handler		adHandler	= new Handler();



	public Workspace(Context context) {
		super(context);
		maxGpsItems = 1;
	}

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxGpsItems = 1;
	}

	public Workspace(Context context, AttributeSet ats, int defaultStyle) {
		super(context, ats, defaultStyle);
		maxGpsItems = 1;
	}

	@Override
	protected void updateLayout() {

		//
		// Layout ALL views
		//
		if (layoutVertical)
			processVerticalLayout();
		else
			processHorizontalLayout();

		// bringChildToFront moves a child to the end of the child list, so later calls draw on
		// top; raising the dim view first keeps it beneath every widget below, and the touch
		// control ends topmost.
		if (mAdBox != null && mAdBox.dimView != null)
			bringChildToFront(mAdBox.dimView);
		
		bringChildToFront(mSpeedometerView);
		bringChildToFront(mCompassView);
		bringChildToFront(mMultiView);
		bringChildToFront(mGpsView);
		bringChildToFront(mBatteryView);
		bringChildToFront(mHexMenu);
		bringChildToFront(mTouchMenu);
		bringChildToFront(mSpeedMenu);
		bringChildToFront(mAlarmMenu);
		bringChildToFront(mAppMenu);
		bringChildToFront(mTouchButtonView);
		bringChildToFront(mTouchControl);
	}

	@Override
	protected void createAddress(final int w, final int h) {
		Log.d(TAG, "Create Ad");

		int adMode = 0;
		boolean adult = true;
    	SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
    	if (pref != null) {
    		// With no profile preferences, adult ads stay enabled by default.
    		adult = pref.getBoolean("PREF_ADULT_ADS", true);
    	}

		synchronized (adViewAccess) {
			mAdBox = new AdViewBox(mContext, adMode, adult);
			if (mAdBox != null) {

				if (mAdBox.mode == 0) {
					// We're in Admob mode
					if (mAdBox.mainAdView != null) {
						
						AdRequest adRequest = new AdRequest();
						// setTesting(false) requests live ads, not test ads.
						adRequest.setTesting(false);
						
						mAdBox.mainAdView.setFocusable(false);
						// The ad view is attached to the workspace before loadAd runs.
						addView(mAdBox.mainAdView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						mAdBox.mainAdView.loadAd(adRequest);
						
					}
				}
		
				// The dim view is sized to fill the whole workspace.
				addView(mAdBox.dimView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				mAdBox.onUpdatePreferences();
			}
		}
	}
	
	@Override
	protected void adViewHorizontalLayout(int adY, int adW, int l) {
		synchronized (adViewAccess) {
			if( viewMode == 1) {
				if (mAdBox != null) {
					// In view mode 1 the box's left edge starts at l + adW, its bottom sits on
					// adY, and it is hidden.
					mAdBox.layout(l + adW, adY - mAdBox.getMeasuredHeight(), l + adW + mAdBox.getMeasuredWidth(), adY);
					mAdBox.setVisibility(View.INVISIBLE);
				}
			} else {
				if (mAdBox != null) {
					// The box is centred on l: a 320-pixel-wide box with l = 400 spans 240 to 560.
					mAdBox.layout(l - mAdBox.getMeasuredWidth()/2, adY - mAdBox.getMeasuredHeight(), mAdBox.getMeasuredWidth()/2 + l, adY);
					mAdBox.setVisibility(View.VISIBLE);
					
					
				}
				// The battery is right-aligned at adW and shows 4/5 of its measured height above
				// adY; integer maths gives a 51-pixel height a top at adY - 40 (204 / 5).
				mBatteryView.layout(adW - mBatteryView.getMeasuredWidth(), adY - mBatteryView.getMeasuredHeight() * 4/5, adW, adY);
				
			}
		}
	}

	@Override
	protected void adViewUpdateMeasures(int workWidth) {
		// Both orientations measure the box the same way. Its height is adressHeight * onePix cut
		// to an int, for example 50 * 1.5 = 75, and both dimensions are EXACTLY.
		if (layoutVertical) {
			synchronized (adViewAccess) {
				if (mAdBox == null)
					createAddress(workWidth, (int) (adressHeight * onePix));
				mAdBox.measure(MeasureSpec.makeMeasureSpec(workWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (adressHeight * onePix), MeasureSpec.EXACTLY));
			}
		} else {
			synchronized (adViewAccess) {
				if (mAdBox == null)
					createAddress(workWidth, (int) (adressHeight * onePix));
				mAdBox.measure(MeasureSpec.makeMeasureSpec(workWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (adressHeight * onePix), MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onSetAddressVisibility (int visibility) {
		if (mAdBox != null)
			mAdBox.setVisibility(visibility);
	}


	@Override
	protected void adViewVerticalLayout(int workHeight, int ww, int centerX) {
		synchronized (adViewAccess) {
			if (mAdBox != null) {
				// The box is centred on centerX with its bottom on workHeight, and the battery
				// sits directly above it, right-aligned at ww, again at 4/5 of its height.
				mAdBox.layout(centerX - mAdBox.getMeasuredWidth()/2, workHeight - mAdBox.getMeasuredHeight(), mAdBox.getMeasuredWidth()/2 + centerX, workHeight);
				mBatteryView.layout(ww - mBatteryView.getMeasuredWidth(), workHeight - mBatteryView.getMeasuredHeight()* 4/5 - mAdBox.getMeasuredHeight(), ww, workHeight- mAdBox.getMeasuredHeight());
			}
		}
	}


	@Override
	protected void updatePreferences() {
		// Base preferences are applied before the ad box reads its own.
		super.updatePreferences();
		
		// update Ad preferences
		if (mAdBox != null && mAdBox.dimView != null)
			mAdBox.onUpdatePreferences();
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		// Once a hide animation finishes while ads are not meant to show, the box is made
		// invisible.
		if (!adVisible) {
			synchronized (adViewAccess) {
				if (mAdBox != null)
					mAdBox.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onFreezeAddressView(boolean freeze) {
	}

	@Override
	protected void onUnbindAddressView() {
		if (mAddressView != null) 
			mAddressView.unbindDrawables();
	}

	@Override
	public synchronized void destroyAd() {
		Log.d(TAG, "Destroy Ads");
		synchronized (adViewAccess) {
			if (adHandler != null) {
				adHandler.removeCallbacks(adRun);
				adHandler = null;
			}
			if (mAdBox != null) {
				detachCurrentAdView();
				mAdBox.finish();
				mAdBox = null;
			}
		}
		if (mTouchButtonView != null) {
			removeView(mTouchButtonView);
			mTouchButtonView = null;
		}
	}
	
	
	@Override
	public void killAd() {
		// Unlike destroyAd, the handler is cancelled only when an ad box exists.
		synchronized (adViewAccess) {
			if (mAdBox != null) {
				Log.d(TAG, "Kill Ads");
				if (adHandler != null) {
					adHandler.removeCallbacks(adRun);
					adHandler = null;
				}
				detachCurrentAdView();
				mAdBox.finish();
				mAdBox = null;
			}
		}
		if (mTouchButtonView != null) {
			removeView(mTouchButtonView);
			mTouchButtonView = null;
		}
	}

	/**
	 * Needs a non-null mAdBox; both callers check it while holding adViewAccess.
	 */
	protected void detachCurrentAdView() {
		if (mAdBox.mode == 0 && mAdBox.mainAdView != null) {
			removeView(mAdBox.mainAdView);
		} 	
	}


	@Override
	public void setViewMode(int viewMode) {
		// The base class runs first so this.viewMode holds the new mode when visibility is chosen.
		super.setViewMode(viewMode);

		int vis = View.VISIBLE;
		if( this.viewMode == 1) 
			vis = View.INVISIBLE;
		
		synchronized (adViewAccess) {
			if (mAdBox != null) 
				mAdBox.setVisibility(vis);
		}
	}
}
