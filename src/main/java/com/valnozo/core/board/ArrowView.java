/*
 * Draws one board button: either an arrow outline, or a round badge for the four text types, with
 * up to two lines of text. Arrow shapes are built in fixed design units. transformArrowPath then
 * scales and centres them in the area left above the text. init, onMeasure and setType each
 * rebuild the path before transforming it. The fill is a radial gradient that createBackShader
 * rebuilds when the size changes or colorUpdated is set; updatePreferences sets that flag after
 * working out the fill and frame colours for each type. In hex mode, round badges are drawn from
 * HexGlow bitmaps instead of circles.
 */
package com.valnozo.core.board;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.HexGlow;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

public class ArrowView extends ItemView {
	// arrow types
	public static final int UP_ARROW = 0;
	public static final int DOWN_ARROW = 1;
	public static final int LEFT_ARROW = 2;
	public static final int RIGHT_ARROW = 3;
	public static final int BACK_ARROW = 4;
	public static final int TEXT_BACK_ARROW = 5;
	public static final int TEXT_COMM_ARROW = 6;
	public static final int TEXT_NAVI_ARROW = 7;
	public static final int TEXT_APP_ARROW = 8;
	/**
	 * Parsed from the string form of the SDK level; it is compared against 11 and 13 to decide hex
	 * mode.
	 */
	static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

    static final float DEFAULT_TEXT_SIZE     = 18;
    static final int   DEFAULT_ARROW_SIZE     = 64;
	static final float TEXT_PADDING_COEFF = 1.5f;
	static final int ARROW_STROKE_WIDTH = 4;
	/**
	 * Design units of the up-arrow polygon: 70 wide and 86 tall, with the head taking the top 35.
	 */
	private static final int ARROW_TOP_HEIGHT = 35;
	private static final int ARROW_TOTAL_HEIGHT = 86; 
	private static final int ARROW_TOTAL_WIDTH = 70;
	private static final float BASE_RATIO = (float) ARROW_TOTAL_WIDTH / (float) ARROW_TOTAL_HEIGHT;

	private static final int BACK_ARROW_HEIGHT = 74; 
	private static final int BACK_ARROW_WIDTH = 74;
	
	/**
	 * Design box of the circle used by the text types; its centre is (37, 37).
	 */
	private static final int TEXT_ARROW_HEIGHT = 74; 
	private static final int TEXT_ARROW_WIDTH = 74;

	// arrow display characteristics
    private Typeface mFace = null;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    /**
     * Size of one device pixel as returned by Utils.getOnePixel; stroke widths, text size and
     * insets are multiplied by it.
     */
    private float onePix = 1;

	
	
	// UI colors
	private int clrUI = UlysseConstants.DEF_UI_COLOR;
	private int clrBorder = 0xFF00FFFF; // cyan
	
	private Kuler kuler = new Kuler();
	
	// arrow type
	private Path mArrowPath = new Path();
	private int mArrowType = UP_ARROW;
	private String mText1 = "";
	private String mText2 = "";
	
	/**
	 * Target on-screen height of the arrow; transformArrowPath scales the design shape so its
	 * height equals this value.
	 */
	private int mArrowSize = DEFAULT_ARROW_SIZE;
	private int mPadding = 0;

	/**
	 * When true, round text badges are drawn with HexGlow bitmaps; the constructors and onDraw
	 * switch it off, and nothing here turns it back on.
	 */
	private boolean isHex = true;
	private int hexRadius = 0;
	private HexGlow glowVert = null;
	private HexGlow glowHor  = null;
	    
	Context mContext = null;
	
	float mTextHeight = DEFAULT_TEXT_SIZE;
	float mDeviceScale = 1.0f;
	/**
	 * Per-channel ratios filled by prepareColorCoeff.
	 */
	float[] hsvCoeff    = {0.0f, 0.0f, 0.0f}; // coefficients for border color
	float[] hsvUI = new float[] {0.0f, 0.0f, 0.0f};
	float[] hsvBorder = new float[] {0.0f, 0.0f, 0.0f};
	
    /**
     * Reusable stop arrays for the background gradient, refilled by createBackShader.
     */
    int[] colors = new int[2];
    float[] positions = new float[2];
    
