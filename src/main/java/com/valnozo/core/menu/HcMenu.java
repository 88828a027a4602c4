/*
 * Full-screen overlay view that places menu cells on a hexagonal grid around an origin, draws
 * them, and turns taps and long presses on them into action codes for a listener. Cells live in a
 * fixed array, and each slot index picks a grid offset from posCoeffX/posCoeffY scaled by
 * bigRadius; init and setOrigin recompute the centre of every filled slot. Touch handling
 * highlights the cell under the finger through the shared TouchButton and, when a down lands on a
 * cell, arms a delayed long-press runnable. On release or timeout it finds the cell within
 * bigRadius of the stored touch point, dispatches its id and fades the view out. Preferences are
 * re-read at construction and on each show to refresh colours, haptics and units.
 */
package com.valnozo.core.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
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
 * Contain and manage list of menu items, arranged in hex positions around central cell.
 *
 */
public class HcMenu extends View implements Animation.AnimationListener {
    
    protected float textSize = 0;
    private final Context mContext;
    /**
     * Optional bitmap drawn at the view's top-left corner, over the dim overlay and under the
     * cells; null skips it.
     */
    protected Bitmap  background = null;

    Paint  backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared paint for the overlay, cell labels and icon captions; its colour, style and shadow
     * change from call to call, so each drawing step sets what it needs before using it.
     */
    Paint  headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 

    // Control IDs action constants
    public static final int DASHBOARD_ID = 8;
    public static final int APP_EXIT_ID  = 13;
    private static final int EXIT_BUTTON_ID = -2;

    /**
     * Like the constants around them, these ids are only values handed to setMenuItem and echoed
     * back as actionCode through OnMenuListener.onAction; this view attaches no behaviour to them.
     */
    public static final int HUD_ID = 5;
    public static final int COMM_ID = 10;
    
    public static final int MAX_SPEED_ID = 4;
    public static final int SOUND_ID     = 3;
    public static final int SET_UNITS = 6;
    public static final int SPEED_EDGE_ID = 7;
    public static final int SET_UNITS_1_ID = 1;
    public static final int SET_UNITS_2_ID = 2;

    public static final int PROFILES_ID  = 11;
    public static final int RACING_ID    = 12;
    public static final int NAVI_ID      = 9;
    
    // some UI parameters
    protected float onePix = 1f;
    protected float mTextSize = 0;
    /**
     * Base colour for cell glow and labels; set first by initGraphics, then overwritten by the
     * PREF_BASE_UI_COLOR preference in onUpdatePreferences.
     */
    protected int clrUI = UlysseConstants.DEF_UI_COLOR;
    /**
     * Derived in onUpdatePreferences as clrUI with half its HSV value.
     */
    protected int clrNonactiveCell = UlysseConstants.DEF_UI_COLOR;
    protected int clrUnit = UlysseConstants.DEF_UI_COLOR; 
    protected int clrText = UlysseConstants.DEF_UI_COLOR; 
    protected int clrTitle = UlysseConstants.DEF_UI_COLOR;

    /**
     * Highlight colours picked by a cell's color code in getCellColor; clrApps equals clrUI, while
     * clrNavi and clrComm come from the Kuler palette built on clrUI.
     */
    protected int clrApps, clrNavi, clrComm;
    protected Kuler kuler = new Kuler();
    protected String strBack = "BACK";
    /**
     * Pixel distance a finger must move from the down point before the pending long press is
     * cancelled; the constructor sets it to twice the scaled scroll bar size.
     */
    protected int moveSlope = 1;
    
    private boolean soundAllowed = true;
    
    // used to draw cell glow
    private HexGlow circle = null; 
    /**
     * Last sizes seen by onMeasure; below 10 pixels on either axis the orientation flag keeps its
     * previous value.
     */
    private int measuredWidth = 0, measuredHeight = 0;
    /**
     * True when the view is at least as wide as it is tall; updateGrid receives the inverse.
     */
    private boolean useVerticalHex = false;

    // define CELL arrangement in MENU GRID
    private final MenuCell[] menu;

