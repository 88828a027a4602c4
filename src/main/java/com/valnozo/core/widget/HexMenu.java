/*
 * Draws a translucent menu of hexagonal cells laid out on a grid indexed by column and row, and
 * turns taps and long presses on those cells into action callbacks. Construction fills the grid
 * and calls preInit, which loads metrics, paints, fade animations and colours from preferences.
 * init or setOrigin then computes each cell's screen centre around an origin, and onDraw paints
 * every non-null cell whose id is not -1. Callers fill cells through setMenuItem, which maps a
 * menu index to a grid slot through menuIndexI and menuIndexJ, and clear them with reset. Touches
 * highlight the cell under the finger through the shared TouchButton, and a release or the
 * long-press timeout hit-tests the cells and passes the cell id to the OnActionListener before the
 * menu fades out.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valnozo.core.R;
import com.valnozo.core.applauncher.IconUtils;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.HexGlow;
import com.valnozo.core.views.TouchButton;
import com.valnozo.lib.ICommandSink;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A cell id of -1 marks an empty slot, which drawing and hit-testing skip; any other id is drawn
 * and reported when touched.
 */
public class HexMenu extends View implements Animation.AnimationListener {

	/**
	 * Build.VERSION.SDK is a string, so it is parsed once here; drawCell compares it against 14 to
	 * decide whether the glow is painted.
	 */
	final static int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	private static String TAG = "HexMenu";

	public static final int SET_UNITS = 6; 
	public static final int SET_UNITS_1_ID = 1;
	public static final int SET_UNITS_2_ID = 2;
	public static final int SOUND_ID = 3;

	public static final int MAX_SPEED_ID = 4;

	public static final int HUD_ID = 5;
	
	public static final int COMM_ID = 10;
	public static final int NAVI_ID = 9;
	public static final int DASHBOARD_ID = 8;
	public static final int SPEED_EDGE_ID = 7;
	public static final int PROFILES_ID = 11;
	public static final int RACING_ID = 12;
	public static final int APP_EXIT_ID = 13;

	/**
	 * Set to -2 so the back button differs both from the empty marker -1 and from the public
	 * action ids.
	 */
	private static final int EXIT_BUTTON_ID = -2;

	protected Context mContext;
	protected Bitmap background = null;


	Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected float onePix = 1.0f;	
	protected float mTextSize = 0;

	protected int clrUI = UlysseConstants.DEF_UI_COLOR, 
				clrNonactiveCell = UlysseConstants.DEF_UI_COLOR, 
				clrApps, clrNavi, clrComm, clrAccent, 
				clrUnit = UlysseConstants.DEF_UI_COLOR, 
				clrText = UlysseConstants.DEF_UI_COLOR, 
				clrTitle = UlysseConstants.DEF_UI_COLOR, 
				clrExit = 0xFFFF0000;
	/**
	 * onUpdatePreferences feeds the base UI colour to this object and takes the navigation,
	 * communication and accent colours from it.
	 */
	protected Kuler kuler = new Kuler();
	/**
	 * This default is replaced in preInit by twice the scaled scroll bar size, which becomes the
	 * move threshold in pixels.
	 */
	protected String strBack = "BACK";	protected int moveSlope = 1;


	protected Typeface mFace;
	protected Animation animShow, animHide;

	/**
	 * Static, so every instance's preInit rewrites it; onTouchEvent uses it as the delay between
	 * ACTION_DOWN and the long click.
	 */
	public static int LONG_PRESS_TIMEOUT;

	private boolean soundAllowed = true;

	private HexGlow circle = null;

	private int measuredWidth=0, measuredHeight=0;

	private boolean useVerticalHex = false;
	/**
	 * menuIndexI gives the column and menuIndexJ the row for each menu index: indices 0 to 5 ring
	 * the back cell at [1][2] clockwise from its right neighbour (0 is [2][2], 1 is [2][3], 3 is
	 * [0][2]), 6 is the back cell itself, 7 to 14 lie in the outer columns and rows, and 15 to 19
	 * fill column 3.
	 */
	private static final int menuIndexI[] = {2, 2, 1, 0, 1, 2, 1, 0, 0, 0, 1, 2, 2, 1, 0, 3, 3, 3, 3, 3};
	private static final int menuIndexJ[] = {2, 3, 3, 2, 1, 1, 2, 3, 1, 0, 0, 0, 4, 4, 4, 0, 1, 2, 3, 4};
	/**
	 * bigRadius is both the hit-test radius and half the spacing between cell centres; touchRadius
	 * only sizes the TouchButton highlight; cellRadius is the radius last passed to init.
	 */
	private double bigRadius = 0;
	private double touchRadius = 0;
	private float cellRadius = 0;
	/**
	 * Starting at -1 means the first init call normally counts as an origin change and triggers
	 * placement.
	 */
	private int mOriginX = -1;
	private int mOriginY = -1;
	/**
	 * Written only by setOrigin and returned by the getters, separately from mOriginX and
	 * mOriginY, which init keeps.
	 */
	private int orgX = 0;
	private int orgY = 0;