    /**
     * Size the current shader was built for; together with colorUpdated, these decide whether
     * createBackShader rebuilds it.
     */
    private int shaderHeight = 0;
    private int shaderWidth = 0;
    private boolean colorUpdated = false;
    
    RadialGradient shader = null;
    
    private boolean isVertical = false;
	
	public ArrowView(Context context) {
		super(context);
		mContext = context;
		// This constructor turns hex mode off on any level above 11, without checking hardware
		// acceleration.
		if (ANDROID_API_LEVEL > 11) isHex=false;		
		prepareColorCoeff();
	}

    public ArrowView(Context context, int arrowType, String text1, String text2, int arrowSize, int padding, float deviceScale) {
    	super(context);
    	// Hex mode stays on unless the level is above 13 and the view reports hardware
    	// acceleration.
    	if (ANDROID_API_LEVEL>13 && ApiFeatures.getInstance().getOsAdapter().isHardwareAccelerated(this)) isHex = false;		
    	this.mArrowType = arrowType;
    	this.mText1 = text1;
    	this.mText2 = text2;
    	
    	this.mArrowSize = arrowSize;
    	this.mPadding = padding;
    	mContext = context;
    	mDeviceScale = deviceScale;
    	prepareColorCoeff();
    }
    
    /**
     * Stores, for each HSV channel, the cyan value divided by the default UI colour's value. It
     * uses local arrays that hide the same-named fields, so the fields hsvUI and hsvBorder keep
     * their values.
     */
    public void prepareColorCoeff() {
		float[] hsvUI = new float[] {0.0f, 0.0f, 0.0f};
		float[] hsvBorder = new float[] {0.0f, 0.0f, 0.0f};

		Color.RGBToHSV(Color.red(UlysseConstants.DEF_UI_COLOR), Color.green(UlysseConstants.DEF_UI_COLOR), Color.blue(UlysseConstants.DEF_UI_COLOR), hsvUI);
		Color.RGBToHSV(Color.red(0xFF00FFFF), Color.green(0xFF00FFFF), Color.blue(0xFF00FFFF), hsvBorder);
		
		hsvCoeff[0] = hsvBorder[0]/hsvUI[0];
		hsvCoeff[1] = hsvBorder[1]/hsvUI[1];
		hsvCoeff[2] = hsvBorder[2]/hsvUI[2];
    }
    
    public void setArrowSize(int arSize) {
    	mArrowSize = arSize;
    }
    
    @Override
    public boolean init(int width, int height) {
    	Resources r = mContext.getResources();
    	initGraphics(r);
    	
    	// The path must be rebuilt before transforming, since the transform applies to its current
    	// coordinates; transforming an already transformed path would scale it twice.
    	buildArrowPath();
    	transformArrowPath(width, height);
    	return true;
    }
    

