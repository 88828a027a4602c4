/*
 * Shows one folder of a cell tree as a grid of DashItemView cells next to a back-arrow control,
 * and sends taps and long presses on them to folder navigation, app launch or dialogs. The
 * constructor reads display metrics, registers load and update listeners on the DashboardObserver,
 * builds the CellAnimator and adds the arrow view. When the observer reports a loaded root, a
 * posted Runnable rebuilds the cells for the current folder. Each cell's rectangle comes from a
 * fixed share table indexed by cell count and work-area orientation. mItemList and mItemRectList
 * stay index-aligned so onMeasure and onLayout can size and place each view; while the animator
 * runs, rectangle recalculation is skipped and is redone when the animation ends.
 */
package com.valnozo.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.appservices.AppNode;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.DashboardAdapter;
import com.valnozo.core.appservices.DashboardObserver;
import com.valnozo.core.appservices.FolderNode;
import com.valnozo.core.appservices.PrefNode;
import com.valnozo.core.appservices.ShortcutNode;
import com.valnozo.core.board.ArrowView;
import com.valnozo.core.board.CellAnimator;
import com.valnozo.core.board.DashItemView;
import com.valnozo.core.board.DialogManager;
import com.valnozo.core.board.ItemView;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * DashboardWorkspace class creates appropriate cells and one back arrow view,
 * adds it and layout on screen according to devices orientation. For each
 * cell - shortcut, folder or application - it creates a DashItemView.
 * 
 */