	private boolean backReady = false;
	private AtomicBoolean makeBack = new AtomicBoolean(false);
	private Bitmap fakeBack = null;


	/**
	 * One grid slot; its cx and cy come from calcPlacement, while update changes only content, so
	 * a slot keeps its position when refilled.
	 */
	protected class MenuCell {
		public String title;			// title of the button
		public String text;				// text of the button
		public int id;
		public int cx, cy;				// center x and y positions on the screen
		public boolean framed;
		public int color;				// color type, one of the *_COLOR constants
		public int textColor;			// 0 selects the text color, otherwise the title color
		public Bitmap icon;				// bitmap for the app shortcut

		public static final int UI_COLOR = 0;
		public static final int COMM_COLOR = 2;
		public static final int NAVI_COLOR = 3;
		public static final int TOOL_COLOR = 1;
		public static final int EXIT_COLOR = 4;
		public static final int ACCENT_COLOR = 5;

		public MenuCell(String t, String s, int i, int x, int y, int c) {
			title = t;
			text = s;
			id = i;
			cx = x;
			cy = y;
			color = c;
			textColor = 0;
			icon = null;
			framed = false;
		}

		/**
		 * Unlike update, this also overwrites the centre position, so calcPlacement must run again
		 * for the cell to sit in the hex layout.
		 */
		public void set(String t, String s, int i, int x, int y, int c) {
			title = t;
			text = s;
			id = i;
			cx = x;
			cy = y;
			color = c;
			textColor = 0;
			icon = null;
			framed = false;
		}

		/**
		 * Clears any icon, so the cell is drawn as text; the overload below sets the icon instead.
		 */
		public void update(String t, String s, int i, int c, int tc) {
			title = t;
			text = s;
			id = i;
			color = c;
			textColor = tc;
			icon = null;
			framed = false;
		}

		public void update(String t, String s, int i, int c, int tc, Bitmap b) {
			title = t;
			text = s;
			id = i;
			color = c;
			textColor = tc;
			icon = b;
			framed = false;
		}
	}

	/**
	 * Holds the text last set for each menu index; entry 6 holds the back label, which
	 * initGraphics replaces with the string resource.
	 */
	protected String[] buttonTextes = null;

	protected int mSpeedUnits = 1;
	/**
	 * Scratch array that onUpdatePreferences reuses for HSV conversion.
	 */
	float[] hsvCurr = {0, 0, 0};
	
	/**
	 * grid is indexed [column][row], so hSize counts columns and vSize counts rows.
	 */
	final int hSize; 
	final int vSize;
	final MenuCell[][] grid; 


	/**
	 * Builds the default 4 by 5 grid; only the back cell at [1][2] gets a real id, so it is the
	 * only cell drawn until setMenuItem fills others. The cx and cy values given here are
	 * overwritten by calcPlacement.
	 */
	public HexMenu(Context c) {
		super(c);
		hSize = 4; 
		vSize = 5;
		
		buttonTextes = new String[20];
		buttonTextes[0] = "Zero";
		buttonTextes[1] = "One";
		buttonTextes[2] = "Two";
		buttonTextes[3] = "Three";
		buttonTextes[4] = "Four";
		buttonTextes[5] = "Five";
		buttonTextes[6] = "Back";
		buttonTextes[7] = "Seven";
		buttonTextes[8] = "Eight";
		
		
		grid = new MenuCell[hSize][vSize];		

		grid[0][0] = new MenuCell(null, null, -1, 0, 0, 0);
		grid[1][0] = new MenuCell(null, null, -1, 0, 0, 0);
		grid[2][0] = new MenuCell(null, null, -1, 0, 0, 0);
		grid[3][0] = new MenuCell(null, null, -1, 0, 0, 0);
		
		grid[0][1] = new MenuCell(null, null, -1, 0, 0, 0);
		grid[1][1] = new MenuCell(null, buttonTextes[4], -1, 0, 0, 0);
		grid[2][1] = new MenuCell(null, buttonTextes[5], -1, 0, 0, 0);
		grid[3][1] = new MenuCell(null, null, -1, 0, 0, 0);
		
		grid[0][2] = new MenuCell(null, buttonTextes[3], -1, 0, 1, 0);
		// The back cell keeps this literal text until reset() refills it from buttonTextes[6],
		// which initGraphics has by then set to the string resource.
		grid[1][2] = new MenuCell(null, buttonTextes[6], EXIT_BUTTON_ID, 0, 1, 0);
		grid[2][2] = new MenuCell(null, buttonTextes[0], -1, 1, 1, 0);
		grid[3][2] = new MenuCell(null, null, -1, 1, 1, 0);
		
		grid[0][3] = new MenuCell(null, null, -1, 0, 2, 0);
		grid[1][3] = new MenuCell(null, buttonTextes[2], -1, 0, 2, 0);
		grid[2][3] = new MenuCell(null, buttonTextes[1], -1, 1, 2, 0);
		grid[3][3] = new MenuCell(null, null, -1, 1, 2, 0);
		
		grid[0][4] = new MenuCell(null, null, -1, 0, 2, 0);
		grid[1][4] = new MenuCell(null, null, -1, 0, 2, 0);
		grid[2][4] = new MenuCell(null, null, -1, 1, 2, 0);
		grid[3][4] = new MenuCell(null, null, -1, 1, 2, 0);

		// Must follow the allocation of buttonTextes, because initGraphics writes entry 6.
		preInit(c);
	}

