/*
 * Measures and places the children of a full-screen map view. They form a vertical stack of top
 * panel, map, speed chart, optional elevation chart, optional track player and, in portrait, the
 * ad box. Three zoom buttons sit over the map's lower right corner, a menu button sits beside the
 * speed chart, and a help overlay covers everything. addPanel keys panels by type 0–6 in
 * slotIndex. onMeasure gives the map the leftover height, and onLayout then stacks the measured
 * views from top to bottom. onMeasure dereferences trackPlayer and onLayout reads every slot, so
 * addTrackPlayer and addPanel for all seven types must come before the first measure.
 */
package com.valnozo.core.map;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.util.AppUtils;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

/**
 * Lays out the map, the chart panels, the zoom buttons, the track player,
 * the ad box and the help overlay on one screen.
 * The panels are kept in 7 slots, one per panel type.
 */
public class MapPanelLayout extends ViewGroup {	
	
	private static float panelRatio = 0.25f;
	private static float sizeRatio = 0.02f; // relatively to the screen smallest size	
	/**
	 * The padding, content and measured sizes are static, so every instance shares them. onMeasure
	 * writes the sizes, and the four paddings are never reassigned here, so they stay 0.
	 */
	private static int  paddingTop = 0;
	private static int  paddingBottom = 0;
	private static int  paddingLeft = 0;
	private static int  paddingRight = 0;
	private static int contentWidth = 0;
	private static int contentHeight = 0;
	private static int measuredWidth = 0;
	private static int measuredHeight = 0;
	private static int iconSize = 20; // in pixels
	private static int margin = 4; // in pixels
	
	/**
	 * Slots are kept in the order addPanel received them, and slotIndex maps a type to its
	 * position here; nothing is ever removed from this list.
	 */
	private final ArrayList<ChildSlot> panels = new ArrayList<ChildSlot>();
	// slot types: 0 map, 1 speed chart, 2 top panel, 3 elevation chart,
	// 4 zoom in, 5 zoom out, 6 zoom all
	private final int slotIndex[] = new int[7];

	/**
	 * onMeasure creates this lazily through createAdPanel and leaves it null when isInProcess
	 * returns true, so every ad call checks it first.
	 */
	private AdViewBox adPanel = null;
	private final Rect adRect = new Rect();
	/**
	 * This caps the ad height in dp. onMeasure multiplies it by pixelScale, so 90 at a scale of
	 * 2.0 allows at most 180 px.
	 */
	protected int adHeightDp = 90;
	protected float pixelScale = 1.0f;
	private boolean  firstRun = false;
	
	private Button menuButton = null;
	private LabelOverlay overlay = null;
	private TrackPlayerView trackPlayer = null;
	/**
	 * Guards the measuring of adPanel in onMeasure.
	 */
	protected Object  adLock = new Object();
	private final Context context;
	
	public MapPanelLayout(Context context) { 		
		super(context);
		this.context = context;
		
		// screen metrics and pixel scale
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		// pixelScale comes from the one_pixel_real dimension and converts adHeightDp to pixels in
		// onMeasure.
		pixelScale = AppUtils.identity(getResources().getDimension(R.dimen.one_pixel_real));
		
		// calculate border margin, depending on the screen size
		margin = (int)(Math.min(dm.widthPixels, dm.heightPixels) * sizeRatio);
		
		ThemeManager tm = ThemeManager.getInstance(context);
		// The zoom buttons are measured as exact squares of this side, so a row height of 40 px
		// gives 100 px buttons.
		iconSize = (int)(tm.rowHeight * 2.5f);
		
		// The overlay must exist before the first-run check below, which may make it visible;
		// addOverlay starts it INVISIBLE.
		addOverlay(new LabelOverlay(context));
		
		// The flag defaults to true and is then written as false with a synchronous commit, so the
		// help overlay shows only on the first map run for the current profile; with no prefs it
		// stays hidden.
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(this.context.getApplicationContext());
        if (prefs != null) {
        	// Get first launch flag
			firstRun = prefs.getBoolean("PREF_FIRST_MAP_RUN", true);
			if (firstRun) {
				// Save first launch flag
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("PREF_FIRST_MAP_RUN", false);
				editor.commit();
				
				overlay.setVisibility(LabelOverlay.VISIBLE);
			}
        }
	}
	
