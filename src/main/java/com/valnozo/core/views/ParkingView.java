/*
 * Draws a round parking button: a black border ring, a glow circle in the UI color and a centered
 * "P". A press inside the circle opens ParkingActivity. init builds the circle from the large size
 * it is given. onMeasure rebuilds the circle whenever the measured radius changes, then recomputes
 * colors and text sizes. Night-mode dimming is applied first, then grayscale conversion when that
 * is on.
 */
package com.valnozo.core.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.core.R;
import com.valnozo.core.parking.ParkingActivity;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

public class ParkingView extends UlysseToolView  {

    private static String TAG = "ParkingView";
	
    boolean isGrayscale = false;

	private static float nightColorDim = 1.0f;
	
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	int clrUI = UlysseConstants.DEF_UI_COLOR;
	int clrDigit = UlysseConstants.DEF_DIGIT_COLOR;
	/**
	 * Reference radius for text scaling: onMeasure scales the unit, header and subvalue sizes by
	 * viewRadius / baseSize * 1.5.
	 */
	private float baseSize = 88;
	private int valueSizeBase = 24;
	private int unitSizeBase = 12;
	private int headerSizeBase = 12;
	private int subvalueSizeBase = 18;
	
	private float valueTextSize = 24.0f;
	private float unitTextSize = 12.0f;
	private float headerTextSize = 12.0f;
	private float subvalueTextSize = 12.0f;
	float onePix = 1.0f;
	
	/**
	 * Width of the black ring around the circle; the circle radius is reduced by this amount.
	 */
	float blackBorder = 7;
	CircleGlowPro circle = null;
	protected int bigWidth = 0;
	protected int bigHeight = 0;
		
	private boolean proVersion = false;

	private Typeface mFace = null;
	private int viewRadius = 0;
	public boolean onPause = false;
	int measuredWidth = 0;
	int measuredHeight = 0;
	private boolean nightMode = false;
	
	public ParkingView(Context context) {
		super(context);
		mContext = context;
      	proVersion = Utils.isPro(mContext,"speedometerpro");
	}
	
	@Override
	public boolean init(int bigW, int bigH, int smallW, int smallH) {
		bigWidth = bigW;
		bigHeight = bigH;
		
		Resources r = getResources();
		onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
		
		// The circle radius is half the smaller side minus the border, with a glow of 15% of that
		// side; for 200 by 160 that gives radius 73 and glow 24.
		circle = new CircleGlowPro((int)(Math.min(bigWidth, bigHeight)/2-blackBorder), (int)(Math.min(bigWidth, bigHeight)*0.15), true, Bitmap.Config.ARGB_8888, proVersion);

		initColors(r);
		initGraphics(r);
		
		viewType = 1;
		
		return true;
	}
	
	int clrScale;
	int clrBearingText;
	int clrDirText;
	int clrUnit = -1;
	
	protected void initColors(Resources r) {
		clrScale = r.getColor(R.color.compass_scale);
		clrBearingText = r.getColor(R.color.text_color);
		clrUnit = r.getColor(R.color.unit_color);

		// Dimming runs before the grayscale step, so a grayscale view shows the gray of the dimmed
		// colors.
		if (nightMode) {
			clrScale = Utils.reduceColorVal(clrScale, nightColorDim);
			clrBearingText = Utils.reduceColorVal(clrBearingText, nightColorDim);
			clrUnit = Utils.reduceColorVal(clrUnit, nightColorDim);
		}
		
		if (isGrayscale) {
			clrScale = Utils.rgb2Gray(clrScale);
			clrBearingText = Utils.rgb2Gray(clrBearingText);
			clrUnit = Utils.rgb2Gray(clrUnit);
			clrDigit = Utils.rgb2Gray(clrDigit);
			clrUI = Utils.rgb2Gray(clrUI);
		}
	}
	
