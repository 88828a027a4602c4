/*
 * Extends the base workspace with a banner ad block and a night dim overlay placed beside the
 * speed gauge. The ad block is created lazily while the clock is measured. It is then measured,
 * laid out, and shown or hidden from the layout, view-mode and animation hooks. adBox is created,
 * laid out and released under layoutLock. resetTouch and removeDialogView detach and release the
 * block, after which the next measure pass can build a new one.
 */
package com.valnozo.speedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.valnozo.core.Workspace;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.speedometer.ads.AdViewBox;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class WorkspaceAds extends Workspace {

    /**
     * Null until addToolbarLeft builds it, and null again after release, so callers check it
     * before use.
     */
    public AdViewBox adBox = null;

    AdView adView = null;

    private static String TAG2 = "Workspace";

    public WorkspaceAds(Context context) {
        super(context);

        leftAppCount = 1;
    }

    @Override
    protected void layoutChildren() {
        if (portrait) {
            layoutPortrait();
        } else {
            layoutLandscape();
        }//if

        // Bring all layouts to front
        if (adBox != null && adBox.dimView != null)
            bringChildToFront(adBox.dimView);
        // Later calls end on top, so the dim view sits under the gauges and menus, and
        // touchOverlay is drawn above everything.
        bringChildToFront(speedometer);
        bringChildToFront(clockView);
        bringChildToFront(tempGauge);
        bringChildToFront(fuelGauge);
        bringChildToFront(voltageGauge);
        bringChildToFront(commandMenu);
        bringChildToFront(menuOverlay);
        bringChildToFront(menuNav);
        bringChildToFront(menuSpeed);
        bringChildToFront(menuBikers);
        bringChildToFront(dialogView);
        bringChildToFront(touchOverlay);
    }

    @Override
    protected void addToolbarLeft(int w, int h) {
        // no ad is created once the app was stopped from the UI
        try {
            // Returns without an ad when the active profile has STOP_FROM_UI set or reading
            // preferences throws; adBox then stays null and measureClock tries again on its next
            // pass.
            SharedPreferences prefs = ProfileManager.getActivePrefs(activity);
            boolean stopped = (prefs != null) ? prefs.getBoolean("STOP_FROM_UI", false) : false;

            if (stopped)
                return;
        } catch (Exception e) {
            return;
        }
        Log.d(TAG2, "Create Ad");

        // control adult ads visibility
        boolean checkAds = true;
        // Adult ads default to allowed when no current profile preferences exist.
        SharedPreferences pref = ProfileManager.getCurrentPrefs(activity);
        if (pref != null)
            checkAds = pref.getBoolean("PREF_ADULT_ADS", true);

        // Java monitors are reentrant, so the call from measureClock, which already holds
        // layoutLock, does not block here.
        synchronized (layoutLock) {
            adBox = new AdViewBox(activity, AdViewBox.AD_BOX_BOTTOM, checkAds);

            if (adBox != null) {

                // Only bottom boxes own an AdView; for a toolbar box just the dim view is added,
                // after the ad view so it stacks above it.
                if (adBox.blockType == AdViewBox.AD_BOX_BOTTOM) {
                    if (adBox.adView != null) {
                        // Create an ad request.
                        AdRequest adRequest = new AdRequest.Builder().build();

                        adBox.adView.setFocusable(false);
                        // set ad
                        addView(adBox.adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Load ads into Google Mobile Ads SDK.
                        adBox.adView.loadAd(adRequest);
                    }//if (adView)
                }//if (blockType)
                // add dim view
                addView(adBox.dimView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // update parameters
                adBox.applyPreferences();
            }//if (adBox)
        }//synchronized
    }

    @Override
    protected void layoutSpeedGauge(int t, int l, int r) {
        synchronized (layoutLock) {
            if (viewMode == 1) {
                if (adBox != null) {
                    // In view mode 1 the ad starts at x = r + l with its bottom at t and is
                    // hidden; no voltage gauge is placed in this branch.
                    adBox.layoutAds(r + l, t - adBox.getAdHeight(), r + l + adBox.getAdWidth(), t);
                    adBox.setAdVisibility(View.INVISIBLE);
                }

            } else {
                if (adBox != null) {
                    // Otherwise the ad is centred on x = r with its bottom at t: for r = 400,
                    // width 320, height 50 and t = 600 it spans x 240 to 560 and y 550 to 600.
                    adBox.layoutAds(r - adBox.getAdWidth() / 2, t - adBox.getAdHeight(),
                            adBox.getAdWidth() / 2 + r, t);
                    adBox.setAdVisibility(View.VISIBLE);
                }
                // The voltage gauge ends at l and t and gets four fifths of its measured height,
                // so a measured height of 100 gives a top of t - 80.
                voltageGauge.layout(l - voltageGauge.getMeasuredWidth(), t - 4 * voltageGauge.getMeasuredHeight() / 5,
                        l, t);
            }
        }
    }

    @Override
    protected void measureClock(int speedWidth) {
        if (portrait) {
            synchronized (layoutLock) {
                // Creates the ad block on the first measure; if creation is skipped, adBox stays
                // null and measuring is skipped too.
                if (adBox == null)
                    addToolbarLeft(speedWidth, (int) (barHeight * density));

                if (adBox != null) {
                    // The ad and dim view are measured exactly to the speed gauge width and the
                    // density-scaled bar height.
                    adBox.measureAds(
                            MeasureSpec.makeMeasureSpec(speedWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (barHeight * density), MeasureSpec.EXACTLY));
                }
            }
        } else {
            synchronized (layoutLock) {
                if (adBox == null)
                    addToolbarLeft(speedWidth, (int) (itemSize * density));

                if (adBox != null) {
                    // Landscape uses the density-scaled item size as the height instead.
                    adBox.measureAds(
                            MeasureSpec.makeMeasureSpec(speedWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (itemSize * density), MeasureSpec.EXACTLY));
                }
            }
        }
    }

    @Override
    protected void setSpeedGaugeVisibility(int viewMode) {
        // The argument is forwarded unchanged, so it is treated as a View visibility constant.
        if (adBox != null)
            adBox.setAdVisibility(viewMode);
    }

    // ad centered under the gauge, voltage gauge placed above the ad
    @Override
    protected void layoutSpeedGaugeAboveAd(int t, int l, int r) {
        synchronized (layoutLock) {
            if (adBox != null) {
                // Same centred ad rectangle as layoutSpeedGauge; the voltage gauge is lifted by
                // the ad height so it ends on the ad's top edge. Nothing is laid out while adBox
                // is null.
                adBox.layoutAds(r - adBox.getAdWidth() / 2, t - adBox.getAdHeight(), adBox.getAdWidth() / 2 + r, t);

                voltageGauge.layout(l - voltageGauge.getMeasuredWidth(),
                        t - 4 * voltageGauge.getMeasuredHeight() / 5 - adBox.getAdHeight(),
                        l, t - adBox.getAdHeight());
            }
        }
    }

    @Override
    protected void loadPreferences() {
        // Base preferences load first; the dim colour and night visibility are then reapplied only
        // while the dim view still exists.
        super.loadPreferences();
        if (adBox != null) {
            if (adBox.dimView != null)
                adBox.applyPreferences();
        }
    }

    @Override
    protected void refreshSpeedGauge() {
        // Only the music panel's current tool is redrawn.
        if (musicPanel != null)
            musicPanel.invalidateCurrentTool();
    }

    @Override
    protected void processPortrait(boolean isPortrait) {
    }

    @Override
    public void onAnimationEnd(Animation a) {
        // Hides the ad once an animation ends and the animating flag is clear.
        if (!animating) {
            synchronized (layoutLock) {
                if (adBox != null) {
                    adBox.setAdVisibility(View.INVISIBLE);
                }
            }
        }
    }


    // posts nothing itself; only removed from the handler on release
    private Runnable noopTask = new Runnable() {

        @Override
        public void run() {
            synchronized (layoutLock) {

            }
        }
    };

    /**
     * Set to null during cleanup, so later cleanups skip the removeCallbacks step.
     */
    private Handler handler = new Handler();

    @Override
    public synchronized void resetTouch() {
        // also delete the ad block
        Log.d(TAG2, "Destroy Ads");
        // Holds both this object and layoutLock; the views are removed from the layout before
        // release, because release drops the references that showMenuOverlay needs.
        synchronized (layoutLock) {

            if (handler != null) {
                handler.removeCallbacks(noopTask);
                handler = null;
            }

            if (adBox != null) {
                // detach ad view
                showMenuOverlay();
                // release ad resources
                adBox.release();
                adBox = null;
            }
        }
        // The dialog view is removed whether or not an ad block existed.
        if (dialogView != null) {
            removeView(dialogView);
            dialogView = null;
        }
    }

    @Override
    public void removeDialogView() {
        // also delete the ad block
        synchronized (layoutLock) {
            // Unlike resetTouch, the handler is cleared only when an ad block exists.
            if (adBox != null) {
                Log.d(TAG2, "Kill Ads");

                if (handler != null) {
                    handler.removeCallbacks(noopTask);
                    handler = null;
                }
                // detach ad view
                showMenuOverlay();
                // release ad resources
                adBox.release();
                adBox = null;
            }
        }
        if (dialogView != null) {
            removeView(dialogView);
            dialogView = null;
        }
    }

    /**
     * Requires adBox to be non-null, which both callers check first. Removes the ad view (bottom
     * boxes only) and the dim view from this layout without releasing them.
     */
    protected void showMenuOverlay() {

        if (adBox.blockType == AdViewBox.AD_BOX_BOTTOM) {
            if (adBox.adView != null)
                removeView(adBox.adView);
        }

        if (adBox.dimView != null)
            removeView(adBox.dimView);

        return;
    }

    @Override
    public void setViewMode(int mode) {
        // viewMode is read after the base call; mode 1 hides the ad, and any other mode shows it.
        super.setViewMode(mode);
        boolean visible = true;
        if (viewMode == 1)
            visible = false;
        synchronized (layoutLock) {
            if (adBox != null) {
                adBox.setAdVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

}
