/*
 * A round compass widget that draws a black ring, a shaded disc from RadialShadow, and then either
 * a sliding heading scale with the direction name and numeric heading (mode 0) or an average-speed
 * readout (mode 1). setBearing sets a target, and rotateTask, posted on a Handler, moves heading
 * toward it along the shorter way round, redrawing each step. reset reads preferences for colours,
 * night dimming, grayscale, mode and the unit factors, and setSpeed turns speed into text with the
 * chosen factor. setup must run before measuring or drawing, because onMeasure and drawFrame both
 * use shadow without a null check, and refresh() clears it again. A short tap on the dial toggles
 * the mode and saves it to preferences.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToastHelper;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompassView extends ToolView {

	private static String tag = "CompassView";

	/**
	 * Milliseconds between animation steps of rotateTask.
	 */
	private static long frameDelay = 100;

	/**
	 * Static, so it is shared by every instance; reset overwrites it from preferences, defaulting
	 * to 0.4.
	 */
	private static float nightDimFactor = 1f;

	float pixelScale = 1;
	float borderWidth = 7;
	float ringScale = 1;

	float maxStepRadians = (float) Math.toRadians(0.3);

	boolean grayscale = false;

	protected int viewWidth = 0;
	protected int viewHeight = 0;

	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // main digit text color
	Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  // color of km/h

	Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    RadialShadow shadow = null;
    
    int baseColor = ToolColors.colorBlue;
    int digitColor = ToolColors.colorWhite;

	/**
	 * Sixteen compass points, each covering 22.5 degrees, indexed in drawCompassDial.
	 */
	protected String[] directions = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

	private ToastHelper announcer = null;
	private Typeface typeface;

	private boolean proEnabled = false;
	
	private Rect textBounds = new Rect();
	
	/**
	 * Dial radius at which text gets 1.5 times its base size; onMeasure uses s =
	 * dialRadius/88*1.5, so a radius of 88 gives a digit size of 36.
	 */
	private float referenceSize = 88f;
	private int baseDigitSize = 24;
	private int baseUnitSize = 12;
	private int baseTitleSize = 12;
	private int baseSpeedSize = 18;
	
	private float digitTextSize = 24;
	private float unitTextSize = 12;
	private float titleTextSize = 12;
	private float speedTextSize = 12;
	
    int scaleColor, textColor;
    int unitColor = Color.WHITE;

    private String title = "COMPASS";
	private String averageSpeedTitle = "AVERAGE SPEED";
	private String degreeSign="\u00B0";
	
	String speedUnit = "km/h";
	String headingUnit = degreeSign;
	
	
	private String speedText = "0.0";
	private float speed = 0;
	
	private int heading = 0;    // current heading, may slide to target
	private int targetBearing = 0;  // target bearing

	/**
	 * Keeps at most one rotateTask chain running: scheduleRotation sets it, and the task clears it
	 * once heading reaches the target or paused is set.
	 */
	private AtomicBoolean animating = new AtomicBoolean(false);


	private Handler handler = new Handler();

	private Runnable rotateTask = new Runnable() {


		@Override
		public void run() {
			// Runs on the handler thread every frameDelay ms until heading reaches targetBearing,
			// or stops at once while paused is set.
			if ((Math.floor(heading) != Math.floor(targetBearing)) && !paused) {
				float dif = targetBearing - heading;
				if ((Math.toRadians(Math.abs(dif)) <= maxStepRadians)) {
					heading = targetBearing;
					handler.removeCallbacks(this);
					animating.set(false);
				}
				else {
					int mult = 1;
					// Chooses the direction of travel across 0/360. For heading 10 and target 350,
					// dif is 340, which is over 180, so mult is -1 and heading goes down through
					// 0. For heading 350 and target 10, dif is -340 with an absolute value of at
					// least 180, so mult stays 1 and heading goes up through 360.
					if (targetBearing > heading)  // overlap 360 degree?
						if (dif > 180)
							mult = -1;
					if (targetBearing < heading) // overlap 360 degree?
						if (Math.abs(dif) < 180)
							mult = -1;

					// dif becomes the shortest angular gap, so 340 becomes 20.
					dif = (Math.abs(dif) > 180 ) ? 360 - Math.abs(dif) : Math.abs(dif);
					float step = (float) Math.toDegrees(maxStepRadians);
					// Gaps over 3 degrees move a third of the gap each frame, which slows the turn
					// as it nears the target; a gap of 20 gives a step of 6.67, rounded up to 7.
					if (dif > 3)
						step = dif/3;

					// The step is rounded up to a whole degree, so heading always moves while a
					// gap remains.
					heading = (int)(heading + mult*Math.ceil(step));
					// Wraps heading back into 0..359 after the step.
					if (heading >= 360) heading = heading - 360;
					if (heading < 0) heading = heading + 360;
					handler.postDelayed(this, frameDelay);
				}
			}
			else {
				// Heading already matches the target, or the view is paused. Clearing the flag
				// lets the next setBearing start a new chain.
				synchronized(animating) {
					handler.removeCallbacks(this);
					animating.set(false);
				}
			}
			// Runs on every pass, including the last, so the final heading is drawn.
			invalidate();
		}
	};


	private int dialRadius = 0;

	/**
	 * When true, the running task stops on its next pass without reaching the target.
	 */
	public boolean paused = false;
	private boolean inputTimedOut = true; // default timed out - no data

	private int speedUnitsMode = 0;
	/**
	 * Multiplies the speed passed to setSpeed: 3.6 turns metres per second into km/h, 2.236936
	 * into mph and 1.943844 into knots.
	 */
	private double speedFactor = 0;
	
    private int headingUnitsMode = 0;
    /**
     * Multiplies whole degrees for display: 1 for degrees, 17.7777778 so that 360 maps to 6400,
     * and 16.6666667 so that 360 maps to 6000.
     */
    private double headingFactor = 0;
	
    float convertedSpeed = 0;

    Context context4;


	public CompassView(Context context) {
		super(context);
		context4 = context;
		announcer = new ToastHelper(context4, this);
		// Later passed to RadialShadow as its softEdge flag, which chooses a filled disc rather
		// than a ring.
		proEnabled = AppUtils.isInProcess(context4, "speedometerpro");
	}

	protected void initPaints(Resources res) {
		ringPaint.setColor(0xFFFFFFFF);
		ringPaint.setStyle(Style.STROKE);
		ringPaint.setStrokeWidth(2);
		
		tickPaint.setColor(0xFFFFFFFF);
		tickPaint.setStyle(Style.STROKE);
		tickPaint.setStrokeWidth(2*pixelScale);

		typeface = Typeface.create("sans", Typeface.BOLD);

		digitPaint.setTypeface(typeface);
		digitPaint.setColor(digitColor);
		digitPaint.setStyle(Style.FILL);
		digitPaint.setTextAlign(Align.CENTER);
		digitPaint.setTextSize(24*pixelScale);
		digitPaint.setSubpixelText(true);
		// Gives initial bounds from the widest name, widened by 2 px on each side; drawCompassDial
		// recomputes them for the text it actually draws.
		digitPaint.getTextBounds("WNW", 0, 3, textBounds);
		textBounds.inset((int) (-2*pixelScale), 0);
		
		labelPaint.setColor(0xffffffff);
		labelPaint.setSubpixelText(true);
		labelPaint.setTextSize(10*pixelScale);
		labelPaint.setTextAlign(Align.CENTER);
		
	    titlePaint.setTypeface(typeface);
		titlePaint.setStyle(Style.FILL);
		titlePaint.setTextSize(12*pixelScale);
		if (nightMode)
			titlePaint.setColor(AppUtils.darkenColor(Color.GRAY, nightDimFactor));
		else
			titlePaint.setColor(Color.GRAY);
		titlePaint.setTextAlign(Align.CENTER);
		titlePaint.setTextScaleX(0.85f);
		
		unitTextSize = baseUnitSize * pixelScale;

		unitPaint.setStyle(Style.FILL);
		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(unitColor);
		unitPaint.setTextAlign(Align.CENTER);
	}
	
    /**
     * Order matters: resource colours come first, then the saved unit colour overrides the
     * resource one, then night dimming, and grayscale last, so dimmed colours are the ones
     * converted.
     */
    protected void loadColors(Resources res) {
    	scaleColor = res.getColor(R.color.compass_scale);
    	textColor = res.getColor(R.color.text_color);
    	unitColor = res.getColor(R.color.unit_color);

    	SharedPreferences preferences = ProfileManager.getCurrentPrefs(context4);
        if (preferences != null) {
            unitColor = preferences.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);
        }

    	if (nightMode) {
            scaleColor =  AppUtils.darkenColor(scaleColor, nightDimFactor);
            textColor = AppUtils.darkenColor(textColor, nightDimFactor);
            unitColor = AppUtils.darkenColor(unitColor, nightDimFactor);
    	}
    	if (grayscale) {
            scaleColor =  AppUtils.toGrayscale(scaleColor);
            textColor =  AppUtils.toGrayscale(textColor);
            unitColor = AppUtils.toGrayscale(unitColor);
            digitColor = AppUtils.toGrayscale(digitColor);
            baseColor = AppUtils.toGrayscale(baseColor);
    	}

    	unitPaint.setColor(unitColor);
    	// Also reloads the localized title strings and degree sign from resources.
    	title = res.getString(R.string.compass_title);
		averageSpeedTitle = res.getString(R.string.partial_aver_speed_title);
		degreeSign = res.getString(R.string.degree_sign);
	}

	@Override
	protected void drawFrame(Canvas c) {

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		int w2 = w/2;
		int h2 = h/2;

		ringPaint.setStrokeWidth(borderWidth);
		ringPaint.setColor(0xFF000000);
		final float sw2 = borderWidth/2;
		// The radius is reduced by half the stroke width so the ring stays inside the view; with a
		// 200 px square and a border of 7 it is 96.5, and the outer edge touches 100.
		c.drawCircle(w2, h2, Math.min(w2, h2) - sw2, ringPaint);

		shadow.draw(c, w2, h2, baseColor);

		// Mode 1 shows speed; every other value shows the dial.
		switch (mode) {
		case 1:
			drawDigitalSpeed(c, w2, h2);
			break;
			
		default:
			drawCompassDial(c, w2, h2);
			break;
		}
	}

	private void drawDigitalSpeed(Canvas c, int w2, int h2) {
		final float radius = (int) (w2 - borderWidth * 2);
		digitPaint.setTextSize(digitTextSize);
		digitPaint.setColor(digitColor);
		digitPaint.setTextAlign(Align.CENTER);

		// The search starts at index 1, so a leading newline does not split the title. When a
		// newline is found, the title is drawn as two lines above the centre, the second one 1.1
		// text sizes lower.
		int firstLF = averageSpeedTitle.indexOf('\n', 1);
		
		if (firstLF == -1) {
			c.drawText(averageSpeedTitle, w2, h2 - titlePaint.getTextSize()*0.5f, titlePaint);
		}
		else {
			c.drawText(averageSpeedTitle, 0, firstLF, w2, h2 - radius/2, titlePaint);
			c.drawText(averageSpeedTitle, firstLF + 1, averageSpeedTitle.length(), w2, h2 - radius/2 + titlePaint.getTextSize()*1.1f, titlePaint);
		}
		
		// Putting the baseline half a text size below centre roughly centres the digits
		// vertically; the unit goes 0.6 text sizes below that.
		c.drawText(speedText, w2, h2 + digitPaint.getTextSize()/2, digitPaint);
		int y = (int) (h2 + digitPaint.getTextSize()/2);
	    c.drawText(speedUnit, w2, y + digitPaint.getTextSize()*0.6f, unitPaint);
	}

	private void drawCompassDial(Canvas c, int w2, int h2) {
		final float radius = (int) (w2 - borderWidth * 2);

		// Adding half of 22.5 makes each name cover plus or minus 11.25 degrees around its
		// direction. Heading 30 gives 41.25/22.5, which is index 1 (NNE), and heading 359 gives
		// 370.25, which is reset to 0 (N), so the index never reaches 16.
		float heading11 = heading + 11.25f;
		if (heading11 >= 360)
			heading11 = 0;
		
 		final int index = (int)(heading11 / 22.5f);
		digitPaint.setTextSize(radius/3*0.95f);

		String text = directions[index];
		if (inputTimedOut) text = " ? ";
		
		textBounds.setEmpty();
		digitPaint.getTextBounds(text, 0, text.length(), textBounds);
		textBounds.offset(-textBounds.left, 0);
		textBounds.inset((int) (-2*pixelScale), 0);
		textBounds.offset((int) (2*pixelScale), 0);
		
		float ox = 0;
		tickPaint.setColor(scaleColor);
		// The tick pattern is shifted by heading mod 30, so the scale slides as heading changes
		// and repeats every 30 degrees.
		int angleOffset = heading % 30;
		int d5 = heading % 5;
		int minX = w2 - textBounds.width()/2;
		int maxX = w2 + textBounds.width()/2;
		// There are 36 ticks over half a circle, projected onto a horizontal line as -cos*radius,
		// so angle 0 is on the left, 90 in the centre and 180 on the right. Alpha is 64 +
		// (1-|cos|)*500, capped at 255: centre ticks are opaque, edge ticks fall to 64, and cos
		// 0.8 gives 164.
		for (int i = 0; i < 180; i +=5) {
			double cosLength = Math.cos( Math.toRadians(i + angleOffset));
			// Angles past 180 would fall on the right again; flipping the sign moves them to the
			// left end.
			if (i + angleOffset > 180)
				cosLength = -cosLength;
			ox = (float) (-cosLength*radius);
			int alpha = (int)((1 - Math.abs(cosLength)) * 500);
			alpha = 64 + alpha;
			if (alpha > 255) alpha = 255;
			tickPaint.setAlpha(alpha);

			float end = w2 + ox;
			float start1 = w2 + ox*0.95f;
			float start2 = w2 + ox*0.985f;
			
			if (end > minX && end < maxX) continue;
			
			// Ticks at multiples of 30 in scale angle run from a third of the radius above centre
			// down to the centre line; the others are short, ending a ninth of the radius above
			// centre.
			if ((heading - 90 + i - angleOffset) % 30 == 0) {
				c.drawLine(start1, h2 - radius/3, end, h2, tickPaint);
			}
			else {
				c.drawLine(start1, h2 - radius/3, start2, h2 - radius/9, tickPaint);
			}
		}

		tickPaint.setAlpha(255);
		c.drawText(title, w2, h2 - radius/2, titlePaint);
		c.drawText(text, w2, h2 - radius/9, digitPaint);
		
		
		// The heading is scaled by the unit factor and truncated, so 90 degrees in the 6400 unit
		// shows 1600.
		String hdStr = (String.valueOf((int) (headingFactor*heading)) + headingUnit);

		digitPaint.setColor(digitColor);
		
		// heading text
		float headingTextSize = speedTextSize;
		digitPaint.setTextSize(headingTextSize);
		// With no input the heading shows "---", in the same way the direction name becomes " ? ".
		if (inputTimedOut) {
			c.drawText("---", w2, h2 + digitPaint.getTextSize(), digitPaint);
		}
		else {
			c.drawText(hdStr, w2 + headingTextSize * 0.25f, h2 + digitPaint.getTextSize(), digitPaint);
		}
	}

	@Override
	protected void drawStatic(Canvas c) {
		drawFrame(c);
	}

	/**
	 * Stores the size and reads the pixel scale, builds the shadow, then loads colours and paints;
	 * it always returns true.
	 */
	public boolean setup(int w,  int h, int smallWidth, int smallHeight) {
		this.viewWidth = w;
		this.viewHeight = h;

		Resources res = getResources();
		pixelScale = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));							

		// For a 200x200 view with a border of 7, the shadow radius is 93 and its thickness is 30
		// (15% of the shorter side).
		shadow = new RadialShadow((int) (Math.min(viewWidth, viewHeight) / 2 - borderWidth) , (int)(Math.min(viewWidth, viewHeight) * 0.15), true, Bitmap.Config.ARGB_8888, proEnabled);
		loadColors(res);
		initPaints(res);
		viewMode = 1;

		return true;
	}

	public void setBearing(float bearing) {
		// The bearing is floored to whole degrees, and a negative value gets 360 added once, so
		// -10.5 becomes -11 and then 349.
		targetBearing = (int) Math.floor(bearing);
	    if (targetBearing < 0)
	    	targetBearing += 360;
		if (targetBearing != heading)
			scheduleRotation();
	}
	
	
	/**
	 * getAndSet lets only the first caller post; later calls while a chain is running just rely on
	 * the updated targetBearing.
	 */
	private synchronized void scheduleRotation() {
		if (!animating.getAndSet(true)) {
			handler.removeCallbacks(rotateTask);
			handler.postDelayed(rotateTask, 0);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		
		if (width > 0 && height > 0) {
			// The dial radius adds 1 px over setup's value, and a changed radius reconfigures the
			// shadow with a thickness of 10% of the shorter side.
			dialRadius = (int) (Math.min(width, height) / 2 - borderWidth)+1;
			if (shadow.radius != dialRadius) {
				shadow.configure(dialRadius, (int) (Math.min(width, height)*0.1), true);
			}
			
            Resources res = getResources();
            loadColors(res);
			initPaints(res);
			
			final float s = (dialRadius/referenceSize)*1.5f;
			
			digitTextSize = baseDigitSize*s;
			unitTextSize = baseUnitSize*s;
			titleTextSize = baseTitleSize*s;
			speedTextSize = baseSpeedSize*s;
			
			digitPaint.setTextSize(digitTextSize);
			unitPaint.setTextSize(unitTextSize);
			titlePaint.setTextSize(titleTextSize);
		}
	}


	/**
	 * Redraws only when the timeout state actually changes.
	 */
	public void setInputTimeout(boolean inputTimedOut) {
		boolean changed = ((this.inputTimedOut != inputTimedOut));
		this.inputTimedOut = inputTimedOut;
		if (changed) invalidate();
	}

	/**
	 * Night mode and haptics come from the active preferences, while colours, mode and units come
	 * from the current ones. Base and digit colours are re-read from preferences before dimming,
	 * so repeated resets do not compound the dimming. A non-numeric unit string makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	@Override
	public void reset() {
        SharedPreferences prefs = ProfileManager.getActivePrefs(context4);

        if (prefs != null) {
            nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
            hapticEnabled = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
        }
        
        prefs = ProfileManager.getCurrentPrefs(context4);
        if (prefs != null) {
            baseColor = prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
            digitColor = prefs.getInt("PREF_UI_DIGIT_COLOR", ToolColors.colorWhite);
            nightDimFactor = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);

            if (nightMode) {
                baseColor = AppUtils.darkenColor(baseColor, nightDimFactor);
                digitColor = AppUtils.darkenColor(digitColor, nightDimFactor);
            }
            
            mode = prefs.getInt("PREF_COMPASS_MODE", 0);
            
            grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
 
            speedUnitsMode = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
            Resources res = getResources();
            switch (speedUnitsMode) {
            // Any unknown speed mode falls through to km/h.
            default:
            case 0: // kmh
                speedUnit = res.getString(R.string.speed_units_km); 
                speedFactor = 3.6;
                break;
            case 1: // ml
                speedUnit = res.getString(R.string.speed_units_ml);
                speedFactor = 2.236936;
                break;
            case 2: // knots
                speedUnit = res.getString(R.string.speed_units_knots);
                speedFactor = 1.943844;
                break;
            }
            
            headingUnitsMode = Integer.parseInt(prefs.getString("PREF_HEADING_UNITS", "0"));
            switch (headingUnitsMode) {
            default:
            case 0: // deg
                headingFactor = 1;
                headingUnit = degreeSign;
                break;
            case 1: // mil
            	headingFactor = 17.7777778;
                headingUnit = " " + res.getString(R.string.head_unit_mil);
                break;
            case 2: // tho
            	headingFactor = 16.6666667;
                headingUnit = " " + res.getString(R.string.head_unit_thousands);
                break;
            }            
            loadColors(res);
            
			if (nightMode)
				titlePaint.setColor(AppUtils.darkenColor(Color.GRAY, nightDimFactor));
			else
				titlePaint.setColor(Color.GRAY);
            
            // Rebuilds the speed text with the new factor.
            setSpeed(speed);
        }
        super.reset();
	}

	private float toSpeedUnits(float value) {
		return (float) (value*speedFactor);
	}
	
	public void setSpeed(float speed) {
        this.speed = speed;
        convertedSpeed = toSpeedUnits(speed);
        int ispeed = ((int) Math.floor(convertedSpeed));
        // Shows the integer part and one truncated decimal: 2.5 m/s in mph is 5.59234, shown as
        // "5.5", and 10 m/s in km/h is shown as "36.0".
        speedText = String.valueOf(ispeed)+ "." + String.valueOf((int)((convertedSpeed - ispeed)*10));
        invalidate();
	}

	@Override
	protected void onLongPress() {
		// Haptic feedback and a redraw happen only in speed mode, but action 1 is dispatched in
		// every mode.
		if (mode == 1) {
			if (hapticEnabled)
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			invalidate();
		}
		dispatchAction(1, 0, 0, 0);
	}

	@Override
	protected boolean handleTouch(MotionEvent ev) {
		boolean retval = true;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			final float x = ev.getX() - getMeasuredWidth()/2;
			final float y = ev.getY() - getMeasuredHeight()/2;
			// Scaling the distance by 0.8 accepts touches up to 1.25 dial radii from centre; with
			// a radius of 100, a touch at 120 gives 96 and is accepted. A touch outside returns
			// false.
			touchDistance = 0.8f*(float) Math.sqrt(x*x+y*y);
			if (touchDistance < dialRadius) {
				if (hapticEnabled)
					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				touchTime = System.currentTimeMillis();
			}
			else
				retval = false;
		}
		else if (ev.getAction() == MotionEvent.ACTION_UP) {
        	// A release before the long-press timeout toggles mode 0 and 1, dispatches action 0
        	// and returns false; a later release returns true.
        	if (System.currentTimeMillis() - touchTime < longPressTimeout) {
        		switch (mode) {
        		case 0:
        			setMode(1);
        			break;
        		case 1:
        			setMode(0);
        			break;
				default:
					break;
        		}
        		
        		dispatchAction(0, 0, 0, 0);
        		invalidate();
        		retval = false;
        	}
        }
		return retval;
	}

	private float touchDistance = 0;
	private long touchTime = 0;
	
	
	private int mode = 0;
	private int lastMode = 0;
    /**
     * Values above 1 are ignored. An accepted mode shows its title as a message, is saved and
     * redrawn.
     */
    public void setMode(int m) {
    	if (m > 1) return;
    	int lastMode = mode;
    	mode = m;
    	this.lastMode = mode;
    	switch (mode) {
		case 0:
			announcer.showMessage(title);
			break;
		case 1:
			announcer.showMessage(averageSpeedTitle);
			break;
		}

        saveMode();
        invalidate();
    }

    public int getMode() {
        return mode;
    }
    
    /**
     * commit writes synchronously, so the mode is stored before this returns.
     */
    private void saveMode() {
        SharedPreferences prefs = ProfileManager.getCurrentPrefs(context4);
        if (prefs != null) {
        	SharedPreferences.Editor ed = prefs.edit();
        	ed.putInt("PREF_COMPASS_MODE", mode);
        	ed.commit();
        }
    }
	
	
	/**
	 * Frees the shadow bitmap and drops the shadow, so setup must run again before the next
	 * measure or draw.
	 */
	@Override
	public void refresh() {
		if (shadow != null)
			shadow.recycle();
		shadow = null;
	}

    private boolean nightMode = false;


    @Override
    public void setNightMode(boolean val) {
        nightMode = val;
        reset();
    }

	@Override
	public void setBorderWidth(float borderWidth) {
		// Only stored here; it takes effect at the next setup, onMeasure or drawFrame.
		this.borderWidth = borderWidth;
	}
}