    protected void initGraphics(Resources r) {
        onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
    	// Text height is 18 design units times onePix, so onePix 2 gives 36-pixel text.
    	mTextHeight = DEFAULT_TEXT_SIZE*onePix;
        
    	mFace = Typeface.create("sans", Typeface.NORMAL);
    	
        textPaint.setTypeface(mFace);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(mTextHeight);
        textPaint.setSubpixelText(true);
        // Condenses glyphs to 85% of their normal width.
        textPaint.setTextScaleX(0.85f);

        borderPaint.setColor(clrBorder);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        // Starts at 4 units times onePix; onDraw changes the width and colour for each of its
        // stroke passes.
        borderPaint.setStrokeWidth(ARROW_STROKE_WIDTH*onePix); 
        
        // Once createBackShader sets a shader, the gradient supplies the fill colour.
        fillPaint.setColor(clrUI);
        
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        
        if (isHex) {

    		int w = getMeasuredWidth();
    		int h = getMeasuredHeight();

    		// prevent creating of bitmaps too small
    		if (w > 10 && h > 10) {
    			// The integer halving happens before conversion, so a 101 by 60 view gives a
    			// radius of 30.
    			float cellRadius = Math.min(w, h) / 2;

    			if (hexRadius < cellRadius) {
    				// Old glow bitmaps are recycled before they are replaced.
    				if (null != glowVert)
    					glowVert.recycle();
    				// Both glows share the radius and a glow depth of 30% of it (30 and 9 in the
    				// example above); they differ in one flag, and onDraw picks between them by
    				// orientation.
    				glowVert = new HexGlow((int) cellRadius, (int) (cellRadius * 0.3), false, Bitmap.Config.ARGB_8888, false, true, (int) (onePix*2));
    				if (null != glowHor)
    					glowHor.recycle();
    				glowHor = new HexGlow((int) cellRadius, (int) (cellRadius * 0.3), false, Bitmap.Config.ARGB_8888, false, false, (int) (onePix*2));
    			}
    		}
    	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Places the arrow using the sizes offered by the specs, not the measured size.
            int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

    		buildArrowPath();
    		transformArrowPath(measuredWidth, measuredHeight);
    		Resources r = getResources();
    		// Runs after super.onMeasure, so getMeasuredWidth and getMeasuredHeight are already
    		// set when initGraphics sizes the glows.
    		initGraphics(r);
    		
    }
    
	
	protected void transformArrowPath(int w, int h) {
		
		int width = w;
		int height = h;
		
		// Text space is taken off the height: 2.5 text heights for the first line and 1.5 more for
		// the second.
		if (mText1.length() > 0) {
			height = (int) ((float) height - mTextHeight*2.5f);
		}
		
		if (mText2.length() > 0) {
			height = (int) ((float) height - TEXT_PADDING_COEFF*mTextHeight);
		}
		
		
		// resize to fit interface view size
		float scaleModifier = (float)mArrowSize / (float)getArrowHeight();
		// The scale makes the design height equal mArrowSize. An up arrow with mArrowSize 64
		// scales by 64/86, about 0.744, giving a width near 52. In a 120 by 160 view with only
		// text1 and 18-pixel text, the height becomes 115, so the shift is about (34, 25.5). Left
		// and right arrows use 70 as their height because they are rotated.
		Matrix mtx = new Matrix();
		mtx.postScale(scaleModifier, scaleModifier);
		// shift to fit interface view
		mtx.postTranslate((width - getArrowWidth()*scaleModifier)/2, (height - getArrowHeight()*scaleModifier)/2);

		// Modifies the path in place, so the path must be freshly built first.
		mArrowPath.transform(mtx);
	}
	
	
    @Override
    protected void onDraw(Canvas canvas) {
		int w = getMeasuredWidth();
    	int h = getMeasuredHeight();

    	int px = w/2;
    	int py = h/2;
    	
    	
    	// Acceleration is checked again on the actual canvas; once hex mode is off, it stays off
    	// for this view.
    	if (isHex && (ANDROID_API_LEVEL > 13) && ApiFeatures.getInstance().getOsAdapter().isHardwareAccelerated(canvas)) 
    		isHex = false;
    	
    	// paint background
    	createBackShader(w, h);
   	
       	// draw text arrow on round colored background
       	if (mArrowType == TEXT_BACK_ARROW || mArrowType == TEXT_NAVI_ARROW || mArrowType == TEXT_COMM_ARROW || mArrowType == TEXT_APP_ARROW) {   	
    		if (isHex) {
    			int clr = getCurrColor();
    			// Orientation picks the glow: vertical draws glowHor, otherwise glowVert.
    			if (isVertical) { 
    				glowHor.draw(canvas, px, py, clr, false, 0, 0);
    			} else {
    				glowVert.draw(canvas, px, py, clr, false, 0, 0);
    			}
    		} else {
        		// Keeps the ring inside the view: min(w, h)/2 minus 4 stroke units, so a 100 by 80
        		// view at onePix 1 gives 36.
        		int radius = (int) ((float) (Math.min(w, h) / 2) - ARROW_STROKE_WIDTH*onePix);
        		canvas.drawCircle(px, py, radius, fillPaint);
        		
        		// A 9-unit black stroke, then a 2-unit frame-coloured stroke over the same circle,
        		// leave a thin coloured ring with dark edges on both sides.
        		borderPaint.setColor(Color.BLACK);
        		
        		borderPaint.setStrokeWidth(9*onePix);
        		canvas.drawCircle(px, py, radius, borderPaint);
        		borderPaint.setColor(getCurrFrameColor());
        		borderPaint.setStrokeWidth(2*onePix);
        		canvas.drawCircle(px, py, radius, borderPaint);
    		}
    	} else {
        	// use gradient path filling
           	canvas.drawPath(mArrowPath, fillPaint);
        	
			// paint glowing border
			borderPaint.setColor(Color.BLACK);
			
			// Same layering for outlines: a 5-unit black stroke, then a 1-unit UI-colour line on
			// top. borderPaint keeps the last colour and width set here.
			borderPaint.setStrokeWidth(5*onePix);
			canvas.drawPath(mArrowPath, borderPaint);
			borderPaint.setColor(clrUI);
			
			borderPaint.setStrokeWidth(1*onePix);
			canvas.drawPath(mArrowPath, borderPaint);
    	}
		
		int textX = w/2;
		int textYnumeral1 = 0;
		int textYnumeral2 = 0;
    	
		// Text types put the first line at the badge centre and the second at the bottom; arrows
		// stack both lines below the shape. With 18-pixel text and h 160, the second baseline is
		// 151 and an arrow's first line sits at 124.
		if (mArrowType == TEXT_BACK_ARROW || mArrowType == TEXT_COMM_ARROW || mArrowType == TEXT_NAVI_ARROW || mArrowType == TEXT_APP_ARROW) {
			textYnumeral1 = h/2 + (int)(mTextHeight/3); // /3 for upper case characters
			textYnumeral2 = h - (int) (mTextHeight*0.5f);
		} else {
			textYnumeral1 = h - (int) (TEXT_PADDING_COEFF*mTextHeight) - (int) (mTextHeight*0.5f);
			textYnumeral2 = h - (int) (mTextHeight*0.5f);
		}

    	if (mText1.length() > 0) {
    		canvas.drawText(mText1, textX, textYnumeral1, textPaint);
    	}
    	
    	if (mText2.length() > 0) {
    		canvas.drawText(mText2, textX, textYnumeral2, textPaint);
    	}
    	
    }

    
    public int getArrowType() {
    	return mArrowType;
    }
    
    
    private void buildArrowPath() {
    	
		if (mArrowPath == null)
			mArrowPath = new Path();
		
    	// All four text types share the circle path; an unknown type leaves the previous path
    	// untouched.
    	switch(mArrowType) {
    		case UP_ARROW:
    			buildUpArrowPath();
    			break;
    		case DOWN_ARROW:
    			buildDownArrowPath();
    			break;
    		case LEFT_ARROW:
    			buildLeftArrowPath();
    			break;
    		case RIGHT_ARROW:
    			buildRightArrowPath();
    			break;
    		case BACK_ARROW:
    			buildBackArrowPath();
    			break;
    		case TEXT_BACK_ARROW:
    			buildTextArrowPath();
    			break;
    		case TEXT_COMM_ARROW:
    			buildTextArrowPath();
    			break;
    		case TEXT_NAVI_ARROW:
    			buildTextArrowPath();
    			break;
    		case TEXT_APP_ARROW:
    			buildTextArrowPath();
    			break;
    		default:
    			break;
    	}
    }
    
        
    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Haptic feedback is given on press only; the event still goes to the superclass, so
            // normal click handling continues.
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        return super.onTouchEvent(event);
    }
    
    
    private void buildTextArrowPath() {

    	mArrowPath.reset();
    	
    	// Circle of diameter 74 filling the text design box.
    	mArrowPath.addCircle(TEXT_ARROW_WIDTH/2, TEXT_ARROW_HEIGHT/2, TEXT_ARROW_WIDTH/2, Path.Direction.CW);
    	
    	mArrowPath.close();
    }
    private void buildUpArrowPath() {


    	mArrowPath.reset();
    	
    	// On an empty path, setLastPoint acts as the starting point. The head is a triangle across
    	// the full 70-unit width down to y 35; the shaft runs from x 17 to 53 down to 86.
    	mArrowPath.setLastPoint(0, ARROW_TOP_HEIGHT);
    	mArrowPath.lineTo(ARROW_TOTAL_WIDTH / 2, 0);
    	mArrowPath.lineTo(ARROW_TOTAL_WIDTH, ARROW_TOP_HEIGHT);
    	mArrowPath.lineTo(53, ARROW_TOP_HEIGHT);
    	mArrowPath.lineTo(53, ARROW_TOTAL_HEIGHT);
    	mArrowPath.lineTo(17, ARROW_TOTAL_HEIGHT);
    	mArrowPath.lineTo(17, ARROW_TOP_HEIGHT);

    	mArrowPath.close();
    }
    
    
    
