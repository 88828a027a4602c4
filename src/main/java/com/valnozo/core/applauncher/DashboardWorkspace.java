/*
 * Builds a launcher dashboard view: a grid of tiles for the children of one folder Cell, plus
 * three arrow views placed along the right edge when the view is not taller than wide, or along
 * the bottom edge otherwise. setMode picks a page from the AppCacheManager, showWorkspace rebuilds
 * the tiles through layoutItems, and calculateAndMeasure turns the tile count and view size into
 * rects from LAYOUT_RATIOS, which onLayout then applies. itemViews and itemRects are parallel
 * lists shared by all of these. pageIndex and workspaceItem tell every cache call which page and
 * which folder to change. Taps and long presses on tiles and arrows come back through
 * onTouchAction and onLongClick.
 */
package com.valnozo.core.applauncher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.valnozo.core.PermissionsChecker;
import com.valnozo.core.R;
import com.valnozo.core.applist.AppLoader;
import com.valnozo.core.applist.AppShortcut;
import com.valnozo.core.applist.Cell;
import com.valnozo.core.applist.FolderCell;
import com.valnozo.core.applist.PreferenceCell;
import com.valnozo.core.applist.ShortcutCell;
import com.valnozo.core.arrow.AnimationRunner;
import com.valnozo.core.arrow.ArrowView2;
import com.valnozo.core.arrow.DashItemView;
import com.valnozo.core.arrow.TouchView;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.util.compat.ActivityTransitions;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ColorScheme;
import com.valnozo.util.ToolColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the long-click and touch-action listener for every tile and arrow it creates. It is also
 * the AnimationRunner listener, so a finished animation triggers a fresh measure and layout.
 */
