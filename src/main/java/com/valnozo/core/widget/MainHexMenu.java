/*
 * Draws a translucent overlay menu of hexagonal buttons and turns taps on them into action ids for
 * a listener. A 5x5 grid of MenuCell slots gets labels, ids and color categories from updateGrid,
 * which onMeasure calls with the layout for the current orientation, and gets cell centers from
 * init. init also paints a cached background bitmap: dim tiling outlines, then colored outlines
 * for occupied slots. onDraw copies that bitmap and draws each occupied slot's glow and text,
 * using colors from the latest onUpdatePreferences. Touches highlight the slot under the finger
 * through TouchButton, and a release turns into processClick, which may write the speed units to
 * the profile, notifies OnActionListener and then hides the menu or leaves it open. init depends
 * on the size from onMeasure because the background bitmap is sized from it.
 */
package com.valnozo.core.widget;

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

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.HexGlow;
import com.valnozo.core.views.TouchButton;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.lang.reflect.Array;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements AnimationListener only so that the end of the fade-out can make the view invisible
 * and drop the finished animation.
 */
public class MainHexMenu extends View implements Animation.AnimationListener {

	/**
	 * Action ids, stored in MenuCell.id and passed to OnActionListener as the action argument; a
	 * cell id of -1 marks an empty slot instead.
	 */
	public static final int EXIT_BUTTON_ID = 0;
	public static final int SET_UNITS_1_ID = 1;
	public static final int SET_UNITS_2_ID = 2;
	public static final int SOUND_ID = 3;
	public static final int MAX_SPEED_ID = 4;
	public static final int HUD_ID = 5; 
	/**
	 * Reported in place of SET_UNITS_1_ID or SET_UNITS_2_ID once processClick has stored the new
	 * speed units.
	 */
	public static final int SET_UNITS = 6;
	public static final int SPEED_EDGE_ID = 7;
	public static final int DASHBOARD_ID = 8;
	public static final int NAVI_ID = 9;
	public static final int COMM_ID = 10;
	public static final int PROFILES_ID = 11;
	public static final int RACING_ID = 12;
	public static final int APP_EXIT_ID = 13; 
	public static final int APP_WALL_ID = 14;
	public static final int SPEED_UNITS_ID = 15;
	public static final int DAY_NIGHT_ID = 16;
	public static final int LIMITS_CONTROL_ID = 17;
	public static final int ALARMS_ID = 18;
	
	/**
	 * Id of the MENU cell that updateGrid puts at grid slot [2][2] whenever useMainMenu is set.
	 */
	public static final int APPMENU_ID = 19;
	
	private static String TAG = "MainHexMenu";
	

	// the listener will be notified when any menu item is clicked
	public interface OnActionListener {
	  // the menu item with id 'action' is clicked.
	  // it is called before the menu is hidden.
	  boolean onAction(MainHexMenu menu, int action, int arg1, int arg2);
	}

	/**
	 * Parsed from the string SDK field; drawCell uses it to draw the glow sprite on API levels
	 * below 14, where hardware acceleration is not queried.
	 */
	static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Indexed [column i][row j], 5 by 5; every loop in this class walks rows j outward and columns
	 * i inward.
	 */
	final MenuCell[][] gridVertical;
	final MenuCell[][] gridHorizontal;
	
	/**
	 * Static, so every instance shares the value last read from ViewConfiguration in a
	 * constructor; it is the delay before the long-press runnable fires.
	 */
	public static int LONG_PRESS_TIMEOUT;

	
	/**
	 * One hex slot: cx/cy is its center in view pixels, and color is a category index that
	 * getCellColor resolves at draw time, so a preference change recolors cells without touching
	 * the grid.
	 */
	private class MenuCell {
		public String title = null;
		public String text = null;
		
		public int id = -1;
		
		public int cx = 0;
		public int cy = 0;
		
		public boolean framed = false;
		
		public int color = 0;
		public final static int UI_COLOR = 0;
		public final static int APPS_COLOR = 1;
		public final static int COMM_COLOR = 2;
		public final static int NAVI_COLOR = 3;
		public final static int EXIT_COLOR = 4;
		public final static int APP_WALL_COLOR = 5;
		public final static int ACCENT_COLOR = 6;
		
		public MenuCell(String tlt, String txt, int mid, int x, int y, int col) {
			title = tlt;
			text = txt;
			
			id = mid;
			
			cx = x;
			cy = y;
			
			color = col;
			
			framed = false;
		}

		/**
		 * Replaces content and position; framed is always reset to false.
		 */
		public void set(String tlt, String txt, int mid, int x, int y, int col) {
			title = tlt;
			text = txt;
			
			id = mid;
			
			cx = x;
			cy = y;
			
			color = col;
			
			framed = false;		
		}

		/**
		 * Relabels a slot but keeps cx/cy, so updateGrid can switch layouts without undoing the
		 * centers computed by init.
		 */
		public void set(String tlt, String txt, int mid, int col) {
			title = tlt;
			text = txt;
			
			id = mid;
			
			color = col;
			
			framed = false;		
		}
	}

	/**
	 * Both fades last 200 ms and hold their end state; this view is their listener.
	 */
	protected Animation animShow;
	protected Animation animHide;

	private Context mContext;
	/**
	 * Private and never reassigned in this class, so slot [2][2] always gets the MENU cell rather
	 * than reset-max.
	 */
	private boolean useMainMenu = true;
	
	/**
	 * Lock shared by checkOrCreateBackground, which may replace or recycle the bitmap, and onDraw,
	 * which copies it.
	 */
	protected Object bgAccess = new Object();
	protected Bitmap background = null;;
	
	protected Typeface mFace;
	Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected float onePix = 1.0f;
	protected float textSize = 0;

	
	protected int clrUI = UlysseConstants.DEF_UI_COLOR;
	/**
	 * Half-brightness version of the UI color, used for the tiling outlines that fill the screen
	 * behind the menu.
	 */
	protected int clrNonactiveCell = UlysseConstants.DEF_UI_COLOR;;
	
	protected int clrApps;
	protected int clrComm;
	protected int clrNavi;
	protected int clrAccent;
	protected int clrExit = 0xFFFF0000;
	protected int clrAppWall = 0xFF00FFFF;

	
	protected int clrUnit = UlysseConstants.DEF_UI_COLOR;
	protected int clrText = UlysseConstants.DEF_UI_COLOR;
	protected int clrTitle = UlysseConstants.DEF_UI_COLOR;
	
