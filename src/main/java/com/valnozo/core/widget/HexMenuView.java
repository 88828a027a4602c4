/*
 * Shows a full-screen overlay menu of round buttons laid out on a honeycomb grid and turns taps on
 * them into numbered actions sent to a registered listener. Each cell of the 5x5 menuGrid holds a
 * button's labels, action code, center and color key. The constructor fills the grid,
 * populateItems relabels it for portrait or landscape, layout computes the centers, and
 * loadPreferences derives colors and labels from the profile preferences. layout paints the dimmed
 * background, rings and highlight glows once into backBuffer, and onDraw copies that buffer before
 * drawing each button and label. A touch finds the cell under the finger, shows a touch button,
 * and on release runs performAction, which dispatches the action and then keeps or hides the menu.
 */
package com.valnozo.core.widget;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.PointerGlow;
import com.valnozo.core.views.TouchButtonManager;
import com.valnozo.util.AppGlobals;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ColorScheme;
import com.valnozo.util.ToolColors;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens to its own fade animations so that the end of the fade-out can make the view invisible.
 */
public class HexMenuView extends View implements Animation.AnimationListener {
	
	private static String tag = "MainHexMenu";
	
	/**
	 * Static, so every instance shares it; the constructor sets it from ViewConfiguration, and
	 * onTouchEvent uses it as the delay before longPressRunnable runs.
	 */
	public static int longPressTimeout;
	/**
	 * Build.VERSION.SDK is a numeric string; drawItem uses the parsed level to skip the
	 * glow-disabled check below 14.
	 */
	static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	/**
	 * Static and shared across instances; it stays 1.0 until loadPreferences reads
	 * PREF_NIGHT_COLOR_DIM (default 0.4), and that value is passed to every darkenColor call in
	 * night mode.
	 */
	private static float nightColorDim = 1.0f;
	
	/**
	 * dispatchAction passes the keep-menu flag as col and 0 as row, so these two ints do not carry
	 * grid coordinates here.
	 */
	public interface OnActionListener
	{
		/**
		 * Called when a menu item is activated.
		 */
		public boolean onAction(HexMenuView source, int ACTION, int col, int row);
	}
	
	/**
	 * Null until setOnActionListener is called; while null, dispatchAction just returns true.
	 */
	private OnActionListener actionListener;
	
	private Context context;
	
	// display preferences
	protected int baseColor, lightColor, shadowColor, accentColor;
	protected Typeface typeface;
	private boolean menuButtonEnabled = true;

	
	/**
	 * allocateBitmap and onDraw both synchronize on this object, so a bitmap is never swapped
	 * while it is being copied to the screen.
	 */
	protected Object bitmapLock = new Object();
	/**
	 * Off-screen image holding the dimmed background, the rings and the highlight glows; it stays
	 * null until a measure or layout with a usable size, and again after an allocation fails.
	 */
	protected Bitmap backBuffer = null;
	
	// Paints definitions for bitmap and icon canvas
	Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Centered alignment means the x passed to drawText is the label's horizontal center; layout
	 * resets the size, and drawItem changes the color for each item.
	 */
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	
	// scale coefficient for multiDPI support
	protected float scale = 1.0f;

	/**
	 * Starts at 18*scale and becomes size/3.8 in layout; drawItem uses it both as the font size
	 * and as the offset between label lines.
	 */
	protected float textSize = 0;
	
	// UI color scheme
	protected int baseUiColor = ToolColors.colorBlue;
	protected int ringColor = ToolColors.colorBlue;
	protected int unitTextColor = ToolColors.colorBlue;
	protected int textColor = ToolColors.colorBlue;
	protected int secondaryColor = ToolColors.colorBlue;
	protected int redColor = Color.RED;
	protected int cyanColor = Color.CYAN;
	/**
	 * loadPreferences sets its base color, and the shadow, light and accent colors are read from
	 * it.
	 */
	protected ColorScheme colorScheme = new ColorScheme();
	
	/**
	 * These English defaults are replaced by string resources in applyResources before any cell is
	 * built.
	 */
	protected String kmhLabel = "KM/H";
	protected String knotsLabel = "KNOTS";
	protected String mphLabel ="MPH";
	protected String setUnitsLabel = "set units";
	protected String hudLabel = "HUD";
	protected String dashboardLabel = "DASH\nBOARD";
	protected String resetMaxLabel = "reset\nMAX speed";
	protected String soundLabel = "sound";
	protected String onLabel = "ON", offLabel = "OFF";
	protected String backLabel = "BACK";
	protected String speedEdgeLabel = "Speed Edge";
	protected String commLabel = "COMM", naviLabel = "NAVI", appsLabel = "APPS";
	protected String exitLabel = "EXIT";
	protected String alarmsLabel = "ALARMS", unitsLabel = "UNITS", unitsAlarmsLabel = "UNITS\nALARMS";
	protected String dayModeLabel = "DAY\nMODE", nightModeLabel = "NIGHT\nMODE";
	protected String profilesLabel = "PROFILES";
	protected String menuLabel = "MENU";
	
	/**
	 * One grid cell. An action of -1 marks an empty cell, which drawing, highlight painting and
	 * hit testing all skip. colorKey picks the button color through colorFor.
	 */
	private class MenuItem2 {
		public String topText = null;
		public String bottomText = null;
		public int action = -1;
		public int x = 0;
		public int y = 0;
		public boolean pressed = false;
		public int colorKey = 0;
		
		public MenuItem2 (String topText, String bottomText, int action, int x, int y, int colorKey) {
			this.topText = topText;
			this.bottomText = bottomText;
			this.action = action;
			this.x = x;
			this.y = y;
			this.colorKey = colorKey;
			this.pressed = false; 	
		}
		