    /**
     * bigRadius is both the grid spacing unit and the hit-test radius; touchRadius, slightly
     * larger, sizes the TouchButton highlight. calcPlacement derives both from cellRadius.
     */
    private double bigRadius = 0, touchRadius = 0;
    private float cellRadius = 0;
    
    /**
     * Origin passed to init; getItemX/getItemY place newly created cells around it.
     */
    private int mOriginX = 0;
    private int mOriginY = 0;
    
    /**
     * Per-slot offsets in units of bigRadius, grouped by the trailing ring comments, with slot 0
     * at the centre. Both tables hold 37 entries. Example: slot 8 is (-1.5, 1), so with bigRadius
     * 93 and origin (500, 400) its centre is (360, 493).
     */
    private double[] posCoeffX = new double[] {0, // 0
			   -1, -0.5, 0.5, // 1
			   1, 0.5, -0.5, // 2
			   -2, -1.5, -1, 0, 1, 1.5, 2, // 3
			   1.5, 1, 0, -1, -1.5,  // 4
			   -3, -2.5, -2, -1.5, -0.5, 0.5, 1.5, 2, 2.5, // 5
			   3, 2.5, 2, 1.5, 0.5, -0.5, -1.5, -2, -2.5}; // 6
    /**
     * Matching Y offsets; in screen coordinates positive values move a cell downward.
     */
    private double[] posCoeffY = new double[] {0, // 0  
    	                   0, 1, 1, // 1 
    	                   0, -1, -1, // 2
    	                   0, 1, 2, 2, 2, 1, 0, // 3
    	                   -1, -2, -2, -2, -1, // 4
    	                   0, 1, 2, 3, 3, 3, 3, 2, 1, // 5
    	                   0, -1, -2, -3, -3, -3, -3, -2, -1}; // 6
    /**
     * Origin set by setOrigin and returned by getOriginX/getOriginY; kept separately from
     * mOriginX/mOriginY.
     */
    private int orgX = 0;
    private int orgY = 0;
   
    private boolean backReady = false;
    
    private AtomicBoolean makeBack = new AtomicBoolean(false);
    private Bitmap fakeBack = null;
    
    /**
     * Field initialisers run before the constructor body, while onePix is still 1, so the
     * constructor recomputes this value once the real pixel size is known.
     */
    float mInDistance = 5 * onePix;
    float mOffset = 0f;
    
    /**
     * Shared by all instances; each constructor overwrites it with the system long-press timeout.
     */
    public static int LONG_PRESS_TIMEOUT;
    
    private Paint bitmapPaint = new Paint();
    
    /**
     * Slot of the cell currently highlighted; moves compare against it so the same highlight is
     * not rebuilt.
     */
    private int currTouchI = 0;
    /**
     * Touch point used by the click and long-click hit tests; set on down and on up but not on
     * move, so moves are measured against the down point.
     */
    private float touchX = 0f, touchY = 0f;
    
    /**
     * Created on the constructing thread, so doLongClick runs on that thread's looper.
     */
    private Handler mLongClickHandler = new Handler();
    
    /**
     * Set once the delayed long press has run, so the following up event does not also dispatch a
     * plain click; cleared on every down.
     */
    private boolean longClickFired = false;
    
    /**
     * Posted on a down that hits a cell and removed on up or on a move past moveSlope; if it runs,
     * it dispatches a long click at the stored down point.
     */
    private Runnable doLongClick = new Runnable() {
    	public void run()
    	{
    		longClickFired = true;
    		onActionUpOrLongClick(true);
    	}
    };

