/*
 * Lays out the map screen: a map on top, a speed chart and an optional elevation chart under it,
 * an optional player control, three square zoom buttons over the map's lower-right corner, an
 * optional purchase button, an AdMob banner box and a full-screen help overlay. Callers register
 * the six content views by type through add(). onMeasure then splits the visible height so that
 * the map gets whatever the charts, the player and, in portrait, the banner leave over. onLayout
 * stacks the views using those measured sizes, sets their drawing order and passes each view's
 * rectangle to the help overlay.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import static android.view.ViewGroup.LayoutParams.*;
import android.view.WindowManager;
import android.widget.Button;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

public class MapWorkspace extends ViewGroup {
	/**
	 * Type ids are used as indexes into mViewPos and as the child's view id set in add(), so they
	 * must stay between 0 and LAST_KNOWN_TYPE.
	 */
	public static final int VIEW_MAP = 0;
	public static final int VIEW_SPEED_CHART = 1;
	public static final int VIEW_ELEVATION_CHART = 2;
	public static final int VIEW_ZOOM_IN = 3;
	public static final int VIEW_ZOOM_OUT = 4;
	public static final int VIEW_ZOOM_TRACK = 5;
	
	/**
	 * Highest accepted type id; mViewPos is sized LAST_KNOWN_TYPE+1, and add() rejects any id
	 * above it.
	 */
	private static final int LAST_KNOWN_TYPE = 5;
	
	private static final String TAG = "MapWorkspace";
	
	/**
	 * Fractions of the display's shorter side. For a 480x800 display the constructor gets padding
	 * (int)(480*0.02)=9 and control size (int)(480*0.25)-2*9=102.
	 */
	private static float DEF_CONTROL_RATIO = 0.25f;
	private static float DEF_PADDING_RATIO = 0.02f;
	
	/**
	 * Padding around the visible area; calculatePaddings subtracts it from the full size, and
	 * onLayout offsets views by it.
	 */
	private static int padTop = 0;
	private static int padBottom = 0;
	private static int padLeft = 0;
	private static int padRight = 0;
	
	/**
	 * These are static, so every instance shares them; each measure pass overwrites the full size,
	 * and calculatePaddings derives the visible size from it.
	 */
	private static int mVisibleWidth = 0;
	private static int mVisibleHeight = 0;
	
	private static int mFullWidth = 0;
	private static int mFullHeight = 0;
	
	/**
	 * Edge length of the square zoom buttons and the padding unit; the constructor replaces these
	 * defaults from the display metrics.
	 */
	private static int mControlSize = 20;
	private static int mControlPadding = 4;
	
	/**
	 * Registered content views in insertion order; mViewPos maps each type id to its index in this
	 * list and must be refreshed whenever the list changes.
	 */
	private final ArrayList<ViewHolder> mViews = new ArrayList<ViewHolder>();
	private final int[] mViewPos = new int[LAST_KNOWN_TYPE+1];
	
	/**
	 * Created lazily by onMeasure on non-pro installs and cleared by killAd; measured while
	 * holding adViewAccess.
	 */
	private AdViewBox2 mAdBox = null;
	private final Rect mAdRect = new Rect();
		
	/**
	 * Banner height, multiplied by onePix in onMeasure to get the exact height spec for the ad
	 * box.
	 */
	protected int adHeight = 53;
	protected float onePix = 1.0f;
	
    private final Context mContext;
    // Show Full Screen Help message on the first run
    private boolean mFirstRun = false;
    
    /**
     * Lock held both while onMeasure measures the ad box and while killAd tears it down, so the
     * two cannot interleave.
     */
    protected Object adViewAccess = new Object();
    
    private Button mPurchaseButton = null;
    private HelpView mHelpView = null;
    private PlayerControl mPlayerView = null;
    
	public MapWorkspace(Context context) {
		super(context);
        mContext = context;
		DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
	    
		
		onePix = Utils.getOnePixel (getResources().getDimension(R.dimen.one_pixel_real));
		
		// Sizing uses the shorter display side, so the control size stays the same after rotation.
		int size = Math.min(metrics.widthPixels, metrics.heightPixels);
		mControlPadding = (int)(size*DEF_PADDING_RATIO);
		mControlSize = (int)(size*DEF_CONTROL_RATIO) - 2*mControlPadding;
		
		// The help view is added first and hidden; the first-run check below may show it.
		addHelpView (new HelpView(context));
		
     // Check for first run
        SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext.getApplicationContext());
        if (pref != null) {
        	// The flag defaults to true, so preferences with no stored value count as a first run;
        	// commit writes false synchronously, so the overlay appears only once for these
        	// preferences.
        	mFirstRun = pref.getBoolean("PREF_FIRST_MAP_RUN", true);
            if (mFirstRun) {    	
            	SharedPreferences.Editor edit = pref.edit();
            	edit.putBoolean("PREF_FIRST_MAP_RUN", false);
            	edit.commit();
            	
            	mHelpView.setVisibility(VISIBLE);
            }
        }
	}

	/**
	 * Adds the button as a wrap-content child and shows it; onLayout puts it at the right edge,
	 * centered on the speed chart row, and onMeasure caps its height at the speed chart's height.
	 */
	public void addPurchaseButton (Button button) {
		mPurchaseButton = button;
		addView(mPurchaseButton, new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		mPurchaseButton.setVisibility(VISIBLE);
	}
	
	/**
	 * The constructor calls this, so mHelpView is set before any measure or layout pass.
	 */
	public void addHelpView (HelpView view) {
		mHelpView = view;
		addView(mHelpView, new ViewGroup.LayoutParams(FILL_PARENT, FILL_PARENT));
		mHelpView.setVisibility(INVISIBLE);
	}
	
	/**
	 * Must be called before the first measure pass, because onMeasure measures mPlayerView without
	 * a null check; GONE rather than INVISIBLE removes its height from the chart stack and skips
	 * its layout.
	 */
	public void addPlayerView (PlayerControl view, boolean visible) {
		mPlayerView = view;
		addView(mPlayerView, new ViewGroup.LayoutParams(FILL_PARENT, FILL_PARENT));
		if (visible)
			mPlayerView.setVisibility(VISIBLE);
		else
			mPlayerView.setVisibility(GONE);
	}
	
	/**
	 * Stacks the map, the speed chart, the elevation chart unless GONE, and the player from the
	 * top using sizes from onMeasure, anchors the zoom buttons to the map's bottom-right, then
	 * sets z-order and help areas. All six view types must already be added, because every holder
	 * is looked up through mViewPos without checks.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// inital position and size of map and charts
		ViewHolder vhMap = mViews.get(mViewPos[VIEW_MAP]);
		vhMap.mRect.set(padLeft, padTop, padLeft + vhMap.mView.getMeasuredWidth(), vhMap.mView.getMeasuredHeight() + padTop);
		
		ViewHolder vhSpeedChart = mViews.get(mViewPos[VIEW_SPEED_CHART]);	
		// The speed chart starts where the map ends, so the two rows share one edge.
		vhSpeedChart.mRect.set(padLeft, vhMap.mRect.bottom, padLeft + vhSpeedChart.mView.getMeasuredWidth(), vhMap.mRect.bottom + vhSpeedChart.mView.getMeasuredHeight());
		
		ViewHolder vhAlt = mViews.get(mViewPos[VIEW_ELEVATION_CHART]);
		if (vhAlt.mView.getVisibility() != GONE) {
			vhAlt.mRect.set(padLeft, vhSpeedChart.mRect.bottom, padLeft + vhAlt.mView.getMeasuredWidth(), vhSpeedChart.mRect.bottom + vhAlt.mView.getMeasuredHeight());
		}
		
		int width = r - l;
		int height = b - t;
		
		// Portrait when narrower than tall; this decides where the banner goes below.
		boolean isVertical = width < height;
		
		Rect rcPlayer = new Rect();
		if (mPlayerView != null && mPlayerView.getVisibility() != GONE) {
			// The player sits under the lowest visible chart, centered horizontally.
			int playerTop = vhSpeedChart.mRect.bottom;
			if (vhAlt.mView.getVisibility() != GONE)
				playerTop = vhAlt.mRect.bottom;

			rcPlayer.set(0, 0, mPlayerView.getMeasuredWidth(), mPlayerView.getMeasuredHeight());
			rcPlayer.offsetTo(width/2-rcPlayer.width()/2, playerTop);
			mPlayerView.layout(rcPlayer.left, rcPlayer.top, rcPlayer.right, rcPlayer.bottom);
		}
		
		// Admob view
		if (mAdBox != null) {
			// position ad
			mAdRect.set(0, 0, mAdBox.getMeasuredWidth(), mAdBox.getMeasuredHeight());
			
			if (isVertical) {
				// In portrait the banner is centered under the speed chart or the player,
				// whichever ends lower; with no player rcPlayer stays empty with bottom 0, so a
				// speed chart ending at 600 puts the banner top at 600.
				mAdRect.offsetTo(width/2 - mAdRect.width()/2, Math.max(vhSpeedChart.mRect.bottom, rcPlayer.bottom));					
			} else {
				// In landscape the banner goes to the top-right corner; onMeasure took no height
				// from the map for it in this orientation.
				mAdRect.offsetTo(width - mAdBox.getMeasuredWidth() - padRight, padTop);
			}
			// show ad
			mAdBox.layout(mAdRect.left, mAdRect.top, mAdRect.right, mAdRect.bottom);
			mAdBox.setVisibility(VISIBLE);
		}
				
		// Show-all-track button - bottom-right
		ViewHolder vhTrack = mViews.get(mViewPos[VIEW_ZOOM_TRACK]);
		vhTrack.mRect.set(0, 0, vhTrack.mView.getMeasuredWidth(), vhTrack.mView.getMeasuredHeight());
		// The show-all-track button's bottom edge lines up with the map's bottom, right-aligned
		// inside padRight.
		int offX = width - vhTrack.mRect.width() - padRight;
		int offY = vhMap.mRect.bottom - vhTrack.mRect.height();
		vhTrack.mRect.offsetTo(offX, offY);
		
		// Zoom-in button - above the show-all-track button
		ViewHolder vhZoomIn = mViews.get(mViewPos[VIEW_ZOOM_IN]);
		vhZoomIn.mRect.set(0, 0, vhZoomIn.mView.getMeasuredWidth() ,vhZoomIn.mView.getMeasuredHeight());
		vhZoomIn.mRect.offsetTo(offX, vhTrack.mRect.top - vhZoomIn.mRect.height());

		// Zoom-out button - left of the show-all-track button
		ViewHolder vhZoomOut = mViews.get(mViewPos[VIEW_ZOOM_OUT]);
		vhZoomOut.mRect.set(0, 0, vhZoomOut.mView.getMeasuredWidth(),vhZoomOut.mView.getMeasuredHeight());
		vhZoomOut.mRect.offsetTo(vhTrack.mRect.left - vhZoomOut.mRect.width(), offY);

		// place all controls
		setViewLayoutFromRect(vhMap);
		setViewLayoutFromRect(vhSpeedChart);
		setViewLayoutFromRect(vhAlt);
		setViewLayoutFromRect(vhTrack);
		setViewLayoutFromRect(vhZoomIn);
		setViewLayoutFromRect(vhZoomOut);
		
		// Purchase button
		if (mPurchaseButton != null) {
			Rect rc = new Rect();
			rc.set(0, 0, mPurchaseButton.getMeasuredWidth(), mPurchaseButton.getMeasuredHeight());
			rc.offsetTo(width - padRight - rc.width(), vhSpeedChart.mRect.top + vhSpeedChart.mRect.height()/2 - rc.height()/2);
			mPurchaseButton.layout(rc.left, rc.top, rc.right, rc.bottom);
		}
		
		// bring all controls to front
		bringChildToFront(vhMap.mView);
		bringChildToFront(vhSpeedChart.mView);
		bringChildToFront(vhAlt.mView);
		if (mPlayerView != null)
			bringChildToFront(mPlayerView);
		bringChildToFront(vhTrack.mView);
		bringChildToFront(vhZoomIn.mView);
		bringChildToFront(vhZoomOut.mView);
		
		if (mAdBox != null) {
			bringChildToFront(mAdBox.mainAdView);
			bringChildToFront(mAdBox.dimView);
		}
		
		if (mPurchaseButton != null)
			bringChildToFront(mPurchaseButton);
				
		if (mHelpView != null) {
			// The help overlay covers the whole workspace and is raised last, so it draws over
			// everything.
			mHelpView.layout(0, 0, r - l, b - t);
			bringChildToFront(mHelpView);
		}
		
		// Help areas are rebuilt on every layout from the current rects, after reset clears the
		// previous set.
		if (b - t > 100 && r - l > 100) {
			// Add controls to help frame if screen is big enough
			mHelpView.reset();
			Resources res  = mContext.getResources ();
			mHelpView.setHelpArea(vhSpeedChart.mRect, res.getString(R.string.map_speed_chart_help));
			mHelpView.setHelpArea(vhZoomIn.mRect, res.getString(R.string.map_zoom_in_help));
			mHelpView.setHelpArea(vhZoomOut.mRect, res.getString(R.string.map_zoom_out_help));
			mHelpView.setHelpArea(vhTrack.mRect, res.getString(R.string.map_zoom_all_help));
			mHelpView.setHelpArea(vhAlt.mRect, res.getString(R.string.map_elevation_chart_help));
			mHelpView.setHelpArea(vhMap.mRect, res.getString(R.string.map_map_help));
			
			if (mPlayerView != null)
				mHelpView.setHelpArea(rcPlayer, "Player Control");
		}
	}

	/**
	 * Applies the rectangle computed in onLayout to the holder's view.
	 */
	private static void setViewLayoutFromRect(ViewHolder vh) {
		vh.mView.layout(vh.mRect.left, vh.mRect.top, vh.mRect.right, vh.mRect.bottom);
	}
	
	/**
	 * Must run after mFullWidth and mFullHeight are set for the pass; with all padding at zero,
	 * the visible size equals the full size.
	 */
	private static void calculatePaddings () {
		mVisibleWidth = mFullWidth - (padLeft + padRight);
		mVisibleHeight = mFullHeight - (padTop + padBottom);
	}
	
	/**
	 * Measures the charts, player and banner first and adds up their heights, then gives the map
	 * exactly the rest of the visible height; the workspace itself always reports the incoming
	 * spec sizes.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		mFullWidth = MeasureSpec.getSize(widthMeasureSpec);
		mFullHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		boolean isVertical = mFullWidth < mFullHeight;
		// Skip measuring children on very small surfaces
		if (mFullWidth > 10 && mFullHeight > 10) {
			// 0. Calculate paddings
			calculatePaddings();
			
			// 1. measure sizes of charts
			int minSpeedChartHeight = 0; 
			ViewHolder vhSpeed = mViews.get(mViewPos[VIEW_SPEED_CHART]);
			// Charts take the exact visible width and may use up to the visible height.
			vhSpeed.mView.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mVisibleHeight, MeasureSpec.AT_MOST));
			minSpeedChartHeight = vhSpeed.mView.getMeasuredHeight();
			int chartsHeight = minSpeedChartHeight;
			
			// On pro installs the elevation chart is measured and counted and no banner is
			// created; the other branch skips the elevation chart entirely.
			if (Utils.isPro(mContext, Utils.speedoProPattern)) {
				// if presence of elevation charts - add height
				ViewHolder vhAlt = mViews.get(mViewPos[VIEW_ELEVATION_CHART]);
				vhAlt.mView.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mVisibleHeight, MeasureSpec.AT_MOST));
				int visibility = vhAlt.mView.getVisibility();
				if (visibility != GONE) {
					chartsHeight += vhAlt.mView.getMeasuredHeight();
				}
				
				// Player width is capped at the shorter visible side; the UNSPECIFIED height spec
				// lets the player choose its own height.
				mPlayerView.measure(MeasureSpec.makeMeasureSpec(Math.min(mVisibleWidth, mVisibleHeight), MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(minSpeedChartHeight, MeasureSpec.UNSPECIFIED));
				
				if (mPlayerView.getVisibility() != GONE) {
					chartsHeight += mPlayerView.getMeasuredHeight();
				}
			} else {
				// measure player view, add its height if visible
				mPlayerView.measure(MeasureSpec.makeMeasureSpec(Math.min(mVisibleWidth, mVisibleHeight), MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(minSpeedChartHeight, MeasureSpec.UNSPECIFIED));
				if (mPlayerView.getVisibility() != GONE) {
					chartsHeight += mPlayerView.getMeasuredHeight();
				}
				// create and measure AdBox
				if (mAdBox == null)
					mAdBox = createBanner();
		    	synchronized (adViewAccess) {
					if (mAdBox != null) {
						mAdBox.measure(MeasureSpec.makeMeasureSpec(mFullWidth, MeasureSpec.AT_MOST), 
								MeasureSpec.makeMeasureSpec((int)(adHeight*onePix), MeasureSpec.EXACTLY));
						
						// Only in portrait does the main ad view's height come out of the map's
						// share.
						if (isVertical)		// Vertical orientation
							chartsHeight += mAdBox.mainAdView.getMeasuredHeight();
					}
		    	}
			}
			int adjustedChartsHeight = chartsHeight;
			
 			// 2. measure map height
			int adjustedMapHeight = mVisibleHeight - adjustedChartsHeight;
			// Example: a visible height of 800 with a speed chart of 150, a player of 100 and a
			// portrait banner of 50 leaves the map exactly 500.
			ViewHolder vh = mViews.get(mViewPos[VIEW_MAP]);
			vh.mView.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(adjustedMapHeight, MeasureSpec.EXACTLY));
			
			// 3. resize zoom buttons to the control size
			resizeControls(VIEW_ZOOM_IN, mControlSize);
			resizeControls(VIEW_ZOOM_OUT, mControlSize);
			resizeControls(VIEW_ZOOM_TRACK, mControlSize);
			
			// The purchase button's height is capped at the speed chart's height, matching the row
			// that onLayout centers it on.
			if (mPurchaseButton != null)
				mPurchaseButton.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(minSpeedChartHeight, MeasureSpec.AT_MOST));
			
			if (mHelpView != null)
				mHelpView.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(mVisibleHeight, MeasureSpec.AT_MOST));
		}
		setMeasuredDimension(mFullWidth, mFullHeight);
	}

	/**
	 * Measures the registered view of the given type to exactly size by size pixels.
	 */
	private void resizeControls(int id, int size) {
		ViewHolder vh = mViews.get(mViewPos[id]);
		vh.mView.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));		
	}
	
	/**
	 * Rebuilds the type-to-index table from list order, mapping each holder's type to its
	 * position.
	 */
	private void synchViews() {
		int i = 0;
		for (ViewHolder vh : mViews) {
			mViewPos[vh.mViewType] = i;
			i++;
		}
	}
	
	/**
	 * Registers a view under a type id up to LAST_KNOWN_TYPE, returning false when the id is
	 * larger or already registered; on success the view also gets the id as its view id and
	 * becomes a wrap-content child.
	 */
	public boolean add(View v, int id) {
		
		// already exist
		if (id <= LAST_KNOWN_TYPE) {
			for(ViewHolder vh : mViews) {
				if (vh.mViewType == id)
					return false;
			}
		} else {
			return false;
		}
		
		ViewHolder vh = new ViewHolder(v, id);
		mViews.add(vh);
		mViewPos[id] = mViews.size() - 1;
		synchViews();
		v.setId(id);
		addView(vh.mView, new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		return true;
	}

	/**
	 * Looks the view up by type through mViewPos; a type never added still maps to index 0.
	 */
	public View get(int id) {
		return mViews.get(mViewPos[id]).mView;
	}
	
	
	/**
	 * Pairs a view with its type id and the rectangle that onLayout computes for it; the same Rect
	 * is reused on every layout.
	 */
	private static class ViewHolder {
		public final View mView;
		public final int mViewType;
		public final Rect mRect = new Rect();

		public ViewHolder(View v, int type) {
			mView = v;
			mViewType = type;
		}
	}
	// Support for admob and kill ad methods
		
    private AdViewBox2 createBanner() {
    	// Returns null on pro installs. Otherwise it builds the box with ad mode 0 and the adult
    	// flag from PREF_ADULT_ADS, which defaults to true, also when no preferences exist. It
    	// then starts an AdRequest for the main view and adds the main and dim views as children.
    	AdViewBox2 box = null;
    	
    	// Create the adView if needed
		if (!Utils.isPro(mContext, Utils.speedoProPattern)) {
			int adMode = 0;
			boolean adult = true;
			// read parameters from current profile preferences
	        SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if (pref != null) {
	    		adMode = 0;
	    		adult = pref.getBoolean("PREF_ADULT_ADS", true);
			}
		    box = new AdViewBox2(mContext, adMode, adult);
			
	    	if (box != null) {

	    		// Start loading the AdMob banner
				if (box.mode == 0 && box.mainAdView != null) {
					box.mainAdView.setFocusable(false);
			    	AdRequest adRequest = new AdRequest.Builder().build(); 
			    	box.mainAdView.loadAd(adRequest); 	
				}
				// Set parameters
        		box.onUpdatePreferences();
        		// Add ad views to the workspace
        		addView(box.mainAdView, new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        		addView(box.dimView, new ViewGroup.LayoutParams(FILL_PARENT, FILL_PARENT));
	    	}
		}
		return box;
    }

    /**
     * Holds adViewAccess while it removes the banner views, finishes the box and clears the field,
     * so the lifecycle forwarders below do nothing until a new box exists.
     */
    public void killAd() {
    	synchronized (adViewAccess) {	
        	if (mAdBox != null) {
        		Log.d(TAG, "Kill Ads");
        		detachCurrentAdView();
        		mAdBox.finish();
        		mAdBox = null;
        	}
    	}
    }
    
	/**
	 * Requires mAdBox to be non-null; views are removed only for mode 0 boxes that have a main
	 * view.
	 */
	protected void detachCurrentAdView() {
		if (mAdBox.mode == 0 && mAdBox.mainAdView != null) {
			removeView(mAdBox.mainAdView);
			removeView(mAdBox.dimView);
		}
	}
	
	/**
	 * Lifecycle calls are forwarded only while a banner box exists.
	 */
	public void onResume() {
		if (mAdBox != null)
			mAdBox.onResume();
	}
	
	public void onPause() {
		if (mAdBox != null)
			mAdBox.onPause();
	}
	
	public void onDestroy() {
		if (mAdBox != null)
			mAdBox.onDestroy();
	}

}