	protected Kuler kuler = new Kuler();
	
	protected String strKm = "KM/H";
	protected String strKn = "KNOTS";
	protected String strMl = "MPH";
	protected String setUnitsText = "set units";
	protected String strHUD = "HUD";
	protected String strDash = "DASH\nBOARD";
	protected String strResetMax = "reset\nMAX speed";
	protected String strSound = "sound";
	protected String strOn = "ON";
	protected String strOff = "OFF";
	protected String strBack = "BACK";
	protected String strSpeedEdge = "Speed Edge";
	protected String strComm = "COMM";
	protected String strNavi = "NAVI";
	protected String strApps = "APPS";
	protected String strExit = "EXIT";
	protected String strAlarms = "ALARMS";
	protected String strUnits = "UNITS";
	protected String strUnitsAlarm = "UNITS\nALARMS";
	protected String strDay = "DAY\nMODE";
	protected String strNight = "NIGHT\nMODE";
	protected String strProfiles = "PROFILES";
	protected String strAppMenu = "MENU";
	
	/**
	 * Distance in pixels that a finger must move from the down point on either axis before a move
	 * counts; this cancels the long press and re-targets the highlight.
	 */
	protected int moveSlope = 1;
	private boolean soundAllowed = true;
	
	/**
	 * Both sprites are built in init from the hex radius: circle is the glow drawn under active
	 * cells in drawCell, and emptyCircle draws every outline into the background bitmap.
	 */
	private HexGlow circle = null;
	private HexGlow emptyCircle = null;
	
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	
	private boolean useVerticalHex = false;
	
	/**
	 * bigRadius is both the center spacing unit (neighbours are 2*bigRadius apart) and the hit
	 * radius; touchRadius, slightly larger, sizes the TouchButton highlight.
	 */
	private double bigRadius = 0;
	private double touchRadius = 0;
	/**
	 * Last arguments given to init; comparing against them lets repeated init calls skip
	 * rebuilding sprites, positions and background. The -1 origin forces the first call through.
	 */
	private float initRadius = 0;
	private int mOriginX = -1;
	private int mOriginY = -1;
	
	private int orgX = 0;
	private int orgY = 0;

	private boolean backReady = false;
	
	/**
	 * One-shot request flag for makeBackImage; getAndSet(false) makes sure each request is handled
	 * at most once.
	 */
	private AtomicBoolean makeBack = new AtomicBoolean(false);
	private Bitmap fakeBack = null;
	
	/**
	 * Row = current speed units (0..2), columns = the new value for SET_UNITS_1_ID and
	 * SET_UNITS_2_ID; each row lists the two other units. For example, with current units 1,
	 * SET_UNITS_1_ID stores 2 and SET_UNITS_2_ID stores 0.
	 */
	private int[][] speedUnitsChange = {{1,2},{2,0},{1,0}};
	/**
	 * Grid slot currently shown as highlighted, so moving within the same cell does not rebuild
	 * the TouchButton.
	 */
	private int currTouchI = 0;
	private int currTouchJ = 0;
	/**
	 * Set on ACTION_DOWN and again on ACTION_UP; not updated on moves, so the move slope is
	 * measured from the down point, while the click test uses the up point.
	 */
	private float touchX = 0;
	private float touchY = 0;
	
	private Handler mLongClickHandler = new Handler();
	/**
	 * Posted by onTouchEvent when a press lands on a cell; it reaches onLongClickDetected, an
	 * overridable hook that is empty here.
	 */
	private Runnable doLongClick = new Runnable() {
        public void run() {
        	onActionUpOrLongClick(true);
        	
        	return;
        }
    };	  

	/**
	 * Speed units index 0..2, read as a string from PREF_SPEED_UNITS; it selects the row of
	 * speedUnitsChange.
	 */
	protected int mSpeedUnits = 1;

	float [] hsvCurr = {0f,0f,0f};
	
	private boolean isSpeedEdge = true;
	private boolean isHUD = false;
	
	private boolean nightMode = false;
	/**
	 * Static, so the dim factor last read by any instance applies to all of them; the default is
	 * 0.4 when the profile has no value.
	 */
	private static float nightColorDim = 1f;
	protected boolean isTouchFeedback = true;
	

	//*****************************************************************************************************************
	//*** MENU SYSTEM
	//*****************************************************************************************************************

	@Override
    public void onAnimationRepeat(Animation animation) {
	}
	
    @Override
    public void onAnimationStart(Animation animation) {
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
    	// Only the fade-out changes visibility; clearing the animation afterwards removes the held
    	// fill state so the view is drawn by its plain visibility again.
    	if (animation == animHide)
    		setVisibility(INVISIBLE);
    	clearAnimation();
    	setAnimation(null);
    }


	//*****************************************************************************************************************
	//*** CONSTRUCTOR
	//*****************************************************************************************************************