    private void buildDownArrowPath() {
    	buildUpArrowPath();
		Matrix rotMtx = new Matrix();
		// Rotating about the box centre (35, 43) keeps the 70 by 86 box in place.
		rotMtx.postRotate(180f, ARROW_TOTAL_WIDTH / 2, ARROW_TOTAL_HEIGHT / 2);
		mArrowPath.transform(rotMtx);
    }
    
    private void buildLeftArrowPath() {
    	buildUpArrowPath();
		Matrix rotMtx = new Matrix();
		// A quarter turn about (35, 43) leaves the shape in an 86 by 70 box spanning x -8 to 78
		// and y 8 to 78; the (8, -8) shift moves it back to the origin.
		rotMtx.postRotate(-90f, ARROW_TOTAL_WIDTH / 2, ARROW_TOTAL_HEIGHT / 2);
		rotMtx.postTranslate((ARROW_TOTAL_HEIGHT - ARROW_TOTAL_WIDTH) / 2, (ARROW_TOTAL_WIDTH - ARROW_TOTAL_HEIGHT) / 2);
		mArrowPath.transform(rotMtx);
    }
    
    private void buildRightArrowPath() {
    	buildUpArrowPath();
		Matrix rotMtx = new Matrix();
		// Same steps as the left arrow, turned the other way.
		rotMtx.postRotate(90f, ARROW_TOTAL_WIDTH / 2, ARROW_TOTAL_HEIGHT / 2);
		rotMtx.postTranslate((ARROW_TOTAL_HEIGHT - ARROW_TOTAL_WIDTH) / 2, (ARROW_TOTAL_WIDTH - ARROW_TOTAL_HEIGHT) / 2);
		mArrowPath.transform(rotMtx);
    }
    

