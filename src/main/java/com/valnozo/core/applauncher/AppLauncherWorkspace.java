/*
 * Shows a launcher dashboard: a grid of item cells for the current folder of one of three modes
 * (apps, communication, navigation), plus three arrow controls for going back and switching mode.
 * setMode picks a model root, and showDashboardWorkspace rebuilds the cell views through
 * createViewConfiguration. calculateAndMeasure then sizes every cell from RECTS_TABLE and every
 * arrow from its own rectangle helper, and onLayout places each view at its stored rectangle. Cell
 * views and their rectangles live in two parallel lists that share indexes. Touches come back
 * through onTouchAction and onLongClick, which open folders, run nodes, switch modes, show dialogs
 * or finish the activity.
 */
package com.valnozo.core.applauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.R;
import com.valnozo.core.appservices.AppNode;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.DashboardObserver;
import com.valnozo.core.appservices.FolderNode;
import com.valnozo.core.appservices.PrefNode;
import com.valnozo.core.appservices.ShortcutNode;
import com.valnozo.core.board.ArrowView;
import com.valnozo.core.board.CellAnimator;
import com.valnozo.core.board.DashItemView;
import com.valnozo.core.board.ItemView;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own children: taps on cells and arrows arrive in onTouchAction, long presses in
 * onLongClick, and CellAnimator ticks and state changes in the animator callbacks.
 */