    protected Animation animShow, animHide;
    protected int mSpeedUnits = 1;
    /**
     * nRadius sizes the slot array as (nRadius-1)*18, so 3 gives 36 slots and 1 gives none. The
     * cellRadius, xCenter and yCenter arguments are not stored here, so init must run before cells
     * get positions or glow.
     */
    public HcMenu(Context context, int nRadius, int cellRadius, int xCenter, int yCenter) {
        super(context);
        mContext = context;

        // turn off the HW accel for this View
        ApiFeatures.getInstance().getOsAdapter().setViewLayerType(this, 1); // LAYER_TYPE_SOFTWARE = 1;

        // some system parameters        
        Resources r = getResources();
        onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
        // Must be set before initGraphics, which copies it into headerPaint's text size.
        mTextSize = 18 * onePix;
        mOffset = 1 + onePix;
        mInDistance = 5 * onePix;
 
        menu = new MenuCell[(nRadius-1)*3*6];

        // init some other parts
        initGraphics(r);
 
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(Color.argb(192, 0, 0, 0));
        
        ViewConfiguration vc = ViewConfiguration.get(context);
        moveSlope = vc.getScaledScrollBarSize() * 2;
        LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
        
        animShow = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        animShow.setDuration(200);
        // The fill flags keep the faded alpha after the animation ends; onAnimationEnd then clears
        // the animation and, after a hide, makes the view invisible.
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
        
        // Reads colours and switches from the current profile, overriding the resource colours
        // initGraphics has just set.
        onUpdatePreferences();
    }

    /**
     * Loads resource colours, the back label and headerPaint's font, size and centred alignment.
     * It runs from the constructor, so an override in a subclass executes before that subclass's
     * own fields are initialised.
     */
    protected void initGraphics(Resources r) {
    	clrUnit = r.getColor(R.color.unit_color);
    	clrUI = r.getColor(R.color.unit_color);
    	clrText = r.getColor(R.color.text_color);
    	clrTitle = clrUI;

        mFace = Typeface.create("sans", Typeface.NORMAL);
    	headerPaint.setTypeface(mFace);
    	headerPaint.setStyle(Paint.Style.FILL);
    	headerPaint.setTextSize(mTextSize);
    	headerPaint.setColor(Color.GRAY);
        headerPaint.setTextAlign(Paint.Align.CENTER);
        headerPaint.setTextScaleX(0.85f);
        
        strBack = r.getString(R.string.back_menu);
    }


    protected Typeface mFace;

    // receive real dimensions 
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
		// optimize render via switching orientation
    	measuredWidth  = MeasureSpec.getSize(widthMeasureSpec);
    	measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
    	
        if ((measuredWidth < 10) || (measuredHeight < 10))
        	return;
        
        if ( measuredWidth >= measuredHeight)
        	useVerticalHex = true;
    	else
    		useVerticalHex = false;
    	