    private void buildBackArrowPath() {
    	
    	mArrowPath.reset();
    	
    	// Seven-point polygon in a 74 by 74 box, with the head at the top-left corner and the
    	// shaft running diagonally to the bottom-right.
    	mArrowPath.setLastPoint(0, 0);
    	mArrowPath.lineTo(50, 0);
    	mArrowPath.lineTo(38, 12);
    	mArrowPath.lineTo(BACK_ARROW_WIDTH, 48);
    	mArrowPath.lineTo(48, BACK_ARROW_HEIGHT);
    	mArrowPath.lineTo(12, 38);
    	mArrowPath.lineTo(0, 50);

    	mArrowPath.close();
    }
    
    
    private int getArrowHeight() {
    	
    	// Left and right arrows are rotated, so their height is the up arrow's width and their
    	// width its height; text types return 0.
    	switch (mArrowType) {
    		case UP_ARROW:
    		case DOWN_ARROW:
    			return ARROW_TOTAL_HEIGHT;
    		case LEFT_ARROW:
    		case RIGHT_ARROW:
    			return ARROW_TOTAL_WIDTH;
    		case BACK_ARROW:
    			return BACK_ARROW_HEIGHT;
    		default:
    			return 0;
    	}
    }
    
    
    private int getArrowWidth() {   	
    	switch (mArrowType) {
    		case UP_ARROW:
    		case DOWN_ARROW:
    			return ARROW_TOTAL_WIDTH;
    		case LEFT_ARROW:
    		case RIGHT_ARROW:
    			return ARROW_TOTAL_HEIGHT;
    		case BACK_ARROW:
    			return BACK_ARROW_WIDTH;
    		default:
    			return 0;
   	
    	}
    }
    
    /**
     * Per-type fill and frame colours set by updatePreferences; they stay 0, a fully transparent
     * colour, until it runs.
     */
    private int clrApps = 0;
    private int clrNavi = 0;
    private int clrComm = 0;
    private int clrAppsFrame = 0;
    private int clrNaviFrame = 0;
    private int clrCommFrame = 0;
    
    
    public void updatePreferences() {
    	// With no preferences available, nothing changes.
    	SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);