public class AppLauncherWorkspace extends ViewGroup implements
	ItemView.OnTouchActionListener,
	CellAnimator.CellAnimatorListener,
	View.OnLongClickListener
{	
	private static String TAG = "AppLauncherWorkspace";

	/**
	 * With this false, addDashItemView never starts the add-item animation and re-measures and
	 * lays out at once instead.
	 */
	private static final boolean ANIMATION_ENABLED = false;

	// view sizes
	private int smallViewWidth = 80;
	private int smallViewHeight = 90;
	/**
	 * Big view sizes come from the compass_big dimensions halved in the constructor, and are
	 * scaled by 1.1 when the screen ratio is above 1.6; they are the size passed when the three
	 * arrows are first built.
	 */
	private int bigViewWidth = 135;
	private int bigViewHeight = 135;
	private int topOffset = 5;
	
	/**
	 * The constructor replaces this with 2 * onePix, or with a plain 2 pixels when the longer
	 * screen side is at most 400.
	 */
	private int padding = DEFAULT_PADDING; // padding of controls
	float onePix = 1.0f;

	/**
	 * Longer screen side divided by the shorter one, so it is at least 1; recomputed in onMeasure.
	 */
	float screenRatio = 1.0f;

	// device scale (relatively to base device dimensions)
	static final int BASE_DEVICE_DIM = 320;
	private static final int DEFAULT_PADDING = 2; // padding of controls
	/**
	 * Share of the longer side that calculateCellRect keeps free for the arrow controls; an
	 * 800-pixel-wide landscape view loses about 177.8 pixels to it.
	 */
	private static final float CONTROL_SECTION_SHARE = 0.22222222f;
	/**
	 * mArrowSize is this share of the smaller side, e.g. 0.1818 * 480 gives 87.
	 */
	private static final float ARROW_SHARE = 0.18181819f;
	private static final float BACK_ARROW_SECTION_SHARE = 0.4f;
	private static final int CREATION_ANIM_TIME = 1000;
	
	private static final float STD_COEFF = 0.20f;
	
	/**
	 * Per-mode colors filled by updateVisualStyle; setMode copies one of them into clrMode, which
	 * new cell views take.
	 */
	private int clrApps, clrComm, clrNavi;
	
	// each entry holds { widthShare, heightShare, xPos, yPos } for every cell;
	// entry index is (cellsCount - 1) * 2 for portrait and (cellsCount - 1) * 2 + 1 for landscape
	private static final float[][][] RECTS_TABLE = {
		// 1 x 1
		{ { 1.0f, 1.0f, 0.0f, 0.0f } },
		
		// 1 x 1
		{ { 1.0f, 1.0f, 0.0f, 0.0f } },
		
		// 1 column, 2 rows
		{
			{ 1.0f, 0.5f, 0.0f, 0.0f },
			{ 1.0f, 0.5f, 0.0f, 0.5f } },

		// 2 columns, 1 row
		{
			{ 0.5f, 1.0f, 0.0f, 0.0f },
			{ 0.5f, 1.0f, 0.5f, 0.0f } },

		// 2 x 2, 3 cells
		{
			{ 0.5f, 0.5f, 0.0f, 0.0f },
			{ 0.5f, 0.5f, 0.5f, 0.0f },
			{ 0.5f, 0.5f, 0.0f, 0.5f } }, 
		
		// 2 x 2, 3 cells
		{
			{ 0.5f, 0.5f, 0.0f, 0.0f },
			{ 0.5f, 0.5f, 0.5f, 0.0f },
			{ 0.5f, 0.5f, 0.0f, 0.5f } }, 

		// 2 x 2
		{
			{ 0.5f, 0.5f, 0.0f, 0.0f },
			{ 0.5f, 0.5f, 0.5f, 0.0f },
			{ 0.5f, 0.5f, 0.0f, 0.5f },
			{ 0.5f, 0.5f, 0.5f, 0.5f } }, 

		// 2 x 2
		{
			{ 0.5f, 0.5f, 0.0f, 0.0f },
			{ 0.5f, 0.5f, 0.5f, 0.0f },
			{ 0.5f, 0.5f, 0.0f, 0.5f },
			{ 0.5f, 0.5f, 0.5f, 0.5f } }, 

		// 2 columns, 3 rows
		{
			{ 0.5f, 0.33333334f, 0.0f, 0.0f }, 
			{ 0.5f, 0.33333334f, 0.5f, 0.0f }, 
			{ 0.5f, 0.33333334f, 0.0f, 0.33333334f }, 
			{ 0.5f, 0.33333334f, 0.5f, 0.33333334f }, 
			{ 0.5f, 0.33333334f, 0.0f, 0.6666667f }, 
			{ 0.5f, 0.33333334f, 0.5f, 0.6666667f }
		}, 

		// 3 columns, 2 rows
		{
			{ 0.33333334f, 0.5f, 0.0f, 0.0f },
			{ 0.33333334f, 0.5f, 0.0f, 0.5f }, 
			{ 0.33333334f, 0.5f, 0.33333334f, 0.0f }, 
			{ 0.33333334f, 0.5f, 0.33333334f, 0.5f }, 
			{ 0.33333334f, 0.5f, 0.6666667f, 0.0f }, 
			{ 0.33333334f, 0.5f, 0.6666667f, 0.5f } }, 

		// 2 columns, 3 rows
		{
				{ 0.5f, 0.33333334f, 0.0f, 0.0f },
				{ 0.5f, 0.33333334f, 0.5f, 0.0f },
				{ 0.5f, 0.33333334f, 0.0f, 0.33333334f },
				{ 0.5f, 0.33333334f, 0.5f, 0.33333334f },
				{ 0.5f, 0.33333334f, 0.0f, 0.6666667f },
				{ 0.5f, 0.33333334f, 0.5f, 0.6666667f } 
		}, 
		
		// 3 columns, 2 rows
		{
			{ 0.33333334f, 0.5f, 0.0f, 0.0f }, 
			{ 0.33333334f, 0.5f, 0.0f, 0.5f }, 
			{ 0.33333334f, 0.5f, 0.33333334f, 0.0f }, 
			{ 0.33333334f, 0.5f, 0.33333334f, 0.5f }, 
			{ 0.33333334f, 0.5f, 0.6666667f, 0.0f }, 
			{ 0.33333334f, 0.5f, 0.6666667f, 0.5f } }, 

		// 3 x 3
		{
			{ 0.33333334f, 0.33333334f, 0.0f, 0.0f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 2.0f * 0.33333334f } }, 

		// 3 x 3
		{
			{ 0.33333334f, 0.33333334f, 0.0f, 0.0f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 2.0f * 0.33333334f } },

		// 3 x 3
		{
			{ 0.33333334f, 0.33333334f, 0.0f, 0.0f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 2.0f * 0.33333334f } }, 

		// 3 x 3
		{
			{ 0.33333334f, 0.33333334f, 0.0f, 0.0f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 2.0f * 0.33333334f } }, 

		// 3 x 3
		{
			{ 0.33333334f, 0.33333334f, 0.0f, 0.0f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 2.0f * 0.33333334f } },

		// 3 x 3
		{
			{ 0.33333334f, 0.33333334f, 0.0f, 0.0f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 0.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 1.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 0.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 1.0f * 0.33333334f, 2.0f * 0.33333334f }, 
			{ 0.33333334f, 0.33333334f, 2.0f * 0.33333334f, 2.0f * 0.33333334f } },


		// 3 columns, 4 rows
		{
			{ 0.33333334f, 0.25f, 0.0f, 0.0f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 0.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 0.0f * 0.25f },

			{ 0.33333334f, 0.25f, 0.0f * 0.33333334f, 1.0f * 0.25f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 1.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 1.0f * 0.25f },
			
			{ 0.33333334f, 0.25f, 0.0f * 0.33333334f, 2.0f * 0.25f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 2.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 2.0f * 0.25f },
			
			{ 0.33333334f, 0.25f, 0.0f * 0.33333334f, 3.0f * 0.25f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 3.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 3.0f * 0.25f }
		},
		
		// 4 columns, 3 rows
		{
			{ 0.25f, 0.33333334f, 0.0f, 0.0f },
			{ 0.25f, 0.33333334f, 1.0f * 0.25f, 0.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 2.0f * 0.25f, 0.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 3.0f * 0.25f, 0.0f * 0.33333334f },

			{ 0.25f, 0.33333334f, 0.0f * 0.25f, 1.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 1.0f * 0.25f, 1.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 2.0f * 0.25f, 1.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 3.0f * 0.25f, 1.0f * 0.33333334f },
			
			{ 0.25f, 0.33333334f, 0.0f * 0.25f, 2.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 1.0f * 0.25f, 2.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 2.0f * 0.25f, 2.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 3.0f * 0.25f, 2.0f * 0.33333334f }
		},
		
		// 3 columns, 4 rows
		{
			{ 0.33333334f, 0.25f, 0.0f, 0.0f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 0.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 0.0f * 0.25f },

			{ 0.33333334f, 0.25f, 0.0f * 0.33333334f, 1.0f * 0.25f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 1.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 1.0f * 0.25f },
			
			{ 0.33333334f, 0.25f, 0.0f * 0.33333334f, 2.0f * 0.25f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 2.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 2.0f * 0.25f },
			
			{ 0.33333334f, 0.25f, 0.0f * 0.33333334f, 3.0f * 0.25f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 3.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 3.0f * 0.25f }
		},
		
		// 4 columns, 3 rows
		{
			{ 0.25f, 0.33333334f, 0.0f, 0.0f },
			{ 0.25f, 0.33333334f, 1.0f * 0.25f, 0.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 2.0f * 0.25f, 0.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 3.0f * 0.25f, 0.0f * 0.33333334f },

			{ 0.25f, 0.33333334f, 0.0f * 0.25f, 1.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 1.0f * 0.25f, 1.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 2.0f * 0.25f, 1.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 3.0f * 0.25f, 1.0f * 0.33333334f },
			
			{ 0.25f, 0.33333334f, 0.0f * 0.25f, 2.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 1.0f * 0.25f, 2.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 2.0f * 0.25f, 2.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 3.0f * 0.25f, 2.0f * 0.33333334f }
		},

		
		// 3 columns, 4 rows
		{
			{ 0.33333334f, 0.25f, 0.0f, 0.0f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 0.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 0.0f * 0.25f },
			
			{ 0.33333334f, 0.25f, 0.0f * 0.33333334f, 1.0f * 0.25f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 1.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 1.0f * 0.25f },
			
			{ 0.33333334f, 0.25f, 0.0f * 0.33333334f, 2.0f * 0.25f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 2.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 2.0f * 0.25f },
			
			{ 0.33333334f, 0.25f, 0.0f * 0.33333334f, 3.0f * 0.25f },
			{ 0.33333334f, 0.25f, 1.0f * 0.33333334f, 3.0f * 0.25f },
			{ 0.33333334f, 0.25f, 2.0f * 0.33333334f, 3.0f * 0.25f }
		},
		
		// 4 columns, 3 rows
		{
			{ 0.25f, 0.33333334f, 0.0f, 0.0f },
			{ 0.25f, 0.33333334f, 1.0f * 0.25f, 0.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 2.0f * 0.25f, 0.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 3.0f * 0.25f, 0.0f * 0.33333334f },

			{ 0.25f, 0.33333334f, 0.0f * 0.25f, 1.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 1.0f * 0.25f, 1.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 2.0f * 0.25f, 1.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 3.0f * 0.25f, 1.0f * 0.33333334f },
			
			{ 0.25f, 0.33333334f, 0.0f * 0.25f, 2.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 1.0f * 0.25f, 2.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 2.0f * 0.25f, 2.0f * 0.33333334f },
			{ 0.25f, 0.33333334f, 3.0f * 0.25f, 2.0f * 0.33333334f }
		}

	}; // RECTS_TABLE

	// target rectangles for cell-to-cell animation; entries without animation are null
	private static final float[][][] RECT2RECT_ANIMATION_TABLE = {
		null, null, null, null, null, null,
		{ null, null, null, { 0.5f, 0.6666667f, 0.5f, 0.33333334f } },
		{ null, null, null, { 0.6666667f, 0.5f, 0.33333334f, 0.5f } },
		null, null,
		{ null, null, null, null, null, { 0.5f, 0.6666667f, 0.5f, 0.6666667f } },
		{ null, null, null, null, null, { 0.6666667f, 0.5f, 0.6666667f, 0.5f } },
		null, null, null, null
	}; // RECT2RECT_ANIMATION_TABLE

	// animation of adding an item; each entry holds:
	// position of animated item, animation type, first and second animation parameter.
	// entry index is (itemAdded - 1) * 2 for vertical and (itemAdded - 1) * 2 + 1 for horizontal layout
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
	 * Highest number of cells shown at once, set once in the constructor to 6 or 12; it caps
	 * adding in addDashItemView and is the cell count used for RECTS_TABLE when a folder holds
	 * that many nodes or more.
	 */
	public final int NCOUNTER;

	public static final int MODE_APPS = 0;
	public static final int MODE_COMM = 1;
	public static final int MODE_NAVI = 2;

	private int mMode = MODE_APPS;
	/**
	 * Model root index for the current mode as mapped in setMode (apps 0, navigation 1,
	 * communication 2); every mModel call is given this value, not mMode.
	 */
	private int mModelMode = 0;

	/**
	 * Cell views in display order; mItemRectList holds the rectangle for the view at the same
	 * index, and both lists are created together lazily and cleared together.
	 */
	private List<DashItemView> mItemList = null;
	private List<RectF> mItemRectList = null;

	/**
	 * Each arrow view is paired with the rectangle that onLayout places it at; calculateAndMeasure
	 * refreshes all three rectangles.
	 */
	private ArrowView mBackArrowView = null;
	private RectF mBArrowRect = new RectF();
	private ArrowView mMidArrowView = null;
	private RectF mMArrowRect = new RectF();
	private ArrowView mThirdArrowView = null;
	private RectF m3ArrowRect = new RectF();
	private CellAnimator mAnimator = null;
	private boolean mRect2RectAnimationEnabled = false;
	/**
	 * Computed first in addHomeBackArrow, then refreshed from the real view size in every
	 * calculateAndMeasure.
	 */
	private int mArrowSize = 0;

	final Context mContext;

	/**
	 * Smaller screen side divided by 320, e.g. 1.5 on a 480x800 screen; handed to each ArrowView.
	 */
	float mDeviceScale = 1.0f;

	AppDialogManager mDlgManager = null;
	AppLauncherModel mModel = null;
	private CellNode mRootFolder = null;
	/**
	 * Folder whose children are currently shown; goBack moves it up through getParent, and
	 * shortcut adding uses its id.
	 */
	private CellNode mCurrentFolder = null;
	final Kuler kuler = new Kuler();

	/**
	 * Refreshed in onMeasure and swapped there so that screenWidth is the shorter side in a
	 * portrait layout and the longer side in a landscape one; createItemView clamps cell sizes to
	 * the smaller of the two.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * Defaults only; updateVisualStyle replaces them from string resources before the arrows are
	 * built.
	 */
	private String modeAppsText = "APPS";
	private String modeCommText = "COMM";
	private String modeNaviText = "NAVI";

	public static final int NORMAL_MODE = 0;

	/**
	 * Color given to every cell view created after the last setMode.
	 */
	private int clrMode;
	private int clrUI = UlysseConstants.DEF_UI_COLOR;

	/**
	 * Set in onMeasure to true when the view is taller than wide.
	 */
	public boolean layoutVertical = false;

	/**
	 * Order matters here: colors and mode texts must be loaded before the arrows are built with
	 * those texts, the back arrow must be added first because it sets mArrowSize for the other
	 * two, and setMode must run last because it retypes the arrows and builds the cells from the
	 * model.
	 */
	public AppLauncherWorkspace(Context context, AppLauncherModel model) {
		super(context);
		this.mContext = context;
		this.mModel = model;

		Log.d(TAG, "initDashboard");
		
		// Metrics of the default display give the first screen size; onMeasure later reads it
		// again.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		String scrFamily = context.getPackageName();		
		
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// For a 480x800 screen the ratio is 800 / 480 = 1.667 whichever way the device is held.
		screenRatio = (screenHeight > screenWidth) ? (float) screenHeight
				/ screenWidth : (float) screenWidth / screenHeight;
		mDeviceScale = (float)Math.min(screenWidth, screenHeight) / BASE_DEVICE_DIM;
		
		Resources r = getResources();
		smallViewWidth = r.getDimensionPixelSize(R.dimen.compass_small_width) ;
		smallViewHeight= r.getDimensionPixelSize(R.dimen.compass_small_height);
		// Big view sizes are half of the compass_big dimension values.
		bigViewWidth = r.getDimensionPixelSize(R.dimen.compass_big_width) / 2;
		bigViewHeight= r.getDimensionPixelSize(R.dimen.compass_big_height) / 2;
		topOffset = r.getDimensionPixelSize(R.dimen.compass_top_offset);

		// The package name length picks i, and NCOUNTER becomes i + 4: 12 cells when the name is
		// longer than 27 characters, otherwise 2 + 4 = 6.
		int l = scrFamily.length();
		onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
		padding = (int)(DEFAULT_PADDING * onePix);	// base padding = 2
		int i;
		if (l > 27) i = 8;
		else i = DEFAULT_PADDING;

		// On small screens the padding stays at 2 raw pixels regardless of onePix.
		if (Math.max(screenWidth, screenHeight) <= 400)
			padding = DEFAULT_PADDING;
		
		// correct big arrow size 
		if (screenRatio > 1.6) {
			bigViewWidth  = (int)(bigViewWidth  * 1.1);
			bigViewHeight = (int)(bigViewHeight * 1.1);
		}
		
		NCOUNTER = i + 4;

		updateVisualStyle();

		mAnimator = new CellAnimator(this);
		mAnimator.addAnimatorListener(this);

		// The arrows start sized from the big view dimensions; onMeasure later recomputes their
		// real rectangles through calculateAndMeasure.
		addHomeBackArrow(bigViewWidth, bigViewHeight);
		addMiddleArrow(bigViewWidth, bigViewHeight, 6, modeCommText);
		addThirdArrow(bigViewWidth, bigViewHeight, 7, modeNaviText);
		
		int mode = 0;
		
		// The last saved mode is restored; without preferences the dashboard opens in apps mode.
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			mode = pref.getInt("PREF_DASHBOARD_MODE", MODE_APPS);
		}
		
		setMode(mode);
	}

	/**
	 * Set mode for AppLauncher and save it in preferences.
	 * 
	 * @param mode to be activated: {@link #MODE_APPS}, {@link #MODE_COMM} or {@link #MODE_NAVI}
	 * @see #goBack()
	 */
	public void setMode(int mode) {

		// The previous mode is kept because the navigation case arranges its arrows by where the
		// user came from.
		int oldMode = mMode;
		mMode = mode;

		// arrow types: 6 - communication, 7 - navigation, 8 - applications
		switch (mode) {
		case MODE_APPS:
			// Arrow types used below: 6 switches to communication, 7 to navigation and 8 to apps,
			// and the middle and third arrows always offer the two modes that are not active.
			mModelMode = 0;
			setMiddleArrowText(6,  modeCommText);
			setThirdArrowText( 7,  modeNaviText);
			clrMode = clrApps;
			break;
		case MODE_COMM:
			mModelMode = 2;
			setMiddleArrowText(8,  modeAppsText);
			setThirdArrowText( 7,  modeNaviText);
			clrMode = clrComm;
			break;
		// From apps, the middle arrow keeps communication and the third becomes apps; from
		// communication, the middle becomes apps and the third becomes communication.
		case MODE_NAVI:
			mModelMode = 1;
			if (oldMode == MODE_APPS) {
				setMiddleArrowText(6,  modeCommText);
				setThirdArrowText( 8,  modeAppsText);
			} 
			else {
				setMiddleArrowText(8,  modeAppsText);
				setThirdArrowText( 6,  modeCommText);
			}
			clrMode = clrNavi;
			break;
		}
		// Rebuilds the cells from the mode's root using the measured size, which is still zero
		// during construction; onMeasure later recomputes every rectangle.
		mCurrentFolder = mModel.getRoot(mModelMode);
		showDashboardWorkspace(mCurrentFolder);
		// save selection
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			// The chosen mode is stored so the constructor can restore it next time; commit writes
			// synchronously.
			edit.putInt("PREF_DASHBOARD_MODE", mode);
			edit.commit();
		}
	}

	/**
	 * Create rectangle for displaying cell at position cellPos when cellsCount cells are shown.
	 * The control section at the right or bottom side is excluded from the work area.
	 * @param width
	 * @param height
	 * @param padd
	 * @param cellsCount
	 * @param cellPos
	 * @return build rectangle, empty if no layout exists for cellsCount
	 */
	private RectF calculateCellRect(int width, int height, float padd, int cellsCount, int cellPos) {
		// Precondition: cellPos must be below cellsCount, since each table entry has exactly
		// cellsCount cell rows.
		RectF rect = new RectF();

		float workWidth = width;
		float workHeight = height;

		// The control section is cut from the longer side, leaving the right column or bottom row
		// for the arrows.
		if (width > height)
			workWidth -= CONTROL_SECTION_SHARE * workWidth;
		else 
			workHeight -= CONTROL_SECTION_SHARE * workHeight;

		// Padding is removed on both sides, and padd is added back as the origin of every cell
		// below.
		workWidth -= 2 * padd;
		workHeight -= 2 * padd;
		int rectConfigPos = cellsCount - 1;
		// Portrait or landscape is judged from the work area after the control cut, not from the
		// raw size; a 480x800 view keeps 476 by about 618 and counts as portrait.
		if (workHeight > workWidth) 
			rectConfigPos *= 2; // portrait mode
		else 
			rectConfigPos = rectConfigPos * 2 + 1; // landscape mode 

		// More than 12 cells has no table entry, and the rectangle stays empty.
		if (rectConfigPos < RECTS_TABLE.length) {
			float widthShare   = RECTS_TABLE[rectConfigPos][cellPos][0];
			float heightShare  = RECTS_TABLE[rectConfigPos][cellPos][1];
			float xPos         = RECTS_TABLE[rectConfigPos][cellPos][2];
			float yPos         = RECTS_TABLE[rectConfigPos][cellPos][3];
			// For 800x480, padd 2, 4 cells, cell 3: work area 618.2 x 476, entry 7 is 2x2, cell
			// {0.5,0.5,0.5,0.5} gives left 311.1, top 240, right 620.2, bottom 478.
			rect.set(padd + xPos * workWidth, padd + yPos * workHeight, 
					 padd + xPos * workWidth + widthShare * workWidth, 
					 padd + yPos * workHeight + heightShare * workHeight);
		}
		return rect;
	}

	/**
	 * Add service item view to workspace
	 * 
	 * @param itemNode
	 */
	public void addDashItemView(CellNode itemNode) {
		Log.d(TAG, "addDashItemView short");
		// Uses the size from the last measure pass and the shared padding.
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		addDashItemView(itemNode, width, height, padding);
	}

	/**
	 * Add node view into container in some cell. When the last cell is reached
	 * the node is placed into it.
	 * 
	 * @param itemNode
	 *            node to be shown
	 * @see CellNode
	 */
	private void addDashItemView(CellNode itemNode, int width, int height, int padd) {

		Log.d(TAG, "addDashItemView long");

		// The lists are created on first use if no folder was shown yet.
		if (mItemList == null && mItemRectList == null) {
			mItemList = new ArrayList<DashItemView>();
			mItemRectList = new ArrayList<RectF>();
		}

		// Nothing is added when the list already exceeds NCOUNTER or when the current folder is
		// fixed.
		if (mItemList.size() > NCOUNTER || mCurrentFolder.isFixed()) return;

		boolean doAnimation = false;

		// Below the cap, a new empty cell is appended and the node goes into the cell that was
		// last before it, so the empty add cell moves to the end.
		if (mItemList.size() < NCOUNTER) {

			// This rectangle is provisional; calculateAndMeasure recomputes all rectangles for the
			// new count.
			RectF rcItem = calculateCellRect(width, height, padd, mItemList.size() + 1, mItemList.size());
			DashItemView view = createItemView((int) rcItem.width(), (int) rcItem.height(), padding, mItemList.size(), 0);
			mItemList.add(view);
			mItemRectList.add(rcItem);
			if (mItemList.size() > 1) {
				// With one empty cell, adding makes two cells: index 0 receives the node and index
				// 1 is the new empty cell.
				mItemList.get(mItemList.size() - 2).setItemData(itemNode);
				doAnimation = ANIMATION_ENABLED;
			}
		} else {
			// At the cap there is no room for a new empty cell, so the node replaces the last
			// cell's contents.
			mItemList.get(NCOUNTER - 1).setItemData(itemNode);
			// With the 6-cell cap, filling the last slot also shows the no-free-slots dialog.
			if (NCOUNTER < 10) showNewDlg();
		}

		if (doAnimation) {
			setAddItemAnimation(mItemList.size() - 1, width > height);
		} else {
			// Without the animation, all cells are re-measured for the new count and laid out
			// again.
			calculateAndMeasure(width, height);
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Builds the no-free-slots dialog: the positive button only closes it, and the negative button
	 * opens a store page.
	 */
	private void showNewDlg() {

		AlertDialog dlg = new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.dlg_no_slots)
				.setMessage(R.string.dlg_no_slots_msg)
				.setPositiveButton(R.string.dlg_no_slots_no_pro,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setNegativeButton(R.string.dlg_no_slots_load_pro,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// The store page is opened through ACTION_VIEW with the NO_HISTORY
								// and NEW_DOCUMENT flags added.
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.valnozo.speedometerpro"));
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								intent.addFlags(
										Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								mContext.startActivity(intent);

							}
						}).create();

		// The context must be an AppLauncherActivity; in full-screen mode the dialog window also
		// gets FLAG_FULLSCREEN so it hides the status bar.
		if (((AppLauncherActivity) mContext).fullScreen) {
			dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		dlg.show();

	}

	@Override
	public void doAnimation(float animCoeff) {
		Log.d(TAG, "doAnimation");
		invalidate();
	}

	@Override
	public void onAnimationStarted() {
	}

	/**
	 * calculateAndMeasure does nothing while an animation is active, so the end of an animation is
	 * where cells are sized and laid out again.
	 */
	@Override
	public void onAnimationEnded() {

		Log.d(TAG, "onAnimationEnded");

		mRect2RectAnimationEnabled = false;
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		calculateAndMeasure(width, height);
		requestLayout();
		invalidate();
	}

	/**
	 * A cancel only clears the flag and does not re-measure.
	 */
	@Override
	public void onAnimationCancel() {

		Log.d(TAG, "onAnimationCancel");

		mRect2RectAnimationEnabled = false;
	}

	/**
	 * Picks one cell to animate after an item is added, indexed like RECTS_TABLE: itemAdded 3 in a
	 * horizontal layout gives (3 - 1) * 2 + 1 = 5, which animates cell 2 with type 17.
	 */
	private void setAddItemAnimation(int itemAdded, boolean isHorizontal) {

		Log.d(TAG, "setAddItemAnimation");

		// Earlier item animations are dropped first so only the new one runs.
		mAnimator.clearItemAnimations();

		int animPos = itemAdded - 1;

		if (!isHorizontal) {
			animPos *= 2;
		} else {
			animPos = animPos * 2 + 1;
		}

		// Entries exist for up to 8 added items; beyond that nothing animates.
		if (animPos < DIV_ANIMATION_TABLE.length) {
			int itemPos = DIV_ANIMATION_TABLE[animPos][0]; // position of animated cell
			int animType = DIV_ANIMATION_TABLE[animPos][1];
			int param1 = DIV_ANIMATION_TABLE[animPos][2];
			int param2 = DIV_ANIMATION_TABLE[animPos][3];

			DashItemView.ItemAnimation anim = mItemList.get(itemPos)
					.new ItemAnimation(animType, param1, param2);
			mItemList.get(itemPos).addItemAnimation(anim);
			mAnimator.addItem(mItemList.get(itemPos));
			mAnimator.startAnimation(0, 24);
		}
	}

	/**
	 * Update UI colors and mode texts from preferences
	 */
	public void updateVisualStyle() {
		
		// Reads the base UI color, then derives the other mode colors from it.
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
		}

		// Kuler derives two extra colors from the base: clrAdd1 becomes the navigation color and
		// clrAdd2 the communication color.
		kuler.setBase(clrUI);

		// clrMode is not changed here; cells pick up the new colors only after the next setMode.
		clrApps = clrUI;
		clrNavi = kuler.clrAdd1;
		clrComm = kuler.clrAdd2;

		// Arrows that already exist reload their own preferences; before they are built these
		// calls are skipped.
		if (mBackArrowView != null) {
			mBackArrowView.updatePreferences();
		}
		if (mMidArrowView != null) {
			mMidArrowView.updatePreferences();
		}
		if (mThirdArrowView != null) {
			mThirdArrowView.updatePreferences();
		}

		// Mode texts are reloaded from resources; the arrows take them on their next setType call.
		Resources r = getResources();
		modeAppsText  = r.getString(R.string.dash_mode_applications);
		modeCommText  = r.getString(R.string.dash_mode_communication);
		modeNaviText  = r.getString(R.string.dash_mode_navigation);

	}

	/**
	 * viewID is the index the view will have in mItemList; the view gets the current clrMode and
	 * both touch listeners.
	 */
	private DashItemView createItemView(int w, int h, int padding, int viewID, int dataID) {

		Log.d(TAG, "createItemView");
		
		DashItemView view = new DashItemView(mContext, padding, onePix, clrMode);

		// limit dimensions to the smaller screen side
		int maxDim = Math.min(screenWidth, screenHeight);
		// A cell never exceeds the smaller screen side: a 600-pixel-wide cell on a 480x800 screen
		// is cut to 480.
		if (w > maxDim)  w = maxDim;
		if (h > maxDim)  h = maxDim;
		
		if (view != null) {
			view.init(w, h);
			view.setId(viewID);
			view.setOnLongClickListener(this);
			view.setOnTouchActionListener(this);
			// The layout params are placeholders; size comes from the exact specs in
			// calculateAndMeasure and position from onLayout.
			addView(view, new LayoutParams(0, 0));
		}
		// A garbage collection is requested after each new view.
		System.gc();
		return view;
	}

	/**
	 * Places every child at the rectangle stored by calculateAndMeasure, ignoring the bounds
	 * passed in.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		Log.d(TAG, "onLayout");

		if (mItemList != null && mItemList.size() > 0) {
			for (int iter = mItemList.size() - 1; iter >= 0; iter--) {
				DashItemView item = mItemList.get(iter);
				RectF itemRect = mItemRectList.get(iter);
				if (item != null) {
					item.layout(itemRect.left, itemRect.top, itemRect.right, itemRect.bottom);
				}
			}
		}
		if (mBackArrowView != null) {
			mBackArrowView.layout(mBArrowRect.left, mBArrowRect.top, mBArrowRect.right, mBArrowRect.bottom);
		}
		if (mMidArrowView != null) {
			mMidArrowView.layout(mMArrowRect.left, mMArrowRect.top, mMArrowRect.right, mMArrowRect.bottom);
		}
		if (mThirdArrowView != null) {
			mThirdArrowView.layout(m3ArrowRect.left, m3ArrowRect.top, m3ArrowRect.right, m3ArrowRect.bottom);
		}
	}

	/**
	 * Re-reads the display on each pass so rotation is picked up, then sizes all children for the
	 * space given.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Log.d(TAG, "onMeasure");

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		
		Display ds = wm.getDefaultDisplay();
		
		screenWidth = ds.getWidth();
		screenHeight = ds.getHeight();
		screenRatio = (screenHeight > screenWidth) ? (float) screenHeight
				/ screenWidth : (float) screenWidth / screenHeight;

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// A zero spec size, as with an unspecified spec, falls back to the screen size.
		if (width == 0) width = screenWidth;
		if (height == 0) height = screenHeight;

		// The screen sides are swapped to match the view's orientation, so the clamp in
		// createItemView uses the right side.
		if (height > width) { // correct screen dimensions for vertical mode
			layoutVertical = true;
			if (screenWidth > screenHeight) {
				int swap = screenWidth;
				screenWidth  = screenHeight;
				screenHeight = swap;
			}
		} else { // correct screen dimensions for horizontal mode
			layoutVertical = false;
			if (screenWidth < screenHeight) {
				int swap = screenWidth;
				screenWidth  = screenHeight;
				screenHeight = swap;
			}
		}

		// Measured size is set before calculateAndMeasure, and later getMeasuredWidth calls read
		// these same values.
		setMeasuredDimension(width, height);
		calculateAndMeasure(width, height);

		// In a landscape layout the arrows stack in the right-hand column and are set vertical; in
		// portrait they sit in the bottom row and are set horizontal.
		if (mBackArrowView != null) {
			mBackArrowView.setVertical(!layoutVertical);
		}
		if (mMidArrowView != null) {
			mMidArrowView.setVertical(!layoutVertical);
		}
		if (mThirdArrowView != null) {
			mThirdArrowView.setVertical(layoutVertical ? false : true);
			
		}
	}

	/**
	 * Returns false at the root, where the folder has no parent; onTouchAction then leaves the
	 * launcher.
	 */
	public boolean goBack() {
		boolean moved = false;
		if (mCurrentFolder != null && mCurrentFolder.getParent() != null) {
			// The parent must be a FolderNode for this cast to succeed.
			mCurrentFolder = (FolderNode) mCurrentFolder.getParent();
			showDashboardWorkspace(mCurrentFolder);
			moved = true;
		}
		return moved;
	}

	@Override
	public boolean onTouchAction(View view) {

		if (view instanceof DashItemView) {
			CellNode itemData = ((DashItemView) view).getItemData();
			if (itemData != null) {
				// Tapping a folder cell descends into it and rebuilds the grid for its children.
				if (itemData instanceof FolderNode) {
					mCurrentFolder = (FolderNode) itemData;
					showDashboardWorkspace(mCurrentFolder);
				} 
				else if (itemData instanceof AppNode || 
						itemData instanceof ShortcutNode || 
						itemData instanceof PrefNode) {
					// Apps, shortcuts and preference nodes run themselves; a shortcut whose
					// trueShortcut is false also finishes the activity.
					itemData.execute(mContext, view);
					if (itemData instanceof ShortcutNode && ! ((ShortcutNode)itemData).trueShortcut) {
						((AppLauncherActivity) mContext).finish();
					}
				}
			} else { // open creating dialog
				if (mDlgManager == null) {
					mDlgManager = new AppDialogManager(mContext);
				}
				Dialog dlg = mDlgManager.getCreateDialog();
				dlg.show();
			}
		} else if (view instanceof ArrowView) {
			int arrowType = ((ArrowView)view).getArrowType();
			// Types 4 and 5 go back one folder, or leave the launcher at the root; types 6, 7 and
			// 8 switch mode.
			if (arrowType == 4 || arrowType == 5) { // back arrows
				if (!goBack()) {
					quitAppLauncher();
				}
			}
			else if (arrowType == 6) {
				setMode(MODE_COMM);
			}
			else if (arrowType == 7) {
				setMode(MODE_NAVI);
			}
			else if (arrowType == 8) {
				setMode(MODE_APPS);
			}
		}
		// Every touch is reported as handled.
		return true;
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on any arrow leaves the launcher, and one on a filled cell opens its
		// context dialog with haptic feedback.
		if (v instanceof ArrowView) {
			quitAppLauncher();
		}
		else if (v instanceof DashItemView) {
			CellNode data = ((DashItemView)v).getItemData();
			if (data != null) {
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				if (mDlgManager == null) {
					mDlgManager = new AppDialogManager(mContext);
				}
				Dialog dlg = mDlgManager.getContextDialog(data);
				dlg.show();
			}
		}
		// Returning false reports the long click as not consumed.
		return false;
	}

	// do all things for quit from Applauncher
	public void quitAppLauncher() {
		((Activity)mContext).finish();
		// The transition override follows finish() so the zoom animations replace the default
		// close animation.
		ApiFeatures.getInstance().getOsAdapter().overrideActivityTransition(
				(Activity)mContext, R.anim.zoom_enter, R.anim.zoom_exit);		
	}
	
	private void calculateAndMeasure(int width, int height) {

		Log.d(TAG, "calculateAndMeasure");

		// While an animation is running nothing is re-measured; onAnimationEnded runs this again
		// afterwards.
		if (mAnimator != null && mAnimator.isAnimationActive()) return;

		if (mItemList != null && mItemList.size() > 0) {
			for (int iter = 0; iter < mItemList.size(); iter++) {
				// change controlRect parameters - not to intersect with arrow panel
				RectF itemRect = calculateCellRect(width, height, padding, mItemList.size(), iter);
				mItemRectList.set(iter, itemRect);
				DashItemView viewItem = mItemList.get(iter);
				if (viewItem != null) {
					viewItem.measure(MeasureSpec.makeMeasureSpec((int) itemRect.width(), MeasureSpec.EXACTLY), MeasureSpec
							.makeMeasureSpec((int) itemRect.height(), MeasureSpec.EXACTLY));
					
				}
			}
		}

		// The arrow size follows the smaller side of the view, e.g. 87 for a 480-pixel side.
		mArrowSize = (int) (ARROW_SHARE * Math.min(height, width));

		if (mBackArrowView != null) {
			mBArrowRect = calculateBackArrowRect(width, height);
			mBackArrowView.setArrowSize(mArrowSize);
			mBackArrowView.measure(MeasureSpec.makeMeasureSpec((int) mBArrowRect.width(), MeasureSpec.EXACTLY), MeasureSpec
					.makeMeasureSpec((int) mBArrowRect.height(), MeasureSpec.EXACTLY));
		}
		if (mMidArrowView != null) {
			mMArrowRect = calculateMidArrowRect(width, height);
			mMidArrowView.setArrowSize(mArrowSize);
			mMidArrowView.measure(MeasureSpec.makeMeasureSpec((int) mMArrowRect.width(), MeasureSpec.EXACTLY), MeasureSpec
					.makeMeasureSpec((int) mMArrowRect.height(), MeasureSpec.EXACTLY));
		}
		if (mThirdArrowView != null) {
			m3ArrowRect = calculateThirdArrowRect(width, height);
			mThirdArrowView.setArrowSize(mArrowSize);
			mThirdArrowView.measure(MeasureSpec.makeMeasureSpec((int) m3ArrowRect.width(), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec((int) m3ArrowRect.height(), MeasureSpec.EXACTLY));
		}
	}

	private RectF calculateBackArrowRect(int width, int height) {

		int dim;
		RectF rect = new RectF();
		
		// Each arrow is a third of the smaller side; dim / 2 uses integer division.
		dim = Math.min(width, height) / 3;
		if (width >= height) {
			// Landscape: centered in the right fifth at the top; for 800x480, dim 160 and col 160
			// give left 640, right 800, top 2, bottom 162.
			float col = width / 5.0f;
			rect.set(width  - col + (col / 2.0f - dim / 2), padding, 
					 width  - col + (col / 2.0f + dim / 2), padding + dim);
		} else {
			// Portrait: the rightmost slot of the bottom fifth; for 480x800 this gives left 318,
			// right 478, top 640, bottom 800.
			float row = height / 5.0f;
			rect.set(width  - dim - padding, height - row + (row / 2.0f - dim / 2),
					 width		  - padding, height - row + (row / 2.0f + dim / 2));
		}
		return rect;
	}

	private RectF calculateMidArrowRect(int width, int height) {

		RectF rect = new RectF();
		int dim;
		dim = Math.min(width, height) / 3;
		// Landscape places this arrow directly below the back arrow; for 800x480 it spans top 162
		// to bottom 322.
		if (width >= height) {
			float col = width / 5.0f;
			rect.set(width  - col + (col / 2.0f - dim / 2), 	   dim + padding,
					 width  - col + (col / 2.0f + dim / 2), dim * 2 + padding);
		} else {
			// Portrait places it left of the back arrow; for 480x800 it spans left 158 to right
			// 318.
			float row = height / 5.0f;
			rect.set(width  - dim * 2 - padding, height - row + (row / 2.0f - dim / 2),
					 width  -       dim - padding, height - row + (row / 2.0f + dim / 2));
		}
		return rect;
	}

	private RectF calculateThirdArrowRect(int width, int height) {

		RectF rect = new RectF();
		int dim;
		dim = Math.min(width, height) / 3;
		// Landscape fills from below the middle arrow down to the bottom edge; for 800x480 this is
		// top 322 to 480.
		if (width >= height) {
			float col = width / 5.0f;
			rect.set(width - col + (col / 2.0f - dim / 2), dim * 2 + padding, 
					 width - col + (col / 2.0f + dim / 2),             height);
		} else {
			// Portrait places it at the left edge of the bottom row; for 480x800 it spans left 0
			// to right 158.
			float row = height / 5.0f;
			rect.set(        0, height - row + (row / 2.0f - dim / 2),
					 dim - padding, height - row + (row / 2.0f + dim / 2));
		}

		return rect;
	}


	private void addHomeBackArrow(int width, int height) {

		Log.d(TAG, "addHomeBackArrow");

		// Sets mArrowSize from the starting size; the other two arrows are built with this value,
		// so this method must run first.
		mArrowSize = (int) (ARROW_SHARE * Math.min(width, height));

		if (mBackArrowView == null) {
			Resources r = getResources();
			// The back arrow is built once with type 5, which onTouchAction handles as back.
			mBackArrowView = new ArrowView(mContext, 5, r.getString(R.string.back_menu), "",
				mArrowSize, padding, mDeviceScale);
		}
		mBArrowRect = calculateBackArrowRect(width, height);
		mBackArrowView.init(width, height);
		mBackArrowView.setOnTouchActionListener(this);
		mBackArrowView.setOnLongClickListener(this);
		// The WRAP_CONTENT params are replaced in practice by the exact specs from
		// calculateAndMeasure.
		addView(mBackArrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		calculateAndMeasure(width, height);
	}

	private void addMiddleArrow(int width, int height, int type, String text) {

		Log.d(TAG, "addMiddleArrow");

		if (mMidArrowView == null) {
			getResources();
			// Built with the mArrowSize left by addHomeBackArrow and with the type and text given
			// by the constructor; setMode retypes it later.
			mMidArrowView = new ArrowView(mContext, type, text, "", mArrowSize, padding, mDeviceScale);
		}
		mMArrowRect = calculateMidArrowRect(width, height);
		mMidArrowView.init(width, height);
		mMidArrowView.setOnTouchActionListener(this);
		mMidArrowView.setOnLongClickListener(this);
		addView(mMidArrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		calculateAndMeasure(width, height);
	}

	private void addThirdArrow(int width, int height, int type, String text) {

		Log.d(TAG, "addThirdArrow");

		if (mThirdArrowView == null) {
			getResources();
			// Built the same way as the middle arrow; setMode retypes it later.
			mThirdArrowView = new ArrowView(mContext, type, text, "", mArrowSize, padding, mDeviceScale);
		}
		m3ArrowRect = calculateThirdArrowRect(width, height);
		mThirdArrowView.init(width, height);
		mThirdArrowView.setOnTouchActionListener(this);
		mThirdArrowView.setOnLongClickListener(this);
		addView(mThirdArrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		calculateAndMeasure(width, height);
	}

	private void setMiddleArrowText(int type, String text) {
		// Does nothing until the arrow exists, so setMode may run before the arrows are built.
		if (mMidArrowView != null) 
			mMidArrowView.setType(type, text);
	}

	private void setThirdArrowText(int type, String text) {
		if (mThirdArrowView != null) 
			mThirdArrowView.setType(type, text);
	}

	/**
	 * Rebuilds the cell views for a folder from scratch: old views are removed from the group and
	 * both lists are emptied first.
	 */
	private void createViewConfiguration(CellNode folder, int width, int height, int padd) {

		if (mItemList == null && mItemRectList == null) {
			mItemList = new ArrayList<DashItemView>();
			mItemRectList = new ArrayList<RectF>();
		}

		if (mItemList.size() > 0) {
			for (int viewIter = 0; viewIter < mItemList.size(); viewIter++) {
				removeView(mItemList.get(viewIter));
			}
			mItemList.clear();
			mItemRectList.clear();
		}

		int folderItemsCount = folder.size();
		// Below the cap, each node gets a cell and a non-fixed folder adds an empty trailing cell;
		// with a 6-cell cap, 4 nodes give 5 cells and 5 nodes give 6.
		if (folderItemsCount < NCOUNTER) {
			for (int itemIter = 0; itemIter < folderItemsCount; itemIter++) {
				// Rectangles are first computed for folderItemsCount + 1 cells even for a fixed
				// folder; calculateAndMeasure then recomputes them for the real count.
				RectF rcItem = calculateCellRect(width, height, padd, folderItemsCount + 1, itemIter);
				DashItemView view = createItemView((int) rcItem.width(), (int) rcItem.height(), padd, mItemList.size(), 0);
				mItemList.add(view);
				mItemRectList.add(rcItem);
				view.setItemData(folder.getNodeAt(itemIter));
			}
			if (!folder.isFixed()) {
				RectF rcItem = calculateCellRect(width, height, padd, folderItemsCount + 1, folderItemsCount);
				DashItemView view = createItemView((int) rcItem.width(), (int) rcItem.height(), padd, mItemList.size(), 0);
				mItemList.add(view);
				mItemRectList.add(rcItem);
			}
		} else {
			// At or above the cap, only the first NCOUNTER nodes are shown and no empty cell is
			// added, so addDashItemView cannot append to this folder.
			for (int itemIter = 0; itemIter < NCOUNTER; itemIter++) {
				RectF rcItem = calculateCellRect(width, height, padd, NCOUNTER, itemIter);
				DashItemView view = createItemView((int) rcItem.width(), (int) rcItem.height(), padd, mItemList.size(), 0);
				mItemList.add(view);
				mItemRectList.add(rcItem);
				view.setItemData(folder.getNodeAt(itemIter));
			}
		}
		System.gc();
	}

	/**
	 * The handler is bound to the looper of the thread that built this view, so posted rebuilds
	 * run there.
	 */
	Handler updateHandler = new Handler();
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			// Rebuilds the grid for whatever mCurrentFolder is when the post runs.
			showDashboardWorkspace(mCurrentFolder);
		}
	};

	/**
	 * Show workspace with tree of children
	 * 
	 * @param folder
	 *            root node
	 */
	private void showDashboardWorkspace(CellNode folder) {

		Log.d(TAG, "showDashboardWorkspace");
		
		// Uses the last measured size; when it is still zero the rectangles are corrected by the
		// next onMeasure.
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		createViewConfiguration(folder, width, height, padding);
		// Second pass sizes every cell for the final list size and sizes the arrows.
		calculateAndMeasure(width, height);
		
		requestLayout();
	}

	/**
	 * create Shortcut
	 * 
	 * @param intent - intent to attach 
	 */
	public void createShortcut(Intent intent) {
		// The activity turns the intent into a node; the view is added only if the model accepts
		// the node into the current folder, and the model is saved first.
		if (intent != null) {
			ShortcutNode newShortcut = ((AppLauncherActivity) mContext).createShortcut(intent);
			if (newShortcut != null && mModel.add(mModelMode, newShortcut, mCurrentFolder.id)) {
				mModel.saveData(mModelMode);
				addDashItemView(newShortcut);
			}
		}
	}	
	
	/**
	 * create Application Shortcut
	 * 
	 * @param intent - intent of the application
	 */
	public void createAppShortcut(Intent intent) {
		if (intent != null) {
			ShortcutNode newShortcut = ((AppLauncherActivity) mContext).createAppShortcut(intent);
			// Same flow as createShortcut, with the node built as an application shortcut.
			if (newShortcut != null && mModel.add(mModelMode, newShortcut, mCurrentFolder.id)) {
				mModel.saveData(mModelMode);
				addDashItemView(newShortcut);
			}
		}
	}	

	
	/**
	 * Delete this node
	 * @param cellNode node to delete
	 */
	public void removeShortcut(CellNode cellNode) {
	 
		// The node is removed by id and the model saved, then the whole grid is rebuilt instead of
		// removing one view.
		mModel.remove(mModelMode, cellNode.id);
		mModel.saveData(mModelMode);
		showDashboardWorkspace(mCurrentFolder);
	}

	protected DashboardObserver.DashboardDataLoadedListener mDashboardLoadedListener = 
			new DashboardObserver.DashboardDataLoadedListener()
	{
		@Override
		public void onWorkspaceLoaded(CellNode root) {
			Log.d(TAG, "onWorkspaceLoaded");
			// A loaded workspace resets the view to its root, which must be a FolderNode for this
			// cast.
			mRootFolder = root;
			mCurrentFolder = (FolderNode)root;
			// The rebuild is posted to updateHandler so it runs on the thread that built this
			// view.
			updateHandler.post(updateRunnable);
		}
	};

	protected DashboardObserver.DashboardDataUpdatedListener mDashboardUpdatedListener = 
			new DashboardObserver.DashboardDataUpdatedListener()
	{
		@Override public void onWorkspaceUpdated(CellNode root) {}
		@Override public void onAppChanged(List<AppNode> data, int numOfNodes) {}
		@Override public void onAppAdded(List<AppNode> data, int numOfNodes) {}
		@Override public void onAppRemoved(List<AppNode> data, int numOfNodes) {}
		@Override public void onAppsUpdated(List<AppNode> data, int numOfNodes) {}
		@Override public void onShortcutsUpdated(List<AppNode> data, int numOfNodes) {}
		@Override public void onShortcutUpdated(CellNode shortcut) {}
	};

}