    	// Passes true when height exceeds width; updateGrid does nothing in this class, so the
    	// call acts only as a hook for subclasses.
    	updateGrid(!useVerticalHex);
    }
    
    /**
     * Must run before drawing or touching gives results: it sets the radii through calcPlacement,
     * builds the HexGlow used for cell glow and positions every cell already added.
     */
    public void init(float cellRadius, int originX, int originY) {
        this.cellRadius = cellRadius;
        this.mOriginX = originX;
        this.mOriginY = originY;
        
        circle = new HexGlow((int) cellRadius, (int) (cellRadius*0.3), false, Bitmap.Config.ARGB_8888, false, true, (int) (cellRadius*0.16));
        
        calcPlacement(cellRadius, originX, originY);
        Log.d(HcMenu.TAG, "init HexMenu");
    }
    
    /**
     * Recomputes centres only for filled slots that lie within both the array and the coefficient
     * tables; empty slots stay null and get their position when setMenuItem creates them.
     */
    private void calcPlacement(float cellRadius, int originX, int originY) {
    	
    	bigRadius = cellRadius * 0.93;
    	// Example: cellRadius 100 gives bigRadius 93 for spacing and hits, and touchRadius 105 for
    	// the highlight.
    	touchRadius = cellRadius * 1.05;
    	
    	double xStep = 2 * bigRadius * Math.sin(Math.toRadians(30));
    	double yStep = 2 * bigRadius * Math.cos(Math.toRadians(30));
    	
    	// Slots not yet filled with setMenuItem are skipped.
    	for (int i = 0; i < menu.length && i < posCoeffX.length; i++) {
    		if (menu[i] == null) continue;
    		menu[i].cx = (int) (originX +  bigRadius*posCoeffX[i]);
    		menu[i].cy = (int) (originY + bigRadius*posCoeffY[i]);
    	}
    }
    
    /**
     * For slots past the coefficient table it returns 0 rather than an origin-relative value,
     * which puts such cells at the view's left edge.
     */
    private int getItemX(int index) {
    	return index < posCoeffX.length ? (int) (mOriginX + bigRadius*posCoeffX[index]) : 0;
    }
    
    private int getItemY(int index) {
    	return index < posCoeffY.length ? (int) (mOriginY +  bigRadius*posCoeffY[index]) : 0;
    }
    
    /**
     * Set center origin for grid
     * @param touchX new touch X origin
     * @param touchY new touch Y origin
     */
    public void setOrigin(int touchX, int touchY) {

		// Re-centres every existing cell on the new point. mOriginX/mOriginY stay unchanged, so
		// cells that setMenuItem creates later start around the init origin until calcPlacement
		// runs again.
		orgX = touchX;
		orgY = touchY;
		calcPlacement(cellRadius, orgX, orgY);
	}

    public int getOriginX() {
    	return orgX;
    }
    
    public int getOriginY() {
    	return orgY;
    }
    
    /**
     * Dims the whole view with half-transparent black, draws the optional background, then draws
     * every cell whose id is not -1 in slot order. Cells are always drawn in clrUI; their color
     * code only affects the touch highlight.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	// draw a translucent background
    	headerPaint.setColor(Color.argb(128, 0, 0, 0));
    	canvas.drawRect(0, 0, (float)getMeasuredWidth(), (float)getMeasuredHeight(), headerPaint);
		
    	// draw predefined background bitmap
    	if (background != null)
    	{
			canvas.drawBitmap(background, 0, 0, null);
    	}
    	
    	// draw each cell
        for (int i = 0; i < menu.length; i++) {
            if ((menu[i] != null) && (menu[i].id != -1)) {
            	drawCell(canvas, menu[i].id, menu[i].cx, menu[i].cy, clrUI, menu[i].text, menu[i].title, menu[i].icon);
            }
        }
    }

    /**
     * Maps a MenuCell color code to the current palette; unknown codes, and UI_COLOR, fall back to
     * clrUI.
     */
    private int getCellColor(int type) {
    	int color = clrUI;
    	switch (type){
    	case MenuCell.TOOL_COLOR:
    		color = clrApps;
    		break;
    		
    	case MenuCell.COMM_COLOR:
    		color = clrComm;
    		break;
    		
    	case MenuCell.NAVI_COLOR:
    		color = clrNavi;
    		break;
    		
    	case MenuCell.EXIT_COLOR:
    		color = clrExit;
    		break;

    	default:
    		color = clrUI;
    	}
    	return color;
    	
    }
    
    protected int clrExit = Color.RED;
    /**
     * Draws the glow, then either the icon with its caption or up to two lines of text centred on
     * (cx, cy).
     */
    protected void drawCell(Canvas canvas, int id, int cx, int cy, int currColor, String text, String title, Bitmap icon) {
        if (id != -1) {

            // The glow is skipped when init has not built it yet, or on API 14 and later when the
            // view is hardware accelerated.
            if (circle != null && !(ANDROID_API_LEVEL >= 14 && ApiFeatures.getInstance().getOsAdapter().isHardwareAccelerated(this)) )
            	circle.draw(canvas, cx, cy, currColor, true, Color.BLACK , (int) (15*onePix));

        	if (icon != null) {
        		drawIcon(canvas, 2f*cellRadius, 2f*cellRadius, cx, cy, icon, text);
        	} else {
    	    	headerPaint.setColor(clrUI);
    	        
    	        // With both strings present, text sits below the centre and title above it in
    	        // clrTitle.
    	        if ((title != null) && (text != null)) {
    	        	canvas.drawText(text, cx, cy + mTextSize, headerPaint);
    	        	headerPaint.setColor(clrTitle);
    	        	canvas.drawText(title, cx, cy - mTextSize/3, headerPaint);
    	        
    	        } else {
        	        // Otherwise a non-empty title replaces text and is drawn in clrText; when
        	        // title is null or empty, text must be non-null.
        	        String text4draw = text;
        	        int index = 0;
        	        if ((text != null)&&(text.length() > 0)) {
        	        	index = text.length()-1;
        	        }
    	        
        	        if ((title != null)&&(title.length() > 0)) {
        	        	headerPaint.setColor(clrText);
        	        	text4draw = title;
        	        }
        	        
    	        	// Searching from index 1 splits the label at its first line break after the
    	        	// first character, so a label with a break after "Max" draws "Max" above the
    	        	// centre and the rest below.
    	        	int pos = text4draw.indexOf('\n', 1);
    	        	if (pos == -1)
    	        		canvas.drawText(text4draw, cx, cy + mTextSize/2, headerPaint);
    	        	else {
    	        		canvas.drawText(text4draw, 0, pos, cx, cy - mTextSize/3, headerPaint);
    	        		canvas.drawText(text4draw, pos+1, text4draw.length(), cx, cy + mTextSize, headerPaint);
    	        	}
    	        }
        	}
        }
    }

    /**
     * Centres the icon in the cell, enlarging small ones, then draws text as a caption near the
     * cell's top, first as a black shadow pass and then as a clrText pass; text must be non-null.
     */
    protected void drawIcon(Canvas canvas, float cellHeight, float cellWidth, int cx, int cy, Bitmap icon, String text) {
    	// A null icon is replaced by the generic shortcut drawable, rebuilt on every call.
    	if (icon == null) icon = IconUtils.makeIcon(getResources().getDrawable(R.drawable.app_shortcut), mContext);
        
    	int iconWidth = icon.getWidth();
        int iconHeight = icon.getHeight();
        
        float bitmapY = cy - iconHeight/2;

        float iconDim = Math.min(cellWidth, cellHeight)*0.65f;
        
        // Only icons whose larger side is well below the target are enlarged. With cellRadius 100
        // the cell is 200 and iconDim is 130, so a 48-pixel icon (72 < 130) becomes 130 by 130,
        // while a 96-pixel one (144) is drawn at native size. Width and height scale separately,
        // so non-square icons end up square.
        if ( Math.max(iconWidth, iconHeight)*1.5 < iconDim )
        {
	        int newWidth = (int) iconDim;
	        int newHeight = (int) iconDim;
	        
	        // calculate the scale
	        float scaleWidth = ((float) newWidth) / iconWidth;
	        float scaleHeight = ((float) newHeight) / iconHeight;
	        
	        // create a matrix for the manipulation
	        Matrix matrix = new Matrix();
	        // resize the bit map
	        matrix.postScale(scaleWidth, scaleHeight);
	
	        // A new scaled bitmap is created every time this cell is drawn.
	        Bitmap resizedBitmap = Bitmap.createBitmap(icon, 0, 0, 
	                          iconWidth, iconHeight, matrix, true);
	        bitmapY = cy - newHeight/2;
	        
	        canvas.drawBitmap(resizedBitmap, cx - newWidth/2, bitmapY, bitmapPaint);
        } else {
        	canvas.drawBitmap(icon, cx - iconWidth/2, cy - iconHeight/2, null);
        }
        
        float textX = cx;
        float textY = cy - cellHeight/2 + mTextSize;

        float[] params = new float[text.length()];
        headerPaint.getTextWidths(text, params);
        
        int i;
        float wide = 0f;
        // Stops at the first character whose running width exceeds the cell width minus both
        // margins; i then indexes that character, or equals the length when the whole text fits.
        for (i = 0; i < params.length; i++) {
        	wide += params[i];
        	if (wide > cellWidth - 2 * mInDistance) break;
        }
        // cut too long text
        if (i > 0 && i < params.length) {
        	// Keeps the first i-1 characters and appends two dots; for example, an overflow at
        	// character 10 keeps 9 characters plus "..".
        	text = text.substring(0, i-1);
        	text = text.concat("..");
        }
        // draw TEXT with outer shadow for contrast
        headerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Stroke-and-fill with a blurred black shadow outlines the caption for contrast against
        // the icon; afterwards the shadow is cleared and the style reset to FILL, because drawCell
        // and onDraw reuse headerPaint.
        headerPaint.setColor(Color.BLACK);
        headerPaint.setShadowLayer(4*onePix, 0, 0, Color.BLACK);
        canvas.drawText(text, textX, textY, headerPaint);
        
        headerPaint.setShadowLayer(0, 0, 0, Color.BLACK);

        
        // and now draw real TEXT (no shadow)
        headerPaint.setStyle(Paint.Style.FILL);
    	headerPaint.setColor(clrText);
        canvas.drawText(text, textX, textY, headerPaint);
    }

    private static String TAG = "HcMenu";
	/**
	 * Parsed from the string SDK field when the class loads.
	 */
	static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);
	private OnMenuListener mActionListener;
    
    /**
     * actionCode carries the cell id, arg1 is 0 for a tap or 1 for a long press, and arg2 is 0.
     */
    public static interface OnMenuListener {
    	public abstract boolean onAction(HcMenu sender, int actionCode, int arg1, int arg2);
    }

    public void setOnActionListener(OnMenuListener l) {
        mActionListener = l;
    }

    public boolean dispatchOnActionEvent(int actionCode, int arg1, int arg2) {
        // With no listener set, the event counts as handled.
        return mActionListener != null ? mActionListener.onAction(this, actionCode, arg1, arg2) : true;
    }

    /**
     * Distance from cell n's centre to the stored touch point; used by the click and long-click
     * searches.
     */
    private double getDistance(int n) {
    	double xx = (double)(menu[n].cx - touchX);
    	double yy = (double)(menu[n].cy - touchY);
    	return Math.sqrt(xx*xx + yy*yy);
    }
    
    private double getDistance(int i, float x, float y) {
    	double xx = (double)(menu[i].cx - x);
    	double yy = (double)(menu[i].cy - y);
    	return Math.sqrt(xx*xx + yy*yy);
    }
    
    /**
     * Every dispatched tap or long press also fades the menu out, whatever the listener returns.
     */
    protected void processClick(int id) {
    	dispatchOnActionEvent(id, 0, 0);
    	hide();
    }

    protected void processLongClick(int id) {
    	dispatchOnActionEvent(id, 1, 0);
    	hide();
    }

    /**
     * Dispatches the first active cell in slot order whose centre lies within bigRadius of the
     * stored touch point; a point outside every cell does nothing and leaves the menu showing.
     */
    protected void onClickDetected() {
        for (int i = 0; i < menu.length; i++) {
            if ((menu[i] != null) && (menu[i].id != -1)) {
            	double distance = getDistance(i);
            	
            	if (bigRadius > distance) {
            		processClick(menu[i].id);
            		return;
            	}
            }
        }    	
    }
    
    /**
     * Hit-tests the event's own coordinates. On down it highlights the hit cell in TouchButton
     * slot 0 with haptic feedback; on move it rebuilds the highlight only when the finger reaches
     * a different cell. It returns true only for a hit on a down or move, and on down that result
     * arms the long press.
     */
    protected boolean onTouchDetected(MotionEvent event) {
    	
    	float X = event.getX();
    	float Y = event.getY();
    	
        for (int i = 0; i < menu.length; i++) {
            if ((menu[i] != null) && (menu[i].id != -1)) {
            	double distance = getDistance(i, X, Y);
            	
            	if (bigRadius > distance) {
            		if (event.getAction() == MotionEvent.ACTION_DOWN) {
            			if (isTouchFeedback)
            				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	            		currTouchI = i;
	            		TouchButton.get().addTouchButton(0, menu[i].cx, menu[i].cy, (float)touchRadius, null, (menu[i].title == null) ? menu[i].text : menu[i].title, TouchButton.TYPE_HEX_VERTICAL, getCellColor(menu[i].color), false, 0.5f);
            			
            			return true;
            		} else
            		if (event.getAction() == MotionEvent.ACTION_MOVE) {
	            		if (i != currTouchI) {
                			if (isTouchFeedback)
                				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	            			TouchButton.get().destroyTouchButton(0);
		            		currTouchI = i;
		            		TouchButton.get().addTouchButton(0, menu[i].cx, menu[i].cy, (float)touchRadius, null, (menu[i].title == null) ? menu[i].text : menu[i].title, TouchButton.TYPE_HEX_VERTICAL, getCellColor(menu[i].color),  false, 0.5f);
	            		}
            			return true;
            		}
            	}

            }
        }
        return false;
    }
    
    protected void onLongClickDetected() {
        for (int i = 0; i < menu.length; i++) {
            if ((menu[i] != null) && (menu[i].id != -1)) {
            	double distance = getDistance(i);
            	if (bigRadius > distance) {
            		processLongClick(menu[i].id);
            		return;
            	}
            }
        }    	
    }
    
    protected boolean isTouchFeedback = true;

	/**
	 * Consumes down, move and up, and returns false for any other action.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        
        final int action = event.getAction();
        boolean CONSUMED = false;
        switch(action)
        {
        case MotionEvent.ACTION_UP:
        	// cancel long action
        	mLongClickHandler.removeCallbacks(doLongClick);
        	touchX = event.getX();
        	touchY = event.getY();
        	TouchButton.get().destroyTouchButton(0);
        	// Release first cancels any pending long press, so it cannot fire afterwards; if a
        	// long press has already fired, it has dispatched and hidden the menu, so no plain
        	// click follows. The click uses the release point just stored.
        	if (!longClickFired)
        		onActionUpOrLongClick(false);
        	onTouchDetected(event);
        	
        	CONSUMED = true;
          	break;
          	
        case MotionEvent.ACTION_DOWN:
        	longClickFired = false;
        	touchX = event.getX();
        	touchY = event.getY();
        	CONSUMED = true;
        	// Only a down on a cell arms the long press; a down on empty space arms nothing.
        	if (onTouchDetected(event)) {
        		// start long action, if touched
        		mLongClickHandler.removeCallbacks(doLongClick);
        		mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
        	}
        	break;
        	
        case MotionEvent.ACTION_MOVE:
            CONSUMED = true;
            // Measured from the down point, so jitter within moveSlope keeps the long press armed
            // and the highlight unchanged; moving off every cell removes the highlight.
            if ((Math.abs(touchX - event.getX()) > moveSlope) || (Math.abs(touchY - event.getY()) > moveSlope)) {
                // cancel long action
            	mLongClickHandler.removeCallbacks(doLongClick);

            	if (!onTouchDetected(event)) {
            		TouchButton.get().destroyTouchButton(0);
            	}
            }
            break;
        }

        return CONSUMED;
	}
	
	/**
	 * Synchronized so that, on this view, the long-press runnable and touch handling never run a
	 * hit test and dispatch at the same time.
	 */
	synchronized private void onActionUpOrLongClick(boolean islong) {
		if (islong)
			onLongClickDetected();
		else
			onClickDetected();
	}
	
	public void show() {
		// Re-reads preferences so colour or feedback changes made while hidden take effect before
		// the fade-in.
		onUpdatePreferences();
		startAnimation(animShow);
	}
	
	public void hide() {
		// The touch highlight goes away at once; the view itself becomes invisible only when the
		// fade-out ends.
		startAnimation(animHide);
		TouchButton.get().destroyTouchButton(0);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the hide animation changes visibility; show never sets it, so the view keeps
		// whatever visibility its caller gave it.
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
	
	private boolean isSpeedEdge = true;
	
	public void onUpdatePreferences () {
		
		// A null preference set leaves every current value unchanged.
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			isTouchFeedback = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
			soundAllowed = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			isSpeedEdge = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
			clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
			
	    	clrTitle = clrUI;
	        // Halving the HSV value gives a darker shade of the same hue, so a value of 0.8
	        // becomes 0.4; the entry is then restored so hsvCurr still holds clrUI's HSV.
	        Color.colorToHSV(clrUI, hsvCurr);
	        final float oldV = hsvCurr[2];
	        hsvCurr[2] *= 0.5;
	        clrNonactiveCell = Color.HSVToColor(hsvCurr);
	        hsvCurr[2] = oldV;
	        
	        
	        // update kuler palette
	        kuler.setBase(clrUI);
	        clrApps = clrUI;
	        clrNavi = kuler.clrAdd1;
	        clrComm = kuler.clrAdd2;

	        // Stored as a string preference, so a non-numeric value throws NumberFormatException
	        // here.
	        mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
		}
	}
	
	/**
	 * Scratch HSV buffer reused by onUpdatePreferences.
	 */
	float[] hsvCurr = new float[] {0, 0, 0};
	
	public void updateGrid(boolean vertical) {
    	// no grid to update
	}

	/**
	 * Marks every cell inactive with id -1, which hides it from drawing and hit tests while
	 * keeping its object and position for reuse by setMenuItem.
	 */
	public void reset() {
		for (int i = 0; i < menu.length; i++) {
    		if (menu[i] != null)
    			menu[i].id = -1;
    	}
	}

	/**
	 * Indices at or past the slot count are ignored; a reused cell keeps its position but loses
	 * any icon.
	 */
	public void setMenuItem(int index, String title, String text, int id, int color) {
		if (index < menu.length) {
    		if (menu[index] == null)
    			menu[index] = new MenuCell(title, text, id, getItemX(index), getItemY(index), color);
    		else
    			menu[index].update(title, text, id, color);
		}
	}
	
	/**
	 * Like the text variant, but also attaches bitmap, which switches drawCell to the icon path.
	 */
	public void setMenuItem(int index, String title, String text, int id, int color, Bitmap bitmap) {
		if (index < menu.length) {
    		if (menu[index] == null)
    			menu[index] = new MenuCell(title, text, id, getItemX(index), getItemY(index), 0);
    		menu[index].update(title, text, id, color, bitmap);
		}
	}
    
    /**
     * Content and centre of one slot; id -1 marks the cell inactive, and color holds one of the
     * code constants below, which getCellColor resolves.
     */
    private class MenuCell {
    	public String title = null, text = null;
    	public int id = -1;
    	public int cx = 0, cy = 0;
    	public boolean framed = false;
    	public int color = 0;
    	public static final int UI_COLOR = 0;
    	public static final int TOOL_COLOR = 1;
    	public static final int COMM_COLOR = 2; 
    	public static final int NAVI_COLOR = 3; 
    	public static final int EXIT_COLOR = 4; 

    	public Bitmap icon = null;

    	public MenuCell(String title, String text, int id, int x, int y, int color) {
    		this.title = title;
    		this.text = text;
    		this.id = id;
    		this.cx = x;
    		this.cy = y;
    		this.color = color;
    		this.icon = null;
    		
    		framed = false;
    	}
    	
    	public void set(String title, String text, int id, int x, int y, int color) {
    		this.title = title;
    		this.text = text;
    		this.id = id;
    		this.cx = x;
    		this.cy = y;
    		this.color = color;
    		this.icon = null;  
    		
    		framed = false;
    	}
    	
    	public void update(String title, String text, int id, int color) {
    		this.title = title;
    		this.text = text;
    		this.id = id;
    		this.color = color;
    		this.icon = null;  
    		
    		framed = false;
    	}

    	public void update(String title, String text, int id, int color, Bitmap img) {
    		this.title = title;
    		this.text = text;
    		this.id = id;
    		this.color = color;
    		this.icon = img;  
    		
    		framed = false;
    	}
    }
    
    // link with some application modules
    private ICommandSink mSink = null;
    
    /**
     * Only stored here and returned by getCommandSink.
     */
    public void setCommandSink(ICommandSink sink) {
    	mSink = sink;
    }
    public ICommandSink getCommandSink() {
    	return mSink;
    }
    

}