    	if (pref != null) {
            int newUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
            // The fill colour is the stored base colour passed through Utils.reduceColorVal with
            // 0.2.
            clrUI = Utils.reduceColorVal(newUI, 0.2f);

            // update border color
    		Color.RGBToHSV(Color.red(newUI), Color.green(newUI), Color.blue(newUI), hsvUI);

    		hsvBorder[0] = hsvUI[0]; // Hue the same
    		hsvBorder[1] = hsvUI[1] * 0.5f; // Saturation
    		hsvBorder[2] = hsvUI[2]; // Brightness
    		
    		// White frame colour, used by getCurrFrameColor for types without their own colour.
    		clrBorder = 0xFFFFFFFF;
    		
    		// App badges use the fill colour; navigation and communication badges take the two
    		// extra colours Kuler derives from it.
    		kuler.setBase(clrUI);

    		clrApps = clrUI;
    		clrNavi = kuler.clrAdd1; 
    		clrComm = kuler.clrAdd2;
    		
    		
    		
    		clrAppsFrame = getFrameColor(clrApps);
    		clrNaviFrame = getFrameColor(clrNavi); 
    		clrCommFrame = getFrameColor(clrComm);
    		
    		
    		// Makes the next createBackShader call rebuild the gradient; no redraw is requested
    		// here.
    		colorUpdated = true;
    	}
    }
    
    
    private int getFrameColor(int color) {
   		// Uses the hsvUI field as scratch space and overwrites it. A saturation of 1.0 becomes
   		// 0.8, with hue and brightness kept.
   		Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsvUI);
   		hsvUI[1] *= 0.8f; // make border less saturated
   		return Color.HSVToColor(hsvUI);    	
    }
    
    private int getCurrColor() {
    	int currColor = clrUI;
    	
    	// Back text badges and all arrows use clrUI.
    	switch (mArrowType) {
    		case TEXT_COMM_ARROW:
    			currColor = clrComm;
    			break;
    		case TEXT_APP_ARROW:
    			currColor = clrApps;
    			break;
    		case TEXT_NAVI_ARROW:
    			currColor = clrNavi;
    			break;
    	}
    	
    	return currColor;
    }
    
    private int getCurrFrameColor() {
    	// Types other than the three coloured badges get clrBorder.
    	int currColor = clrBorder;
    	
    	switch (mArrowType) {
    		case TEXT_COMM_ARROW:
    			currColor = clrCommFrame;
    			break;
    		case TEXT_APP_ARROW:
    			currColor = clrAppsFrame;
    			break;
    		case TEXT_NAVI_ARROW:
    			currColor = clrNaviFrame;
    			break;
    	}
    	
    	return currColor;
    }
    
    public void createBackShader(int width, int height) {
    	
    	// Rebuilds only when the size differs from the cached one or a colour or type change set
    	// colorUpdated.
    	if (shaderHeight != height || shaderWidth != width || colorUpdated) {
    		
    		colorUpdated = false;
    		
	    	shaderHeight = height;
	    	shaderWidth = width;
	    	
			shader = null;
			
			// Example: 100 by 80 at onePix 1 gives a 98 by 78 cell and a radius of 39 - 3 = 36.
			float cellWidth = width - onePix*2;
			float cellHeight = height - onePix*2;
			float inOff = 3f * onePix;
			float radius = (Math.min(cellWidth/2, cellHeight/2) - inOff);

			colors[0] = Color.BLACK;
			colors[1] = getCurrColor(); 
			
	        // Black fills the inner half of the radius and then blends to the type colour at the
	        // rim; CLAMP keeps the rim colour beyond it.
	        positions[0] =  0.5f;
	        positions[1] = 1.0f;

	        this.shader = new RadialGradient(width/2, height/2, radius, colors, positions, Shader.TileMode.CLAMP);
	        fillPaint.setShader(shader);
	        }
    	}

    public void setType(int type, String text) {
    	mArrowType = type;
    	mText1 = text;
    	
    	colorUpdated = true; // to paint gradient background to fit new set style
 
    	buildArrowPath();
    	// Reuses the current measured size, which is 0 by 0 before the first measure. Only the
    	// first text line is replaced.
    	transformArrowPath(getMeasuredWidth(), getMeasuredHeight());
    	invalidate();
    	
    }
    
    public void setVertical(boolean ver) {
    	// Affects only which glow hex mode draws; no redraw is requested.
    	isVertical = ver;
    }
}