    public MainHexMenu(Context context) {
		// onePix scales the first text size; init later replaces textSize with a value derived
		// from the hex radius.
		super(context);

		mContext = context;
    	Resources r = getResources();
    	onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
		textSize = 18f * onePix; 
		
		initGraphics(r);

    	// Array.newInstance creates the full 5x5 array of the inner class. The cells below are
    	// provisional, because updateGrid relabels them at measure time and init sets their real
    	// centers.
    	final int[] scale2 = new int[] { 5, 5 };
	    gridVertical = (MenuCell[][]) Array.newInstance(MenuCell.class, scale2);
	    gridHorizontal = (MenuCell[][]) Array.newInstance(MenuCell.class, scale2);
	    
	    
	    gridHorizontal[0][0] = new MenuCell(null, null, -1, 0, 0, 0);
	    gridHorizontal[1][0] = new MenuCell(null, "Speed/nunits", SPEED_UNITS_ID, 0, 0, 0);
	    gridHorizontal[2][0] = new MenuCell(null, "Alarms", ALARMS_ID, 0, 0, 0);
	    gridHorizontal[3][0] = new MenuCell(null, strNavi, NAVI_ID, 2, 1, MenuCell.NAVI_COLOR);
	    gridHorizontal[4][0] = new MenuCell(null, null, -1, 2, 1, 0);
	    
	    gridHorizontal[0][1] = new MenuCell(null, null, -1, 0, 1, 0);
	    gridHorizontal[1][1] = new MenuCell(strSpeedEdge, strOff, SPEED_EDGE_ID, 0, 1, 0);
	    gridHorizontal[2][1] = new MenuCell(null, strBack, EXIT_BUTTON_ID, 1, 1, 0);
	    gridHorizontal[3][1] = new MenuCell(null, strHUD, HUD_ID, 2, 1, 0);
	    gridHorizontal[4][1] = new MenuCell(null, strComm, COMM_ID, 2, 1, MenuCell.COMM_COLOR);
	    
	    gridHorizontal[0][2] = new MenuCell(strExit, "EXIT", APP_EXIT_ID, 0, 2, MenuCell.EXIT_COLOR);
	    gridHorizontal[1][2] = new MenuCell(null, null, -1, 0, 2, 0);
	    // useMainMenu is still its initial true here, so the APPMENU branch is taken.
	    if (!useMainMenu)
	    	gridHorizontal[2][2] = new MenuCell(null, strResetMax, MAX_SPEED_ID, 1, 2, 0);
	    else 
	    	gridHorizontal[2][2] = new MenuCell(null, strAppMenu, APPMENU_ID, 1, 2, MenuCell.ACCENT_COLOR);
	    gridHorizontal[3][2] = new MenuCell(null, strApps, DASHBOARD_ID, 1, 2, MenuCell.APPS_COLOR);
	    gridHorizontal[4][2] = new MenuCell(null, null, -1, 1, 2, 0);
	    
	    gridHorizontal[0][3] = new MenuCell(null, null, -1, 0, 0, 0);
	    gridHorizontal[1][3] = new MenuCell(null, null, -1, 0, 0, 0);
	    gridHorizontal[2][3] = new MenuCell(null, null, -1, 0, 0, 0);
	    gridHorizontal[3][3] = new MenuCell(null, null, -1, 0, 0, 0);
	    gridHorizontal[4][3] = new MenuCell(null, null, -1, 0, 0, 0);

	    gridHorizontal[0][4] = new MenuCell(null, null, -1, 0, 0, 0);
	    gridHorizontal[1][4] = new MenuCell(null, null, -1, 0, 0, 0);
	    gridHorizontal[2][4] = new MenuCell(null, null, -1, 0, 0, 0);
	    gridHorizontal[3][4] = new MenuCell(null, null, -1, 0, 0, 0);
	    gridHorizontal[4][4] = new MenuCell(null, null, -1, 0, 0, 0);
	    
		// Wash drawn over the whole view behind the outlines: black at 192/255 alpha, about 75%
		// opaque.
		this.backPaint.setStyle(Paint.Style.FILL);
		this.backPaint.setColor(Color.argb(192, 0, 0, 0));
		
		ViewConfiguration vc = ViewConfiguration.get(context);
		// Twice the system scroll bar size gives a density-scaled threshold for moves.
		moveSlope = 2 * vc.getScaledScrollBarSize();
		
		LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
		
		animShow = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		animShow.setDuration(200);
		animShow.setFillAfter(true);
		animShow.setFillBefore(true);
		animShow.setFillEnabled(true);
		animShow.setAnimationListener(this);
		
		animHide = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		animHide.setDuration(200);
		animHide.setFillAfter(true);
		animHide.setFillBefore(true);
		animHide.setFillEnabled(true);
		animHide.setAnimationListener(this);
		
		
		// Runs last because setupHUD and setupDayNight write into grid cells, which must exist by
		// now; a night-mode redraw at this point returns early while no background bitmap exists.
		onUpdatePreferences();
	}

    
    /**
     * Loads localized labels, upper-casing some of them. headerPaint centers text horizontally, so
     * drawCell can pass the cell center as the x of every label.
     */
    protected void initGraphics(Resources r) {
    	String tmp;
    	
    	clrUnit = r.getColor(R.color.unit_color);
    	clrUI = r.getColor(R.color.unit_color);
    	clrText = r.getColor(R.color.text_color);
    	clrTitle = clrUI;
    	
    	
    	tmp = r.getString( R.string.speed_units_km);
    	strKm = tmp.toUpperCase();
    	
    	tmp = r.getString( R.string.speed_units_knots);
    	strKn = tmp.toUpperCase();
    	
    	tmp = r.getString( R.string.speed_units_ml);
    	strMl = tmp.toUpperCase();
    	
    	setUnitsText = r.getString( R.string.set_units);
    	
    	strHUD = r.getString( R.string.menu_hud);
    	
    	strDash = r.getString( R.string.menu_touch_dashboard);
    	strResetMax = r.getString( R.string.reset_max_speed);
    	strSound = r.getString( R.string.sound);
    	
    	strOn = r.getString( R.string.list_on).toUpperCase();
    	
    	strOff = r.getString( R.string.list_off).toUpperCase();
    	
    	strBack = r.getString( R.string.back_menu);

    	strSpeedEdge = r.getString( R.string.pref_speed_edge_title);
    	
    	strExit = r.getString( R.string.app_exit).toUpperCase();
    	
    	strApps = r.getString( R.string.dash_mode_applications);
    	strComm = r.getString( R.string.dash_mode_communication);
    	strNavi = r.getString( R.string.dash_mode_navigation);
    	
    	strAlarms = r.getString( R.string.alarms_menu);
    	
    	strUnits = r.getString( R.string.units_menu);
    	
    	strDay = r.getString( R.string.nightmode_switch_day);
    	strNight = r.getString( R.string.nightmode_switch_night);
    	
    	strUnitsAlarm = r.getString( R.string.units_alarm_menu);

    	strProfiles = r.getString( R.string.profiles_menu);
    	
    	strAppMenu = r.getString( R.string.button_menu);

    	
    	mFace = Typeface.create("sans", Typeface.NORMAL);
    	
    	headerPaint.setTypeface(mFace);
    	headerPaint.setStyle(Paint.Style.FILL);
    	headerPaint.setTextSize(textSize);
    	headerPaint.setColor(Color.GRAY);
    	headerPaint.setTextAlign(Paint.Align.CENTER);
    	// Narrows glyphs to 85% width so two-word labels fit inside a hex.
    	headerPaint.setTextScaleX(0.85f);
	}
    

	//*****************************************************************************************************************
	//*** ALGORITHMS
	//*****************************************************************************************************************
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the spec sizes whatever the measure mode; sizes below 10 px return early, since a
		// bitmap with zero width or height cannot be created.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		if (measuredWidth < 10 || measuredHeight < 10)
			return;
		