	protected void initGraphics(Resources r) {
  	  ringPaint.setColor(0xFFFFFFFF);
  	  ringPaint.setStyle(Paint.Style.STROKE);
  	  ringPaint.setStrokeWidth(2);

	  if (mFace == null) {
		  mFace = Typeface.create("sans", Typeface.BOLD);
	  }
	  
	  textPaint.setTypeface(mFace);
	  textPaint.setColor(clrDigit);
	  textPaint.setStyle(Paint.Style.FILL);
	  textPaint.setTextAlign(Paint.Align.CENTER);
	  textPaint.setTextSize(valueSizeBase * onePix);
      textPaint.setSubpixelText(true);
 
      unitTextSize = unitSizeBase * onePix;
      
      // Before the first onMeasure both measured sizes are 0, so this yields 0 until onMeasure
      // runs with real sizes; 200 by 160 gives 80.
      valueTextSize = Math.min(measuredWidth, measuredHeight) * 0.5f;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		if (measuredWidth > 0 && measuredHeight > 0) {
			// check circle
		    viewRadius = (int)(Math.min(measuredWidth, measuredHeight)/2-blackBorder)+1; 
			if (circle.currRadius != viewRadius) {
				circle.createCircle(viewRadius, (int)(Math.min(measuredWidth, measuredHeight)*0.1), true);
		    }

		    Resources r = getResources();

		    initColors(r);
			initGraphics(r);
		    
			// A viewRadius of 74 gives 74 / 88 * 1.5 ≈ 1.26, so the unit text becomes about 15.1
			// and the subvalue text about 22.7.
			float sc = viewRadius / baseSize * 1.5f;
			
			unitTextSize = unitSizeBase * sc;
			headerTextSize = headerSizeBase * sc;
			subvalueTextSize = subvalueSizeBase * sc;
			
			textPaint.setTextSize(valueTextSize);
		}
	}
	
	protected void generateSmallImage() {
	}
	
	protected void generateBigImage() {
	}
	
	protected void drawBigView(Canvas canvas) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int x = w/2;
		int y = h/2;
	    
		// A stroke is centered on its path, so the radius is pulled in by half the border to keep
		// the ring inside the view; for 200 by 160 the ring spans 73 to 80 from the center.
		ringPaint.setStrokeWidth(blackBorder);
		ringPaint.setColor(0xFF000000);
		final float hbs = blackBorder/2.0f;
		canvas.drawCircle(x, y, Math.min(x,y)-hbs, ringPaint);
	
		int radius = (int)(Math.min(w, h)/2-blackBorder);
		if (circle!=null) {
			circle.draw(canvas, x, y, clrUI);
		}
		
		// Moving the baseline down by 40% of the text size sits the letter roughly centered on y.
		canvas.drawText("P", x, y+textPaint.getTextSize()*0.4f, textPaint);
	}

	protected void drawSmallView(Canvas canvas) {
		drawBigView(canvas); // same drawing as the big view
	}
	
	@Override
	public void activateView(boolean b) {
		
	}


	@Override
	protected boolean onTouchDetected(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// check location
			float xt = event.getX();
			float yt = event.getY();
			
			xt -= getMeasuredWidth() / 2;
			yt -= getMeasuredHeight() / 2;
			// Distance from the view center: a press at (130, 120) in a 200 by 160 view is 50
			// away, inside a radius of 74.
			float dist = (float) Math.sqrt(xt * xt + yt * yt);
			if (dist < viewRadius) {

				Intent i = new Intent(mContext, ParkingActivity.class);
			   	mContext.startActivity(i);
			  	
			   	// The cast requires the view's context to be an Activity.
			   	ApiFeatures.getInstance().getOsAdapter().overrideActivityTransition( 
			   			(Activity)mContext, R.anim.zoom_enter, R.anim.zoom_exit);
					return true;
			}
		}
				
		return false;
	}

	@Override
	protected void onLongClickDetected() {
		
	}


	@Override
	public boolean prepareAuxButton(UlysseImageButton btn) {
		return false;
	}


	@Override
	public void unbindDrawables() {
	}
	
	
	// activate night/day mode
	public void setNightMode(boolean n) {
		// Colors pick up the new mode the next time initColors runs, which onMeasure does.
		nightMode = n;
		onUpdatePreferences();
	}


	/**
	 * Drawing uses the new width at once, but the circle radius changes only on the next
	 * onMeasure.
	 */
	public void setBorderWidth(float w) {
		blackBorder = w;
	}

	public float getBorderWidth() {
		return blackBorder;
	}
	
}
