/*
 * Draws a rounded panel that shows the local time and today's date, with an icon glyph at the left
 * edge. Text sizes come from the measured height in initPaints, and colors come from profile
 * preferences through reset and updateColors. setOffset and onMeasure both run updateColors and
 * then initPaints, so paints are rebuilt whenever layout or colors change. drawFrame paints the
 * background, then the icon, then the time to the right of the icon, then the date near the right
 * edge. A touch released on the icon strip calls suspendMainView on the host activity.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.core.SpeedometerBaseActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.toolcore.util.Fonts;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateClockView extends ToolView  {

	private static String logTag = "DateClockView";
		
	float density = 1.0f;
	
	boolean grayscale = false;
	
	protected int offsetX = 0;
	protected int offsetY = 0;

		
	protected float cornerRadius = 0;
	protected RectF bounds = new RectF();

	/**
	 * Static, so every instance shares it; updateColors rewrites it to white, or to dimmed white
	 * in night mode, and the paints take it in initPaints.
	 */
	private static int textColor = Color.WHITE;
	/**
	 * Static and shared by all instances; reset loads it from the current profile (default 0.4)
	 * and it is passed to AppUtils.darkenColor whenever night mode is on.
	 */
	private static float nightDim = 1.0f;
	
	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // background fill
	Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // time text
	Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // date text
	Paint smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // small auxillary text
	Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // icon glyph
	
	private Typeface typeface = null;
	private final String iconGlyph = "\uE5D2";	
	/**
	 * Written on each drawIcon pass and read by isTouchInside, so touches only match after at
	 * least one frame has been drawn.
	 */
	private final Rect touchBounds = new Rect();
	
	LinearGradient gradient = null;
	Typeface secondaryTypeface = null;

	
	/**
	 * Scratch rectangle that drawIcon, fitTextSize and drawTimeText each overwrite, so its
	 * contents are only valid right after the call that filled it.
	 */
	Rect textBounds = new Rect();
	Rect weekdayBounds = new Rect();
	Rect monthBounds = new Rect();
	Rect dayBounds = new Rect();
	
	private float bigTextSize = 34;
	private float dateTextSize = 28;
	private float monthTextSize = 24;
	private float weekdayTextSize = 22;
	
	int baseColor = ToolColors.colorBlue;
	int unitColor;
	int digitColor = ToolColors.colorWhite;
	
	boolean is24Hour = true;
	
	private boolean nightMode = false;
	
	float borderWidth = 7.0f;
	
	public DateClockView(Context context) {
		super(context);
				
        this.context = context;

		typeface = Typeface.create("sans", Typeface.BOLD);

		iconPaint.setTypeface(Fonts.IconFont.getTypeface(context));
        iconPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Derives all four text sizes from bigTextSize, keeping the ratio 34:28:24:22, and resets
	 * cornerRadius to 7 density units.
	 */
	protected void initPaints(Resources r) {
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		// Short views, under 47.6 px, use height/1.4; for example, height 42 gives bigTextSize 30
		// and dateTextSize about 24.7.
		if(height < 3.4f*14) {
			bigTextSize = height / 1.4f;
			
			dateTextSize = bigTextSize * 28/34;
			monthTextSize = bigTextSize * 24/34;
			weekdayTextSize = bigTextSize * 22/34;  
		} else {
			// Taller views choose by aspect: 400x100 has ratio 4, giving height/2.5 = 40, while
			// 600x100 has ratio 6, giving height/1.5 ≈ 66.7.
			if((float)width/height < 5.5) bigTextSize = height / 2.5f;
			else bigTextSize = height / 1.5f;
			
			dateTextSize = bigTextSize * (28f/34);
			monthTextSize = bigTextSize * (24f/34);
			weekdayTextSize = bigTextSize * (22f/34);
		}
				
		fillPaint.setColor(textColor);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(2);
		
		if(typeface == null) typeface = Typeface.create("sans", Typeface.BOLD);
		
		timePaint.setTypeface(typeface);

		timePaint.setColor(textColor);
		timePaint.setStyle(Paint.Style.FILL);
		timePaint.setTextAlign(Align.LEFT);
		timePaint.setTextSize(dateTextSize);
		
		if(typeface == null) typeface = Typeface.create("sans", Typeface.BOLD);
		datePaint.setTypeface(typeface );
		datePaint.setColor(textColor);
		datePaint.setStyle(Paint.Style.FILL);
		datePaint.setTextAlign(Align.LEFT);
		datePaint.setTextSize(dateTextSize);
		
		smallPaint.setTypeface(typeface);
		smallPaint.setColor(textColor);
		smallPaint.setStyle(Paint.Style.FILL);
		smallPaint.setTextAlign(Align.LEFT);
		
		cornerRadius = 7*density;
	}
	
	/**
	 * Starts unitColor from the resource, then replaces it with the profile value when a profile
	 * exists. Night mode darkens unit and text colors, and grayscale converts text, digit, base
	 * and unit colors in place.
	 */
	protected void updateColors(Resources r) {
		
		unitColor = r.getColor(R.color.unit_color);

        SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
        if(prefs != null) {
        	unitColor = prefs.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);
        }
        
        textColor = Color.WHITE;
        if (nightMode) {
        	unitColor = AppUtils.darkenColor(unitColor, nightDim);
        	textColor = AppUtils.darkenColor(Color.WHITE, nightDim);
        }
        if (grayscale) {
        	textColor = AppUtils.toGrayscale(textColor);
        	digitColor = AppUtils.toGrayscale(digitColor);
        	baseColor = AppUtils.toGrayscale(baseColor);
        	unitColor = AppUtils.toGrayscale(unitColor);
        }
        
		gradient = null;		
		// Vertical gradient from baseColor at the top to black at the measured height minus two
		// corner radii; CLAMP keeps everything below that point black.
		gradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - 2*cornerRadius, baseColor, Color.BLACK, Shader.TileMode.CLAMP);
		
		fillPaint.setShader(gradient);
	}

	
	/**
	 * Nothing is drawn while hidden is set through setActive.
	 */
	@Override
	protected void drawFrame(Canvas c) {
		if(hidden) return;
		
		int width = getMeasuredWidth() / 2;
		
		bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		// Shrinks the fill by half the border width on every side, e.g. a border of 7 leaves 3.5
		// px around the panel.
		bounds.inset(borderWidth/2, borderWidth/2);
		
		c.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);

		int iconShift = drawIcon(c);

		// The time starts after the border, the corner and the icon width returned by drawIcon.
		drawTimeText(c, (int) (borderWidth/2 + cornerRadius) + iconShift);

		// The date x is 1.71 × half the width; for a width of 400 that is 342, with a 50 px column
		// that only the stacked layout uses.
		drawDateText(c, (int) (2 * width - width * 0.29f), (int) (width * 0.25f));
	}

	
	private boolean hidden = false;
	
	public boolean isTouchInside(int x, int y) {
		return touchBounds.contains(x, y);
	}

	/**
	 * Draws the glyph in digitColor with its baseline at bigTextSize. It makes the left strip,
	 * dateTextSize wide and as tall as the view minus two corner radii, the touch target, and
	 * returns that width so the caller can shift the time right.
	 */
	private int drawIcon(Canvas c) {
		float baseLine;			

		textBounds.setEmpty();
		iconPaint.setTextSize(dateTextSize);
		iconPaint.setTextAlign(Align.LEFT);
		iconPaint.setColor(digitColor);
		baseLine = bigTextSize;

		int height = (int) (getMeasuredHeight() - 2 * cornerRadius);
		int wd = (int) dateTextSize;
		int h = height;
		float x = cornerRadius/2 + borderWidth/2;
		// the icon area at the left edge is the touch target
		touchBounds.set(0, 0, wd, h);
		float size = dateTextSize;
		iconPaint.setTextSize(size);
					
		c.drawText(iconGlyph, x, baseLine, iconPaint);

		int digitSize = (int) dateTextSize;	
		return digitSize;
	}

	
	/**
	 * Returns the start size unchanged when the text fits ySize; otherwise it scales the size down
	 * in proportion, e.g. 22 with width 60 and ySize 46 gives 22*46/60 ≈ 16.9. It leaves p set to
	 * the start size.
	 */
	private float fitTextSize(String s, float initTextSize, int ySize, Paint p) {

		float ts = initTextSize;
		
		p.setTextSize(ts);
		p.getTextBounds(s, 0, s.length(), textBounds);
		if(ySize >= textBounds.width()) return ts;
		else return ySize * ts / textBounds.width();
	}
	
	private void drawDateText(Canvas c, int x, int ySize) {
		
		datePaint.setTextSize(dateTextSize/2);
		datePaint.setTextAlign(Paint.Align.LEFT);
		datePaint.setColor(digitColor);

		Calendar time = Calendar.getInstance();

		datePaint.setTextAlign(Paint.Align.RIGHT);
		datePaint.setTextSize(monthTextSize);
		
		// Uses the stacked layout only when the height is at least 2.2 × monthTextSize and
		// width/20 does not exceed dateTextSize; otherwise the date goes on one right-aligned
		// line.
		boolean vertical = !((getMeasuredHeight() < 2.2*monthTextSize) || (getMeasuredWidth()/20 > dateTextSize));
		
		if(!vertical) {
			// right aligned
			datePaint.setTextSize(bigTextSize);
			int width = (int)(getMeasuredWidth() - borderWidth); 
					
			smallPaint.setTextSize(bigTextSize);
			String s = String.valueOf(time.get(Calendar.DATE));
			datePaint.getTextBounds(s, 0, s.length(), dayBounds);

			smallPaint.setTextSize(monthTextSize);
			String month = String.format("%tb", time);
			smallPaint.getTextBounds(month, 0, month.length(), monthBounds);
			
			smallPaint.setTextSize(monthTextSize);
			String weekDay = String.format("%ta", time);
			smallPaint.getTextBounds(weekDay, 0, weekDay.length(), weekdayBounds);

			// Draws from right to left: the weekday ends 4 density units inside the border, then x
			// moves left past its width plus 8 units for the month, then past the month plus 6
			// units for the day number.
			int m1 = (int)(width - 4*density);
			int m2 = (int)(datePaint.getTextSize());
			
			smallPaint.setTextAlign(Align.RIGHT);
			datePaint.setTextAlign(Align.RIGHT);
			smallPaint.setColor(unitColor);
			c.drawText(weekDay, m1, m2, smallPaint);
			
			m1 -= (weekdayBounds.width() + 8*density);
			
			smallPaint.setColor(textColor);
			c.drawText(month, m1, m2, smallPaint);
			
			m1 -= (monthBounds.width() + 6*density);

			smallPaint.setTextSize(bigTextSize);
			c.drawText(s, m1, m2, datePaint);
			
			
		} else {
		
			// Stacked layout: the day number is at x, the month sits beside it on the same
			// baseline and is fitted to the column, and the weekday, right-aligned to the column
			// end in unitColor, goes one line lower.
			datePaint.setTextSize(dateTextSize);
			c.drawText(String.valueOf(time.get(Calendar.DATE)), x, datePaint.getTextSize(), datePaint);

			String month = String.format("%tb", time);
			
			smallPaint.setTextSize(fitTextSize(month, weekdayTextSize, (int)(ySize - 4 * density), smallPaint));
			smallPaint.setTextAlign(Paint.Align.LEFT);
			c.drawText(month, x + 4*density, datePaint.getTextSize(), smallPaint);

			String weekDay = String.format("%ta", time);
			smallPaint.setTextAlign(Paint.Align.RIGHT);
			smallPaint.setColor(unitColor);
			smallPaint.setTextSize(fitTextSize(weekDay, weekdayTextSize, (int)(ySize - 4 * density), smallPaint));
			c.drawText(weekDay, x + ySize, datePaint.getTextSize() + smallPaint.getTextSize()*1.2f, smallPaint);
			// Restores textColor, because the weekday was drawn in unitColor.
			smallPaint.setColor(textColor);
		}

	}
	
	private void drawTimeText(Canvas c, int x) {
		
		boolean vertical = !((getMeasuredHeight() < 2*monthTextSize) || (getMeasuredWidth()/20 > dateTextSize));
		
		timePaint.setTextSize(14*density);
		timePaint.setTextAlign(Paint.Align.LEFT);
		timePaint.setColor(digitColor);

		long start = System.currentTimeMillis();
		// Adds the zone offset in force now to the epoch milliseconds and cuts the result to whole
		// seconds; for example, 45296 local seconds into a day gives 12:34:56.
		long tz = TimeZone.getDefault().getOffset(start);
		// local time in whole seconds
		start = (start + tz)/1000;
		long seconds = start % 60;
		long minutes = (start / 60) % 60;
		long hour = (start / 3600) % 24;
		
		int savedColor = digitColor;
		smallPaint.setColor(digitColor);
		
		boolean am = true;
		if(!is24Hour) {
			am= hour< 12;
			// 12-hour mode fixes am/pm before it converts the hour: 0 becomes 12 (am) and 13
			// becomes 1 (pm).
			if(hour < 1) hour = 12;
			else if(hour > 12) hour -= 12;
			savedColor = smallPaint.getColor();
			smallPaint.setColor(unitColor);
			smallPaint.setTextAlign(Align.LEFT);
		}
		
		// the separator alternates every second
		String time;
		// Locale.US keeps the digits ASCII whatever the device locale is.
		if(seconds %2 == 0) time = String.format(Locale.US, "%d:%02d", hour, minutes);
		else time = String.format(Locale.US, "%d.%02d", hour, minutes);
		
		if(vertical) {
			timePaint.setTextSize(dateTextSize);
			timePaint.setTextAlign(Paint.Align.LEFT);
			c.drawText(time, x, timePaint.getTextSize(), timePaint);
			
			if(!is24Hour) {
				smallPaint.setTextSize(timePaint.getTextSize()*0.7f);
				if(am) c.drawText("am", x, timePaint.getTextSize()+ smallPaint.getTextSize()*1.2f, smallPaint);
				else c.drawText("pm", x, timePaint.getTextSize() + smallPaint.getTextSize()*1.2f, smallPaint);
			}
		} else {

			Calendar cal = Calendar.getInstance();

			
			timePaint.setTextSize(bigTextSize);
			datePaint.setTextSize(bigTextSize);
			int width = getMeasuredWidth();
					
			smallPaint.setTextSize(bigTextSize);
			// Measures the widest likely time "88:88" and right-aligns the real time to that
			// width, so the right edge stays put as the digits change.
			timePaint.getTextBounds("88:88", 0, 5, textBounds);
						
			timePaint.setTextAlign(Align.RIGHT);
			c.drawText(time, textBounds.width() + x, timePaint.getTextSize(), timePaint);

			if(!is24Hour) {
				smallPaint.setTextSize(timePaint.getTextSize()*0.7f);
				if(am) c.drawText("am", textBounds.width() + x + 4*density, timePaint.getTextSize(), smallPaint);
				else c.drawText("pm", textBounds.width() + x  + 2*density, timePaint.getTextSize(), smallPaint);
			}
			
		}
		
		// Puts back the color saved before the unit color was applied for am/pm.
		if(!is24Hour) smallPaint.setColor(savedColor);
	}

	
	

	@Override
	protected void drawStatic(Canvas canvas) {
		drawFrame(canvas);		
	}

	/**
	 * Sets density from the one_pixel_real dimension, rebuilds colors and then paints, and marks
	 * viewMode 1; it always returns true.
	 */
	public boolean setOffset(int dx, int dy, int wi, int hi) {
		offsetX = dx;
		offsetY = dy;
		Resources r = getResources();
		density = AppUtils.identity(r.getDimension(R.dimen.one_pixel_real));
		updateColors(r);
		initPaints(r);
		viewMode = 1;
		return true;
	}
	

	@Override
	protected void onLongPress() {
		
	}


	/**
	 * Only touches inside the icon strip are consumed; on release the context is cast to
	 * SpeedometerBaseActivity, so the view must be hosted by that activity.
	 */
	@Override
	protected boolean handleTouch(MotionEvent event) {
		boolean handled = false;
		int x, y;
		
		x = (int)event.getX();
		y = (int)event.getY();
		
		if(isTouchInside(x, y)) {
			handled = true;
			if(event.getAction() == MotionEvent.ACTION_UP) {
				((SpeedometerBaseActivity)context).suspendMainView();
			}
		}
		return handled;
	}


	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		super.onMeasure(wSpec, hSpec);
		
		Resources r = getResources();

		updateColors(r);
		initPaints(r);
	}
		
	public void set24HourMode(boolean newMode) {
		is24Hour = newMode;
		// Requests a redraw so the new hour format shows on the next frame.
		invalidate();
	}

	/**
	 * Reloads night mode and colors from the preferences
	 */
	@Override
	public void reset() {
		SharedPreferences prefs = ProfileManager.getGlobalPrefs(context);
        if(prefs != null) {
            nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
        }

        prefs = ProfileManager.getCurrentPrefs(context);
        if(prefs != null) {
        	boolean recolor = false;
        	int oldColor = baseColor;
        	digitColor = prefs.getInt("PREF_UI_DIGIT_COLOR", ToolColors.colorWhite);
            // Base color is first darkened by 0.2, then darkened again by nightDim in night mode.
            baseColor = AppUtils.darkenColor(prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue), 0.2f);
        	nightDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
        	boolean gs = grayscale;
        	grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
        	
        	if(nightMode) {
        		baseColor = AppUtils.darkenColor(baseColor, nightDim);
        		digitColor = AppUtils.darkenColor(digitColor, nightDim);
        	}
            
            // Colors and paints are rebuilt only when the base color or the grayscale flag
            // changed.
            if(oldColor != baseColor || gs != grayscale) recolor = true;
            
            if(recolor) {
            	Resources r = getResources();
            	updateColors(r);
        		initPaints(r);
            }
        }
		super.reset();
	}

	@Override
	public void setActive(boolean hide) {
		// true hides the view, and drawFrame then returns without drawing.
		hidden = hide;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		reset();		
	}

	@Override
	public void setBorderWidth(float bw) {
		this.borderWidth = bw;
	}
}