public class DashboardWorkspace extends ViewGroup implements ItemView.OnTouchActionListener,
		CellAnimator.CellAnimatorListener,
		View.OnLongClickListener {

	public static final int NORMAL_MODE = 0;

	static private String TAG = "DashboardWorkspace";

	private static final float STD_COEFF = 0.2f;

	/**
	 * Base screen dimension used to compute the device scale.
	 */
	static final int BASE_DEVICE_DIM = 320;	
	
	/**
	 * Cap on item views: addDashItemView stops creating views once the list holds this many and
	 * instead overwrites the data of the last one.
	 */
	public static final int DASHBOARD_SIZE_LIMIT = 9;
	/**
	 * Folders with fewer items than this also get a trailing empty cell; larger folders show only
	 * their first nine nodes. The value is also the capacity passed when creating a folder.
	 */
	public static final int DEFAULT_FOLDER_SIZE = 9;
	/**
	 * Padding in density-independent units; initDashboard scales it by onePix, or forces 2 pixels
	 * on screens whose longer side is at most 400.
	 */
	private static final int DEFAULT_PADDING = 6;
	
	/**
	 * When false, adding a cell skips setAddItemAnimation and goes straight to recalculation and
	 * relayout.
	 */
	private static final boolean ANIMATION_ENABLED = true;
    private static final int CREATION_ANIM_TIME = 1000;
    
    /**
     * Arrow size is the shorter side times this share, e.g. 480 * 2/11 gives 87 pixels after
     * truncation.
     */
    private static final float ARROW_SHARE = 0.18181819f;	/* 2/11 */
	/**
	 * Share of the longer side (width in landscape, height in portrait) kept for the control
	 * section; cells get the rest.
	 */
	private static final float CONTROL_SECTION_SHARE = 0.25f;
	/**
	 * Share of the other side taken by the back arrow inside the control section.
	 */
	private static final float BACK_ARROW_SECTION_SHARE = 0.4f;

	/*
	 * Cell rectangles: { width share, height share, x share, y share }.
	 * Row index is (cells - 1) * 2 for vertical layout, (cells - 1) * 2 + 1 for horizontal.
	 */
	private static final float[][][] RECTS_TABLE = {
			{ 			// 1 cell - vertical
					{ 1.0f, 1.0f, 0f, 0f }
			},
			{			// 1 cell - horizontal
					{ 1.0f, 1.0f, 0f, 0f }
			},
			{			// 2 cells - vertical
					{ 1.0f, 0.5f, 0f, 0f },
					{ 1.0f, 0.5f, 0f, 0.5f }
			},
			{			// 2 cells - horizontal
					{ 0.5f, 1f, 0f, 0f },
					{ 0.5f, 1f, 0.5f, 0f }
			},
			{			// 3 cells - vertical
					{ 0.5f, 0.5f, 0f, 0f },
					{ 0.5f, 0.5f, 0.5f, 0f },
					{ 1.0f, 0.5f, 0f, 0.5f }
			},
			{			// 3 cells - horizontal
					{ 0.5f, 0.5f, 0f, 0f },
					{ 0.5f, 0.5f, 0f, 0.5f },
					{ 0.5f, 1.0f, 0.5f, 0f }
			},
			{			// 4 cells - vertical
					{ 0.5f, 0.5f, 0f, 0f },
					{ 0.5f, 0.5f, 0.5f, 0f },
					{ 0.5f, 0.5f, 0f, 0.5f },
					{ 0.5f, 0.5f, 0.5f, 0.5f }
			},
			{			// 4 cells - horizontal
					{ 0.5f, 0.5f, 0f, 0f },
					{ 0.5f, 0.5f, 0.5f, 0f },
					{ 0.5f, 0.5f, 0f, 0.5f },
					{ 0.5f, 0.5f, 0.5f, 0.5f }
			},
			{			// 5 cells - vertical
					{ 0.5f, 0.33333334f, 0f, 0f },
					{ 0.5f, 0.33333334f, 0.5f, 0f },
					{ 0.5f, 0.33333334f, 0f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0.5f, 0.33333334f },
					{ 1.0f, 0.33333334f, 0f, 0.6666667f }
			},
			{			// 5 cells - horizontal
					{ 0.33333334f, 0.5f, 0f, 0f },
					{ 0.33333334f, 0.5f, 0f, 0.5f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0.5f },
					{ 0.33333334f, 1.0f, 0.6666667f, 0f }
			},
			{			// 6 cells - vertical
					{ 0.5f, 0.33333334f, 0f, 0f },
					{ 0.5f, 0.33333334f, 0.5f, 0f },
					{ 0.5f, 0.33333334f, 0f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0.5f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0f, 0.6666667f },
					{ 0.5f, 0.33333334f, 0.5f, 0.6666667f }
			},
			{			// 6 cells - horizontal
					{ 0.33333334f, 0.5f, 0f, 0f },
					{ 0.33333334f, 0.5f, 0f, 0.5f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0.5f },
					{ 0.33333334f, 0.5f, 0.6666667f, 0f },
					{ 0.33333334f, 0.5f, 0.6666667f, 0.5f }
			},
			{			// 7 cells - vertical
					{ 0.5f, 0.33333334f, 0f, 0f },
					{ 0.5f, 0.33333334f, 0.5f, 0f },
					{ 0.5f, 0.33333334f, 0f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0.5f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0f, 0.6666667f },
					{ 0.5f, 0.33333334f, 0.5f, 0.6666667f },
					{ 0.5f, 0.33333334f, 0f, 1f }
			},
			{			// 7 cells - horizontal
					{ 0.33333334f, 0.5f, 0f, 0f },
					{ 0.33333334f, 0.5f, 0f, 0.5f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0f },
					{ 0.33333334f, 0.5f, 0.33333334f, 0.5f },
					{ 0.33333334f, 0.5f, 0.6666667f, 0f },
					{ 0.33333334f, 0.5f, 0.6666667f, 0.5f },
					{ 0.33333334f, 0.5f, 1.0f, 0.5f }
			},
			{			// 8 cells - vertical
					{ 0.33333334f, 0.33333334f, 0f, 0f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0f },
					{ 0.33333334f, 0.33333334f, 0f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0f, 0.6666667f },
					{ 0.5f, 0.33333334f, 0.5f, 0.6666667f }
			},
			{			// 8 cells - horizontal
					{ 0.33333334f, 0.33333334f, 0f, 0f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0f },
					{ 0.33333334f, 0.33333334f, 0f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.33333334f },
					{ 0.5f, 0.33333334f, 0f, 0.6666667f },
					{ 0.5f, 0.33333334f, 0.5f, 0.6666667f }
			},
			{			// 9 cells - vertical
					{ 0.33333334f, 0.33333334f, 0f, 0f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0f },
					{ 0.33333334f, 0.33333334f, 0f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0f, 0.6666667f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.6666667f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.6666667f }
			},
			{			// 9 cells - horizontal
					{ 0.33333334f, 0.33333334f, 0f, 0f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0f },
					{ 0.33333334f, 0.33333334f, 0f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.33333334f },
					{ 0.33333334f, 0.33333334f, 0f, 0.6666667f },
					{ 0.33333334f, 0.33333334f, 0.33333334f, 0.6666667f },
					{ 0.33333334f, 0.33333334f, 0.6666667f, 0.6666667f }
			}
			};

	private static final float[][][] RECT2RECT_ANIMATION_TABLE = {
		null, null, null, null, null, null,
		{ null, null, null, { 0.5f, 0.6666667f, 0.5f, 0.33333334f } },
		{ null, null, null, { 0.6666667f, 0.5f, 0.33333334f, 0.5f } },
		null, null,
		{ null, null, null, null, null, { 0.5f, 0.6666667f, 0.5f, 0.6666667f } },
		{ null, null, null, null, null, { 0.6666667f, 0.5f, 0.6666667f, 0.5f } },
		null, null, null, null
	};

	/*	
		[0]	index of the item to animate
		[1]	animation type
		[2] animation parameter 1
		[3] animation parameter 2
		Row index is (added item index - 1) * 2 for vertical layout, + 1 for horizontal.
	 */
	private static final int[][] DIV_ANIMATION_TABLE = {
		{ 0, 17, 0, 0 },
		{ 0, 33, 0, 0 },
		{ 0, 33, 0, 0 },
		{ 0, 17, 0, 0 },
		{ 2, 33, 0, 0 },
		{ 2, 17, 0, 0 },
		{ 3, 17, 0, 0 },
		{ 3, 33, 0, 0 },
		{ 4, 33, 0, 0 },
		{ 4, 17, 0, 0 },
		{ 4, 17, 0, 0 },
		{ 5, 33, 0, 0 },
		{ 6, 17, 0, 0 },
		{ 6, 33, 0, 0 },
		{ 7, 33, 0, 0 },
		{ 7, 33, 0, 0 },
	};
	
	/**
	 * View sizes for items
	 */
	private int smallViewWidth = 80;
	private int smallViewHeight = 90;
	private int bigViewWidth = 135;
	private int bigViewHeight = 135;
	private int topOffset = 5;
	/**
	 * Gap in pixels used around the cell area and the arrow rectangle.
	 */
	private int padding = DEFAULT_PADDING;
	/**
	 * Pixel size of one design unit, as returned by Utils.getOnePixel; used to scale
	 * DEFAULT_PADDING.
	 */
	float onePix = 1.0f;
	/**
	 * Longer screen side divided by shorter, so always at least 1; above 1.6 the big view size is
	 * enlarged by 10 percent.
	 */
	float screenRatio = 1.0f;
	
	
	/**
	 * Parts of workspace - scalable cells and back arrow cell (home)
	 */
	private List<DashItemView> mItemList = null;
	/**
	 * Parallel to mItemList: entry i is the rectangle of view i, replaced by calculateAndMeasure
	 * and read by onLayout.
	 */
	private List<RectF> mItemRectList = null;
	private ArrowView mBackArrowView = null;
	/**
	 * Rectangle of the back arrow, recomputed from the current size on each calculateAndMeasure
	 * pass.
	 */
	private RectF mBArrowRect = new RectF();

	/**
	 * Drives add-cell animations; while it is active, calculateAndMeasure leaves sizes unchanged.
	 */
	private CellAnimator mAnimator = null;
	
	/**
	 * Reset to false when an animation ends or is cancelled.
	 */
	private boolean mRect2RectAnimationEnabled = false;
	
	/**
	 * Arrow size in pixels, recomputed as the shorter side times ARROW_SHARE on each measure pass.
	 */
	private int mArrowSize = 0;

	/**
	 * Shorter screen side divided by 320, e.g. 480x800 gives 1.5; passed to every item and arrow
	 * view.
	 */
	float mDeviceScale = 1.0f;

	/**
	 * Dialogs for cell actions
	 */
	DialogManager mDlgManager = null;
	
	// interface to apps operations
	DashboardObserver mAppObserver = null;
	DashboardAdapter mAdapter = null;

	/**
	 * workspace data
	 */
	private CellNode mRootFolder = null;
	/**
	 * Folder whose nodes are on screen; replaced on folder taps, goBack and workspace load, and
	 * read by every shortcut and folder creation.
	 */
	private FolderNode mCurrentFolder = null;
	final Context mContext;

	/**
	 * Display size; onMeasure swaps the pair so that width is the shorter side in vertical layout
	 * and the longer side otherwise.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * Set by onMeasure: true when the measured height exceeds the measured width.
	 */
	public boolean layoutVertical = false;

	/**
	 * Creates new workspace object and binds passed observer (observer pattern) to it. 
	 * During creation an observer calls workspace update on workspace event. (update, load, notification...)
	 * @param context
	 * @param appObserver
	 * @param adapter
	 */
	public DashboardWorkspace(Context context, DashboardObserver appObserver,
			DashboardAdapter adapter) {
		// initDashboard runs inside the constructor, so the listeners are registered with the
		// observer before construction returns.
		super(context);
		mContext = context;
		mAppObserver = appObserver;
		mAdapter = adapter;
		initDashboard();
	}

	/**
	 * Created with no Looper argument, so it posts to the thread that built the view, normally the
	 * UI thread.
	 */
	Handler updateHandler = new Handler();
	
	/**
	 * Data update handler for updating workspace
	 */
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			// Rebuilds the cell views from whatever folder is current when the Runnable runs, not
			// when it was posted.
			showDashboardWorkspace(mCurrentFolder);
		}
	};
	
	/**
	 * Data-loaded listener - takes the loaded root as current folder and shows it
	 */
	protected DashboardObserver.DashboardDataLoadedListener mDashboardLoadedListener
		= new DashboardObserver.DashboardDataLoadedListener() {

			@Override
			public void onWorkspaceLoaded(CellNode root) {
				Log.d(TAG, "onWorkspaceLoaded");
				mRootFolder = root;
				// The root is cast to FolderNode, so a loaded root of any other CellNode type
				// throws ClassCastException here.
				mCurrentFolder = (FolderNode)root;

				// Posting instead of calling directly lets the view rebuild happen on the
				// handler's thread even if the load is reported from another thread.
				updateHandler.post(updateRunnable);
			}
	};

	/**
	 * Data-updated listener for workspace data
	 */
	protected DashboardObserver.DashboardDataUpdatedListener mDashboardUpdatedListener
		= new DashboardObserver.DashboardDataUpdatedListener() {

			// All update callbacks are empty, so data updates reach the screen only through
			// explicit rebuilds such as removeShortcut.
			@Override
			public void onWorkspaceUpdated(CellNode root) {
			}

			@Override
			public void onAppsUpdated(List<AppNode> data, int numOfNodes) {
			}
			
			@Override
			public void onShortcutsUpdated(List<AppNode> data, int numOfNodes) {
			}

			@Override
			public void onAppChanged(List<AppNode> data, int numOfNodes) {
			}

			@Override
			public void onAppAdded(List<AppNode> data, int numOfNodes) {
			}

			@Override
			public void onAppRemoved(List<AppNode> data, int numOfNodes) {
			}

			@Override
			public void onShortcutUpdated(CellNode shortcut) {
			}
	};

	
	protected void initDashboard() {
		Log.d(TAG, "initDashboard");
		DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        //--- determine display metrix ----
        screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Ratio of longer to shorter side, e.g. 480x800 gives 1.667, which passes the 1.6 test
		// below.
		screenRatio = screenHeight > screenWidth ? (float)screenHeight / (float)screenWidth : (float)screenWidth / (float)screenHeight;

		// Uses the shorter side so the scale does not change with rotation.
		mDeviceScale = (float)Math.min(screenWidth, screenHeight) / BASE_DEVICE_DIM;

        Resources r = getResources();
        float sizeScale = metrics.widthPixels / BASE_DEVICE_DIM;
        
        smallViewWidth = r.getDimensionPixelSize(R.dimen.compass_small_width);
        smallViewHeight = r.getDimensionPixelSize(R.dimen.compass_small_height);
        
        bigViewWidth = r.getDimensionPixelSize(R.dimen.compass_big_width);
        // Halved so the big cell matches the compass dial size from the shared dimension resource.
        bigViewWidth /= 2;	// same size as compass dials
        bigViewHeight = r.getDimensionPixelSize(R.dimen.compass_big_height);
        bigViewHeight /= 2;	// same size as compass dials
        
        topOffset = r.getDimensionPixelSize(R.dimen.compass_top_offset);
        
        onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
        padding = (int)(DEFAULT_PADDING * onePix);
        if (Math.max(screenWidth, screenHeight) <= 400)
        	padding = 2;
        
        // Narrow screens (ratio above 1.6) enlarge the big view by 10 percent; *= on an int
        // truncates, e.g. 100 becomes 110.
        if (screenRatio > 1.6) {
        	// enlarge to workaround narrow screen size...
        	bigViewWidth *= 1.1;
        	bigViewHeight *= 1.1;
        }

        updateVisualStyle();

		// register observer
    	mAppObserver.setDashboardLoadedListener(mDashboardLoadedListener);
    	// Registration must precede any data load, since onWorkspaceLoaded is what first sets
    	// mCurrentFolder.
    	mAppObserver.setDashboardUpdatedListener(mDashboardUpdatedListener);
    	
		// The animator is built before the arrow is added because calculateAndMeasure checks it
		// for an active animation.
		mAnimator = new CellAnimator(this);
		mAnimator.addAnimatorListener(this);

		//=== create back arrow view
		addHomeBackArrow(bigViewWidth, bigViewHeight);
	}
	
	/**
	 * Calculate cell size based on fixed table of sizes
	 * @param width
	 * @param height
	 * @param padd
	 * @param cellsCount
	 * @param cellPos
	 * @return
	 */
	private RectF calculateCellRect(int width, int height, float padd, int cellsCount, int cellPos) {
		// Stays all zero if the table has no row for this count, so a too-large cellsCount yields
		// an empty cell instead of a failure.
		RectF rect = new RectF();
		//====	build projections
		float workWidth = width;
		float workHeight = height;
		// The control section is cut from the longer raw side: 25 percent of the width in
		// landscape, of the height in portrait.
		if (width > height)
			workWidth -= CONTROL_SECTION_SHARE * workWidth;
		else
			workHeight -= CONTROL_SECTION_SHARE * workHeight;
			
		workWidth -= 2 * padd;
		workHeight -= 2 * padd;
		
		// Table row: (cellsCount - 1) * 2 for a taller work area, plus 1 for a wider one; cellPos
		// must be below cellsCount for that row.
		int rectConfigPos = cellsCount - 1;
		// calculate position for cell
        if (workHeight > workWidth) {	//- vertical layout -
        	rectConfigPos *= 2;
        }
        else {							//- horizontal layout -
        	rectConfigPos *= 2;
        	rectConfigPos += 1;	
        }
        	
		if (rectConfigPos < RECTS_TABLE.length) {
			float widthShare = RECTS_TABLE[rectConfigPos][cellPos][0];
			float heightShare = RECTS_TABLE[rectConfigPos][cellPos][1];
			float xPos = RECTS_TABLE[rectConfigPos][cellPos][2];
			float yPos = RECTS_TABLE[rectConfigPos][cellPos][3];
			
			// Shares are scaled to the work area and shifted by padd. Worked case: 480x800, padd
			// 6, 3 cells, position 2 gives work 468x588 and row 4 entry {1, 0.5, 0, 0.5}, so the
			// rect is (6, 300, 474, 594).
			rect.set(xPos * workWidth + padd,
					yPos * workHeight + padd,
					xPos * workWidth + padd + widthShare * workWidth,
					yPos * workHeight + padd + heightShare * workHeight);
		}

		return rect;
	}

	/**
	 * Adds a cell to the workspace with animation. 
	 * @param itemNode
	 */
	public void addDashItemView(CellNode itemNode) {
		
		Log.d(TAG, "addDashItemView short");
		
		// Uses the last measured size, so cells added before the first measure pass are laid out
		// in a zero area until remeasured.
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();

		addDashItemView(itemNode, measuredWidth, measuredHeight, padding);
	}

	/**
	 * Adds a cell to the workspace with animation. 
	 * @param itemNode
	 * @param width
	 * @param height
	 * @param padd
	 */
	private void addDashItemView(CellNode itemNode, int width, int height, int padd) {
		Log.d(TAG, "addDashItemView long");
		
		// prepare views
		if (mItemList == null && mItemRectList == null) {
			mItemList = new ArrayList<DashItemView>();
			mItemRectList = new ArrayList<RectF>();
		}
		if (mItemList.size() > DASHBOARD_SIZE_LIMIT) return;
		// Reads mCurrentFolder, so this may only run after onWorkspaceLoaded has set it;
		// fixed-content folders never grow.
		if (mCurrentFolder.isContentFixed) return;
		
		// if create new dashItemView
		boolean doAnimation = false;
		if (mItemList.size() < DASHBOARD_SIZE_LIMIT) {
			// The new view gets the rectangle of the last slot in a grid one cell larger, and its
			// id is its list index.
			RectF rcItem = calculateCellRect(width, height, padd, mItemList.size() + 1, mItemList.size());
			DashItemView view = createItemView((int)rcItem.width(), (int)rcItem.height(), padding, mItemList.size(), 0);
			mItemList.add(view);
			mItemRectList.add(rcItem);
			
			// copy from side for animation
			if (mItemList.size() > 1) {
				// The node goes into the view that was the trailing empty cell, and the new view
				// becomes the next empty cell; e.g. with 3 views the data lands in view index 1
				// and view 3 is the new blank one.
				mItemList.get(mItemList.size() - 2).setItemData(itemNode);
			}
			doAnimation = true;
		}
		// just change data in last item
		else {
			// At the cap no view is added; the ninth view just shows the new node.
			mItemList.get(DEFAULT_FOLDER_SIZE - 1).setItemData(itemNode);
		}

		if (doAnimation && ANIMATION_ENABLED) {
			// Passes the raw orientation (width > height) and the index of the view just added.
			setAddItemAnimation(mItemList.size() - 1, width > height);
		}
		else {
			// Without animation the new rectangles take effect at once; with animation the same
			// steps run in onAnimationEnded.
			calculateAndMeasure(width, height);
			requestLayout();
			invalidate();
		}
	}

	@Override
	public void doAnimation(float animCoeff) {
		Log.d(TAG, "doAnimation");
		// Each animator frame only triggers a redraw; the child views read their own animation
		// state while drawing.
		invalidate();
	}

	@Override
	public void onAnimationStarted() {
	}

	@Override
	public void onAnimationEnded() {
		Log.d(TAG, "onAnimationEnded");
		mRect2RectAnimationEnabled = false;
		// calculateAndMeasure skipped all resizes while the animation ran, so the final rectangles
		// are computed here from the measured size.
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		calculateAndMeasure(measuredWidth, measuredHeight);
		requestLayout();
		invalidate();
	}
	
	@Override
	public void onAnimationCancel() {
		Log.d(TAG, "onAnimationCancel");
		// Unlike onAnimationEnded this does not recompute rectangles, so sizes stay as they were
		// until the next measure pass.
		mRect2RectAnimationEnabled = false;
	}

	
	/**
	 * Set add cell animation to work space
	 * @param itemAdded
	 * @param isHorizontal
	 */
	private void setAddItemAnimation(int itemAdded, boolean isHorizontal) {
		Log.d (TAG, "setAddItemAnimation");
		// get item position
		mAnimator.clearItemAnimations();
		// Row is (itemAdded - 1) * 2, plus 1 when horizontal; e.g. itemAdded 2 in vertical layout
		// selects row 2, which animates view 0 with type 33.
		int animPos = itemAdded - 1;
		if (!isHorizontal) {
			animPos *= 2;
			
        }
		else {
			animPos *= 2;
			animPos += 1;	
        }
			
		// The table has 16 rows, covering added indexes up to 8 in both orientations.
		if (animPos < DIV_ANIMATION_TABLE.length) {
			// get appropriate values
			int itemPos = DIV_ANIMATION_TABLE[animPos][0];
			int animType = DIV_ANIMATION_TABLE[animPos][1];
			int param1 = DIV_ANIMATION_TABLE[animPos][2];
			int param2 = DIV_ANIMATION_TABLE[animPos][3];

			// ItemAnimation is an inner class of DashItemView, so it is created through the target
			// view instance.
			DashItemView.ItemAnimation anim = mItemList.get(itemPos).new ItemAnimation(
					animType, param1, param2);
			mItemList.get(itemPos).addItemAnimation(anim);
			mAnimator.addItem(mItemList.get(itemPos));
			mAnimator.startAnimation(0, 24);
		}
	}

	public void updateVisualStyle() {
	}

	private DashItemView createItemView(int w, int h, int padding, int viewID, int dataID) {
		Log.d(TAG, "createItemView");
		DashItemView view = new DashItemView(mContext, padding, mDeviceScale, UlysseConstants.DEF_UI_COLOR);
		// Despite the name, this is the shorter screen side; cell width and height are each
		// clamped to it.
		int maxDim = Math.min(screenWidth, screenHeight);
		
		if (w > maxDim) w = maxDim;
		if (h > maxDim) h = maxDim;
		if (view != null) {
			view.init(w, h);
			view.setId(viewID);
			view.setOnLongClickListener(this);
			view.setOnTouchActionListener(this);
			// Zero-size layout params are enough because calculateAndMeasure measures every child
			// with exact specs.
			addView(view, new ViewGroup.LayoutParams(0, 0));
		}
		System.gc();
		return view;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d(TAG, "onLayout");
		//---	application views layout
		if (mItemList != null && mItemList.size() > 0) {
			// Each view is placed in the rectangle at the same index, so both lists must have
			// equal length.
			for(int iter = mItemList.size() - 1; iter >= 0; iter--) {
				DashItemView item = mItemList.get(iter);
				RectF itemRect = mItemRectList.get(iter);
				// layout on own rectangle
				if (item != null)
					item.layout(itemRect.left, itemRect.top, itemRect.right, itemRect.bottom);
			}
		}
		
		//---	arrow layout
		if (mBackArrowView != null) {
			// The arrow rectangle comes from the latest calculateAndMeasure, so onMeasure must
			// have run before layout.
			mBackArrowView.layout(mBArrowRect.left, mBArrowRect.top, mBArrowRect.right, mBArrowRect.bottom);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "onMeasure");
		// acquire current display dimensions
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display ds = wm.getDefaultDisplay();
        
        // Screen size is re-read on each measure pass so rotation is picked up.
        screenWidth = ds.getWidth();
        screenHeight = ds.getHeight();
		screenRatio = screenHeight > screenWidth ? (float)screenHeight / (float)screenWidth : (float)screenWidth / (float)screenHeight;

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A zero spec size, e.g. from an unspecified parent, falls back to the full screen
        // dimension.
        if (measuredWidth == 0) {
			measuredWidth = screenWidth;
		}

		if (measuredHeight == 0) {
			measuredHeight = screenHeight;
		}
		
		// Swaps screenWidth and screenHeight so they agree with the measured orientation; the
		// short-side clamp in createItemView does not depend on the order.
		if (measuredHeight > measuredWidth) {
        	layoutVertical = true;
        	
        	if (screenWidth > screenHeight) {
        		int t = screenWidth;
        		screenWidth = screenHeight;
        		screenHeight = t;
        	}
        }
        else {
        	layoutVertical = false;
        	if (screenWidth < screenHeight) {
        		int t = screenWidth;
        		screenWidth = screenHeight;
        		screenHeight = t;
        	}
        }

		setMeasuredDimension(measuredWidth, measuredHeight);
		// Cell and arrow rectangles are rebuilt from the measured size, unless an animation is
		// running.
		calculateAndMeasure(measuredWidth, measuredHeight);
	}
	
	private RectF calculateBackArrowRect(int width, int height) {
		RectF rect = new RectF();
		if (width > height) {
			// Landscape: the arrow sits at the top of the right control strip, e.g. 800x480 with
			// padding 6 gives (600, 12, 788, 192).
			float backArrowWidth = width * CONTROL_SECTION_SHARE - padding * 2;
			float backArrowHeight = height * BACK_ARROW_SECTION_SHARE - padding * 2;
			rect.set(width - backArrowWidth - padding * 2, padding * 2,
					width - padding * 2, padding * 2 + backArrowHeight);
		}
		else {
			// Portrait: the arrow sits at the bottom right, e.g. 480x800 with padding 6 gives
			// (288, 600, 468, 788).
			float backArrowHeight = height * CONTROL_SECTION_SHARE - padding * 2;
			float backArrowWidth = width * BACK_ARROW_SECTION_SHARE - padding * 2;
			rect.set(width - backArrowWidth - padding * 2, height - backArrowHeight - padding * 2,
					width - padding * 2, height - padding * 2);
		}
		return rect;
	}

	private void addHomeBackArrow(int width, int height) {
		Log.d(TAG, "addHomeBackArrow");
		
		// Called from initDashboard with the big view size, not the screen size; onMeasure later
		// replaces these values.
		mArrowSize = (int)(Math.min(width, height) * ARROW_SHARE);
		// The arrow view is created only once, but the steps below run on every call.
		if (mBackArrowView == null) {
			Resources r = getResources();
			// arrow type 5: back arrow
			mBackArrowView = new ArrowView(mContext, 5,
					r.getString(R.string.back_label1),
					r.getString(R.string.back_label2),
					mArrowSize, padding, mDeviceScale);
		}

		// background
		mBArrowRect = calculateBackArrowRect(width, height);
		// Touch and long-click handling for the arrow go through this workspace, which checks the
		// arrow type.
		mBackArrowView.init(width, height);
		mBackArrowView.setOnTouchActionListener(this);
		mBackArrowView.setOnLongClickListener(this);
		addView(mBackArrowView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// make rectangles for views
		calculateAndMeasure(width, height);
	}

	private void calculateAndMeasure(int width, int height) {
		Log.d(TAG, "calculateAndMeasure");
		// if animation started - disable change of views sizes
		if (mAnimator != null && mAnimator.isAnimationActive()) {
			return;
		}
		
		//---	calculate view sizes, measure
		if (mItemList != null && mItemList.size() > 0) {
			for(int iter = 0; iter < mItemList.size(); iter++) {
				// Every rectangle is recomputed for the current number of views, so the grid
				// always fits the views that exist.
				RectF itemRect = calculateCellRect(width, height, padding, mItemList.size(), iter);
				mItemRectList.set(iter, itemRect);
				
				// measure on own rectangle
				DashItemView viewItem = mItemList.get(iter);
				if (viewItem != null) {
					viewItem.measure(
							MeasureSpec.makeMeasureSpec((int)itemRect.width(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)itemRect.height(), MeasureSpec.EXACTLY)
							);
				}
			}
		}
		
		// Arrow size tracks the shorter side of the size being measured, e.g. 480 wide gives 87.
		mArrowSize = (int)(Math.min(height, width) * ARROW_SHARE);
		if (mBackArrowView != null) {
			mBArrowRect = calculateBackArrowRect(width, height);
			mBackArrowView.setArrowSize(mArrowSize);
			mBackArrowView.measure(
					MeasureSpec.makeMeasureSpec((int)mBArrowRect.width(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)mBArrowRect.height(), MeasureSpec.EXACTLY)
					);
		}
	}
	
	private void createViewConfiguration(CellNode folder, int width, int height, int padd) {
		if (mItemList == null && mItemRectList == null) {
			mItemList = new ArrayList<DashItemView>();
			mItemRectList = new ArrayList<RectF>();
		}
		
		// Old views are detached before the lists are cleared so no stale child remains in the
		// group.
		if (mItemList.size() > 0) {
			// remove item views
			for(int viewIter = 0; viewIter < mItemList.size(); viewIter++) {
				removeView(mItemList.get(viewIter));
			}
			
			// clear lists
			mItemList.clear();			
			mItemRectList.clear();
		}
		
		// create views for shortcuts
		int folderItemsCount = folder.size();
		// Fewer than nine nodes: one view per node, laid out in a grid with one extra slot for the
		// empty cell.
		if (folderItemsCount < DEFAULT_FOLDER_SIZE) {
			for(int itemIter = 0; itemIter < folderItemsCount; itemIter++) {
				// The grid size is folderItemsCount + 1 even for fixed-content folders;
				// calculateAndMeasure later refits it to the real view count.
				RectF rcItem = calculateCellRect(width, height, padd, folderItemsCount + 1, itemIter);
				DashItemView view = createItemView((int)rcItem.width(), (int)rcItem.height(), padd, 
						mItemList.size(), 0);
				mItemList.add(view);
				mItemRectList.add(rcItem);
				// getNodeAt is read by position, so view order follows folder order.
				view.setItemData(folder.getNodeAt(itemIter));
			}
		
			// add the very last item - new view
			if (!((FolderNode)folder).isContentFixed) {
				RectF rcItem = calculateCellRect(width, height, padd, folderItemsCount + 1, folderItemsCount);
				DashItemView view = createItemView((int)rcItem.width(), (int)rcItem.height(), padd, 
						mItemList.size(), 0);
				mItemList.add(view);
				mItemRectList.add(rcItem);
			}
		}
		else {
			// Nine or more nodes: exactly nine views, no empty cell, and nodes past the ninth are
			// not shown.
			for(int itemIter = 0; itemIter < DEFAULT_FOLDER_SIZE; itemIter++) {
				RectF rcItem = calculateCellRect(width, height, padd, DEFAULT_FOLDER_SIZE, itemIter);
				DashItemView view = createItemView((int)rcItem.width(), (int)rcItem.height(), padd, 
						mItemList.size(), 0);
				mItemList.add(view);
				mItemRectList.add(rcItem);
				view.setItemData(folder.getNodeAt(itemIter));
			}
		}
		System.gc();
	}

	/**
	 * Show work space cells list.
	 * @param folder
	 */
	private void showDashboardWorkspace(CellNode folder) {
		Log.d(TAG, "showDashboardWorkspace");

		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();

		// Rebuilds all views from scratch and then sizes them; requestLayout makes onLayout place
		// them.
		createViewConfiguration(folder, measuredWidth, measuredHeight, padding);
		calculateAndMeasure(measuredWidth, measuredHeight);
		requestLayout();
	}

	public void createShortcut(Intent intent) {
		// The observer builds the node and the adapter stores it in the current folder; the cast
		// requires an AppNode.
		CellNode newShortcut = mAppObserver.createShortcut(intent);
		
		if (mAdapter.createShortcut(mCurrentFolder, (AppNode)newShortcut)) {
			((Activity)mContext).setContentView(this);
			addDashItemView(newShortcut);
		}
	}

	public boolean createShortcut(CellNode cellNode) {
		// Only stores the node; no view is added, unlike the Intent overload.
		return mAdapter.createShortcut(mCurrentFolder, (AppNode)cellNode);
	}

	public CellNode createFolder(String name) {
		return mAdapter.createFolder(mCurrentFolder, name, DEFAULT_FOLDER_SIZE);
	}

	
	public void removeShortcut(CellNode cellNode) {
		// The whole current folder is rebuilt so the remaining cells close up.
		mAppObserver.removeFromWorkspace(cellNode);
		showDashboardWorkspace(mCurrentFolder);
	}

	/**
	 *  Open a clicked folder, launch a clicked app or shortcut, or show the create dialog for an empty cell
	 */
	@Override
	public boolean onTouchAction(View view) {
		// Three cases for cells: a folder navigates into it, an app, shortcut or preference runs
		// it, and an empty cell opens the create dialog.
		if (view instanceof DashItemView) {
			CellNode itemData = ((DashItemView)view).getItemData();
			if (itemData != null) {
				if (itemData instanceof FolderNode) {
					// show workspace of the new folder
					mCurrentFolder = (FolderNode)itemData;
					showDashboardWorkspace(mCurrentFolder);
				}
				else if (itemData instanceof AppNode ||
						itemData instanceof ShortcutNode || 
						itemData instanceof PrefNode) {
					// launch application by executing a shortcut
					mAppObserver.executeNode(itemData);
				}
			}
			else {
				// The dialog manager is built on first use and reused by later taps and long
				// clicks.
				if (mDlgManager == null) 
					mDlgManager = new DialogManager(mContext);
				Dialog dlg = mDlgManager.getCreateDialog();
				dlg.show();
			}
		}
		else if (view instanceof ArrowView) {
			int arrowType = ((ArrowView)view).getArrowType();
			// Arrow types 4 and 5 both go back; other arrow types are ignored.
			if (arrowType == 4 || arrowType == 5) {
				// go back if current dashboard is not root
				goBack();
			}
		}
		// Returns true on every path, including taps it ignores.
		return true;
	}

	/**
	 * Go one level back if possible
	 * @return true if has one level back folder
	 */
	public boolean goBack() {
		boolean res = false;
		// At the root (no parent) nothing changes and false is returned; the parent is cast to
		// FolderNode.
		if (mCurrentFolder != null && mCurrentFolder.getParent() != null) {
			mCurrentFolder = (FolderNode)mCurrentFolder.getParent();
			showDashboardWorkspace(mCurrentFolder);
			res = true;
		}
		return res;
	}
	
	/**
	 * Create context dialog while long clicking on views. 
	 */
	@Override
	public boolean onLongClick(View v) {
		// A long press on the arrow closes the activity with a zoom transition instead of going
		// back one level.
		if (v instanceof ArrowView) {
			// exit activity on long click
			((Activity)mContext).finish();
			// if supports animation
			ApiFeatures.getInstance().getOsAdapter().overrideActivityTransition((Activity)mContext,
	                R.anim.zoom_enter, R.anim.zoom_exit);
		}
		else if (v instanceof DashItemView) {
			CellNode data = ((DashItemView)v).getItemData();
			// Empty cells have no context dialog; only cells with data show one.
			if (data != null) {
				// show context dialog for the cell
				if (mDlgManager == null) 
					mDlgManager = new DialogManager(mContext);
				Dialog dlg = mDlgManager.getContextDialog(data);
				dlg.show();
			}
		}
		// Returns false on every path, so the long click is reported as not consumed.
		return false;
	}

}