public class DashboardWorkspace extends ViewGroup implements View.OnLongClickListener, AnimationRunner.AnimationListener,
		TouchView.TouchActionListener {

	private static String LOG_TAG = "AppLauncherWorkspace";

	// slot rectangles as {width, height, x, y} fractions of the item area;
	// row = 2 * (count - 1), plus 1 when the area is not taller than wide
	private static final float [][][] LAYOUT_RATIOS = {
		{{1f, 1f, 0f, 0f}},
		{{1f, 1f, 0f, 0f}},
		{{1f, 0.5f, 0f, 0f},{1f, 0.5f, 0f, 0.5f}},
		{{0.5f, 1f, 0f, 0f},{0.5f, 1f, 0.5f, 0f}},
		{{0.5f, 0.5f, 0f, 0f},{0.5f, 0.5f, 0.5f, 0f},{0.5f, 0.5f, 0f, 0.5f}},
		{{0.5f, 0.5f, 0f, 0f},{0.5f, 0.5f, 0.5f, 0f},{0.5f, 0.5f, 0f, 0.5f}},
		{{0.5f, 0.5f, 0f, 0f},{0.5f, 0.5f, 0.5f, 0f},{0.5f, 0.5f, 0f, 0.5f},{0.5f, 0.5f, 0.5f, 0.5f}},
		{{0.5f, 0.5f, 0f, 0f},{0.5f, 0.5f, 0.5f, 0f},{0.5f, 0.5f, 0f, 0.5f},{0.5f, 0.5f, 0.5f, 0.5f}},
		{{0.5f, 0.33333333f, 0f, 0f},{0.5f, 0.33333333f, 0.5f, 0f},{0.5f, 0.33333333f, 0f, 0.33333333f},{0.5f, 0.33333333f, 0.5f, 0.33333333f},{0.5f, 0.33333333f, 0f, 0.66666667f},{0.5f, 0.33333333f, 0.5f, 0.66666667f}},
		{{0.33333333f, 0.5f, 0f, 0f},{0.33333333f, 0.5f, 0f, 0.5f},{0.33333333f, 0.5f, 0.33333333f, 0f},{0.33333333f, 0.5f, 0.33333333f, 0.5f},{0.33333333f, 0.5f, 0.66666667f, 0f},{0.33333333f, 0.5f, 0.66666667f, 0.5f}},
		{{0.5f, 0.33333333f, 0f, 0f},{0.5f, 0.33333333f, 0.5f, 0f},{0.5f, 0.33333333f, 0f, 0.33333333f},{0.5f, 0.33333333f, 0.5f, 0.33333333f},{0.5f, 0.33333333f, 0f, 0.66666667f},{0.5f, 0.33333333f, 0.5f, 0.66666667f}},
		{{0.33333333f, 0.5f, 0f, 0f},{0.33333333f, 0.5f, 0f, 0.5f},{0.33333333f, 0.5f, 0.33333333f, 0f},{0.33333333f, 0.5f, 0.33333333f, 0.5f},{0.33333333f, 0.5f, 0.66666667f, 0f},{0.33333333f, 0.5f, 0.66666667f, 0.5f}},
		{{0.33333333f, 0.33333333f, 0f, 0f},{0.33333333f, 0.33333333f, 0.33333333f, 0f},{0.33333333f, 0.33333333f, 0.66666667f, 0f},{0.33333333f, 0.33333333f, 0f, 0.33333333f},{0.33333333f, 0.33333333f, 0.33333333f, 0.33333333f},{0.33333333f, 0.33333333f, 0.66666667f, 0.33333333f},{0.33333333f, 0.33333333f, 0f, 0.66666667f},{0.33333333f, 0.33333333f, 0.33333333f, 0.66666667f},{0.33333333f, 0.33333333f, 0.66666667f, 0.66666667f}},
		{{0.33333333f, 0.33333333f, 0f, 0f},{0.33333333f, 0.33333333f, 0.33333333f, 0f},{0.33333333f, 0.33333333f, 0.66666667f, 0f},{0.33333333f, 0.33333333f, 0f, 0.33333333f},{0.33333333f, 0.33333333f, 0.33333333f, 0.33333333f},{0.33333333f, 0.33333333f, 0.66666667f, 0.33333333f},{0.33333333f, 0.33333333f, 0f, 0.66666667f},{0.33333333f, 0.33333333f, 0.33333333f, 0.66666667f},{0.33333333f, 0.33333333f, 0.66666667f, 0.66666667f}},
		{{0.33333333f, 0.33333333f, 0f, 0f},{0.33333333f, 0.33333333f, 0.33333333f, 0f},{0.33333333f, 0.33333333f, 0.66666667f, 0f},{0.33333333f, 0.33333333f, 0f, 0.33333333f},{0.33333333f, 0.33333333f, 0.33333333f, 0.33333333f},{0.33333333f, 0.33333333f, 0.66666667f, 0.33333333f},{0.33333333f, 0.33333333f, 0f, 0.66666667f},{0.33333333f, 0.33333333f, 0.33333333f, 0.66666667f},{0.33333333f, 0.33333333f, 0.66666667f, 0.66666667f}},
		{{0.33333333f, 0.33333333f, 0f, 0f},{0.33333333f, 0.33333333f, 0.33333333f, 0f},{0.33333333f, 0.33333333f, 0.66666667f, 0f},{0.33333333f, 0.33333333f, 0f, 0.33333333f},{0.33333333f, 0.33333333f, 0.33333333f, 0.33333333f},{0.33333333f, 0.33333333f, 0.66666667f, 0.33333333f},{0.33333333f, 0.33333333f, 0f, 0.66666667f},{0.33333333f, 0.33333333f, 0.33333333f, 0.66666667f},{0.33333333f, 0.33333333f, 0.66666667f, 0.66666667f}},
		{{0.33333333f, 0.33333333f, 0f, 0f},{0.33333333f, 0.33333333f, 0.33333333f, 0f},{0.33333333f, 0.33333333f, 0.66666667f, 0f},{0.33333333f, 0.33333333f, 0f, 0.33333333f},{0.33333333f, 0.33333333f, 0.33333333f, 0.33333333f},{0.33333333f, 0.33333333f, 0.66666667f, 0.33333333f},{0.33333333f, 0.33333333f, 0f, 0.66666667f},{0.33333333f, 0.33333333f, 0.33333333f, 0.66666667f},{0.33333333f, 0.33333333f, 0.66666667f, 0.66666667f}},
		{{0.33333333f, 0.33333333f, 0f, 0f},{0.33333333f, 0.33333333f, 0.33333333f, 0f},{0.33333333f, 0.33333333f, 0.66666667f, 0f},{0.33333333f, 0.33333333f, 0f, 0.33333333f},{0.33333333f, 0.33333333f, 0.33333333f, 0.33333333f},{0.33333333f, 0.33333333f, 0.66666667f, 0.33333333f},{0.33333333f, 0.33333333f, 0f, 0.66666667f},{0.33333333f, 0.33333333f, 0.33333333f, 0.66666667f},{0.33333333f, 0.33333333f, 0.66666667f, 0.66666667f}},
		{{0.33333333f, 0.25f, 0f, 0f},{0.33333333f, 0.25f, 0.33333333f, 0f},{0.33333333f, 0.25f, 0.66666667f, 0f},{0.33333333f, 0.25f, 0f, 0.25f},{0.33333333f, 0.25f, 0.33333333f, 0.25f},{0.33333333f, 0.25f, 0.66666667f, 0.25f},{0.33333333f, 0.25f, 0f, 0.5f},{0.33333333f, 0.25f, 0.33333333f, 0.5f},{0.33333333f, 0.25f, 0.66666667f, 0.5f},{0.33333333f, 0.25f, 0f, 0.75f},{0.33333333f, 0.25f, 0.33333333f, 0.75f},{0.33333333f, 0.25f, 0.66666667f, 0.75f}},
		{{0.25f, 0.33333333f, 0f, 0f},{0.25f, 0.33333333f, 0.25f, 0f},{0.25f, 0.33333333f, 0.5f, 0f},{0.25f, 0.33333333f, 0.75f, 0f},{0.25f, 0.33333333f, 0f, 0.33333333f},{0.25f, 0.33333333f, 0.25f, 0.33333333f},{0.25f, 0.33333333f, 0.5f, 0.33333333f},{0.25f, 0.33333333f, 0.75f, 0.33333333f},{0.25f, 0.33333333f, 0f, 0.66666667f},{0.25f, 0.33333333f, 0.25f, 0.66666667f},{0.25f, 0.33333333f, 0.5f, 0.66666667f},{0.25f, 0.33333333f, 0.75f, 0.66666667f}},
		{{0.33333333f, 0.25f, 0f, 0f},{0.33333333f, 0.25f, 0.33333333f, 0f},{0.33333333f, 0.25f, 0.66666667f, 0f},{0.33333333f, 0.25f, 0f, 0.25f},{0.33333333f, 0.25f, 0.33333333f, 0.25f},{0.33333333f, 0.25f, 0.66666667f, 0.25f},{0.33333333f, 0.25f, 0f, 0.5f},{0.33333333f, 0.25f, 0.33333333f, 0.5f},{0.33333333f, 0.25f, 0.66666667f, 0.5f},{0.33333333f, 0.25f, 0f, 0.75f},{0.33333333f, 0.25f, 0.33333333f, 0.75f},{0.33333333f, 0.25f, 0.66666667f, 0.75f}},
		{{0.25f, 0.33333333f, 0f, 0f},{0.25f, 0.33333333f, 0.25f, 0f},{0.25f, 0.33333333f, 0.5f, 0f},{0.25f, 0.33333333f, 0.75f, 0f},{0.25f, 0.33333333f, 0f, 0.33333333f},{0.25f, 0.33333333f, 0.25f, 0.33333333f},{0.25f, 0.33333333f, 0.5f, 0.33333333f},{0.25f, 0.33333333f, 0.75f, 0.33333333f},{0.25f, 0.33333333f, 0f, 0.66666667f},{0.25f, 0.33333333f, 0.25f, 0.66666667f},{0.25f, 0.33333333f, 0.5f, 0.66666667f},{0.25f, 0.33333333f, 0.75f, 0.66666667f}},
		{{0.33333333f, 0.25f, 0f, 0f},{0.33333333f, 0.25f, 0.33333333f, 0f},{0.33333333f, 0.25f, 0.66666667f, 0f},{0.33333333f, 0.25f, 0f, 0.25f},{0.33333333f, 0.25f, 0.33333333f, 0.25f},{0.33333333f, 0.25f, 0.66666667f, 0.25f},{0.33333333f, 0.25f, 0f, 0.5f},{0.33333333f, 0.25f, 0.33333333f, 0.5f},{0.33333333f, 0.25f, 0.66666667f, 0.5f},{0.33333333f, 0.25f, 0f, 0.75f},{0.33333333f, 0.25f, 0.33333333f, 0.75f},{0.33333333f, 0.25f, 0.66666667f, 0.75f}},
		{{0.25f, 0.33333333f, 0f, 0f},{0.25f, 0.33333333f, 0.25f, 0f},{0.25f, 0.33333333f, 0.5f, 0f},{0.25f, 0.33333333f, 0.75f, 0f},{0.25f, 0.33333333f, 0f, 0.33333333f},{0.25f, 0.33333333f, 0.25f, 0.33333333f},{0.25f, 0.33333333f, 0.5f, 0.33333333f},{0.25f, 0.33333333f, 0.75f, 0.33333333f},{0.25f, 0.33333333f, 0f, 0.66666667f},{0.25f, 0.33333333f, 0.25f, 0.66666667f},{0.25f, 0.33333333f, 0.5f, 0.66666667f},{0.25f, 0.33333333f, 0.75f, 0.66666667f}}
		};
	
	
	/**
	 * Non-null only at rows 6, 7, 10 and 11, each holding a single four-value entry at slot 3 or
	 * slot 5.
	 */
	private static final float [][][] ANIM_RATIOS = {
		null,
		null,
		null,
		null,
		null,
		null,
		{null, null, null, {0.5f, 0.66666667f, 0.5f, 0.33333333f}},
		{null, null, null, {0.66666667f, 0.5f, 0.33333333f, 0.5f}},
		null,
		null,
		{null, null, null, null, null, {0.5f, 0.66666667f, 0.5f, 0.66666667f}},
		{null, null, null, null, null, {0.66666667f, 0.5f, 0.66666667f, 0.5f}},
		null,
		null,
		null,
		null
	};
	
	
	// {target item index, segment rules, start x, start y}
	private static final int [] [] ANIM_SLOTS = {
		{0, 17, 0, 0},
		{0, 33, 0, 0},
		{0, 33, 0, 0},
		{0, 17, 0, 0},

		{2, 33, 0, 0},
		{2, 17, 0, 0},
		{3, 17, 0, 0},
		{3, 33, 0, 0},

		{4, 33, 0, 0},
		{4, 17, 0, 0},
		{4, 17, 0, 0},
		{5, 33, 0, 0},

		{6, 17, 0, 0},
		{6, 33, 0, 0},
		{7, 33, 0, 0},
		{7, 33, 0, 0}
	};

	/**
	 * Tile color given to each DashItemView when it is created. Only setMode reassigns it, so
	 * colors loaded by refreshColorsAndLabels reach new tiles only after the next setMode call.
	 */
	private int currentColor;
	private int baseColor;
	/**
	 * commColor and naviColor are the highlight and border colors that ColorScheme derives from
	 * the saved base color. Mode 1 uses naviColor and mode 2 uses commColor.
	 */
	private int commColor;
	private int naviColor;
	
	/**
	 * These defaults are replaced in the constructor from dimension resources. The big compass
	 * size is halved there and becomes the size the arrows are first built with.
	 */
	private int compassSmallWidth = 80;
	private int compassSmallHeight = 90;
	private int compassBigWidth = 135;
	private int compassBigHeight = 135;
	private int compassTopOffset = 5; 
	private int itemMargin = 2;
	/**
	 * Read from the one_pixel_real dimension; itemMargin is twice this value.
	 */
	float pixelScale = 1.0f;
	/**
	 * The longer screen side divided by the shorter one, so it is never below 1. Above 1.6 the
	 * constructor enlarges the big compass size by 10%.
	 */
	float aspectRatio = 1.0f; 

	/**
	 * Parallel lists: entry i of itemRects is the slot of tile i. Both lists are created together
	 * on first use and rebuilt by layoutItems.
	 */
	private List<DashItemView> itemViews = null;
	private List<RectF> itemRects = null;

	/**
	 * Each arrow's rect is recomputed by calculateAndMeasure and applied in onLayout.
	 */
	private ArrowView2 homeArrow = null;
	private RectF homeArrowRect = new RectF();

	private ArrowView2 middleArrow = null;
	private RectF middleArrowRect = new RectF();

	private ArrowView2 thirdArrow = null;
	private RectF thirdArrowRect = new RectF();

	
	
	/**
	 * While its animation runs, calculateAndMeasure does nothing; onStop recomputes the sizes once
	 * it ends.
	 */
	private AnimationRunner animator = null;
	private boolean animating = false;
	
	private int arrowSize = 0;

	/**
	 * The shorter screen side divided by 320, passed to each ArrowView2. For a 720-pixel side it
	 * is 2.25.
	 */
	float densityScale = 1.0f;
	
	/**
	 * Created on first need, either by a tap on an empty tile or by a long press on a filled one.
	 */
	AppLauncherDialogs appMenu = null;
	AppCacheManager cacheManager = null;

	private Cell currentItem = null;
	/**
	 * The folder whose children are shown. It starts as the page root chosen by setMode and
	 * changes on folder taps and in navigateUp. The add and remove calls use it, so it must be set
	 * before they run.
	 */
	private Cell workspaceItem = null;
	
	final AppCompatActivity activity;
	final ColorScheme colorHelper = new ColorScheme();
	private int screenWidth = 0;
	private int screenHeight = 0;
	private String appsLabel = "APPS";
	private String commLabel = "COMM";
	private String naviLabel = "NAVI";
	
	/**
	 * Upper bound on tiles per page: layoutItems builds at most this many, and addItemView stops
	 * creating views once this count is reached.
	 */
	public final int itemsPerPage;
	
	/**
	 * Last value given to setMode. Only 0, 1 and 2 are handled, and setMode compares against the
	 * previous value to pick the arrow labels.
	 */
	private int mode = 0; 

	/**
	 * Cache page currently shown: mode 0 uses page 0, mode 1 uses page 2 and mode 2 uses page 1.
	 */
	private int pageIndex = 0;
	
	private int baseUiColor = ToolColors.colorBlue;
	
	/**
	 * Order matters here. Labels are loaded before the arrows are built with them, and setMode
	 * runs last because it relabels the arrows and reads cacheManager. The measured size is still
	 * 0 at this point, so the tile rects built by setMode are replaced in the first onMeasure.
	 */
	public DashboardWorkspace (AppCompatActivity activity, AppCacheManager cacheManager) {
		super(activity);
		this.activity = activity;
		this.cacheManager = cacheManager;
		
		setBackgroundColor(Color.BLACK);
		
		Log.d(LOG_TAG, "initDashboard");

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay(); 
		d.getMetrics(dm);
		String name = activity.getPackageName();
		screenWidth = dm.widthPixels; 
		screenHeight = dm.heightPixels;
		// Example: a 1080x1920 display gives 1920/1080, about 1.78, so the branch for ratios above
		// 1.6 applies.
		aspectRatio = (screenHeight > screenWidth) ? ((float)screenHeight / screenWidth): ((float)screenWidth / screenHeight);

		densityScale = (float)Math.min(screenWidth, screenHeight) / 320;

		Resources res = getResources();
		compassSmallWidth = res.getDimensionPixelSize(R.dimen.compass_small_width);
		compassSmallHeight = res.getDimensionPixelSize(R.dimen.compass_small_height);
		// Halved, so the arrows start at half the big compass dimension.
		compassBigWidth = res.getDimensionPixelSize(R.dimen.compass_big_width) / 2;
		compassBigHeight = res.getDimensionPixelSize(R.dimen.compass_big_height) / 2;
		compassTopOffset = res.getDimensionPixelSize(R.dimen.compass_top_offset);

		int itemsPerPage = 2;

        // A package name longer than 27 characters gives 4 + 8 = 12 tiles per page instead of 4 +
        // 2 = 6.
        if (name.length() > 27) {
            itemsPerPage = 8;
        }

		pixelScale = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));
		itemMargin = (int) (2 * pixelScale);

		// Screens whose longest side is 400 px or less keep a fixed 2-pixel margin, whatever the
		// density.
		if (Math.max(screenWidth, screenHeight) <= 400)
			itemMargin = 2;
		
		if (aspectRatio > 1.6) {
			compassBigWidth *= 1.1;
			compassBigHeight *= 1.1;
		}

		this.itemsPerPage = 4 + itemsPerPage;
		
		// Must run before the arrows are added, since the middle and third arrows take commLabel
		// and naviLabel from it.
		refreshColorsAndLabels();
		
		animator = new AnimationRunner (this);
		animator.setUiListener(this);
				
		// The home arrow is built first because it sets arrowSize, which the middle and third
		// arrows read when they are constructed. Types 6 and 7 match the labels that mode 0 shows.
		addHomeArrow(compassBigWidth, compassBigHeight);
		addMiddleArrow(compassBigWidth, compassBigHeight, 6, commLabel);
		addThirdArrow(compassBigWidth, compassBigHeight, 7, naviLabel);

        // Without a profile the dashboard starts in mode 0.
        SharedPreferences prefs = ProfileManager.getCurrentPrefs(this.activity);
		int pageMode = 0;
        if (prefs != null){
			pageMode = prefs.getInt("PREF_DASHBOARD_MODE", 0);
		}
		setMode(pageMode);
	}
	
	/**
	 * In every mode, the two arrows lead to the other two modes: tapping type 6 calls setMode(1),
	 * type 7 calls setMode(2) and type 8 calls setMode(0). A value outside 0 to 2 leaves the page,
	 * labels and color unchanged, but is still saved.
	 */
	public void setMode(int mode) {
		int oldMode = this.mode;
		this.mode = mode;

		switch (mode) {
		case 0: // apps (front page)			
			pageIndex = 0;
			setMiddleArrowLabel(6, commLabel);
			setThirdArrowLabel(7, naviLabel);
			currentColor = baseColor;
			break;
		
		case 1: // comm
			pageIndex = 2;
			setMiddleArrowLabel(8, appsLabel);
			setThirdArrowLabel(7, naviLabel);
			currentColor = naviColor;
			break;
		
		case 2: // navi
			pageIndex = 1;
			// Coming straight from mode 0, the middle arrow keeps its COMM label (6) and the third
			// becomes APPS (8). From mode 1, or when mode 2 is set again, the arrows show APPS and
			// then COMM.
			if (oldMode == 0) {
				setMiddleArrowLabel(6, commLabel);
				setThirdArrowLabel(8, appsLabel);
			}
			else {
				setMiddleArrowLabel(8, appsLabel);
				setThirdArrowLabel(6, commLabel);
			}
			currentColor = commColor;
			break;
		}
		

		// выведем заданную страница в рабочее пространство workspaceItem
		workspaceItem = cacheManager.getListByType(pageIndex);
		// Rebuilds the tiles before the mode is saved. cacheManager must already be set, since the
		// constructor calls this.
		showWorkspace(workspaceItem);
		
		// запишем конфигурацию в  настройки
        SharedPreferences prefs = ProfileManager.getCurrentPrefs(this.activity);
        // commit writes synchronously, so the mode is stored before setMode returns.
        if (prefs != null) {
        	SharedPreferences.Editor ed = prefs.edit();
        	ed.putInt("PREF_DASHBOARD_MODE", mode);
        	ed.commit();
        }
	}

	/**
	 * Returns the slot for tile index when itemCount tiles share a w by h area with margin m. The
	 * slot is taken from the LAYOUT_RATIOS row picked by the count and the shape of the area.
	 */
	private RectF computeItemRect(int w, int h, float m, int itemCount, int index) {
		RectF itemRect = new RectF();

		float effectiveW = w;
		float effectiveH = h;
		// The longer side loses 0.22222222 of its length, and that strip stays outside the tile
		// grid.
		if(w > h)
			effectiveW = effectiveW - 0.22222222f * effectiveW;
		else
			effectiveH = effectiveH - 0.22222222f * effectiveH;

		effectiveW -= 2.0f * m;
		effectiveH -= 2.0f * m;
		
		// Rows come in pairs per count: the even row is for taller-than-wide areas and the odd row
		// for the rest. Counts 5 and 6 share 3x2 grids, counts 7 to 9 share a 3x3 grid and counts
		// 10 to 12 share a 4x3 grid, so some slots stay empty. Past the table's 24 rows the rect
		// stays empty.
		int layoutIdx = 2 * (itemCount - 1);
		if (effectiveH <= effectiveW) layoutIdx += 1;
		
		if (layoutIdx < LAYOUT_RATIOS.length) {
			float ratioW = LAYOUT_RATIOS[layoutIdx][index][0];
			float ratioH = LAYOUT_RATIOS[layoutIdx][index][1];
			float ratioX = LAYOUT_RATIOS[layoutIdx][index][2];
			float ratioY = LAYOUT_RATIOS[layoutIdx][index][3];
			// Example: a 480x800 area with margin 2 and 4 items. The height shrinks to 622.2, both
			// sides lose 4 (476 by 618.2), and row 6 is chosen. Slot 3, {0.5, 0.5, 0.5, 0.5}, then
			// gives (240, 311.1) to (478, 620.2).
			itemRect.set(m + ratioX * effectiveW, m + ratioY * effectiveH,
					 	 m + ratioX * effectiveW + ratioW * effectiveW, m + ratioY * effectiveH + ratioH * effectiveH);
		}
		
		return itemRect;
	}

	/**
	 * Uses the last measured size, so rects built before the first measure pass are recomputed by
	 * onMeasure.
	 */
	public void addItem (Cell item) {
		Log.d(LOG_TAG, "addDashItemView short");
		addItemView(item, getMeasuredWidth(), getMeasuredHeight(), this.itemMargin);
	}
	
	// добавить новый элемент в конец списка срсположенных элементов и пересчитать размеры элементов
	private void addItemView (Cell item, int w, int h, int m) {
		Log.d(LOG_TAG, "addDashItemView long");
		if (itemViews == null && itemRects == null) {
			itemViews = new ArrayList<DashItemView>();
			itemRects = new ArrayList<RectF>();
		}
		
		// The last view is always the empty slot for the next item. The new view becomes the new
		// empty slot, and the view before it receives the item. Example: with 2 items plus the
		// empty slot at index 2, view 3 is created with the rect for 4 slots, and view 2 gets the
		// item.
		if (itemViews.size() > itemsPerPage) return;
		// Fixed folders take no new tiles.
		if (workspaceItem.isFixed()) return;

		if (itemViews.size() < itemsPerPage) {
			RectF itemRect = computeItemRect (w, h, m, itemViews.size() + 1, itemViews.size());
			DashItemView dv = createItemView((int)itemRect.width(), (int)itemRect.height(), this.itemMargin, itemViews.size(), 0);
			itemViews.add(dv);
			itemRects.add(itemRect);
			if (itemViews.size() > 1)
				itemViews.get(itemViews.size() - 2).setItemData(item);
		}
		else {
			// A full page has no empty slot, so the new item is set on the last tile. Pages of
			// fewer than 10 tiles also show the no-slots dialog.
			itemViews.get(itemsPerPage - 1).setItemData(item);
			if (itemsPerPage < 10)
				showNoSlotsDialog();
		}
		
		// Recomputes every rect for the new count, because adding a slot can switch the whole grid
		// to another LAYOUT_RATIOS row.
		calculateAndMeasure(w, h);
		requestLayout();
		invalidate();
	}

	/**
	 * The positive button only closes the dialog. The negative button opens a fixed market:
	 * details page in a new activity.
	 */
	private void showNoSlotsDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(activity)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.dlg_no_slots)
		.setMessage(R.string.dlg_no_slots_msg)
		.setPositiveButton(R.string.dlg_no_slots_no_pro, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.setNegativeButton(R.string.dlg_no_slots_load_pro, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,	int which) {
			   	final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.speedometerpro"));
				browser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    	browser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    	activity.startActivity(browser);
			}
		})
		.create();

		
		// The fullscreen flag is copied to the dialog window only when the activity is fullscreen;
		// show runs in both cases.
		if (((AppLauncherActivity)activity).fullScreen)
			alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    alertDialog.show();
	}
	
	@Override
	public void onProgress(float value) {
		Log.d(LOG_TAG, "doAnimation");
		invalidate();		
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onStop() {
		Log.d(LOG_TAG, "onAnimationEnded");
		animating = false;
		calculateAndMeasure(getMeasuredWidth(), getMeasuredHeight());
		requestLayout();
		invalidate();
	}
	
	/**
	 * Picks an ANIM_SLOTS row from the layout number and the orientation, then animates one
	 * segment on that row's target tile. Example: newLayoutIdx 3 in portrait gives row 5, {2, 17,
	 * 0, 0}, so tile 2 gets a segment built from 17, 0 and 0. Layout numbers above 8 give no row
	 * and no animation, and the target tile must already exist in itemViews.
	 */
	private void startAddItemAnimation(int newLayoutIdx, boolean portrait) {
		Log.d(LOG_TAG, "setAddItemAnimation");
		animator.clearAnimatables();
		int animIdx = 2 * (newLayoutIdx - 1);
		if (portrait) animIdx++;
		if (animIdx < ANIM_SLOTS.length) {
			int targetItemIdx = ANIM_SLOTS[animIdx][0];
			int segmentDirRules = ANIM_SLOTS[animIdx][1];
			int startX = ANIM_SLOTS[animIdx][2];
			int startY =ANIM_SLOTS[animIdx][3];
			// Segment is an inner class of DashItemView, so it is created through the target tile
			// instance.
			DashItemView.Segment segment = itemViews.get(targetItemIdx).new Segment(segmentDirRules, startX, startY);
			itemViews.get(targetItemIdx).addSegment(segment);
			animator.addAnimatable(itemViews.get(targetItemIdx));
			animator.start(0, 24);
		}
	}
	
	/**
	 * Colors and labels loaded here reach the arrows and new tiles only at the next setMode, which
	 * passes the labels to the arrows and sets currentColor.
	 */
	public void refreshColorsAndLabels() {
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(activity);
        if (prefs != null) {
        	baseUiColor = prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
        }

        // Both derived colors come from colorHelper after the base color is set, so setBaseColor
        // must run first.
        colorHelper.setBaseColor(baseUiColor);
		baseColor = baseUiColor;
		commColor = colorHelper.highlightColor;
		naviColor = colorHelper.borderColor;
		
		if (homeArrow != null) homeArrow.loadPreferences();
		if (middleArrow != null) middleArrow.loadPreferences();
		if (thirdArrow != null) thirdArrow.loadPreferences();
		
		Resources res = getResources();
		appsLabel = res.getString(R.string.dash_mode_applications);
		commLabel = res.getString(R.string.dash_mode_communication);
		naviLabel = res.getString(R.string.dash_mode_navigation);
	}

	/**
	 * Clamps each side to the shorter screen side and adds the view with 0x0 layout params. The
	 * tile's real size comes from the exact measure in calculateAndMeasure and from setBounds in
	 * onLayout. The view id is the tile's index in itemViews.
	 */
	private DashItemView createItemView (int w, int h, int m, int index, int mode) {
		Log.d(LOG_TAG, "createItemView");
		DashItemView dv = new DashItemView (activity, m, pixelScale, currentColor);
		int maxSize = Math.min(screenWidth, screenHeight); 
		if (dv != null) {
			if (w > maxSize)
				w = maxSize;
			if (h > maxSize)
				h = maxSize;
				
			dv.setItemSize(w, h);
			dv.setId(index);
			dv.setOnLongClickListener(this);
			dv.setOnTouchActionListener(this);
			
			addView(dv, new ViewGroup.LayoutParams(0, 0));
		}
		System.gc();
		return dv;
	}
	
	/**
	 * Places the children from the rects of the last calculateAndMeasure, not from the bounds
	 * passed in.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d(LOG_TAG, "onLayout");

		if(itemViews != null && itemViews.size() > 0) {
			for (int i = itemViews.size() - 1; i >= 0 ; i--) {
				DashItemView dv = itemViews.get(i);
				RectF rect = itemRects.get(i);
				if (dv != null) {
					dv.setBounds(rect.left, rect.top, rect.right, rect.bottom);
				}
			}
		}
	
		if (homeArrow != null) {
			homeArrow.setBounds(homeArrowRect.left, homeArrowRect.top,
					homeArrowRect.right, homeArrowRect.bottom);
		}

		if (middleArrow != null) {
			middleArrow.setBounds(middleArrowRect.left, middleArrowRect.top,
					middleArrowRect.right, middleArrowRect.bottom);
		}

		if (thirdArrow != null) {
			thirdArrow.setBounds(thirdArrowRect.left, thirdArrowRect.top,
					thirdArrowRect.right, thirdArrowRect.bottom);
		}
	}

	/**
	 * Reads the display size on each pass and uses it when a spec gives 0. It orients screenWidth
	 * and screenHeight to match the view: when the view is taller than wide, screenWidth becomes
	 * the shorter side. Example: an 800x480 display measured as a 480x800 view swaps to 480 by 800
	 * and sets landscape to true, which makes the arrows non-vertical.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(LOG_TAG, "onMeasure");
		WindowManager wm = (WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay(); 
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();	
		aspectRatio = (screenHeight > screenWidth) ? ((float)screenHeight / screenWidth): ((float)screenWidth / screenHeight);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		if (w == 0)
			w = screenWidth;
		if (h == 0)
			h = screenHeight;
		
		if (h > w) {
			landscape = true;
			if (screenWidth > screenHeight) {
				int temp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = temp;
			}
		} else {
			landscape = false;
			if (screenWidth < screenHeight) {
				int temp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = temp;
			}
		}
		
		setMeasuredDimension(w, h);
		calculateAndMeasure(w, h);
		if (homeArrow != null) homeArrow.setVertical(!landscape);
		if (middleArrow != null) middleArrow.setVertical(!landscape);
		if (thirdArrow != null) thirdArrow.setVertical(!landscape);
	}
	
	/**
	 * Returns false at the page root; onTouchAction then leaves the dashboard instead.
	 */
	public boolean navigateUp() {
		boolean moved = false;
		if (workspaceItem != null && workspaceItem.getParent() != null) {
			workspaceItem = workspaceItem.getParent();
			showWorkspace(workspaceItem);
			moved = true;
		}
		return moved;
	}

	@Override
	public boolean onTouchAction(View v) {
		if (v instanceof DashItemView) {
			// Obtain the data from our item
			Cell item = ((DashItemView)v).getItemData();
			if (item != null) {
				// Opening a folder only swaps the shown folder; the page and mode stay the same.
				if (item instanceof FolderCell) {
					workspaceItem = (FolderCell)item;
					showWorkspace(workspaceItem);
				} else if (item instanceof AppShortcut || item instanceof ShortcutCell || item instanceof PreferenceCell) {
					// Launch failures are reported by a toast and do not skip the finish check
					// below.
					try {
						item.onActivate(activity, v);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(activity, "Unable to launch application", Toast.LENGTH_SHORT).show();
					}
					catch (SecurityException e) {
						// On API 23 and later, a SecurityException asks for READ_PHONE_STATE with
						// request code 1 instead of showing a toast.
						if (Build.VERSION.SDK_INT >= 23)
							activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
						else
							Toast.makeText(activity, "Security exception during application launch", Toast.LENGTH_SHORT).show();
					}
					catch (Exception e) {
						Toast.makeText(activity, "General error during application launch", Toast.LENGTH_SHORT).show();
					}
						
					// A ShortcutCell whose shortcut flag is false finishes the activity after the
					// launch attempt, even one that failed.
					if (item instanceof ShortcutCell && !((ShortcutCell) item).shortcut)
						((AppLauncherActivity)activity).finish();
				}
			} else {
				// A tile with no item is the empty add slot, and tapping it opens the app dialog.
				if (appMenu == null)
					appMenu = new AppLauncherDialogs(activity);
				appMenu.getAppDialog().show();
			}
		} else if (v instanceof ArrowView2) {
			int arrowType = ((ArrowView2)v).getArrowType();
			
			switch(arrowType) {
				case 6:
					setMode(1);
				break;
				
				case 7:
					setMode(2);
				break;
				
				case 8:
					setMode(0);
				break;
				
				// Arrow types 4 and 5 go up one folder, or leave the dashboard when already at the
				// page root.
				case 4:
				case 5:
					if (!navigateUp())
						exitWorkspace();
				break;
			}
		}
		return true;
	}

	/**
	 * A long press on any arrow leaves the dashboard. On a filled tile it gives haptic feedback
	 * and opens that item's context dialog, and on an empty tile it does nothing. It returns false
	 * in every case.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v instanceof ArrowView2) {
			exitWorkspace();
		} else if (v instanceof DashItemView) {
			// Obtain the data from our item
			Cell item = ((DashItemView)v).getItemData();
			if (item != null) {
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// Obtain the context menu and show the dialog
				if (appMenu == null)
					appMenu = new AppLauncherDialogs(activity);
				appMenu.getContextDialog(item).show();
			}
		}
		return false;
	}
	
	/**
	 * The transition override follows finish so that the zoom animations apply to this close.
	 */
	public void exitWorkspace() {
		activity.finish();
		ActivityTransitions.getInstance().getAdapter().overridePendingTransition(activity, R.anim.zoom_enter, R.anim.zoom_exit);
	}
	
	/**
	 * Rebuilds every tile rect from the current itemViews count, so a page that layoutItems built
	 * for a different slot count is reshaped here. Tiles and arrows are then measured with exact
	 * specs.
	 */
	private void calculateAndMeasure(int w, int h) {
		Log.d(LOG_TAG, "calculateAndMeasure");
		// Skipped mid-animation; onStop calls this again when the animation ends.
		if (animator != null && animator.isRunning()) return;
		
		if (itemViews != null && itemViews.size() > 0) {
			for (int i = 0; i < itemViews.size(); i++) {
				RectF itemRect = computeItemRect (w, h, itemMargin, itemViews.size(), i);
				itemRects.set(i, itemRect);
				DashItemView dv = itemViews.get(i);
				if (dv != null) {
					dv.measure(MeasureSpec.makeMeasureSpec ((int)itemRect.width(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)itemRect.height(), MeasureSpec.EXACTLY));
				}
			}
		}

		// arrowSize is 0.18181819 of the shorter side, for example 87 for a 480-pixel side.
		arrowSize = (int)(0.18181819f * Math.min(h, w));
		if (homeArrow != null) {
			homeArrowRect = computeHomeArrowRect(w, h);
			homeArrow.setArrowSize(arrowSize);
			homeArrow.measure(MeasureSpec.makeMeasureSpec((int)homeArrowRect.width(), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec((int)homeArrowRect.height(), MeasureSpec.EXACTLY));
		}
		
		if (middleArrow != null) {
			middleArrowRect = computeMiddleArrowRect(w, h);
			middleArrow.setArrowSize(arrowSize);
			middleArrow.measure(MeasureSpec.makeMeasureSpec((int)middleArrowRect.width(), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec((int)middleArrowRect.height(), MeasureSpec.EXACTLY));
		}
		
		if (thirdArrow != null) {
			thirdArrowRect = computeThirdArrowRect(w, h);
			thirdArrow.setArrowSize(arrowSize);
			thirdArrow.measure(MeasureSpec.makeMeasureSpec((int)thirdArrowRect.width(), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec((int)thirdArrowRect.height(), MeasureSpec.EXACTLY));
		}
	}

	
	/**
	 * The three arrows share a cell size of min(w, h)/3. When w >= h they stack in a column
	 * centered w/10 from the right edge. For 800x480 with margin 2, off and dx are both 160,
	 * giving x 640 to 800, with home at y 2 to 162, middle at 162 to 322 and third from 322 to the
	 * bottom.
	 */
	private RectF computeHomeArrowRect(int w, int h) {
		RectF rect = new RectF();
		int off = Math.min(w, h) / 3;
		if (w >= h) {
			float dx = (float)w / 5;
			rect.set(w - dx + (dx / 2 - off / 2), this.itemMargin,
					 w - dx + (dx / 2 + off / 2), this.itemMargin + off);
       }
		else {
			float dy = (float)h / 5;
			rect.set(w - off - this.itemMargin, h - dy + (dy / 2 - off / 2),
				   	 w - this.itemMargin, h - dy + (dy / 2 + off / 2)); 
        }
		return rect;
	}
	
	/**
	 * When the view is taller than wide, the arrows form a row centered h/10 above the bottom. For
	 * 480x800 with margin 2, home spans x 318 to 478, this arrow 158 to 318 and the third 0 to
	 * 158, all at y 640 to 800.
	 */
	private RectF computeMiddleArrowRect(int w, int h) {
		RectF rect = new RectF();
		int off = Math.min(w, h) / 3;
		if (w >= h) {
			float dx = (float)w / 5;
			rect.set(w - dx + (dx / 2 - off / 2), (this.itemMargin + off),
					 w - dx + (dx / 2 + off / 2), (this.itemMargin + off * 2));
        }
		else {
			float dy = (float)h / 5;
			rect.set(w - 2 * off - this.itemMargin, h - dy + (dy / 2 - off / 2),
				   	 w - off - this.itemMargin, h - dy + (dy / 2 + off / 2)); 
        }
		return rect;
	}

	/**
	 * Unlike the other two, this rect runs down to the bottom edge h when w >= h, and starts at x
	 * 0 otherwise.
	 */
	private RectF computeThirdArrowRect(int w, int h) {
		RectF rect = new RectF();
		int off = Math.min(w, h) / 3;
		if (w >= h) {
			float dx = (float)w / 5;
			rect.set(w - dx + (dx / 2 - off / 2), (this.itemMargin + off * 2),
					 w - dx + (dx / 2 + off / 2), h);
        }
		else {
			float dy = (float)h / 5;
			rect.set(0, h - dy + (dy / 2 - off / 2),
				   	 off - this.itemMargin, h - dy + (dy / 2 + off / 2));
        }
		return rect;
	}

	
	
	/**
	 * Sets arrowSize from the sizes given; the other two arrows then take it at construction. The
	 * arrow is created only if missing, both listeners are wired to this view, and everything is
	 * measured through calculateAndMeasure. Type 5 is one of the back types handled in
	 * onTouchAction.
	 */
	private void addHomeArrow(int w, int h) {
		Log.d(LOG_TAG, "addHomeBackArrow");
		arrowSize = (int) (0.18181819f * Math.min(w, h));
		if (homeArrow == null) {
			Resources res = getResources();			
			homeArrow = new ArrowView2 (activity, 
					5, 
					res.getString (R.string.back_menu), "", 
					arrowSize, this.itemMargin, densityScale);			
		}

		homeArrowRect = computeHomeArrowRect(w, h);
		homeArrow.resize(w, h);
		homeArrow.setOnTouchActionListener(this);
		homeArrow.setOnLongClickListener(this);
		addView(homeArrow, new ViewGroup.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		calculateAndMeasure(w, h);
	}

	/**
	 * type and msg set the first arrow type and label; setMode later replaces them through
	 * setArrowAndText.
	 */
	private void addMiddleArrow(int w, int h, int type, String msg) {
		Log.d(LOG_TAG, "addMiddleArrow");
		if (middleArrow == null) {
			Resources res = getResources();			
			middleArrow = new ArrowView2 (activity, 
					type, 
					msg, "", 
					arrowSize, this.itemMargin, densityScale);
		}

		middleArrowRect = computeMiddleArrowRect(w, h);
		middleArrow.resize(w, h);
		middleArrow.setOnTouchActionListener(this);
		middleArrow.setOnLongClickListener(this);
		addView(middleArrow, new ViewGroup.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		calculateAndMeasure(w, h);
	}

	private void addThirdArrow(int w, int h, int type, String msg) {
		Log.d(LOG_TAG, "addThirdArrow");
		if (thirdArrow == null) {
			Resources res = getResources();			
			thirdArrow = new ArrowView2 (activity, 
					type, 
					msg, "", 
					arrowSize, this.itemMargin, densityScale);
		}

		thirdArrowRect = computeThirdArrowRect(w, h);
		thirdArrow.resize(w, h);
		thirdArrow.setOnTouchActionListener(this);
		thirdArrow.setOnLongClickListener(this);
		addView(thirdArrow, new ViewGroup.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		calculateAndMeasure(w, h);
	}

	/**
	 * Does nothing until the arrow exists.
	 */
	private void setMiddleArrowLabel(int ind, String str) {
		if (middleArrow != null)
			middleArrow.setArrowAndText(ind, str);
	}
	
	private void setThirdArrowLabel(int ind, String str) {
		if (thirdArrow != null)
			thirdArrow.setArrowAndText(ind, str);
	}
	
	/**
	 * Drops all tiles and creates one per child. With fewer children than itemsPerPage, rects are
	 * computed for count + 1 slots, and a non-fixed folder gets a trailing empty tile. Otherwise
	 * exactly itemsPerPage tiles show the first itemsPerPage children, with no empty tile.
	 * Example: itemsPerPage 6 and 8 children gives 6 tiles for children 0 to 5.
	 */
	private void layoutItems(Cell parent, int w, int h, int m) {
		
		if (itemViews == null && itemRects == null) {
			itemViews = new ArrayList<DashItemView>();
			itemRects = new ArrayList<RectF>();
		}
		
		// Views are removed from this group before the lists are cleared, so no old tile stays
		// attached.
		if (itemViews.size() > 0) {
			for (int i = 0; i < itemViews.size(); i++){
				removeView(itemViews.get(i));
			}			
			itemViews.clear();
			itemRects.clear();
		}
		
		int itemCount = parent.getChildCount();
		if (itemCount < itemsPerPage) {
			for (int i = 0; i < itemCount; ++i) {
				RectF itemRect = computeItemRect (w, h, m, itemCount + 1, i);
				DashItemView dv = createItemView((int)itemRect.width(), (int)itemRect.height(), m, itemViews.size(), 0);
				itemViews.add(dv);
				itemRects.add(itemRect);
				Cell item = parent.getChild(i);
				dv.setItemData(item);
			}
			
			if (!parent.isFixed()) {
				RectF itemRect = computeItemRect (w, h, m, itemCount + 1, itemCount);
				DashItemView dv = createItemView((int)itemRect.width(), (int)itemRect.height(), m, itemViews.size(), 0);
				itemViews.add(dv);
				itemRects.add(itemRect);
			}
		}
		else {
			for (int i = 0; i < itemsPerPage; ++i) {
				RectF itemRect = computeItemRect (w, h, m, itemsPerPage, i);
				DashItemView dv = createItemView((int)itemRect.width(), (int)itemRect.height(), m, itemViews.size(), 0);
				itemViews.add(dv);
				itemRects.add(itemRect);
				Cell item = parent.getChild(i);			
				dv.setItemData(item);
			}
		}
		System.gc();
	}

	 public boolean landscape = false;
	 private PermissionsChecker settings = null; 
	
	/**
	 * Works for any folder: the add, remove and refresh paths pass workspaceItem, and folder taps
	 * pass the tapped folder.
	 */
	private void showWorkspace(Cell parent) {
		Log.d(LOG_TAG, "showDashboardWorkspace");
		
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		layoutItems(parent, w, h, this.itemMargin);
		calculateAndMeasure(w, h);
		requestLayout();
	}

	/**
	 * The shortcut goes into the open folder of the current page. The tile is added only after the
	 * cache accepts it, and the page is saved before the tile appears.
	 */
	public void handleStartIntent(Intent intent) {
		if(intent != null) {
			// добавить произвольный ярлык
			ShortcutCell cut = ((AppLauncherActivity)activity).getStartShortcut(intent);
			if(cut != null) {
				if(cacheManager.addItem(pageIndex, cut, workspaceItem.uniqueId)) {
					cacheManager.saveCache(pageIndex);
					// добавить ярлык в конец сетки приложений
					addItem(cut);
				}
			}
		}
	}
	
	/**
	 * Places a new item, such as a folder, in the current folder and saves the page.
	 */
	public void addNewItem(Cell item) {
		if(cacheManager.addItem(pageIndex, item, workspaceItem.uniqueId)) {
			cacheManager.saveCache(pageIndex);
			addItem(item);
		}
	}

	/**
	 * Same path as handleStartIntent, with the shortcut taken from the resume intent.
	 */
	public void handleResumeIntent(Intent intent) {
		if(intent != null) {
			// добавить произвольный ярлык
			ShortcutCell cut = ((AppLauncherActivity)activity).getResumeShortcut(intent);
			if(cut != null) {
				if(cacheManager.addItem(pageIndex, cut, workspaceItem.uniqueId)) {
					cacheManager.saveCache(pageIndex);
					// добавить ярлык в конец сетки приложений
					addItem(cut);
				}
			}
		}
	}

	/**
	 * Removes the item by uniqueId from the current page, saves that page and rebuilds the open
	 * folder from the cache.
	 */
	public void removeItemAndRefresh(Cell item) {
		cacheManager.removeItem(pageIndex, item.uniqueId);
		cacheManager.saveCache(pageIndex);
		// выведем заданную страница в рабочее пространство workspaceItem
		showWorkspace(workspaceItem);
	}

	/**
	 * Any app change saves pages 0, 1 and 2, the three pages setMode uses, then posts a rebuild.
	 */
	protected AppLoader.LoadListener workspaceCallback = new AppLoader.LoadListener() {

		@Override
		public void onAppsAdded(List<AppShortcut> apps, int orientation) {
			savePagesAndRefresh();
		}

		@Override
		public void onAppsRemoved(List<AppShortcut> apps, int orientation) {
			// the tiles of a removed package are gone from every page
			savePagesAndRefresh();
		}

		@Override
		public void onAppsChanged(List<AppShortcut> apps, int orientation) {
			savePagesAndRefresh();
		}

		// every page keeps the added, removed or changed tiles across a restart
		private void savePagesAndRefresh() {
			for (int i = 0; i < 3; i++)
				cacheManager.saveCache(i);
			// The rebuild runs on the looper of the thread that constructed this view, because the
			// no-argument Handler binds to that thread.
			handler.post(refreshTask);
		}
	};

	
	Handler handler = new Handler();
	
	/**
	 * Rebuilds whichever folder is open when the task runs, not the one that was open when it was
	 * posted.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			showWorkspace (workspaceItem);
		}
	};
	
	protected AppLoader.LoaderTag itemCallback = new AppLoader.LoaderTag() {
	};
}