	/**
	 * Every slot starts empty; buttonTextes always has 20 entries, one per menuIndexI entry,
	 * whatever the grid size, and calcPlacement sets positions only when the grid is 4 by 5.
	 */
	public HexMenu(Context c, int hs, int vs) {
		super(c);
		hSize = hs; 
		vSize = vs;
		
		buttonTextes = new String[menuIndexI.length];
		buttonTextes[0] = "Zero";
		buttonTextes[1] = "One";
		buttonTextes[2] = "Two";
		buttonTextes[3] = "Three";
		buttonTextes[4] = "Four";
		buttonTextes[5] = "Five";
		buttonTextes[6] = "Back";
		
		grid = new MenuCell[hSize][vSize];		
		for(int j=0; j<vSize; j++)
			for(int i=0; i<hSize; i++)
				grid[i][j] = new MenuCell(null, null, -1, 0, 0, 0);

		preInit(c);
	}
	
	/**
	 * Order matters here: mTextSize is set before initGraphics reads it, and mContext is set
	 * before onUpdatePreferences reads preferences through it.
	 */
	protected void preInit(Context c) {
		mContext = c;

		// use a software layer for this view
		ApiFeatures.getInstance().getOsAdapter().setViewLayerType(this, View.LAYER_TYPE_SOFTWARE);

		Resources r = getResources();

		// detect settings
		onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));		
		mTextSize = 18 * onePix;
		// mInDistance is recomputed here because its field initializer ran while onePix still held
		// its default of 1.
		mOffset = 1 + onePix;

		mInDistance = 5 * onePix;

		initGraphics(r);

		backPaint.setStyle(Style.FILL);				

		// translucent black
		backPaint.setColor(0xC0000000);

		ViewConfiguration vc = ViewConfiguration.get(c);
		// A finger must move more than this many pixels from the down point before a move counts
		// and the pending long press is dropped.
		moveSlope = 2*vc.getScaledScrollBarSize();
		LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

		// Both fades last 200 ms and keep their final alpha after they end, until onAnimationEnd
		// clears the animation.
		animShow = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
		animShow.setDuration(200);
		animShow.setFillAfter(true);
		animShow.setFillBefore(true);
		animShow.setFillEnabled(true);
		animShow.setAnimationListener(this);

		animHide = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
		animHide.setDuration(200);
		animHide.setFillAfter(true);
		animHide.setFillBefore(true);
		animHide.setFillEnabled(true);
		animHide.setAnimationListener(this);

		onUpdatePreferences();
	}

	/**
	 * clrUI and clrTitle start from the unit colour resource; onUpdatePreferences later replaces
	 * them with the profile's base colour.
	 */
	protected void initGraphics(Resources r) {
		clrUnit = r.getColor(R.color.unit_color);
		clrUI = r.getColor(R.color.unit_color);

		clrText = r.getColor(R.color.text_color);

		clrTitle = clrUI;

		mFace = Typeface.create("sans", Typeface.NORMAL);
		headerPaint.setTypeface(mFace);		

		headerPaint.setStyle(Style.FILL);
		headerPaint.setTextSize(mTextSize);
		headerPaint.setColor(0xFF888888);
		headerPaint.setTextAlign(Align.CENTER);
		// Narrows each glyph to 85 percent width, so longer labels fit in a cell.
		headerPaint.setTextScaleX(0.85f);

		strBack = r.getString(R.string.back_menu);
		buttonTextes[6] = strBack;
	}

	/**
	 * useVerticalHex is true when width is at least height, so updateGrid receives true only for a
	 * taller-than-wide view. Sizes below 10 pixels return early and leave the previous flag and
	 * grid alone.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		if (measuredWidth < 10 || measuredHeight < 10) { // there is no meaningful size !
			return;
		}
		
		useVerticalHex = false; 
		if (measuredWidth >= measuredHeight)  {
			useVerticalHex = true;
		}

		updateGrid(!useVerticalHex);
	}

	/**
	 * Empty in this class; it is the point where other classes can rearrange the grid for the
	 * current orientation.
	 */
	public void updateGrid(boolean vertical) {
		// do specific things
	}

	/**
	 * Compares the new radius and centre with the stored ones first, so the glow bitmap and cell
	 * positions are rebuilt only when needed.
	 */
	public void init(float radius, int x, int y) {
		boolean origChanged = false;
		boolean radiusChanged = false;
		if (mOriginX != x || mOriginY != y) 
			origChanged = true;
		if (cellRadius != radius || circle == null) 
			radiusChanged = true;

		cellRadius = radius;
		mOriginX = x;
		mOriginY = y;

		// For a radius of 100 the text size becomes about 26.3 pixels.
		mTextSize = radius/3.80f;
		headerPaint.setTextSize(mTextSize);

		// The glow is rebuilt on a radius change or on the first call; a radius of 100 passes
		// sizes 100, 30 and 16.
		if (radiusChanged)
			circle = new HexGlow((int)radius, (int)(radius * 0.3), false, Bitmap.Config.ARGB_8888, false, true, (int)(radius*0.16));	
		
		// Placement reruns only when the centre moves; a call that changes the radius alone keeps
		// the existing cell centres.
		if (origChanged)
			calcPlacement(radius, x, y);
	}

	/**
	 * With radius 100 and origin (500, 400): bigRadius is 93, touchRadius 105, xVal2 93 and yVal2
	 * about 161.08, so row 1 sits at y 238 and row 0 at y 77.
	 */
	protected void calcPlacement(float radius, int x, int y) {
		bigRadius = radius * 0.93;
		touchRadius = radius * 1.05;

		// xVal2 equals bigRadius and yVal2 equals bigRadius times the square root of 3, so a
		// diagonal neighbour is sqrt(93*93 + 161.08*161.08), about 186, away: the same 2*bigRadius
		// as a horizontal neighbour.
		double xVal2 = 2 * bigRadius * Math.sin(Math.toRadians(30.0));
		double yVal2 = 2 * bigRadius * Math.cos(Math.toRadians(30.0));
		// only the 4x5 grid layout is placed
		if (hSize == 4 && vSize == 5) {
			// Even rows put columns 0 to 3 at x-2R, x, x+2R and x+4R; odd rows are shifted left by
			// xVal2, which staggers them into a hex pattern.
			grid[0][0].cx = (int) (x - 2 * bigRadius); 		grid[0][0].cy = (int) (y - 2 * yVal2); 
			grid[1][0].cx = (int) (x); 						grid[1][0].cy = (int) (y - 2 * yVal2);
			grid[2][0].cx = (int) (x + 2 * bigRadius); 		grid[2][0].cy = (int) (y - 2 * yVal2);
			grid[3][0].cx = (int) (x + 4 * bigRadius); 		grid[3][0].cy = (int) (y - 2 * yVal2);
	
			grid[0][1].cx = (int) (x - xVal2 - 2 * bigRadius); 	grid[0][1].cy = (int) (y - yVal2); 
			grid[1][1].cx = (int) (x - xVal2); 					grid[1][1].cy = (int) (y - yVal2);
			grid[2][1].cx = (int) (x + xVal2); 					grid[2][1].cy = (int) (y - yVal2);
			grid[3][1].cx = (int) (x + xVal2 + 2 * bigRadius); 	grid[3][1].cy = (int) (y - yVal2);
	
			grid[0][2].cx = (int) (x - 2 * bigRadius); 		grid[0][2].cy = (int) (y); 
			grid[1][2].cx = (int) (x);						grid[1][2].cy = (int) (y);
			grid[2][2].cx = (int) (x + 2 * bigRadius); 		grid[2][2].cy = (int) (y);
			grid[3][2].cx = (int) (x + 4 * bigRadius); 		grid[3][2].cy = (int) (y);
	
			grid[0][3].cx = (int) (x - xVal2 - 2 * bigRadius); 	grid[0][3].cy = (int) (y + yVal2); 
			grid[1][3].cx = (int) (x - xVal2); 					grid[1][3].cy = (int) (y + yVal2);
			grid[2][3].cx = (int) (x + xVal2); 					grid[2][3].cy = (int) (y + yVal2);
			grid[3][3].cx = (int) (x + xVal2 + 2 * bigRadius); 	grid[3][3].cy = (int) (y + yVal2);
	
			grid[0][4].cx = (int) (x - 2 * bigRadius); 		grid[0][4].cy = (int) (y + 2 * yVal2); 
			grid[1][4].cx = (int) (x); 						grid[1][4].cy = (int) (y + 2 * yVal2);
			grid[2][4].cx = (int) (x + 2 * bigRadius); 		grid[2][4].cy = (int) (y + 2 * yVal2);
			grid[3][4].cx = (int) (x + 4 * bigRadius); 		grid[3][4].cy = (int) (y + 2 * yVal2);
		}
	}

	/**
	 * Uses the current cellRadius, so with no prior init call bigRadius is 0 and every centre
	 * collapses onto the origin. This does not update mOriginX or mOriginY, so a later init with
	 * those same values will not re-place the cells.
	 */
	public void setOrigin(int x, int y) {
		orgX = x;
		orgY = y;

		calcPlacement(cellRadius, orgX, orgY);
	}

	public int getOriginX() {
		return orgX;
	}

	public int getOriginY() {
		return orgY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// headerPaint is reused for the dimming fill; drawCell sets its colour again before
		// drawing any text.
		headerPaint.setColor(Color.argb(128, 0, 0, 0));
		canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), headerPaint);

		if (background != null)
			canvas.drawBitmap(background, 0, 0, null);

		for(int j=0; j<vSize; j++)
			for(int i=0; i<hSize; i++) {
				if (grid[i][j] != null && grid[i][j].id != -1)
					drawCell(canvas, grid[i][j].id,
							grid[i][j].cx, grid[i][j].cy, 
							getCellColor(grid[i][j].color), grid[i][j].text, grid[i][j].title, grid[i][j].textColor, grid[i][j].icon);
			}
	}

	/**
	 * Maps a MenuCell colour type to the current palette; unknown types fall back to clrUI, like
	 * UI_COLOR.
	 */
	private int getCellColor(int colorType) {
		int colorRet = 0;
		switch(colorType) {
			case MenuCell.TOOL_COLOR: colorRet = clrApps; break;
			case MenuCell.COMM_COLOR: colorRet = clrComm; break;
			case MenuCell.NAVI_COLOR: colorRet = clrNavi; break;
			case MenuCell.EXIT_COLOR: colorRet = clrExit; break;
			case MenuCell.ACCENT_COLOR: colorRet = clrAccent; break;
			case MenuCell.UI_COLOR: default: colorRet = clrUI;
		}
		return colorRet;
	}

	/**
	 * A cell with an icon gets the icon and a truncated top label; otherwise its text is centred
	 * on (x, y).
	 */
	protected void drawCell(Canvas canvas, int id, int x, int y, int color, String text, String title, int textColor, Bitmap icon) {
		if (id == -1) return;

		// The glow is drawn only below API 14 or when the view is not hardware accelerated;
		// preInit requests a software layer for this view.
		if (circle != null && (ANDROID_API_LEVEL < 14 || !ApiFeatures.getInstance().getOsAdapter().isHardwareAccelerated(this)))
			circle.draw(canvas, x, y, color, true, 0xFF000000, (int)(15*onePix));

		if (icon != null) {
			// The icon area is a square of 2*cellRadius, the full cell diameter.
			drawIcon(canvas, 2 * cellRadius, 2 * cellRadius, x, y, icon, text);
		} else {
			headerPaint.setColor(clrUI);
			// With both strings, text goes below the centre and title above it; textColor picks
			// the colour of the text line only, and the title always uses clrTitle.
			if (title != null && text != null) {
				if (textColor == 0) { // text
					headerPaint.setColor(clrText);
				} else {
					headerPaint.setColor(clrTitle);
				}
				canvas.drawText(text, x, y + mTextSize, headerPaint);
				headerPaint.setColor(clrTitle);
				canvas.drawText(title, x, y - mTextSize / 3, headerPaint);
			} else {
				// With one string, a non-empty title wins over text and takes the colour chosen by
				// textColor; a text-only cell stays in clrUI.
				int pos = -1;
				String text4draw = text;
				int txtlen = text != null ? text.length() : 0;
				if (title != null && title.length() > 0) {
					if (textColor == 0) { // text
						headerPaint.setColor(clrText);
					} else {
						headerPaint.setColor(clrTitle);
					}
					text4draw = title;
				}
				// The search starts at index 1, so a leading newline does not split the label. For
				// "Speed\nEdge", pos is 5: "Speed" is drawn above the centre and "Edge" below it.
				pos = text4draw.indexOf('\n',1);
				if (pos == -1) {
					canvas.drawText(text4draw, x, y + mTextSize/2, headerPaint);
				} else {
					canvas.drawText(text4draw, 0, pos, x, y - mTextSize / 3, headerPaint);
					canvas.drawText(text4draw, pos + 1, text4draw.length(), x, y + mTextSize, headerPaint);
				}
			}
		}
	}

	private Paint bitmapPaint = new Paint();
	/**
	 * text must not be null, since its length sizes the glyph width array.
	 */
	protected void drawIcon(Canvas canvas, float height, float width, int x, int y, Bitmap icon, String text) {
		// A missing icon is replaced by the generic app shortcut image.
		if (icon == null) icon = IconUtils.makeIcon(getResources().getDrawable(R.drawable.app_shortcut), mContext);

		final int iconWidth = icon.getWidth();
		final int iconHeight = icon.getHeight();
		float bitmapX = x - iconWidth/2;
		float bitmapY = y - iconHeight/2;

		// For a cell radius of 100 the box is 200 and iconDim is 130: a 48-pixel icon (72 < 130)
		// is scaled to 130 by 130, while a 96-pixel icon (144 >= 130) is drawn at its own size,
		// centred.
		final float iconDim = 0.65f * Math.min(width, height);
		if (Math.max(iconWidth, iconHeight)*1.5 < iconDim) { // small icons are scaled up to fill the cell

			// Both sides are set to iconDim, so a non-square icon is stretched to a square.
			int newWidth = (int)iconDim;
			int newHeight = (int)iconDim;
	
			// calculate the scale
			float scaleWidth = ((float) newWidth) / iconWidth;
			float scaleHeight = ((float) newHeight) / iconHeight;
	
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);

			// re-create the Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(icon, 0, 0, iconWidth, iconHeight, matrix, true); 
			bitmapY = y - newHeight/2;
			canvas.drawBitmap(resizedBitmap, x-newWidth/2, bitmapY, bitmapPaint);
		} else {
			canvas.drawBitmap(icon, bitmapX, bitmapY, null);
		}
		float textX = x;
		// The label sits near the top edge of the cell, one text height below y - height/2.
		float textY = y - height/2 + mTextSize;

		int charIter = 0;
		float []wids = new float[text.length()];
		float totalWidth = 0F;
		headerPaint.getTextWidths(text, wids);
		// Adds glyph widths until the sum passes width - 2*mInDistance; with a 190-pixel limit, if
		// glyph 19 crosses it, charIter is 19 and the label becomes the first 18 characters plus
		// "..".
		for(charIter = 0; charIter < wids.length; charIter++) {
			totalWidth += wids[charIter];
			if ((totalWidth) > (width - 2*mInDistance)) {
				break;
			}
		}
		// charIter equals wids.length when everything fits, which leaves the text whole; a first
		// glyph wider than the limit gives charIter 0, which also leaves it untouched.
		if (charIter > 0 && charIter < wids.length) {
			text = text.substring(0, charIter-1);
			text = text.concat("..");
		}
		// A black stroked pass with a shadow draws an outline, and the fill pass in clrText then
		// goes on top.
		headerPaint.setStyle(Style.FILL_AND_STROKE);
		headerPaint.setColor(0xFF000000);
		headerPaint.setShadowLayer(4*onePix, 0, 0, 0xFF000000);
	    canvas.drawText(text, textX, textY, headerPaint);
		// The shadow and style are reset so that later draws with headerPaint, such as the cell
		// text in drawCell, are not outlined.
		headerPaint.setShadowLayer(0, 0, 0, 0xFF000000);
		headerPaint.setStyle(Style.FILL);
		headerPaint.setColor(clrText);
	    canvas.drawText(text, textX, textY, headerPaint);
	}

	/**
	 * actionID is the touched cell's id; repeat is 0 for a tap and 1 for a long press; extra is
	 * always 0 from this class.
	 */
	public static interface OnActionListener {
		public abstract boolean onAction(HexMenu source, int actionID, int repeat, int extra);
	}

	private OnActionListener mActionListener;

	public void setOnActionListener(HexMenu.OnActionListener l) {
		mActionListener = l;
	}

	/**
	 * With no listener set, this reports the event as handled.
	 */
	public boolean dispatchOnActionEvent(int id, int rep, int extra) {
		if (mActionListener != null) {
			return mActionListener.onAction(this, id, rep, extra);
		} else {
			return true;
		}
	}

	/**
	 * This initializer sees onePix as 1, so it yields 5; preInit recomputes the value with the
	 * real pixel size.
	 */
	float mInDistance = 5 * onePix;

	float mOffset = 0;

	/**
	 * Measures from the last stored touch point, which is the ACTION_DOWN point for a long click
	 * and the ACTION_UP point for a tap.
	 */
	private double getDistance(int i, int j) {
		double dx = grid[i][j].cx - touchX;
		double dy = grid[i][j].cy - touchY;

		return Math.sqrt(dx*dx + dy*dy);
	}

	private double getDistance(int i, int j, float x, float y) {
		double dx = grid[i][j].cx - x;
		double dy = grid[i][j].cy - y;

		return Math.sqrt(dx*dx + dy*dy);
	}

	/**
	 * The cell currently shown by the TouchButton highlight, so a move re-creates the highlight
	 * only when the finger enters another cell.
	 */
	private int currTouchI = 0, currTouchJ = 0;

	private float touchX = 0, touchY = 0;
	protected boolean isTouchFeedback = true;

	private boolean longClickFired = false;
	private Handler mLongClickHandler = new Handler();
	/**
	 * Posted LONG_PRESS_TIMEOUT after a down on a cell. Setting the flag stops the following
	 * ACTION_UP from also firing a tap.
	 */
	private Runnable doLongClick = new Runnable() {
		@Override
		public void run() {
			longClickFired = true;
			onActionUpOrLongClick(true);
		}
	};

	/**
	 * The listener's result is ignored, and the menu fades out after every tap on a live cell.
	 */
	protected void processClick(int id) {
		int action = 0;
		boolean handeled = dispatchOnActionEvent(id, action, 0);
		hide();
	}
	/**
	 * Same as processClick, but reports repeat 1.
	 */
	protected void processLongClick(int id) {
		int action = 1;
		boolean handeled = dispatchOnActionEvent(id, action, 0);
		hide();
	}


	/**
	 * The break leaves only the current row's scan, so the remaining rows are still tested against
	 * the same point.
	 */
	protected void onClickDetected() {
		double dist = 0;
		for(int j=0; j<vSize; j++)
			for(int i=0; i<hSize; i++) {
				if (grid[i][j] != null && grid[i][j].id != -1) {
					dist = getDistance(i, j);
					if (bigRadius > dist) {
						processClick(grid[i][j].id);
						break;
					}
				}
			}
	}

	/**
	 * Hits are tested against bigRadius while the highlight is drawn with touchRadius. The method
	 * returns true only for a down or move that lands on a live cell; any other action falls
	 * through to false.
	 */
	protected boolean onTouchDetected(MotionEvent event) {
		double dist = 0;
		float X = event.getX();
		float Y = event.getY();
		for(int j=0; j<vSize; j++)
			for(int i=0; i<hSize; i++) {
				if (grid[i][j] != null && grid[i][j].id != -1) {
					dist = getDistance(i, j, X, Y);
					if (bigRadius > dist) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (isTouchFeedback)
								HexMenu.this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							currTouchI = i; 
							currTouchJ = j;
							// Slot 0 of the shared TouchButton holds the highlight, labelled with
							// the title or, if there is none, the text.
							TouchButton.get().addTouchButton(0, grid[i][j].cx, grid[i][j].cy, (float)touchRadius, null, 
									(grid[i][j].title == null) ? grid[i][j].text : grid[i][j].title, 
											TouchButton.TYPE_HEX_VERTICAL, getCellColor(grid[i][j].color), false, 0.5f); 
							return true;
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							if (i != currTouchI || j != currTouchJ) {
								if (isTouchFeedback)
									HexMenu.this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
								TouchButton.get().destroyTouchButton(0);
								currTouchI = i; 
								currTouchJ = j;
								TouchButton.get().addTouchButton(0, grid[i][j].cx, grid[i][j].cy, (float)touchRadius, null, 
										(grid[i][j].title == null) ? grid[i][j].text : grid[i][j].title, 
												TouchButton.TYPE_HEX_VERTICAL, getCellColor(grid[i][j].color), false, 0.5f); 
							}
							return true;
						}
						break;
					}
				}
			}

		return false;
	}

	protected void onLongClickDetected() {
		double dist = 0;
		for(int j=0; j<vSize; j++)
			for(int i=0; i<hSize; i++) {
				if (grid[i][j] != null && grid[i][j].id != -1) {
					dist =  getDistance(i, j);
					if (bigRadius > dist) {
						processLongClick(grid[i][j].id);
						break;
					}
				}
			}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		int action = event.getAction();

		switch(action) {
			case MotionEvent.ACTION_DOWN:
				// The flag and the touch point are reset on every new gesture, and a long press is
				// scheduled only when the finger lands on a live cell.
				longClickFired = false;
				touchX = event.getX();
				touchY = event.getY();
				if (onTouchDetected(event)) {
					mLongClickHandler.removeCallbacks(doLongClick);
					mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
				}
				handled = true;
				break;
			case MotionEvent.ACTION_UP:
				// The pending long press is cancelled and the up point is stored, so the tap is
				// hit-tested where the finger lifts; after a fired long press no tap follows.
				mLongClickHandler.removeCallbacks(doLongClick);
				touchX = event.getX();
				touchY = event.getY();
				TouchButton.get().destroyTouchButton(0);
				if (!longClickFired)
					onActionUpOrLongClick(false);
				onTouchDetected(event);
				handled = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				mLongClickHandler.removeCallbacks(doLongClick);
				TouchButton.get().destroyTouchButton(0);
				break;
			case MotionEvent.ACTION_MOVE:
				// touchX and touchY are not updated on moves, so the threshold is measured from
				// the down point; passing it cancels the long press even if the finger is still
				// inside the same cell.
				if (Math.abs(touchX - event.getX()) > moveSlope ||
					  Math.abs(touchY - event.getY()) > moveSlope) {					
					mLongClickHandler.removeCallbacks(doLongClick);
					if (!onTouchDetected(event)) 
						TouchButton.get().destroyTouchButton(0);
				}
				handled = true;
				break;
			}
		return handled;
	}


	/**
	 * Both the touch handler and the long-click runnable end here; the flag selects which
	 * detection pass runs.
	 */
	private synchronized void onActionUpOrLongClick(boolean longClick) {
		if (longClick)
			onLongClickDetected();
		else 
			onClickDetected();
	}		

	/**
	 * Reloads preferences before fading in, so colour or night-mode changes appear on the next
	 * show.
	 */
	public void show() {
		onUpdatePreferences();
		startAnimation(animShow);
	}

	public void hide() {
		startAnimation(animHide);
		// Removes any highlight still showing from the touch that triggered the action.
		TouchButton.get().destroyTouchButton(0);
	}


	/**
	 * Only the hide fade makes the view invisible; clearing the animation after either fade drops
	 * the alpha it kept.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == animHide) {
			setVisibility(View.INVISIBLE);
		}
		clearAnimation();
		setAnimation(null);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	/**
	 * Static, so the dim factor last loaded by any instance applies to all of them.
	 */
	private static float nightColorDim = 1.0f;
	private boolean nightMode = false;
	private boolean isSpeedEdge = true;
	/**
	 * Global preferences set night mode and haptic feedback; profile preferences set the colours.
	 * When the profile preferences are missing, the earlier colours stay as they were.
	 */
	public void onUpdatePreferences() {
		// prepare global preferences
		SharedPreferences pref = ProfileManager.getGlobalSharedPreferences(mContext);
		if (pref != null) {
			nightMode = pref.getBoolean("PREF_NIGHT_MODE", false); 
			isTouchFeedback = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		// prepare profile preferences
		pref = ProfileManager.getCurrentSharedPreferences(mContext);

		if (pref != null) {			
			soundAllowed = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			isSpeedEdge = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
			nightColorDim = pref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
		
			clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
			clrTitle = clrUI;		
			// Halves the HSV value of the base colour for inactive cells, so a value of 0.8
			// becomes 0.4; the saved value is then written back into the scratch array.
			Color.colorToHSV(clrUI, hsvCurr);
			float oldV = hsvCurr[2]; 
			hsvCurr[2] *= 0.5;
			clrNonactiveCell = Color.HSVToColor(hsvCurr);
			hsvCurr[2] = oldV;
			
			kuler.setBase(clrUI);
			// Apps use the base colour, while navigation, communication and accent take the
			// colours the Kuler derives from it.
			clrApps = clrUI; clrNavi = kuler.clrAdd1; clrComm = kuler.clrAdd2; clrAccent = kuler.clrAccent; 
						
			// Each colour is rebuilt from its source before dimming, so repeated calls scale from
			// the base colour each time.
			Resources r = getResources();
			clrUnit = r.getColor(R.color.unit_color);
			clrText = r.getColor(R.color.text_color);
			clrExit = 0xFFFF0000;
			
			// clrExit is reset before the night dimming, so reloads do not darken it further.
			if (nightMode) {
				clrText = Utils.reduceColorVal(clrText, nightColorDim);
				clrUnit = Utils.reduceColorVal(clrUnit, nightColorDim);				
				clrUI = Utils.reduceColorVal(clrUI, nightColorDim);
				clrTitle = Utils.reduceColorVal(clrTitle, nightColorDim);				
				clrNonactiveCell = Utils.reduceColorVal(clrNonactiveCell, nightColorDim);
				clrApps = Utils.reduceColorVal(clrApps, nightColorDim);
				clrNavi = Utils.reduceColorVal(clrNavi, nightColorDim);
				clrComm = Utils.reduceColorVal(clrComm, nightColorDim);
				clrAccent = Utils.reduceColorVal(clrAccent, nightColorDim);
				clrExit = Utils.reduceColorVal(clrExit, nightColorDim);
			}
			// Integer.parseInt throws NumberFormatException if the stored unit string is not a
			// number.
			mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
		}
	} 
	
	/**
	 * Hides every cell by setting its id to -1 but keeps its text, then turns the back cell at
	 * [1][2] back into the back button in UI colour.
	 */
	public void reset() {
		for(int j=0; j<vSize; j++)
			for(int i=0; i<hSize; i++)
				if (grid[i][j] != null) grid[i][j].id = -1;
		// restore the back button
		if (grid[1][2] != null)
			grid[1][2].update(null, buttonTextes[6], EXIT_BUTTON_ID, 0, 0);
	}
	
	/**
	 * Index 4 fills grid[1][4 mapped to row 1], that is grid[1][1]; index 6 overwrites the back
	 * button; an index of 20 or more is ignored.
	 */
	public void setMenuItem(int index, int beginIndx, String title, String text, int id, int color, int textColor) {
		if (index < menuIndexI.length) {
			buttonTextes[index] = text;		
			grid[menuIndexI[index]][menuIndexJ[index]].update(title, buttonTextes[index], id, color, textColor);
		}
	}
	
	/**
	 * Same mapping as above; the bitmap makes drawCell draw the icon and use text as its top
	 * label.
	 */
	public void setMenuItem(int index, int beginIndx, String title, String text, int id, int color, int textColor, Bitmap bitmap) {
		if (index < menuIndexI.length) {
			buttonTextes[index] = text;		
			grid[menuIndexI[index]][menuIndexJ[index]].update(title, buttonTextes[index], id, color, textColor, bitmap);
		}
	}
	
	/**
	 * Stored and returned only; nothing in this class sends commands to it.
	 */
	private ICommandSink mSink = null;
	public void setCommandSink(ICommandSink sink) {
		mSink = sink;
	}
	
	public ICommandSink getCommandSink() {
		return mSink;
	}
}