	/**
	 * The button is sized to its content; onMeasure caps its height at the speed chart's, and
	 * onLayout right-aligns it and centres it on that chart.
	 */
	public void addMenuButton(Button button) {
		menuButton = button;
		addView(menuButton,  new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		menuButton.setVisibility(View.VISIBLE);
	}

	public void addOverlay(LabelOverlay o) {		
		overlay = o;
		addView(overlay,  new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		overlay.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * GONE, rather than INVISIBLE, drops the player from onMeasure's height sum and makes onLayout
	 * skip placing it.
	 */
	public void addTrackPlayer(TrackPlayerView player, boolean visible) {		
		trackPlayer = player;
		addView(trackPlayer,  new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		if (visible)
			trackPlayer.setVisibility(View.VISIBLE);
		else
			trackPlayer.setVisibility(View.GONE);
	}
	
	/**
	 * Uses the sizes from onMeasure. Each stacked panel starts at the previous one's bottom edge,
	 * all left-aligned at paddingLeft.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {		
			// set top panel
		ChildSlot slotUp = panels.get(slotIndex[2]);
		slotUp.bounds.set(paddingLeft, paddingTop, paddingLeft + slotUp.view.getMeasuredWidth(), paddingTop + slotUp.view.getMeasuredHeight());
		
			// set map
		ChildSlot slotMap = panels.get(slotIndex[0]);
		slotMap.bounds.set(paddingLeft, slotUp.bounds.bottom, paddingLeft + slotMap.view.getMeasuredWidth(), slotUp.bounds.bottom + slotMap.view.getMeasuredHeight());
		
			// set speed chart
		ChildSlot slotTime = panels.get(slotIndex[1]);
		slotTime.bounds.set(paddingLeft, slotMap.bounds.bottom, paddingLeft + slotTime.view.getMeasuredWidth(), slotMap.bounds.bottom + slotTime.view.getMeasuredHeight());
		
			// set elevation chart
		ChildSlot slotDist = panels.get(slotIndex[3]);
		if (slotDist.view.getVisibility() != View.GONE)			
			slotDist.bounds.set(paddingLeft, slotTime.bounds.bottom, paddingLeft + slotDist.view.getMeasuredWidth(), slotTime.bounds.bottom + slotDist.view.getMeasuredHeight());
		
		
			// set track playback
		boolean portrait = (r - l) < (b - t);
		Rect trackRect = new Rect();
		// The player is centred horizontally below the lowest visible chart: at width 1080 with a
		// player 600 wide, its left edge is 540 - 300 = 240. trackRect stays empty when the player
		// is absent or GONE.
		if (trackPlayer != null && trackPlayer.getVisibility() != View.GONE) {
			int top = slotTime.bounds.bottom;
			if (slotDist.view.getVisibility() != View.GONE)
				top = slotDist.bounds.bottom;

			trackRect.set(0, 0, trackPlayer.getMeasuredWidth(), trackPlayer.getMeasuredHeight());
			trackRect.offsetTo((r-l)/2 - trackRect.width()/2, top);
			trackPlayer.layout(trackRect.left, trackRect.top, trackRect.right, trackRect.bottom);
		}
		
		// AD hook 
		if (adPanel != null) {
			// set ad view position
			adRect.set(0, 0, adPanel.getAdWidth(), adPanel.getAdHeight());
			// In portrait the ad sits centred under the speed chart and any visible track player.
			// onMeasure reserved its height there. In landscape it overlays the right side of the
			// map at the map's top.
			if (portrait)
				adRect.offsetTo((r-l)/2 - adRect.width()/2,
						(trackPlayer != null && trackPlayer.getVisibility() != View.GONE) ? trackRect.bottom : slotTime.bounds.bottom);
			else
				adRect.offsetTo((r - l) - adPanel.getAdWidth() - paddingRight, slotMap.bounds.top);
			
			// The ads are laid out and set visible on every layout pass.
			adPanel.layoutAds(adRect.left, adRect.top, adRect.right, adRect.bottom);
			adPanel.setAdVisibility(View.VISIBLE);
		} // if adPanel
		
			// set Zoom All
		ChildSlot slotZoomAll = panels.get(slotIndex[6]);
		// Zoom All sits at the right edge with its bottom on the map's bottom; Zoom In goes
		// straight above it and Zoom Out to its left on the same row. At width 1080, 100 px icons
		// and a map bottom of 1500, Zoom All spans x 980–1080 and y 1400–1500, Zoom In's top is at
		// 1300, and Zoom Out starts at x 880.
		slotZoomAll.bounds.set(0, 0, slotZoomAll.view.getMeasuredWidth(), slotZoomAll.view.getMeasuredHeight());
		int rightEdge = (r - l) - slotZoomAll.bounds.width() - paddingRight;
		int bottomZoomAll = slotMap.bounds.bottom - slotZoomAll.bounds.height();
		slotZoomAll.bounds.offsetTo(rightEdge, bottomZoomAll);
			// set Zoom In
		ChildSlot slotZoomIn = panels.get(slotIndex[4]);
		slotZoomIn.bounds.set(0, 0, slotZoomIn.view.getMeasuredWidth(), slotZoomIn.view.getMeasuredHeight());
		slotZoomIn.bounds.offsetTo(rightEdge, slotZoomAll.bounds.top - slotZoomIn.bounds.height());
			// set Zoom Out
		ChildSlot slotZoomOut = panels.get(slotIndex[5]);
		slotZoomOut.bounds.set(0, 0, slotZoomOut.view.getMeasuredWidth(), slotZoomOut.view.getMeasuredHeight());
		slotZoomOut.bounds.offsetTo(slotZoomAll.bounds.left - slotZoomOut.bounds.width(), bottomZoomAll);

		// place all parts at their positions
		setViewLayoutFromRect(slotMap);
		setViewLayoutFromRect(slotUp);
		setViewLayoutFromRect(slotTime);
		setViewLayoutFromRect(slotDist);
		setViewLayoutFromRect(slotZoomAll);
		setViewLayoutFromRect(slotZoomIn);
		setViewLayoutFromRect(slotZoomOut);
		
			// set menu button, centered on the speed chart
		if (menuButton != null) {
			Rect rect = new Rect();
			rect.set(0, 0, menuButton.getMeasuredWidth(), menuButton.getMeasuredHeight());				
			rect.offsetTo((r - l) - paddingRight - rect.width(), slotTime.bounds.top + slotTime.bounds.height() / 2 - rect.height() / 2);
			menuButton.layout(rect.left, rect.top, rect.right, rect.bottom);
		}
		
		// Each bringChildToFront moves its child to the top of the drawing order, so later calls
		// draw above earlier ones. The map ends lowest, and the menu button and finally the
		// overlay end on top.
		bringChildToFront(slotMap.view);
		bringChildToFront(slotUp.view);
		bringChildToFront(slotTime.view);
		bringChildToFront(slotDist.view);
		if (trackPlayer != null)
			bringChildToFront(trackPlayer);
		bringChildToFront(slotZoomAll.view);
		bringChildToFront(slotZoomIn.view);
		bringChildToFront(slotZoomOut.view);
		if (adPanel != null) {
			bringChildToFront(adPanel.adView);
			bringChildToFront(adPanel.dimView);
		}
		if (menuButton != null)
			bringChildToFront(menuButton);
		if (overlay != null) {
			// The overlay covers this view, in this view's own coordinates.
			overlay.layout(0, 0, r - l, b - t);
			bringChildToFront(overlay);
		}
			
		// On views larger than 100 px each way, the overlay is cleared and refilled with one help
		// label per slot, placed at that slot's current bounds.
		if ((b - t) > 100 && (r - l) > 100) {
			overlay.clear();

			Resources res = context.getResources();
			overlay.addLabel(slotTime.bounds, res.getString(R.string.map_speed_chart_help));
			overlay.addLabel(slotZoomIn.bounds, res.getString(R.string.map_zoom_in_help));
			overlay.addLabel(slotZoomOut.bounds, res.getString(R.string.map_zoom_out_help));
			overlay.addLabel(slotZoomAll.bounds, res.getString(R.string.map_zoom_all_help));
			overlay.addLabel(slotDist.bounds, res.getString(R.string.map_elevation_chart_help));
			overlay.addLabel(slotMap.bounds, res.getString(R.string.map_map_help));
			if (trackPlayer != null)
				overlay.addLabel(trackRect, "Player Control");
		}
	} // onLayout
	
	private static void setViewLayoutFromRect(ChildSlot s) {		
		s.view.layout(s.bounds.left, s.bounds.top, s.bounds.right, s.bounds.bottom);
	}
	
	/**
	 * Content size is the measured size minus padding, which equals the measured size while the
	 * paddings are 0.
	 */
	private static void updateContentSize() {
		contentWidth =  measuredWidth - (paddingLeft + paddingRight);
		contentHeight = measuredHeight - (paddingTop + paddingBottom);
	}
	
	/**
	 * stLen sums the heights of everything stacked under the map, and the map gets exactly the
	 * rest after the top panel. For content 1800 px tall with a 300 px speed chart, a 150 px
	 * player, a 180 px portrait ad and a 120 px top panel, the map gets 1800 - 630 - 120 = 1050
	 * px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		// Recompute the layout
		measuredWidth  = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight  = MeasureSpec.getSize(heightMeasureSpec);
		
		boolean portraitLayout = (measuredWidth < measuredHeight);
		
		// At 10 px or less on either side no child is measured and only the spec sizes are
		// reported.
		if (measuredWidth > 10 && measuredHeight > 10) {
		
			updateContentSize();
			
				// set initial button metrics for square icons
			int sq = Math.min(contentWidth, contentHeight);
			int stLen = 0;
			
				// set speed chart
			ChildSlot slotTime = panels.get(slotIndex[1]);
			slotTime.view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));			
			// ch, the speed chart height, is also the height hint for the track player and the
			// menu button's height cap.
			int ch = slotTime.view.getMeasuredHeight();
			stLen += ch;
			
			// When isInProcess returns true, the elevation chart is measured and no ad is created.
			// Otherwise the elevation chart is not measured here, and the ad box is built and
			// measured instead.
			if (AppUtils.isInProcess(context, AppUtils.packageName)) {
					// set elevation chart
				ChildSlot slotDist = panels.get(slotIndex[3]);
				slotDist.view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
				if (slotDist.view.getVisibility() != View.GONE)
					stLen += slotDist.view.getMeasuredHeight();
				
				// The player may be at most as wide as the smaller content side. It is measured
				// even when GONE, but its height only counts when it is not.
				trackPlayer.measure(MeasureSpec.makeMeasureSpec(sq, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.UNSPECIFIED));
				if (trackPlayer.getVisibility() != View.GONE)				
					stLen += trackPlayer.getMeasuredHeight();
			} else {				

					// set track player
				trackPlayer.measure(MeasureSpec.makeMeasureSpec(sq, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.UNSPECIFIED));
				if (trackPlayer.getVisibility() != View.GONE)				
					stLen += trackPlayer.getMeasuredHeight();
				
				
				// The first measure past the size check creates the ad box, which also adds its
				// views as children.
				if (adPanel == null)
					adPanel = createAdPanel();

				synchronized (adLock) {
					if (adPanel != null) {
						adPanel.measureAds(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST),
								MeasureSpec.makeMeasureSpec((int) (adHeightDp * pixelScale), MeasureSpec.AT_MOST));
						// Only portrait reserves the ad height, because onLayout places the ad
						// below the charts in portrait and over the map in landscape.
						if (portraitLayout)
							stLen += adPanel.adView.getMeasuredHeight();
					}
				}
			}
			
				// set top panel
			ChildSlot slotUp = panels.get(slotIndex[2]);
			slotUp.view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
			int uh = slotUp.view.getMeasuredHeight();
			
				// map view takes the remaining height
			int maxPanelHeight = contentHeight - stLen - uh;
			
			// The map's height is exactly the remainder, while its width is only a ceiling.
			ChildSlot slotMap = panels.get(slotIndex[0]);			
			slotMap.view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(maxPanelHeight, MeasureSpec.EXACTLY));
			
				// set Zoom In
			measureSlot(4, iconSize);
			
				// set Zoom Out
			measureSlot(5, iconSize);
			
				// set Zoom All
			measureSlot(6, iconSize);
			
				// set menu button
			if (menuButton != null) {
				menuButton.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(ch, MeasureSpec.AT_MOST));
			}	
					
			if (overlay != null) {
				overlay.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
			}
			
		} // minimal required parameters check
		
		// The reported size is always the raw spec sizes, whatever the spec mode.
		this.setMeasuredDimension(measuredWidth, measuredHeight);
	} // onMeasure
	
	
	/**
	 * Forces the slot of the given type into a size × size square.
	 */
	private void measureSlot(int index, int size) {
		ChildSlot slot  = panels.get(slotIndex[index]);
		slot.view.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
	}
	
	/**
	 * Rewrites slotIndex so that each type points at its slot's position in panels.
	 */
	private void rebuildSlotIndex() {
		int counter = 0;
		for (ChildSlot s : panels) {
			slotIndex[s.type] = counter;			
			counter ++;
		}
	}
	
	/**
	 * Accepts a type up to 6, and each type only once. A repeated or larger type returns false and
	 * adds nothing. The view id is set to the type, so the map gets id 0.
	 */
	public boolean addPanel(View panel, int type) {
		if (type > 6)
			return false;
		
		for (ChildSlot slot : panels) {
			if (slot.type == type)
				return false;
		}
		
		ChildSlot slot = new ChildSlot(panel, type);		
		panels.add(slot);
		slotIndex[type] = panels.size() - 1;
		
		rebuildSlotIndex();
		slot.view.setId(type);
		addView(slot.view, new LayoutParams(
		                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		return true;
	}

	/**
	 * Pairs a child view with its slot type; onLayout overwrites bounds on every pass.
	 */
	private static class ChildSlot {
		public final View view;
		public final int type;
		public final Rect bounds = new Rect();

		public ChildSlot(View view, int type) {
			this.view = view;
			this.type = type;
		}
	} // ChildSlot

	/**
	 * Returns null without adding views when isInProcess returns true. Otherwise it reads
	 * PREF_ADULT_ADS (default true) and builds an AdViewBox. It sends a default ad request when
	 * the mode is 0 and an ad view exists, then adds the ad view sized to content and the dim view
	 * filling this layout.
	 */
	private AdViewBox createAdPanel() {
		AdViewBox ret = null;
		if (!AppUtils.isInProcess(context, AppUtils.packageName)) {
			boolean adultAds = true;
			SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
			if (prefs != null) {
				adultAds = prefs.getBoolean("PREF_ADULT_ADS", true);
			}
			
			ret = new AdViewBox(context, 0, adultAds);		
			if (ret != null) {
				if (ret.mode == 0) {
					// add ad
					if (ret.adView != null) {
						ret.adView.setFocusable(false);
						AdRequest adRequest = new AdRequest.Builder().build();
						ret.adView.loadAd(adRequest);
					}
				}
				ret.refreshNightMode();
				this.addView(ret.adView, new LayoutParams(
				                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				this.addView(ret.dimView, new LayoutParams(
		                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
		}		
		return ret;
	}
	
	/**
	 * The three ad lifecycle calls do nothing until a measure has created the ad box.
	 */
	public void pauseAds() {
		if (adPanel != null) {
			adPanel.pauseAds();
		}
	}
	
	public void resumeAds() {
		if (adPanel != null) {
			adPanel.resumeAds();
		}			
	}
	
	public void destroyAds() {
		if (adPanel != null) {
			adPanel.destroyAds();
		}			
	}

} // class MapPanelLayout