		/**
		 * Changes the labels, action and color but leaves x and y alone, so centers already
		 * computed by layout survive a relabel in populateItems.
		 */
		public void update(String topText, String bottomText, int action, int colorKey) {
			this.topText = topText;
			this.bottomText = bottomText;
			this.action = action;
			this.colorKey = colorKey;
			this.pressed = false; 	
		}
	}
	
	/**
	 * The order of steps matters: scale is needed for textSize, applyResources must fill the
	 * labels before the grid copies them, and loadPreferences runs last because it writes labels
	 * into menuGrid[1][0] and menuGrid[3][1].
	 */
	public HexMenuView(Context context) {
		super(context);
		this.context = context;
		Resources res = getResources();
		scale = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));
		textSize = 18*scale;
		applyResources(res);
		altGrid = new MenuItem2[5][5];
		
		menuGrid = new MenuItem2[5][5];
		
		// The grid is indexed [col][row]. These starting labels and positions are replaced by
		// populateItems in onMeasure and by layout.
		menuGrid[0][0] = new MenuItem2(null, null, -1, 0, 0, 0);	
		menuGrid[1][0] = new MenuItem2(null, "Speed/nunits", 15, 0, 0, 0);
		menuGrid[2][0] = new MenuItem2(null, "Alarms", 18, 0, 0, 0);
		menuGrid[3][0] = new MenuItem2(null, naviLabel, 9, 2, 1, 3);
		menuGrid[4][0] = new MenuItem2(null, null, -1, 2, 1, 0);
		
		menuGrid[0][1] = new MenuItem2(null, null, -1, 0, 1, 0);
		menuGrid[1][1] = new MenuItem2(speedEdgeLabel, offLabel, 7, 0, 1, 0);
		menuGrid[2][1] = new MenuItem2(null, backLabel, 0, 1, 1, 0);
		menuGrid[3][1] = new MenuItem2(null, hudLabel, 5, 2, 1, 0);
		menuGrid[4][1] = new MenuItem2(null, commLabel, 10, 2, 1, 2);
		
		menuGrid[0][2] = new MenuItem2(exitLabel, "EXIT", 13, 0, 2, 4);
		menuGrid[1][2] = new MenuItem2(null, null, -1, 0, 2, 0);
		// menuButtonEnabled is true at this point, so the center cell of row 2 gets the MENU
		// action 19 with color key 6.
		if (!menuButtonEnabled)
			menuGrid[2][2] = new MenuItem2(null, resetMaxLabel, 4, 1, 2, 0);
		else
			menuGrid[2][2] = new MenuItem2(null, menuLabel, 19, 1, 2, 6);
		menuGrid[3][2] = new MenuItem2(null, appsLabel, 8, 1, 2, 1);
		menuGrid[4][2] = new MenuItem2(null, null, -1, 1, 2, 0);
		
		menuGrid[0][3] = new MenuItem2(null, null, -1, 0, 0, 0);
		menuGrid[1][3] = new MenuItem2(null, null, -1, 0, 0, 0);
		menuGrid[2][3] = new MenuItem2(null, null, -1, 0, 0, 0);
		menuGrid[3][3] = new MenuItem2(null, null, -1, 0, 0, 0);
		menuGrid[4][3] = new MenuItem2(null, null, -1, 0, 0, 0);
		
		menuGrid[0][4] = new MenuItem2(null, null, -1, 0, 0, 0);
		menuGrid[1][4] = new MenuItem2(null, null, -1, 0, 0, 0);
		menuGrid[2][4] = new MenuItem2(null, null, -1, 0, 0, 0);
		menuGrid[3][4] = new MenuItem2(null, null, -1, 0, 0, 0);
		menuGrid[4][4] = new MenuItem2(null, null, -1, 0, 0, 0);

		// populate background paint fields
		backgroundPaint.setStyle(Paint.Style.FILL);
		// Alpha 192 of 255 makes the black about 75% opaque behind the rings.
		backgroundPaint.setColor(Color.argb(192, 0,0, 0));
		
		// Twice the scaled scroll bar size; for example, a 10 px bar lets a finger drift up to 20
		// px before the long press is cancelled.
		touchSlop = ViewConfiguration.get(context).getScaledScrollBarSize() * 2;
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
		
		// Both fades last 200 ms and keep their fill, so the view holds the final alpha until
		// onAnimationEnd clears the animation.
		fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		fadeInAnimation.setDuration(200);
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setFillBefore(true);
		fadeInAnimation.setFillEnabled(true);
		fadeInAnimation.setAnimationListener(this);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		fadeOutAnimation.setDuration(200);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setFillBefore(true);
		fadeOutAnimation.setFillEnabled(true);
		fadeOutAnimation.setAnimationListener(this);
		
		loadPreferences();
	}
	
	/**
	 * Loads the theme colors and localized labels; the speed units, on/off and exit labels are
	 * upper-cased. It then sets up textPaint with centered alignment and a 0.85 horizontal
	 * squeeze.
	 */
	protected void applyResources (Resources res)
	{
		unitTextColor = res.getColor(R.color.unit_color);
		baseUiColor = res.getColor(R.color.unit_color);
		textColor = res.getColor(R.color.text_color);
		secondaryColor = baseUiColor;

		kmhLabel = res.getString(R.string.speed_units_km).toUpperCase();
		knotsLabel = res.getString(R.string.speed_units_knots).toUpperCase();
		mphLabel = res.getString(R.string.speed_units_ml).toUpperCase();
		setUnitsLabel = res.getString(R.string.set_units);
		hudLabel = res.getString(R.string.menu_hud);
		dashboardLabel = res.getString(R.string.menu_touch_dashboard);
		resetMaxLabel = res.getString(R.string.reset_max_speed);
		soundLabel = res.getString(R.string.sound);
		onLabel = res.getString(R.string.list_on).toUpperCase();
		offLabel = res.getString(R.string.list_off).toUpperCase();
		backLabel = res.getString(R.string.back_menu);
		speedEdgeLabel = res.getString(R.string.pref_speed_edge_title);
		exitLabel = res.getString(R.string.app_exit).toUpperCase();
		appsLabel = res.getString(R.string.dash_mode_applications);
		commLabel = res.getString(R.string.dash_mode_communication);
		naviLabel = res.getString(R.string.dash_mode_navigation);
		alarmsLabel = res.getString(R.string.alarms_menu);
		unitsLabel = res.getString(R.string.units_menu);
		dayModeLabel = res.getString(R.string.nightmode_switch_day);
		nightModeLabel = res.getString(R.string.nightmode_switch_night);
		unitsAlarmsLabel = res.getString(R.string.units_alarm_menu);
		profilesLabel = res.getString(R.string.profiles_menu);
		menuLabel = res.getString(R.string.button_menu);
		
		typeface = Typeface.create("sans", Typeface.NORMAL);
		
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize (textSize);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextScaleX(0.85f);
	}
	
	/**
	 * Taken straight from the measure specs in onMeasure; they give the backBuffer size and the
	 * area drawRings fills.
	 */
	private int width = 0, height = 0;
	private boolean landscape = false;
	/**
	 * Set to 0.93*size in layout; it serves as the hit radius and as half the distance between
	 * neighboring centers. touchRadius (1.05*size) is only handed to TouchButtonManager.
	 */
	private double itemRadius = 0;
	private double touchRadius = 0;
	/**
	 * A cached size of 0 and a center of -1 make the first layout call compute everything.
	 */
	private float lastSize = 0;
	private int lastCenterX = -1, lastCenterY = -1;
	private int spareCounter = 0;
	private int spareIndex = 0;
	private boolean spareFlag = false;
	private AtomicBoolean busyFlag = new AtomicBoolean(false);
	private Bitmap spareBitmap = null;
	
	/**
	 * The row is chosen by the current speedUnitsIndex; column 0 is used for action 1 and column 1
	 * for action 2. Example: current units 1 with action 2 gives speedUnitCycle[1][1] = 0. Each
	 * row lists the two other unit values.
	 */
	private int[][] speedUnitCycle = {
			{1, 2},
			{2, 0},
			{1, 0}
	};
	
	protected int touchSlop = 1;
	
	/**
	 * Uses the spec sizes whatever their mode. The view counts as landscape when width >= height,
	 * so 800x480 and a square are both landscape, and the grid is then relabeled for that
	 * orientation.
	 */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.width = MeasureSpec.getSize(widthMeasureSpec);
        this.height = MeasureSpec.getSize(heightMeasureSpec);
        
        if (width < 10 || height < 10)  // to avoid bitmap crash
        	return;

        this.landscape = width >= height;
        
        allocateBitmap();
        populateItems(!landscape);
	}
	
	/**
	 * Creates the buffer at the measured size if none exists, and replaces it only when it is
	 * smaller in either dimension, so it never shrinks. On OutOfMemoryError the buffer stays or
	 * becomes null, and every caller checks for null before drawing.
	 */
	private void allocateBitmap() {
        synchronized(bitmapLock) {
        	try {
	        	if (backBuffer == null) 
					backBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	} catch (OutOfMemoryError e) {
        		System.gc();
        	}

			// Example: a 480x800 buffer followed by an 800x480 measure is replaced, because 480 <
			// 800 in width; the old bitmap is recycled in finally even if the new one fails.
			if ((null != backBuffer) && ((backBuffer.getWidth() < width) || (backBuffer.getHeight() < height))) {
				Bitmap oldBitmap = backBuffer;
				try {
					backBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					System.gc();
					backBuffer = null;
				} finally {
					oldBitmap.recycle();
					System.gc();
				}
			}

        }
	}
	
	protected Animation fadeInAnimation;
	protected Animation fadeOutAnimation;
	final MenuItem2 altGrid[][];
	/**
	 * Indexed [col][row]: five columns across and five rows down.
	 */
	final MenuItem2 menuGrid[][];
	
	/**
	 * Places the grid around (centerX, centerY) with size as the button scale. Glow bitmaps are
	 * rebuilt only when size changes, positions only when the center moves, and the buffer
	 * whenever either changes.
	 */
	public void layout (float size, int centerX, int centerY) {
		this.textSize = size/3.8f;
		textPaint.setTextSize(textSize);
		
		if (lastSize != size) { // recalculate bitmaps only on size change
			// Both glows are sized from size, with factors 0.3 and 0.16 for the other dimensions;
			// normalButton's flag depends on AppUtils.isInProcess, while highlightButton always
			// gets true.
			normalButton = new PointerGlow((int)size, (int)(size*0.3), false, Bitmap.Config.ARGB_8888, AppUtils.isInProcess(context, AppUtils.packageName), true, (int)(size*0.16));
			highlightButton = new PointerGlow((int)size, (int)(size*0.3), false, Bitmap.Config.ARGB_8888, true, true, (int)(size*0.16));
		}
		
		itemRadius = size * 0.93;
		touchRadius = size * 1.05;
		
		// With spacing 2r: xo = 2r·sin30° = r and yo = 2r·cos30° ≈ 1.732r. For size 100, r = 93,
		// so xo = 93 and yo ≈ 161. This puts every neighbor center exactly 2r away, so the circles
		// just touch.
		double xo = 2 * itemRadius * Math.sin(Math.toRadians(30));
		double yo = 2 * itemRadius * Math.cos(Math.toRadians(30));
		
		if (lastCenterX != centerX || lastCenterY != centerY) {
			// Row 0 lies yo above center and is shifted right by xo, giving columns at
			// centerX-279, -93, +93, +279 and +465 for r = 93.
			menuGrid[0][0].x = (int)(centerX - xo - 2 * itemRadius);
			menuGrid[0][0].y = (int)(centerY - yo);
			menuGrid[1][0].x = (int)(centerX - xo);
			menuGrid[1][0].y = (int)(centerY - yo);
			menuGrid[2][0].x = (int)(centerX + xo);
			menuGrid[2][0].y = (int)(centerY - yo);
			menuGrid[3][0].x = (int)(centerX + xo + 2 * itemRadius);
			menuGrid[3][0].y = (int)(centerY - yo);
			menuGrid[4][0].x = (int)(centerX + xo + 4 * itemRadius);
			menuGrid[4][0].y = (int)(centerY - yo);

			menuGrid[0][2].x = (int)(centerX - xo - 2 * itemRadius);
			menuGrid[0][2].y = (int)(centerY + yo);
			menuGrid[1][2].x = (int)(centerX - xo);
			menuGrid[1][2].y = (int)(centerY + yo);
			menuGrid[2][2].x = (int)(centerX + xo);
			menuGrid[2][2].y = (int)(centerY + yo);
			menuGrid[3][2].x = (int)(centerX + xo + 2 * itemRadius);
			menuGrid[3][2].y = (int)(centerY + yo);
			menuGrid[4][2].x = (int)(centerX + xo + 4 * itemRadius);
			menuGrid[4][2].y = (int)(centerY + yo);

			// Row 1 is the center row: column 2 sits on the center point, and the others are
			// spaced 2r apart.
			menuGrid[0][1].x = (int)(centerX - 4 * itemRadius);
			menuGrid[0][1].y = centerY;
			menuGrid[1][1].x = (int)(centerX - 2 * itemRadius);
			menuGrid[1][1].y = centerY;
			menuGrid[2][1].x = centerX;
			menuGrid[2][1].y = centerY;
			menuGrid[3][1].x = (int)(centerX + 2*itemRadius);
			menuGrid[3][1].y = centerY;
			menuGrid[4][1].x = (int)(centerX + 4*itemRadius);
			menuGrid[4][1].y = centerY;

			// Row 3 lies 2*yo below center and lines up with row 1; row 4, at 3*yo, lines up with
			// rows 0 and 2.
			menuGrid[0][3].x = (int)(centerX - 4 * itemRadius);
			menuGrid[0][3].y = (int)(centerY + 2 * yo);
			menuGrid[1][3].x = (int)(centerX - 2 * itemRadius);
			menuGrid[1][3].y = (int)(centerY + 2 * yo);
			menuGrid[2][3].x = centerX;
			menuGrid[2][3].y = (int)(centerY + 2 * yo);
			menuGrid[3][3].x = (int)(centerX + 2*itemRadius);
			menuGrid[3][3].y = (int)(centerY + 2 * yo);
			menuGrid[4][3].x = (int)(centerX + 4*itemRadius);
			menuGrid[4][3].y = (int)(centerY + 2 * yo);

			menuGrid[0][4].x = (int)(centerX - xo - 2 * itemRadius);
			menuGrid[0][4].y = (int)(centerY + 3 * yo);
			menuGrid[1][4].x = (int)(centerX - xo);
			menuGrid[1][4].y = (int)(centerY + 3 * yo);
			menuGrid[2][4].x = (int)(centerX + xo);
			menuGrid[2][4].y = (int)(centerY + 3 * yo);
			menuGrid[3][4].x = (int)(centerX + xo + 2 * itemRadius);
			menuGrid[3][4].y = (int)(centerY + 3 * yo);
			menuGrid[4][4].x = (int)(xo + centerX + 4 * itemRadius);
			menuGrid[4][4].y = (int)(yo * 3 + centerY);
		}
		
		// Repaints the buffer: background and rings first, then a highlight glow on top for each
		// non-empty cell. onDraw later adds the normal glow and labels.
		if (lastCenterX != centerX || lastCenterY != centerY || lastSize != size) { // recalculate bitmaps on size or position change
			
			allocateBitmap();
			drawRings(size, centerX, centerY);

            if (null != backBuffer && null != highlightButton) {
                Canvas canvas = new Canvas(backBuffer);
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 5; col++) {
                        if (menuGrid[col][row].action != -1) {
                            highlightButton.drawAt(canvas, menuGrid[col][row].x,
                                    menuGrid[col][row].y, colorFor(menuGrid[col][row].colorKey), false, 0, 0);
                        }
                    }
                }
            }
		}
		// The cache is updated only at the end so that the comparisons above see the previous
		// call's values.
		this.lastCenterX = centerX;
		this.lastCenterY = centerY;
		this.lastSize = size;		
	}
	
	// fills the whole background with a honeycomb of rings around the center
	private void drawRings(float size, int centerX, int centerY) {
        // Erasing to transparent before filling with the 75% black keeps alpha from building up
        // over repeated redraws.
        if (backBuffer != null) {
            backBuffer.eraseColor(Color.argb(0, 0, 0, 0));
            Canvas canvas = new Canvas(backBuffer);
            canvas.drawRect(0, 0, width, height, backgroundPaint);

            // Uses the same spacing as layout, so rings and buttons share one lattice.
            double dLength = 2 * itemRadius;
            double xo = dLength * Math.sin(Math.toRadians(30));
            double yo = dLength * Math.cos(Math.toRadians(30));

            // Each count covers the distance to an edge plus one extra block so that rings spill
            // past the border. Example: centerX 400 with spacing 186 gives 2+1 = 3 blocks to the
            // left.
            int blocksLeft = (int) (((double) centerX) / dLength) + 1;
            int blocksRight = (int) (((double) (width - centerX)) / dLength) + 1;
            int blocksVert = (int) (((double) centerY) / yo) + 1;
            int blocksDown = (int) (((double) (height - centerY)) / yo) + 1;

            // Starting blocksVert rows above center puts the first row at or above the top edge.
            int startY = (int) (centerY - blocksVert * yo);

            for (int l = 0; l <= (blocksVert + blocksDown); l++) {
                // Odd-numbered rows are shifted by xo (half the spacing), which produces the
                // honeycomb offset.
                int startX = (int) (centerX - blocksLeft * dLength - (l % 2) * xo);
                for (int k = 0; k <= (blocksLeft + blocksRight); k++) {
                    highlightButton.drawAt(canvas, (int) (startX + k * dLength), (int) (startY + l * yo), ringColor, false, 0, 0);
                }
            }
        }
	}

    /**
     * Maps a cell's color key to the current palette; any key outside 1 to 6 falls back to
     * baseUiColor. All values come from loadPreferences and are darkened in night mode.
     */
    private int colorFor(int key) {
        switch (key) {
            case 6: return accentColor;
            case 5: return cyanColor;
            case 4: return redColor;
            case 3: return shadowColor;
            case 2: return lightColor;
            case 1: return baseColor;
            case 0:
            default: return baseUiColor;
        }
    }

	@Override
	protected void onDraw(Canvas canvas) {
		// Copies the prepared buffer under the lock, then draws every cell; drawItem skips empty
		// cells itself.
		if (backBuffer != null) {
			synchronized (bitmapLock) {
				canvas.drawBitmap(backBuffer, 0, 0, null);
			}
		}
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                drawItem(canvas,
                        menuGrid[col][row].action, menuGrid[col][row].x, menuGrid[col][row].y,
                        colorFor(menuGrid[col][row].colorKey),
                        menuGrid[col][row].bottomText, menuGrid[col][row].topText);
            }
        }
	}
	
	/**
	 * Returns the center of a cell with the given action, or a Point at (0, 0) when no cell has
	 * it.
	 */
	public Point getItemPosition(int ACTION) {
        Point p = new Point();
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (menuGrid[col][row].action == ACTION) {
                    p.x = menuGrid[col][row].x;
                    p.y = menuGrid[col][row].y;
                    break;
                }
            }
        }
		return p;
	}
	
	private PointerGlow normalButton = null;
	private PointerGlow highlightButton = null;
	/**
	 * text is the cell's bottomText and secondary its topText. The normal glow is skipped on SDK
	 * 14+ when the transitions delegate reports glow disabled. BACK (action 0) is labeled in
	 * baseUiColor and the rest in textColor.
	 */
	protected void drawItem(Canvas canvas, int ACTION, int x, int y, int color, String text, String secondary) {
		if (ACTION == -1)
			return;
		if (normalButton != null && (sdkVersion < 14 || !AppGlobals.ActivityTransitions.getInstance().getDelegate().isGlowDisabled(this)))
			normalButton.drawAt(canvas, x, y, color, false, 0, 0);
		if (ACTION == 0)
			textPaint.setColor(baseUiColor);
		else
			textPaint.setColor(textColor);
		
		if (secondary == null) {
			// single label, split into two lines at the first line break

			if (null != text && text.length() > 0) {
				// The search starts at index 1, so a leading line break is never used as the
				// split. Example: "DASH\nBOARD" gives n = 4, so "DASH" is drawn at y - textSize/3
				// and "BOARD" at y + textSize.
				int n = text.indexOf((int) '\n', 1);
				if (n == -1) {
					// Setting the baseline half a text height below center roughly centers a
					// single line vertically.
					canvas.drawText(text, x, y + textSize / 2f, textPaint);
				} else {
					canvas.drawText(text, 0, n, x, y - textSize / 3f, textPaint);
					canvas.drawText(text, n+1, text.length(), x, y + textSize, textPaint);
				}
			}
		} else { // need to write text in two rows
			// The bottom label goes below center and the top label above it in secondaryColor; the
			// paint is left in that color, which the next drawItem call resets.
			canvas.drawText(text, x, y + textSize, textPaint);
			textPaint.setColor(secondaryColor);
			canvas.drawText(secondary, x, y - textSize / 3f, textPaint);
		}
	}
	
	public void setOnActionListener(OnActionListener listener) {
		this.actionListener = listener;
	}
	
	/**
	 * Returns the listener's result, or true when no listener is set.
	 */
	public boolean dispatchAction(int ACTION, int button, int state) {
		if (actionListener != null) 
			return actionListener.onAction(this, ACTION, button, state);
		else
			return true;
	}
	
	// //////////////////////////////////////
    // _/_/_/ Touch support _/_/_/
	// //////////////////////////////////////
	private int selectedCol = 0;
	/**
	 * Holds the cell currently shown as touch button 0; ACTION_MOVE compares against it so the
	 * button is only replaced when the finger enters a different cell.
	 */
	private int selectedRow = 0;
	/**
	 * Set on down and up only, so the slop check in ACTION_MOVE measures from the down point, and
	 * activateTouched tests the release point.
	 */
	private float touchX = 0;
	private float touchY = 0;
	/**
	 * A Handler built with no arguments binds to the looper of the thread constructing the view.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Runs after longPressTimeout if the finger stays within touchSlop; it calls onLongPress,
	 * which is empty in this class.
	 */
	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			onPressState(true);
		}
	};
	
	private double distanceFromTouch(int col, int row) {
		double dX = menuGrid[col][row].x - touchX;
		double dY = menuGrid[col][row].y - touchY;
		return Math.sqrt(dX * dX + dY * dY);
	}
	
	private double distanceTo(int col, int row, float x, float y) {
		double dX = menuGrid[col][row].x - x;
		double dY = menuGrid[col][row].y - y;
		return Math.sqrt(dX * dX + dY * dY);
	}

	/**
	 * Parsed from PREF_SPEED_UNITS in loadPreferences; it selects the row of speedUnitCycle.
	 */
	protected int speedUnitsIndex = 1;
	/**
	 * Scratch array reused by loadPreferences for the HSV conversion.
	 */
	float hsv[] = { 0.0f, 0.0f, 0.0f };
	/**
	 * Actions 1 and 2 store the next speed units in the current profile and are then reported as
	 * action 6. The listed menu actions are dispatched with a keep flag of 1, and only the touch
	 * button is removed; every other action is dispatched with 0 and hides the menu at once. When
	 * the profile preferences are null, action stays 1 or 2.
	 */
	protected void performAction (int action) {
	  boolean keepMenu = false;
	  
	  switch (action) {
	  case 1:
	  case 2:
		// switch speed units and store them in the current profile
		SharedPreferences speedPrefs = ProfileManager.getCurrentPrefs(context);
		if (null != speedPrefs) {
			int changedUnits = 0;
			// Example: units 2 with action 1 gives speedUnitCycle[2][0] = 1; any other index
			// stores 0.
			switch (speedUnitsIndex) {
			case 0:
				if (action == 1)
					changedUnits = speedUnitCycle[0][0];
				else
					changedUnits = speedUnitCycle[0][1];
				break;
			case 1:
				if (action == 1)
					changedUnits = speedUnitCycle[1][0];
				else
					changedUnits = speedUnitCycle[1][1];
				break;
			case 2:
				if (action == 1)
					changedUnits = speedUnitCycle[2][0];
				else
					changedUnits = speedUnitCycle[2][1];
				break;
				default:
					changedUnits = 0;
			}
			
			SharedPreferences.Editor spe = speedPrefs.edit();
			spe.putString("PREF_SPEED_UNITS", String.valueOf(changedUnits));
			// commit writes synchronously, so the listener called just below already sees the new
			// value.
			spe.commit();
			action = 6;
		}
	  	break;
	  case 8: // APPS
	  case 9: // NAVI
	  case 10: // COMM
	  case 18: // ALARMS
	  case 15: // UNITS & ALARMS
	  case 13: // EXIT
		  keepMenu = true;
		  break;
	  case 0: // BACK
  	  default:
  		  break;
	  }
	  
	  // The second argument carries the keepMenu flag to the listener.
	  dispatchAction(action, keepMenu ? 1 : 0, 0);
	  if(keepMenu)
		  TouchButtonManager.getInstance().removeButton(0);
	  else
		  hideImmediately();
	}
	
	
	/**
	 * Activates the non-empty cell whose center lies strictly within itemRadius of the stored
	 * touch point. Because layout places neighbor centers 2*itemRadius apart, the circles only
	 * touch.
	 */
	protected void activateTouched () {
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 5; col++) {
				if (menuGrid[col][row].action != -1) {
					double d = distanceFromTouch(col, row);
					if (itemRadius > d) {
						performAction(menuGrid[col][row].action);
						break;
					}
				}
			}
		}
	}
	
	protected void onLongPress () {
	}
	
	/**
	 * For ACTION_DOWN on a cell it selects the cell, shows touch button 0 and returns true. For
	 * ACTION_MOVE into a different cell it swaps the button and also returns true while over any
	 * cell. Any other action, and any point outside all cells, returns false without changing
	 * state.
	 */
	protected boolean handleTouchEvent (MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 5; col++) {
				if (menuGrid[col][row].action != -1) {					
					double d = distanceTo(col, row, x, y);
					if (itemRadius > d) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (hapticFeedback)
								performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							selectedCol = col;
							selectedRow = row;
							// Button id 0 is the single touch button that every removeButton(0)
							// call in this class clears.
							TouchButtonManager.getInstance().addButton(0, menuGrid[col][row].x,
									menuGrid[col][row].y, (float)touchRadius,
							        menuGrid[col][row].topText, menuGrid[col][row].bottomText, TouchButtonManager.shapeTriangle, colorFor(menuGrid[col][row].colorKey), false);
							return true;
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							if (col != selectedCol || row != selectedRow) {
								if (hapticFeedback)
									performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
								TouchButtonManager.getInstance().removeButton(0);
								selectedCol = col;
								selectedRow = row;
								TouchButtonManager.getInstance().addButton(0, menuGrid[col][row].x,
										menuGrid[col][row].y, (float)touchRadius,
										menuGrid[col][row].topText, menuGrid[col][row].bottomText, TouchButtonManager.shapeTriangle, colorFor(menuGrid[col][row].colorKey), false);
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Consumes down, move and up and returns false for every other action. A down on a cell starts
	 * the long-press timer. A move beyond touchSlop cancels the timer and re-tracks, clearing the
	 * button when off every cell. An up cancels the timer and activates the cell under the release
	 * point.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean trapped = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                trapped = true;
                touchX = event.getX();
                touchY = event.getY();
                if (handleTouchEvent(event)) {
                	handler.removeCallbacks(longPressRunnable);
                	handler.postDelayed(longPressRunnable, longPressTimeout);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            	trapped = true;
            	if ((Math.abs(touchX - event.getX()) > touchSlop) || (Math.abs(touchY - event.getY()) > touchSlop)) {
                	handler.removeCallbacks(longPressRunnable);
                	if (!handleTouchEvent(event))
                		TouchButtonManager.getInstance().removeButton(0);
            	}
                break;
            case MotionEvent.ACTION_UP:
            	trapped = true;
            	handler.removeCallbacks(longPressRunnable);
                touchX = event.getX();
                touchY = event.getY();
            	TouchButtonManager.getInstance().removeButton(0);
                // Activation uses the release point, so sliding onto another cell and releasing
                // there activates that cell.
                onPressState(false);
            	handleTouchEvent(event);
            	break;
        }
        return trapped;
	}	

	/**
	 * Both the delayed long press and the release pass through this one synchronized method.
	 */
	private synchronized void onPressState (boolean longPress) {
		if (longPress)
			onLongPress();
		else
			activateTouched();
	}

	// //////////////////////////////////////
    // _/_/_/ On/Off visibility _/_/_/
	// //////////////////////////////////////
	public void show() {
		loadPreferences(); // load preferences each time View is shown
		setVisibility(View.VISIBLE);
		// fillBefore applies the fade's starting alpha of 0 right away, so the view does not flash
		// fully opaque before fading in.
		startAnimation(fadeInAnimation);
	}
	
	public void hide() {
		// The view only becomes invisible in onAnimationEnd, after the fade finishes; the touch
		// button is cleared right away.
		startAnimation(fadeOutAnimation);
		TouchButtonManager.getInstance().removeButton(0);
	}
	
	public void hideImmediately() {
		TouchButtonManager.getInstance().removeButton(0);
		setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Only the fade-out hides the view; both fades clear the animation afterwards so the held fill
	 * no longer applies.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == fadeOutAnimation)
			setVisibility(View.INVISIBLE);
		clearAnimation();
		setAnimation(null);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
	
	// ////////////////////////////////////////
	// _/_/_/ Preferences management _/_/_/
	// ////////////////////////////////////////
	protected boolean hapticFeedback = true;
	private boolean useSpeedLimits = true;
	private boolean allowLimitsSound = true;
	/**
	 * Picks the label of cell [3][1] in updateCenterLabel.
	 */
	private boolean hudMode = false;
	/**
	 * Switches night dimming on for every color and picks the day/night label of cell [1][0].
	 */
	private boolean nightMode = false;
	
	/**
	 * Night mode and haptic feedback come from the active preferences, and everything else from
	 * the current profile. When the current profile is null, colors, labels and units stay
	 * unchanged. textColor and baseUiColor are re-read each time before night darkening is
	 * applied.
	 */
	public void loadPreferences() {
		boolean prevNight = nightMode;
		SharedPreferences sharedPreferences = ProfileManager.getActivePrefs(context);
		if (sharedPreferences != null) {
			nightMode = sharedPreferences.getBoolean("PREF_NIGHT_MODE", false);
			hapticFeedback = sharedPreferences.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}
		
		sharedPreferences = ProfileManager.getCurrentPrefs(context);
		if (sharedPreferences != null) {
			nightColorDim = sharedPreferences.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			allowLimitsSound = sharedPreferences.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			useSpeedLimits = sharedPreferences.getBoolean("PREF_USE_SPEED_LIMITS", true);
			hudMode = sharedPreferences.getBoolean("PREF_IS_HUD_MODE", false);
			
			// load base UI color
			baseUiColor = sharedPreferences.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
			secondaryColor = baseUiColor;

			// The ring color is the base color with its HSV value halved (e.g. 0.8 becomes 0.4),
			// and hsv[2] is restored afterwards for the next use.
			Color.colorToHSV(baseUiColor, hsv);
			float v = hsv[2];
			hsv[2] *= 0.5;
			ringColor = Color.HSVToColor(hsv);
			hsv[2] = v;
			
			colorScheme.setBaseColor(baseUiColor);
			
			// base UI controls colors
			this.baseColor = baseUiColor;
			this.shadowColor = colorScheme.highlightColor;
			this.lightColor = colorScheme.borderColor;
			this.accentColor = ColorScheme.shiftHue(colorScheme.accentColor, 45.0f);
			this.accentColor = ColorScheme.adjustSaturation(colorScheme.accentColor, 0.2f);
			
			this.redColor = Color.RED;
			this.cyanColor = Color.CYAN;

            textColor = this.getResources().getColor(R.color.text_color);
			if (nightMode) {
                textColor = AppUtils.darkenColor(textColor, nightColorDim);
                unitTextColor = AppUtils.darkenColor(unitTextColor, nightColorDim);
                baseUiColor = AppUtils.darkenColor(baseUiColor, nightColorDim);
                secondaryColor = AppUtils.darkenColor(secondaryColor, nightColorDim);
                ringColor = AppUtils.darkenColor(ringColor, nightColorDim);

                baseColor = AppUtils.darkenColor(baseColor, nightColorDim);
                shadowColor = AppUtils.darkenColor(shadowColor, nightColorDim);
                lightColor = AppUtils.darkenColor(lightColor, nightColorDim);
                accentColor = AppUtils.darkenColor(accentColor, nightColorDim);

                redColor = AppUtils.darkenColor(redColor, nightColorDim);
                cyanColor = AppUtils.darkenColor(cyanColor, nightColorDim);
			}

			// Integer.parseInt throws NumberFormatException if the stored string is not a number.
			speedUnitsIndex = Integer.parseInt(sharedPreferences.getString("PREF_SPEED_UNITS", "1"));
		
			refreshLayout ();
			updateCenterLabel();
			updateNightLabel();
			// When night mode flips, the rings are repainted with the new ringColor; drawRings
			// does nothing while backBuffer is null.
			if (prevNight != nightMode)
				drawRings(0, lastCenterX, lastCenterY);
		}
	}
	
	/**
	 * Changes only the bottom label of cell [3][1]. populateItems writes hudLabel there, so the
	 * HUD-mode label comes back only on the next loadPreferences call.
	 */
	private void updateCenterLabel () {
		if (hudMode)
			menuGrid[3][1].bottomText = dashboardLabel;
		else
			menuGrid[3][1].bottomText = hudLabel;
	}

	/**
	 * Uses the same choice as populateItems, so both writers agree on cell [1][0].
	 */
	private void updateNightLabel () {
		menuGrid[1][0].bottomText = nightMode ? dayModeLabel : nightModeLabel;
	}

	private void refreshLayout () {
	}
	
	/**
	 * Portrait uses five rows three columns wide, and landscape uses three rows five columns wide;
	 * BACK (action 0) stays at cell [2][1], the center, in both. Only labels, actions and colors
	 * change, so positions from layout are kept. The APP WALL cell (action 14) appears only when
	 * AppUtils.isInProcess returns false.
	 */
	public void populateItems (boolean portrait) {
		if (portrait) {
			menuGrid[0][0].update(null, null, -1, 0);
			menuGrid[1][0].update(null, nightMode ? dayModeLabel : nightModeLabel, 16, 0);
			menuGrid[2][0].update(null, resetMaxLabel, 4, 0);
			menuGrid[3][0].update(null, null, -1, 0);
			menuGrid[4][0].update(null, null, -1, 0);
			
			menuGrid[0][1].update(null, null, -1, 0);
			menuGrid[1][1].update(null, profilesLabel, 11, 0);
			menuGrid[2][1].update(null, backLabel, 0, 0);
			menuGrid[3][1].update(null, hudLabel, 5, 0);
			menuGrid[4][1].update(null, null, -1, 0);
			
			menuGrid[0][2].update(null, null, -1, 0);
			menuGrid[1][2].update(null, unitsAlarmsLabel, 15, 0);
			if (!menuButtonEnabled)
				menuGrid[2][2].update(null, resetMaxLabel, 4, 0);
			else
				menuGrid[2][2].update(null, menuLabel, 19, 6);
			menuGrid[3][2].update(null, null, -1, 0);
			menuGrid[4][2].update(null, null, -1, 0);

			menuGrid[0][3].update(null, null, -1, 0);
			menuGrid[1][3].update(null, appsLabel, 8, 1);
			menuGrid[2][3].update(null, commLabel, 10, 2);
			menuGrid[3][3].update(null, naviLabel, 9, 3);
			menuGrid[4][3].update(null, null, -1, 0);

			
			menuGrid[0][4].update(null, null, -1, 0);
			menuGrid[1][4].update(null, exitLabel, 13, 4);
			if (AppUtils.isInProcess(context, AppUtils.packageName))
				menuGrid[2][4].update(null, null, -1, 0); // no APP WALL button
			else
				menuGrid[2][4].update(null, "APP WALL", 14, 5);
			
			menuGrid[3][4].update(null, null, -1, 0);
			menuGrid[4][4].update(null, null, -1, 0);
			return;
		}
		
		
		// Landscape arrangement: every cell in rows 3 and 4 is emptied, and rows 0 to 2 carry all
		// the buttons.
		if (AppUtils.isInProcess(context, AppUtils.packageName))
			menuGrid[0][0].update(null, null, -1, 0); // no APP WALL button
		else
			menuGrid[0][0].update(null, "APP WALL", 14, 5);
		menuGrid[1][0].update(null, nightMode ? dayModeLabel : nightModeLabel, 16, 0);
		menuGrid[2][0].update(null, alarmsLabel, 18, 0);
		menuGrid[3][0].update(null, naviLabel, 9, 3);
		menuGrid[4][0].update(null, null, -1, 0);
		
		menuGrid[0][1].update(null, resetMaxLabel, 4, 0);
		menuGrid[1][1].update(null, profilesLabel, 11, 0);
		menuGrid[2][1].update(null, backLabel, 0, 0);
		menuGrid[3][1].update(null, hudLabel, 5, 0);
		menuGrid[4][1].update(null, commLabel, 10, 2);
		
		menuGrid[0][2].update(null, exitLabel, 13, 4);
		menuGrid[1][2].update(null, unitsLabel, 15, 0);
		if (!menuButtonEnabled)
			menuGrid[2][2].update(null, resetMaxLabel, 4, 0);
		else
			menuGrid[2][2].update(null, menuLabel, 19, 6);
		menuGrid[3][2].update(null, appsLabel, 8, 1);
		menuGrid[4][2].update(null, null, -1, 0);
		
		menuGrid[0][3].update(null, null, -1, 0);
		menuGrid[1][3].update(null, null, -1, 0);
		menuGrid[2][3].update(null, null, -1, 0);
		menuGrid[3][3].update(null, null, -1, 0);
		menuGrid[4][3].update(null, null, -1, 0);
		
		menuGrid[0][4].update(null, null, -1, 0);
		menuGrid[1][4].update(null, null, -1, 0);
		menuGrid[2][4].update(null, null, -1, 0);
		menuGrid[3][4].update(null, null, -1, 0);
		menuGrid[4][4].update(null, null, -1, 0);
	}
}
