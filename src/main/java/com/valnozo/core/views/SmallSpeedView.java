/*
 * Draws a small round speedometer: a border ring, a glow circle from CircleGlowPro tinted with the
 * current color, a thin white ring and the speed digits at the centre. The host places and sizes
 * it with setPos and setSize. setSize must run with positive sizes before the first draw, because
 * it creates the glow circle and sets the paints' colors and fonts. setSpeed stores the value and,
 * when the color differs, starts an animation on the view's Handler that moves the ring color
 * halfway toward the target every 100 ms. onUpdatePreferences reads the speed-units preference
 * into strSpeedUnits.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class SmallSpeedView extends View {

	Paint ringPaint, textPaint, speedPaint;

	// scaling factor
	float onePix = 1.0f;
	// black border width (scaled by onePix)
	float blackBorder = 6.0f;

	Typeface mTextFace = null;
	Typeface mSpeedFace = null;

	// speed digits size
	protected float fontSpeedSize = 23.0f;

	// 'km/h' text size
	protected float fontUnitSize = 23.0f;

	int speedTextSize = 23;

	// speed digits scale for three-digit values
	protected float speedScale100 = 0.87f;

	// stroke width for round rings
	protected int strokeWidth = 1;

	// variables for animation
	private static long animPeriod = 100;

	// graphical attributes for different element colors
	// scale numbers and marks
	protected int clrCurrSpeed;
	protected int clrMaxSpeed;
	protected int clrTotalSpeed;
	protected int clrSpeedEdge;
	protected int clrSpeedRingNorm;
	protected int clrSpeedRingAlarm;
	protected int clrSpeedRingEdge;
	protected int clrSpeedUnits;

	// speedometer background black disk alpha channel
	protected int alphaBackground = 255;

	// speedometer background color
	protected int clrBackground = Color.BLACK;

	// base UI color to calculate various track colors
	protected int clrUI = UlysseConstants.DEF_UI_COLOR;

	// current colors
	private int currColor = 0;
	// target colors
	private int trgColor = 0;

	// HSV model values
	// current
	float[] hsvCurr = new float[3];
	// target
	float[] hsvTrg = new float[3];

	/**
	 * Set while doColorChange is scheduled. beginColorChange uses getAndSet, so a new chain is
	 * posted only when none is running.
	 */
	private AtomicBoolean animationRuns = new AtomicBoolean(false);

	// handler for scale color changing
	private Handler mColorHandler = new Handler();

	//circles for backlight
	CircleGlowPro circle=null;

	private boolean proVersion = false;

	/**
	 * Main Handler to operate Color Animation for the scale
	 */
	private Runnable doColorChange = new Runnable() {
		public void run() {

			// The animation stops once RGB matches the target or the view is paused. A paused
			// animation restarts on the next setSpeed whose color differs from currColor.
			if(!isSameColors(currColor, trgColor) && !onPause){

				// changing current color towards target color
				hsvCurr[0] = hsvCurr[0] + (hsvTrg[0] - hsvCurr[0])/2.0f;
				hsvCurr[1] = hsvCurr[1] + (hsvTrg[1] - hsvCurr[1])/2.0f;
				hsvCurr[2] = hsvCurr[2] + (hsvTrg[2] - hsvCurr[2])/2.0f;

				currColor = Color.HSVToColor(hsvCurr);

				if(isSameColors(currColor, trgColor)){
					mColorHandler.removeCallbacks(this);
					animationRuns.set(false);
				} else {
					mColorHandler.postDelayed(this, animPeriod);
				}
			} else {
				synchronized (animationRuns){
					mColorHandler.removeCallbacks(this);
					animationRuns.set(false);
				}
			}

			// Invalidating on every tick, including the stopping one, makes sure the final color
			// is drawn.
			invalidate();
		}
	};

	private int cx = 0;
	private int cy = 0;
	private int toolWidth = 0;
	private int toolHeight = 0;

	private int measuredWidth = 0;
	private int measuredHeight = 0;

	public boolean onPause = false;

	Context mContext = null;

	public SmallSpeedView(Context context) {
		super(context);
		mContext = context;

		proVersion = Utils.isPro(mContext, "speedometerpro");

		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(48); // default speed digit size

		speedPaint =  new Paint(Paint.ANTI_ALIAS_FLAG);

		Resources r = context.getResources();

		onePix = r.getDimension(R.dimen.one_pixel);

	}

	int speed = 0;
	
	public void setSpeed(int sp, int clr){
		speed = sp;
		if(!isSameColors(currColor, clr)){
			setScaleColor(clr);
		}
		invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas) {

		ringPaint.setColor(clrBackground);
		ringPaint.setAlpha(alphaBackground);

		ringPaint.setStrokeWidth(blackBorder*onePix);

		// ringPaint is in STROKE style after initGraphics, so this draws a border ring whose outer
		// edge touches the radius. With size 200×160 and onePix 1, the radius is 80, the circle is
		// at 77 and the stroke spans 74 to 80.
		int radius = Math.min(toolWidth/2, toolHeight/2);
		canvas.drawCircle(cx, cy, radius - ringPaint.getStrokeWidth()/2, ringPaint);

		circle.draw(canvas, cx, cy, currColor, 196);

		ringPaint.setStrokeWidth(1*onePix);
		ringPaint.setColor(Color.WHITE);
		// The thin white ring lies on the middle of the border ring, at 77 in the example above.
		canvas.drawCircle(cx, cy, radius - blackBorder*onePix/2, ringPaint);

		float nTextSize = fontSpeedSize;
		 // Three-digit speeds shrink by speedScale100, so 62.4 becomes about 54.3. Lowering the
		 // baseline by a third of the size centres the digits vertically.
		 if (speed >= 100) {
			nTextSize = nTextSize * speedScale100;
		}
		speedPaint.setTextSize(nTextSize);
		canvas.drawText(String.valueOf(speed), cx, cy+nTextSize/3, speedPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		MeasureSpec.getSize(widthMeasureSpec);

		MeasureSpec.getSize(heightMeasureSpec);
	}

	public void setSize(int w, int h){
		// w and h are multiplied by onePix, so callers pass them in R.dimen.one_pixel units rather
		// than raw pixels.
		toolWidth = (int)(w*onePix);
		toolHeight = (int)(h*onePix);

		// Zero or negative sizes build nothing and leave circle null, which onDraw needs to be
		// set.
		if(toolWidth>0 && toolHeight>0){
			// The glow radius is the half-size minus the full border, so 160 with border 6 gives
			// 74, the inner edge of the border ring.
			int radius = (int) (Math.min(toolWidth, toolHeight)/2 - blackBorder*onePix);
			
			if (circle==null){
				// The first creation uses a glow width of 15% of the smaller side (24 for 160),
				// while later rebuilds use 10% (16).
				circle = new CircleGlowPro(radius, (int) (Math.min(toolWidth, toolHeight)*0.15), false, Bitmap.Config.ARGB_8888, proVersion);
			}

			if(circle.currRadius!=radius)
				circle.createCircle(radius, (int) (Math.min(toolWidth, toolHeight)*0.10), false);

			Resources r = getResources();
			// initColors resets currColor to clrUI on every resize. A running animation then
			// continues from there toward trgColor.
			initColors(r);
			initGraphics(r);
		}
	}

	public void setPos(int x, int y){
		cx = x;
		cy = y;
	}

	protected void initColors(Resources r){

		clrCurrSpeed = Color.WHITE;
		clrMaxSpeed = Color.rgb(200, 50, 0);
		clrTotalSpeed = Color.argb(128, 220, 220, 220);
		clrSpeedEdge = Color.rgb(250, 0, 0);

		clrSpeedRingNorm = clrUI;
		clrSpeedRingEdge = Color.rgb(0, 220, 0);
		clrSpeedRingAlarm = Color.rgb(255, 50, 0);

		currColor = clrSpeedRingNorm;

	}

	protected void initGraphics(Resources r){


		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2*onePix);

		// initialize TEXT PAINT instances
		// text variable
		if(mTextFace == null) mTextFace = Typeface.create("sans", Typeface.BOLD);

		textPaint.setTypeface(mTextFace);
		// smooth text rendering
		textPaint.setSubpixelText(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// oblique effect
		textPaint.setTextSkewX(-0.1f);
		// relative speed text size (fraction of shown width/height maximum size)
		fontSpeedSize   = 0.39f*Math.min(toolWidth, toolHeight);
		textPaint.setTextSize(fontSpeedSize);

		
		// relative speed units text size (fraction of shown width/height maximum size)
		fontUnitSize = 0.05f*Math.min(toolWidth, toolHeight);


		if(mSpeedFace == null) mSpeedFace = Typeface.create("sans", Typeface.ITALIC);
		
		speedPaint.setSubpixelText(true);
		speedPaint.setColor(Color.WHITE);
		speedPaint.setTypeface(mSpeedFace);
		// onDraw replaces this size with fontSpeedSize before drawing.
		speedPaint.setTextSize(speedTextSize*onePix);
		speedPaint.setTextSkewX(-0.1f);
		speedPaint.setFakeBoldText(true);
		speedPaint.setStyle(Paint.Style.FILL);
		speedPaint.setTextAlign(Paint.Align.CENTER);


	}

	/**
	 * Change the scale color. Start animation process
	 */
	private void setScaleColor(int color){
		trgColor = color;
		Color.colorToHSV(trgColor, hsvTrg);
		beginColorChange();
	}

	/**
	 * Begin animation process (if it's not already running)
	 */
	private synchronized void beginColorChange(){

		// Only the caller that flips the flag from false posts the runnable. Removing pending
		// callbacks first keeps a single copy in the queue.
		if(!animationRuns.getAndSet(true)) {
			mColorHandler.removeCallbacks(doColorChange);
			mColorHandler.postDelayed(doColorChange, 0);
		}
	}

	/**
	 * Compare two colors. Return true if RGB components are equal
	 */
	private boolean isSameColors(int clr1, int clr2){
		// Alpha is ignored, so colors that differ only in transparency count as equal and start no
		// animation.
		return Color.red(clr1)   == Color.red(clr2)   &&
		Color.green(clr1) == Color.green(clr2) &&
		Color.blue(clr1)  == Color.blue(clr2);
	}

	private int mSpeedUnits = 0;
	
	String strSpeedUnits = "km/h";
	
	public void onUpdatePreferences(){

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

		if(pref == null) return;

		// The preference is stored as a string, so a non-numeric value throws
		// NumberFormatException. A missing value defaults to "1", which selects speed_units_ml,
		// and any value other than 1 or 2 selects speed_units_km.
		mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));

		switch(mSpeedUnits) {
		case 1: strSpeedUnits = getResources().getString(R.string.speed_units_ml);
		break;
		case 2: strSpeedUnits = getResources().getString(R.string.speed_units_knots);
		break;
		default: strSpeedUnits = getResources().getString(R.string.speed_units_km);
		break;
		}

	}
}