		// Width at least as large as height sets useVerticalHex, and updateGrid receives the
		// inverse. A portrait view therefore gets the five-row vertical layout, and a landscape or
		// square view gets the three-row horizontal one.
		if (measuredWidth >= measuredHeight)
			useVerticalHex = true;
		else
			useVerticalHex = false;
		
		checkOrCreateBackground();
		updateGrid((!useVerticalHex)?true:false);
	}
	

	/**
	 * Allocates the background on first use and replaces it only when it is smaller than the
	 * measured size, so it never shrinks. On OutOfMemoryError background can end up null, and
	 * every drawing step that uses it then skips.
	 */
	private void checkOrCreateBackground() {
		synchronized (bgAccess) {
			try {
				if (background == null)
					background = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
			}
			catch(OutOfMemoryError e) {
				System.gc();
			}
			if (
					(background != null) && 
					(background.getWidth() < measuredWidth || background.getHeight() < measuredHeight) ) {
				Bitmap old = background;
				try {
					background = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
				}
				catch(OutOfMemoryError e) {
					System.gc();
					background = null;
				}
				finally {
					// Runs even when the new allocation failed, which is why background is set to
					// null in that path instead of keeping the recycled bitmap.
					old.recycle();
					System.gc();
				}
			}
		}		
	}
	
	/**
	 * Must follow measurement because the background is sized from measuredWidth/Height. The text
	 * size is hexRadius/3.8; for example, a radius of 76 gives 20 px.
	 */
	public void init(float hexRadius, int orgX, int orgY) {
		textSize = hexRadius / 3.8f;
		headerPaint.setTextSize(textSize);
		
		if (initRadius != hexRadius) {
			circle = new HexGlow((int)hexRadius, (int)(hexRadius * 0.3), false, Bitmap.Config.ARGB_8888, Utils.isPro(mContext, Utils.speedoProPattern), true, (int)(hexRadius * 0.16));
			emptyCircle = new HexGlow((int)hexRadius, (int)(hexRadius * 0.3), false, Bitmap.Config.ARGB_8888, true, true, (int)(hexRadius * 0.16));				
		}
		// Worked example for hexRadius 100: bigRadius = 93, x = 2*93*sin30 = 93 and y = 2*93*cos30
		// ≈ 161. Row 1 then sits at orgX-372, -186, 0, +186, +372 and rows 0/2 are offset by x at
		// orgY∓161, which makes every neighbour 186 px away.
		bigRadius = hexRadius * 0.93;
		touchRadius = hexRadius * 1.05;
		
		double x, y;
		x = 2 * bigRadius * Math.sin(Math.toRadians(30));
		y = 2 * bigRadius * Math.cos(Math.toRadians(30));

		// Centers are recomputed only when the origin differs from the last call. Row 1 is
		// centered on the origin, with [2][1] exactly at it; rows 0, 2 and 4 are shifted by x, and
		// row 3 is aligned with row 1 two rows down.
		if (mOriginX != orgX || mOriginY != orgY) {
			
			gridHorizontal[0][0].cx = (int)(orgX - x - 2 * bigRadius); 
			gridHorizontal[0][0].cy = (int)(orgY - y);
			gridHorizontal[1][0].cx = (int)(orgX - x); 
			gridHorizontal[1][0].cy = (int)(orgY - y);
			gridHorizontal[2][0].cx = (int)(orgX + x); 
			gridHorizontal[2][0].cy = (int)(orgY - y);
			gridHorizontal[3][0].cx = (int)(orgX + x + 2 * bigRadius); 
			gridHorizontal[3][0].cy = (int)(orgY - y);
			gridHorizontal[4][0].cx = (int)(orgX + x + 4 * bigRadius); 
			gridHorizontal[4][0].cy = (int)(orgY - y);

			gridHorizontal[0][2].cx = (int)(orgX - x - 2 * bigRadius); 
			gridHorizontal[0][2].cy = (int)(orgY + y);
			gridHorizontal[1][2].cx = (int)(orgX - x); 
			gridHorizontal[1][2].cy = (int)(orgY + y);
			gridHorizontal[2][2].cx = (int)(orgX + x); 
			gridHorizontal[2][2].cy = (int)(orgY + y);
			gridHorizontal[3][2].cx = (int)(orgX + x + 2 * bigRadius); 
			gridHorizontal[3][2].cy = (int)(orgY + y);
			gridHorizontal[4][2].cx = (int)(orgX + x + 4 * bigRadius); 
			gridHorizontal[4][2].cy = (int)(orgY + y);

			gridHorizontal[0][1].cx = (int)(orgX - 4 * bigRadius); 
			gridHorizontal[0][1].cy = orgY;
			gridHorizontal[1][1].cx = (int)(orgX - 2 * bigRadius); 
			gridHorizontal[1][1].cy = orgY;
			gridHorizontal[2][1].cx = orgX; 
			gridHorizontal[2][1].cy = orgY;
			gridHorizontal[3][1].cx = (int)(orgX + 2 * bigRadius); 
			gridHorizontal[3][1].cy = orgY;
			gridHorizontal[4][1].cx = (int)(orgX + 4 * bigRadius); 
			gridHorizontal[4][1].cy = orgY;

			
			gridHorizontal[0][3].cx = (int)(orgX - 4 * bigRadius); 
			gridHorizontal[0][3].cy = (int)(orgY + 2 * y);
			gridHorizontal[1][3].cx = (int)(orgX - 2 * bigRadius); 
			gridHorizontal[1][3].cy = (int)(orgY + 2 * y);
			gridHorizontal[2][3].cx = orgX; 
			gridHorizontal[2][3].cy = (int)(orgY + 2 * y);
			gridHorizontal[3][3].cx = (int)(orgX + 2 * bigRadius); 
			gridHorizontal[3][3].cy = (int)(orgY + 2 * y);
			gridHorizontal[4][3].cx = (int)(orgX + 4 * bigRadius); 
			gridHorizontal[4][3].cy = (int)(orgY + 2 * y);

			gridHorizontal[0][4].cx = (int)(orgX - x - 2 * bigRadius); 
			gridHorizontal[0][4].cy = (int)(orgY + 3 * y);
			gridHorizontal[1][4].cx = (int)(orgX - x); 
			gridHorizontal[1][4].cy = (int)(orgY + 3 * y);
			gridHorizontal[2][4].cx = (int)(orgX + x); 
			gridHorizontal[2][4].cy = (int)(orgY + 3 * y);
			gridHorizontal[3][4].cx = (int)(orgX + x + 2 * bigRadius); 
			gridHorizontal[3][4].cy = (int)(orgY + 3 * y);
			gridHorizontal[4][4].cx = (int)(orgX + x + 4 * bigRadius); 
			gridHorizontal[4][4].cy = (int)(orgY + 3 * y);
		}
		
		
		// The order matters: fillBackground erases the bitmap and draws the dim tiling, and
		// drawActiveOutlines then draws colored outlines on top for occupied slots only.
		if (mOriginX != orgX || mOriginY != orgY || initRadius != hexRadius) {
			checkOrCreateBackground();
			fillBackground(hexRadius, orgX, orgY);
			drawActiveOutlines();
		}
		
		mOriginX = orgX;
		mOriginY = orgY;
		initRadius = hexRadius;
	}
	
	/**
	 * Needs init to have built emptyCircle. It draws from the ids in place when it runs, so a
	 * later updateGrid only changes the outlines after another redraw.
	 */
	private void drawActiveOutlines() {
		if (background != null && emptyCircle != null) {
		
	        Canvas canvas = new Canvas(background);

	        for (int j=0; j<5;j++)
	        	for(int i=0; i<5; i++) {
	    			if (gridHorizontal[i][j].id != -1)
	    				emptyCircle.draw(canvas, gridHorizontal[i][j].cx, gridHorizontal[i][j].cy, getCellColor(gridHorizontal[i][j].color), false, 0, 0);
	        	}
		}
	}
	
	/**
	 * Clears to transparent, lays the dark wash over the view, then tiles inactive outlines across
	 * the view, far past the 5x5 grid.
	 */
	private void fillBackground(float hexRadius, int orgX, int orgY) {
        if (background == null)
        	return;
        
        background.eraseColor(Color.argb(0,0,0,0));
        Canvas canvas = new Canvas(background);
        
        canvas.drawRect(0, 0, measuredWidth, measuredHeight, backPaint);

        double x, y;
        x = 2 * bigRadius * Math.sin(Math.toRadians(30));
        y = 2 * bigRadius * Math.cos(Math.toRadians(30));
        
        // number of cells needed on each side of the origin to cover the view
        int minXindx = (int)(orgX / (2 * bigRadius)) + 1;
        // Example: width 1080, orgX 540, bigRadius 93 gives minXindx = maxXindx = 540/186+1 = 3,
        // so i runs 0..6 and draws 7 columns starting at 540-3*186 = -18.
        int maxXindx = (int)((measuredWidth - orgX) / (2 * bigRadius)) + 1;
        int minYindx = (int)(orgY / y) + 1;
        int maxYindx = (int)((measuredHeight - orgY) / y) + 1;
        
        int currx;
        // Drawing starts minYindx rows above the origin. Rows an odd number of steps from the
        // origin are shifted left by x, which matches the offset rows used in init.
        int curry = (int)(orgY - minYindx * y);
        // Each loop runs up to and including its count, so one extra column and row are drawn past
        // the edge; the view edges stay covered even with the odd-row shift.
        int xVal = minXindx + maxXindx;
        int yVal = minYindx + maxYindx;
        for (int j=0; j<=yVal; j++) {
        	currx = (int)(orgX - minXindx * (2 * bigRadius) - ((j + minYindx) % 2) * x);
            for(int i=0; i<=xVal; i++) {
                emptyCircle.draw(canvas, (int)(currx + i * (2 * bigRadius)), (int)(j * y + curry), clrNonactiveCell, false, 0, 0);
            }
        }        
	}
	
	public void setOrigin(int orgX, int orgY) {
		this.orgX = orgX;
		this.orgY = orgY;
	}
	
    
	//*****************************************************************************************************************
	//*** DRAWING
	//*****************************************************************************************************************

	@Override
	protected void onDraw(Canvas canvas) {
		// The copy is done under the lock so checkOrCreateBackground cannot recycle or swap the
		// bitmap mid-draw.
		if (background != null) {
			synchronized(bgAccess) {
				canvas.drawBitmap(background, 0, 0, null);				
			}
		}
		
        // Every slot goes to drawCell, which returns at once for id -1.
        for (int j=0; j<5;j++)
        	for(int i=0; i<5; i++) {
                    drawCell(canvas,gridHorizontal[i][j].id,gridHorizontal[i][j].cx,gridHorizontal[i][j].cy,getCellColor(gridHorizontal[i][j].color),gridHorizontal[i][j].text,gridHorizontal[i][j].title);
        	}
	}

	/**
	 * Returns the center of the slot holding actionId, or (0,0) when none does. break leaves only
	 * the inner loop, so if an id were in several rows the match in the highest row j would win.
	 */
	public Point getCellPos(int actionId) {
	    Point pt = new Point();
	    for (int j=0; j<5;j++)
	        for(int i=0; i<5; i++) {
	            if (gridHorizontal[i][j].id == actionId) {
	                pt.x = gridHorizontal[i][j].cx;
	                pt.y = gridHorizontal[i][j].cy;
	                break;
	                }
	        }
	    return pt;
	}
	
	/**
	 * Any unknown category falls back to the UI color.
	 */
	private int getCellColor(int type) {
		int ret;
		switch(type) {
			case MenuCell.APPS_COLOR:
				ret = clrApps;
				break;
				
			case MenuCell.COMM_COLOR:
				ret = clrComm;
				break;

			case MenuCell.NAVI_COLOR:
				ret = clrNavi;
				break;
				
			case MenuCell.EXIT_COLOR:
				ret = clrExit;
				break;
				
			case MenuCell.APP_WALL_COLOR:
				ret = clrAppWall;
				break;
				
			case MenuCell.ACCENT_COLOR:
				ret = clrAccent;
				break;
				
			case MenuCell.UI_COLOR:
			default: 
				ret = clrUI;
				break;
		}
		return ret;
	}
	
	/**
	 * Same grow-only allocation as checkOrCreateBackground, but acts only when a request was
	 * pending in makeBack.
	 */
	public void makeBackImage() {
		if (makeBack.getAndSet(false)) {
			if (background == null)
				background = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
			if (
					(background != null) && 
					(background.getWidth() < measuredWidth || background.getHeight() < measuredHeight) ) {
				Bitmap old = background;
				background = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
				old.recycle();
				System.gc();
			}
		}
	}

	
	/**
	 * Draws nothing for empty slots. The glow sprite is drawn only when drawing in software, that
	 * is below API 14 or on a non-accelerated view.
	 */
	protected void drawCell(Canvas canvas, int id, int posx, int posy, int currColor, String text, String title) {
		int pos;
		
		if (id == -1)
			return;
		
		if (circle != null && (ANDROID_API_LEVEL < 14 || !(ApiFeatures.getInstance().getOsAdapter().isHardwareAccelerated(this)))) {
			circle.draw(canvas, posx, posy, currColor, false, 0, 0);
		}

		
		
		// Id 0 is the BACK cell, whose label uses the UI color; every other label uses the text
		// color.
		if (id == 0) {
			headerPaint.setColor(clrUI);
		}
		else {
			headerPaint.setColor(clrText);
		}
		
		if (title == null) {
	    	if (text != null && text.length() > 0) {
	    		
	    		// The search starts at index 1, so a label starting with a newline stays on one
	    		// line. "DASH\nBOARD" gives pos 4: with a 20 px text size, "DASH" is drawn at
	    		// posy-6.7 and "BOARD" at posy+20.
	    		pos = text.indexOf('\n', 1);
	    		if (pos == -1) {
	    			// Adding half the text size drops the baseline so a single line looks
	    			// vertically centered.
	    			canvas.drawText(text, posx, posy + textSize/2f, headerPaint);
	    		}
	    		else {
	    			canvas.drawText(text, 0, pos, posx, posy - textSize/3f, headerPaint);
	    			canvas.drawText(text, pos+1, text.length(), posx, posy + textSize, headerPaint);
	    		}
	    	}
		}
	    else {
	    	// With a title, the text goes below the center and the title above it in the title
	    	// color.
	    	canvas.drawText(text, posx, posy + textSize, headerPaint);
			headerPaint.setColor(clrTitle);
	    	canvas.drawText(title, posx, posy - textSize/3, headerPaint);
	    }
	}
    
    
	//*****************************************************************************************************************
	//*** EVENT PROCESSING
	//*****************************************************************************************************************

	private OnActionListener mActionListener;
    
	public void setOnActionListener(OnActionListener l) {
	    mActionListener = l;
	}
    
	/**
	 * Returns the listener's result, or true with no listener; processClick does not use the
	 * value.
	 */
	public boolean dispatchOnActionEvent(int action, int arg1, int arg2) {
		if (mActionListener != null) {
			return mActionListener.onAction(this, action, arg1, arg2);
		}
		return true;
	}

	/**
	 * Uses the stored touch point, which is the ACTION_UP position when called from
	 * onClickDetected.
	 */
	private double getDistance(int i, int j) {
		double x = gridHorizontal[i][j].cx - touchX;
		double y = gridHorizontal[i][j].cy - touchY;
		
		return Math.sqrt(x * x + y * y);
	}

	private double getDistance(int i, int j, float currX, float currY) {
		double x = gridHorizontal[i][j].cx - currX;
		double y = gridHorizontal[i][j].cy - currY;
		
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * BACK, any id outside the list, and a units change all dispatch with arg1 = 0 and hide the
	 * menu at once. The ids in the list dispatch with arg1 = 1 and only drop the highlight, so the
	 * menu stays visible. Example: units 2 with SET_UNITS_2_ID stores "0" and reports SET_UNITS.
	 */
	protected void processClick(int id) {
		int srcId = 0;
		if (id != EXIT_BUTTON_ID) {
			
			if (id == SET_UNITS_1_ID || id == SET_UNITS_2_ID) {
				SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
				if(prefs != null) {
					SharedPreferences.Editor edit = prefs.edit();
					// Units outside 0..2 match no case and store 0.
					int newVal = 0;
					switch (mSpeedUnits) {
						case 0:
						newVal = (id == SET_UNITS_1_ID) ? speedUnitsChange[0][0] : speedUnitsChange[0][1];
						break;
						case 1:
						newVal = (id == SET_UNITS_1_ID) ? speedUnitsChange[1][0] : speedUnitsChange[1][1];
						break;
						case 2:
						newVal = (id == SET_UNITS_1_ID) ? speedUnitsChange[2][0] : speedUnitsChange[2][1];
						break;
					}
					
					edit.putString("PREF_SPEED_UNITS", String.valueOf(newVal));
					// commit writes synchronously, so the value is stored before the listener
					// hears SET_UNITS.
					edit.commit();
					// Reached only when profile preferences exist; otherwise the original
					// SET_UNITS id is dispatched unchanged.
					id = SET_UNITS;
				}
			}
			else if (id == DASHBOARD_ID || id == NAVI_ID || id == COMM_ID
					|| id == EXIT_BUTTON_ID || id == ALARMS_ID 
					|| id == SPEED_UNITS_ID || id == APP_EXIT_ID)
				srcId = 1;
		}
			
		// Dispatch happens before hiding, as OnActionListener's contract states.
		dispatchOnActionEvent(id, srcId, 0);
		if (srcId == 0)
			hideFast();
		else
			TouchButton.get().destroyTouchButton(0);
	}

	/**
	 * Tests every occupied slot against the stored up position with a radius of bigRadius; a
	 * release in the gaps between hexes hits nothing.
	 */
	protected void onClickDetected() {
		double x;
		
        for (int j=0; j<5;j++)
        	for(int i=0; i<5; i++) {
        		if (gridHorizontal[i][j].id != -1) {
	        		x = getDistance(i, j);
	        		
	        		if (bigRadius > x) {
	        			processClick(gridHorizontal[i][j].id);
	        			break;
	        		}
        		}
        	}
		
	}
	

	/**
	 * Returns true while the finger is over an occupied slot on DOWN or MOVE, and false otherwise,
	 * including every ACTION_UP. On DOWN it always creates the highlight. On MOVE it rebuilds the
	 * highlight only when the slot changed, so the haptic tick fires once per new cell.
	 */
	protected boolean onTouchDetected(MotionEvent event) {
		double x;
		float currX = event.getX();
		float currY = event.getY();
		
        for (int j=0; j<5;j++)
        	for(int i=0; i<5; i++) {
        		if (gridHorizontal[i][j].id != -1) {
	        		x = getDistance(i, j, currX, currY);
	        		
	        		if (bigRadius > x) {
	        			if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        				if (isTouchFeedback)
	        					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        				currTouchI = i;
	        				currTouchJ = j;
	        				TouchButton.get().addTouchButton(
	    	        					0, 
	    	        					gridHorizontal[i][j].cx, 
	    	        					gridHorizontal[i][j].cy, 
	    	        					(float)touchRadius, 
	    	        					gridHorizontal[i][j].title, 
	    	        					gridHorizontal[i][j].text, 
	    	        					TouchButton.TYPE_HEX_VERTICAL, 
	    	        							getCellColor(gridHorizontal[i][j].color), false);
	        				return true;
	        			} else 
	        				if (event.getAction() == MotionEvent.ACTION_MOVE) {
	        					if (i != currTouchI || j != currTouchJ) {
	        						if (isTouchFeedback)
	        							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        						// The old highlight in TouchButton slot 0 is removed before
	        						// the new one is added in the same slot.
	        						TouchButton.get().destroyTouchButton(0);
	        						currTouchI = i;
	        						currTouchJ = j;
		        					TouchButton.get().addTouchButton(
		    	        					0, 
		    	        					gridHorizontal[i][j].cx, 
		    	        					gridHorizontal[i][j].cy, 
		    	        					(float)touchRadius, 
		    	        					gridHorizontal[i][j].title, 
		    	        					gridHorizontal[i][j].text, 
		    	        					TouchButton.TYPE_HEX_VERTICAL, 
		    	        							getCellColor(gridHorizontal[i][j].color), false);
	        					}
		        				return true;
        				}
        			}
        		}
        	}
        return false;		
	}
	
	/**
	 * Long-press hook, reached from doLongClick; empty here, and a long press does not stop the
	 * click on the following ACTION_UP.
	 */
	protected void onLongClickDetected() {

	}
    
    /**
     * Returns true for DOWN, UP and MOVE so the view keeps getting the gesture; every other action
     * returns false without handling.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	boolean ret = false;
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			touchY = event.getY();
	    	if (onTouchDetected(event)) {
                // Start the long click timer.		
    	        mLongClickHandler.removeCallbacks(doLongClick);		
                mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
	    	}
			ret = true;
			break;
			 
		case MotionEvent.ACTION_UP:
		    // Cancelled before the click so a release before the timeout cannot also fire the long
		    // press.
		    mLongClickHandler.removeCallbacks(doLongClick);

			touchX = event.getX();
			touchY = event.getY();
			
			TouchButton.get().destroyTouchButton(0);

			// The highlight is already gone at this point, so processClick either hides the view
			// or leaves it with no highlight.
			onActionUpOrLongClick(false);
			
			onTouchDetected(event);
			ret = true;
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Small jitter within moveSlope of the down point is ignored, and the long press stays
			// armed.
			if (Math.abs(touchX - event.getX()) > moveSlope || 
					Math.abs(touchY - event.getY()) > moveSlope) {
				
			    // Moved too far, cancel the pending long click		
		        mLongClickHandler.removeCallbacks(doLongClick);
			
		        // Leaving every cell removes the highlight; entering another cell replaces it
		        // inside onTouchDetected.
		        if (!onTouchDetected(event))
		        	TouchButton.get().destroyTouchButton(0);
			}
			ret = true;
        	break;
		}
		return ret;
	}
    
	// only process the invocation of long click and normal click
	private synchronized void onActionUpOrLongClick(boolean result) {
		if (result)
			onLongClickDetected();
		else
			onClickDetected();
	}
    
	/**
	 * Refreshes preferences first so colors and toggle labels are current when the fade-in starts;
	 * the view's visibility is not changed here.
	 */
	public void show() {
		onUpdatePreferences();
		startAnimation(animShow);
	}
	
	/**
	 * The highlight is removed now, and the view becomes invisible only when onAnimationEnd sees
	 * the 200 ms fade-out finish.
	 */
	public void hide() {
		startAnimation(animHide);
		TouchButton.get().destroyTouchButton(0);		
	}
	
	public void hideFast() {
		TouchButton.get().destroyTouchButton(0);		
		setVisibility(INVISIBLE);		
	}

	
	
	//*****************************************************************************************************************
	//*** PREFERENCES
	//*****************************************************************************************************************
	
	public void onUpdatePreferences() {
		boolean oldNight = nightMode;
		
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(mContext);
		if(prefs != null) {
			nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
			isTouchFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if(prefs != null) {
			nightColorDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			soundAllowed = prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			isSpeedEdge = prefs.getBoolean("PREF_USE_SPEED_LIMITS", true);
			isHUD = prefs.getBoolean("PREF_IS_HUD_MODE", false);
			
			clrUI = prefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
	    	clrTitle = clrUI;
	    	// Halving the HSV value gives the inactive outline color; for example, full brightness
	    	// 1.0 becomes 0.5. The value is restored afterwards so hsvCurr again holds the UI
	    	// color.
	    	Color.colorToHSV(clrUI, hsvCurr);
	    	float oldV = hsvCurr[2];
	    	hsvCurr[2] = oldV * 0.5f;
	    	clrNonactiveCell = Color.HSVToColor(hsvCurr);
	    	hsvCurr[2] = oldV;
	    	
	    	
	    	kuler.setBase(clrUI);
	    	clrApps = clrUI;
	    	clrNavi = kuler.clrAdd1;
	    	clrComm = kuler.clrAdd2;
	    	clrAccent = Kuler.rotateColor(kuler.clrAccent, 45);
	    	clrAccent = Kuler.mulSat(kuler.clrAccent, 0.2f);
	    	clrExit = 0xFFFF0000;
	    	clrAppWall = 0xFF00FFFF;
	    	clrText = getResources().getColor(R.color.text_color);
	    	
	    	// Night mode dims each color by nightColorDim; for example, with the default 0.4 a
	    	// factor of 0.4 goes to Utils.reduceColorVal.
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
	    		clrAppWall = Utils.reduceColorVal(clrAppWall, nightColorDim);
	    	}
	    	
	    	mSpeedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
			
			setupUnits();
			setupHUD();
			setupDayNight();
		
			// Only a change in night mode repaints the background, because the tiling and outline
			// colors baked into the bitmap depend on it.
			if (oldNight != nightMode) {
				fillBackground(0, mOriginX, mOriginY);
				drawActiveOutlines();
			}
		}
	}
	
	private void setupSpeedEdge() {
	}
	
    private void setupSound() {
	}
    
	/**
	 * The label names the mode the button switches to: in HUD mode it reads as dashboard,
	 * otherwise as HUD.
	 */
	private void setupHUD() {
		if (isHUD) {
			gridHorizontal[3][1].text = strDash;
		}
		else {
			gridHorizontal[3][1].text = strHUD;
		}
	}
	
	
	/**
	 * Shows the mode to switch to; slot [1][0] holds DAY_NIGHT_ID in both updateGrid layouts.
	 */
	private void setupDayNight() {
		gridHorizontal[1][0].text = (nightMode) ? strDay : strNight;
	}
	
    private void setupUnits() {
	}

	//*****************************************************************************************************************
	//*** GRID UPDATING
	//*****************************************************************************************************************

	public void updateGrid(boolean vertical) {
		if (vertical) {
		    // version for vertical screen
		    gridHorizontal[0][0].set(null, null, -1, 0);
		    gridHorizontal[1][0].set(null, nightMode ? strDay : strNight, DAY_NIGHT_ID, 0);
		    gridHorizontal[2][0].set(null, strResetMax, MAX_SPEED_ID, 0);
		    gridHorizontal[3][0].set(null, null, -1, 0);
		    gridHorizontal[4][0].set(null, null, -1, 0);
		    
		    
		    gridHorizontal[0][1].set(null, null, -1, 0);
		    gridHorizontal[1][1].set(null, strProfiles, PROFILES_ID, 0);
		    gridHorizontal[2][1].set(null, strBack, EXIT_BUTTON_ID, 0);
		    gridHorizontal[3][1].set(null, strHUD, HUD_ID, 0);
		    gridHorizontal[4][1].set(null, null, -1, 0);
		    
		    
		    gridHorizontal[0][2].set(null, null, -1, 0);
		    gridHorizontal[1][2].set(null, strUnitsAlarm, SPEED_UNITS_ID, 0);
			if (!useMainMenu)
				gridHorizontal[2][2].set(null, strResetMax, MAX_SPEED_ID, 0);
			else 
				gridHorizontal[2][2].set(null, strAppMenu, APPMENU_ID, MenuCell.ACCENT_COLOR);
		    gridHorizontal[3][2].set(null, null, -1, 0);
		    gridHorizontal[4][2].set(null, null, -1, 0);

		    

		    gridHorizontal[0][3].set(null, null, -1, 0);
		    gridHorizontal[1][3].set(null, strApps, DASHBOARD_ID, MenuCell.APPS_COLOR);
		    gridHorizontal[2][3].set(null, strComm, COMM_ID, MenuCell.COMM_COLOR);
		    gridHorizontal[3][3].set(null, strNavi, NAVI_ID, MenuCell.NAVI_COLOR);
		    gridHorizontal[4][3].set(null, null, -1, 0);
		    
		    
		    gridHorizontal[0][4].set(null, null, -1, 0);
		    gridHorizontal[1][4].set(null, strExit, APP_EXIT_ID, MenuCell.EXIT_COLOR);
		    // The APP WALL cell is placed only when Utils.isPro reports false; otherwise the slot
		    // stays empty.
		    if (Utils.isPro(mContext, Utils.speedoProPattern)) {
			    gridHorizontal[2][4].set(null, null, -1, 0);
		    }
		    else {
		    	gridHorizontal[2][4].set(null, "APP WALL", APP_WALL_ID, MenuCell.APP_WALL_COLOR);
		    }
		    gridHorizontal[3][4].set(null, null, -1, 0);
		    gridHorizontal[4][4].set(null, null, -1, 0);
		}
		else {
			// version for horizontal screen
		    if (Utils.isPro(mContext, Utils.speedoProPattern)) {
			    gridHorizontal[0][0].set(null, null, -1, 0);
		    }
		    else {
		    	// The horizontal layout uses only rows 0 to 2, so rows 3 and 4 are cleared to
		    	// empty.
		    	gridHorizontal[0][0].set(null, "APP WALL", APP_WALL_ID, MenuCell.APP_WALL_COLOR);
		    }
		    gridHorizontal[1][0].set(null, nightMode ? strDay : strNight, DAY_NIGHT_ID, 0); // day/night
		    gridHorizontal[2][0].set(null, strAlarms, ALARMS_ID, 0);
		    gridHorizontal[3][0].set(null, strNavi, NAVI_ID, MenuCell.NAVI_COLOR);
		    gridHorizontal[4][0].set(null, null, -1, 0);
		    
		    
		    gridHorizontal[0][1].set(null, strResetMax, MAX_SPEED_ID, 0);
		    gridHorizontal[1][1].set(null, strProfiles, PROFILES_ID, 0);
		    gridHorizontal[2][1].set(null, strBack, EXIT_BUTTON_ID, 0);
		    gridHorizontal[3][1].set(null, strHUD, HUD_ID, 0);
		    gridHorizontal[4][1].set(null, strComm, COMM_ID, MenuCell.COMM_COLOR);
		    
		    
		    gridHorizontal[0][2].set(null, strExit, APP_EXIT_ID, MenuCell.EXIT_COLOR);
		    gridHorizontal[1][2].set(null, strUnits, SPEED_UNITS_ID, 0);
			if (!useMainMenu)
				gridHorizontal[2][2].set(null, strResetMax, MAX_SPEED_ID, 0);
			else 
				gridHorizontal[2][2].set(null, strAppMenu, APPMENU_ID, MenuCell.ACCENT_COLOR);
		    gridHorizontal[3][2].set(null, strApps, DASHBOARD_ID, MenuCell.APPS_COLOR);
		    gridHorizontal[4][2].set(null, null, -1, 0);
		    
		    gridHorizontal[0][3].set(null, null, -1, 0);
		    gridHorizontal[1][3].set(null, null, -1, 0);
		    gridHorizontal[2][3].set(null, null, -1, 0);
		    gridHorizontal[3][3].set(null, null, -1, 0);
		    gridHorizontal[4][3].set(null, null, -1, 0);

		    gridHorizontal[0][4].set(null, null, -1, 0);
		    gridHorizontal[1][4].set(null, null, -1, 0);
		    gridHorizontal[2][4].set(null, null, -1, 0);
		    gridHorizontal[3][4].set(null, null, -1, 0);
		    gridHorizontal[4][4].set(null, null, -1, 0);
		}
	}
}
