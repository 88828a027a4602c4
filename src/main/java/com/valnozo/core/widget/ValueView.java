/*
 * Lays out and paints one titled readout on an Android Canvas: a clock time, an elapsed period, a
 * distance with one decimal, or a date with time, day, weekday and month. The paints, typeface and
 * text sizes are static and shared by every instance, so setBasicTextSize on any view resizes them
 * all. The constructor configures the paints once, under a lock, for the first instance only.
 * Callers set the text size, call calcGeometry to place the title, value and unit rectangles, may
 * then scaleGeometry or offset them, and finally set mTime, mDate or mDistance and call draw.
 */
package com.valnozo.core.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valnozo.lib.Utils;

import java.util.Calendar;
import java.util.Locale;

public class ValueView {
	/**
	 * Readout kinds; calcGeometry and draw each branch on TIME, DATE, DISTANCE and PERIOD only.
	 */
	public static final int VALUE_TIME 		= 0;
	public static final int VALUE_DATE   	= 1;
	public static final int VALUE_DISTANCE  = 2;
	public static final int VALUE_SPEED     = 3;
	public static final int VALUE_LONG_DIST = 4;
	public static final int VALUE_PERIOD 	= 5;

	private final static Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final static Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final static Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private final static Paint weekdayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected static Typeface mFace;

	/**
	 * Guards the first-time paint setup so two views built on different threads do not both
	 * configure the shared paints.
	 */
	private final static Object mMutex = new Object();

	public static int mClrText;
	public static int mClrUnit;
	/**
	 * Layout spacing in pixels: calcGeometry uses half of it as the title gap and the full value
	 * as the drop from the data line to the value rect.
	 */
	public static int minGap;


	//font metrics for units size correction
    protected static float fmTop = 0.1f;
    /**
     * Each metric is stored as a fraction of the size passed to setBasicTextSize, so it can be
     * scaled to any size; drawDate multiplies fmBottom by the weekday size.
     */
    protected static float fmAscent = 0.1f;
    protected static float fmBottom = 0.1f;
    protected static float fmDescent = 0.1f;
    protected static float fmLeading = 0.1f;

    //standard text size for this font set
	private static float valueTextSize;
    /**
     * Derived from valueTextSize by setBasicTextSize and shared by all views.
     */
    private static float fractionTextSize; 
	private static float unitTextSize;
	private static float secondsTextSize;
	private static float titleTextSize;
	

	/**
	 * When set, the title rect is measured from this text instead of strTitle, so views with
	 * different titles get equal title widths.
	 */
	public String strLongestTitle = null;
	public boolean useGlobal = true;
	public String strTitle = "---";    // displayed title
	public String sUnits ="00"; 	 // displayed units
	public boolean inlineTitle = true;
	public boolean vertical = false;
	
	// for datetime
	public boolean use24 = true;
	public static String strDistanceUnits = "mi"; //mile
	public static String strPm = "pm";
	public static String strAm = "am";
	
	public Paint.Align titleAlign = Paint.Align.RIGHT;

	// geometry structures
	private int type = VALUE_TIME;

	/**
	 * Scratch rect reused for measurements in calcTitledValueGeometry and drawDate.
	 */
	private final Rect rcWork = new Rect();
	/**
	 * Filled by calcGeometry in canvas coordinates; draw uses their right and bottom edges as text
	 * anchors and baselines.
	 */
	public final Rect rcTitle     = new Rect();
	public final Rect rcDataline  = new Rect();
	public final Rect rcValue     = new Rect();
	public final Rect rcUnits     = new Rect();
	
	/**
	 * Width of ".0" at the fraction size; the integer part ends this far left of rcValue.right so
	 * the decimal fits inside rcValue.
	 */
	private int fractionOffset;
	protected int baseLine = 0;

	public Calendar mDate;
	public long mTime;
	public double mDistance;
	public float mSpeed;

	public int clrText;
	public int clrUnit;
	public int clrDate;
	public int clrTime;
	public int clrDay;

	public ValueView(String title, int type) {
		synchronized (mMutex) {
        	// Only the first instance configures the paints; their text sizes come from the static
        	// fields, which stay 0 until setBasicTextSize runs, so the layout and draw methods set
        	// sizes again before measuring.
        	if(mFace == null) {
				mFace= Typeface.create("sans", Typeface.BOLD);
				
				textPaint.setTypeface(mFace);
		        textPaint.setColor(Color.WHITE);
		        textPaint.setStyle(Paint.Style.FILL);
				textPaint.setTextAlign(Paint.Align.CENTER);
				textPaint.setTextSize(valueTextSize);
	
				weekdayPaint.setStyle(Paint.Style.FILL);
				weekdayPaint.setColor(Color.WHITE);
				weekdayPaint.setTextScaleX(1.05f);
				weekdayPaint.setTextAlign(Paint.Align.LEFT);
				weekdayPaint.setTypeface(mFace);

		        headerPaint.setTypeface(mFace);
		        headerPaint.setStyle(Paint.Style.FILL);
		        headerPaint.setTextSize(titleTextSize);
		        headerPaint.setColor(Color.LTGRAY);
		        headerPaint.setTextAlign(Paint.Align.CENTER);
		        headerPaint.setTextScaleX(0.9f);
		        
		        unitPaint.setStyle(Paint.Style.FILL);
		        unitPaint.setTextSize(unitTextSize);
		        unitPaint.setColor(clrUnit);
		        unitPaint.setTextAlign(Paint.Align.LEFT);
            }

        	strTitle = title;
			this.type = type;
			// Time views measure ":88" as their unit text, reserving room for the seconds drawn to
			// the right of the value.
			if (type == VALUE_TIME)
				sUnits   = ":88";
		}
	}
	
	public float getBasicTextSize() {
		return valueTextSize;
	}
	
	/**
	 * All sizes follow from one value; for size 100 the fraction is 80, units 54, title 43 and
	 * seconds 64.
	 */
	public void setBasicTextSize(float size) {
		valueTextSize = size;
		fractionTextSize = valueTextSize*0.8f;
		unitTextSize = valueTextSize*0.54f;
		titleTextSize = valueTextSize*0.43f;
        secondsTextSize = valueTextSize*0.64f;
        // Metrics are read from textPaint at whatever size it currently has, then divided by the
        // new size.
        Paint.FontMetrics fm = textPaint.getFontMetrics();

		fmTop = fm.top/size;
        fmAscent = fm.ascent/size;
        fmBottom = fm.bottom/size;       
        fmDescent = fm.descent/size;
        fmLeading = fm.leading/size;
	}
	
	public void setTitle(String newTitle) {
		strTitle = newTitle;
	}
	
	
	/**
	 * The rect starts as (0,0,1,1) and is moved to the origin after measuring, so later steps work
	 * from the title's width and height only.
	 */
	private void calcTitleRect() {
		rcTitle.set(0, 0, 1, 1);
		headerPaint.setTextSize(titleTextSize);
		if(strLongestTitle == null) 
			headerPaint.getTextBounds(strTitle, 0, strTitle.length(), rcTitle);
		else 						
			headerPaint.getTextBounds(strLongestTitle, 0, strLongestTitle.length(), rcTitle);
		
		rcTitle.offsetTo(0, 0);
	}
	
	/**
	 * Layout for the other kinds leaves the rects unchanged; call this after setBasicTextSize,
	 * because the measurements use the current static sizes.
	 */
	public void calcGeometry(int width, int xOffset, int yOffset) {
		switch (type) {
		case VALUE_TIME:
		case VALUE_DISTANCE:
		case VALUE_PERIOD:
			calcTitledValueGeometry(width, xOffset, yOffset);
			break;

		case VALUE_DATE:
			calcDateGeometry(width, xOffset, yOffset);
			break;
		}
	}
	
	/**
	 * The title is anchored at the right-bottom corner of rcTitle whatever titleAlign is set to,
	 * so titleAlign changes only which way the text grows from that point.
	 */
	public void draw(Canvas canvas) {
		headerPaint.setColor(Color.LTGRAY);
		headerPaint.setTextAlign(titleAlign);
		canvas.drawText(strTitle, rcTitle.right, rcTitle.bottom, headerPaint);

		switch (type) {
		case VALUE_TIME:
			drawClockTime(canvas, this.mTime);
			break;
		case VALUE_PERIOD:
			drawTimePeriod(canvas, this.mTime);
			break;
		case VALUE_DATE:
			drawDate(canvas, this.mDate);
			break;
		case VALUE_DISTANCE:
			drawDistance(canvas, this.mDistance);
			break;
		}
	}

	private void calcDateGeometry(int width, int xOffset, int yOffset) {
		if(rcTitle == null || rcDataline == null || strTitle == null) return;
		
		calcTitleRect();
		
		int minOffset = minGap;

		// Inline puts the data line to the right of the title; otherwise it sits a quarter gap
		// below the title, about 1.05 value heights tall.
		if (inlineTitle) 
			rcDataline.set(rcTitle.right + minOffset/2, minOffset/2, width - minOffset, (int)(minOffset/2 + valueTextSize*1.05f));
		else 
			rcDataline.set(rcTitle.left, rcTitle.bottom + minOffset/4, width - minOffset, (int)(rcTitle.bottom + minOffset/2 + valueTextSize*1.05f));

		textPaint.setTextSize(valueTextSize);
		// The value rect is as wide as eleven digit-width glyphs at full size and holds both the
		// time and the day of month.
		textPaint.getTextBounds("888888888.8", 0, 11, rcValue);

        rcValue.offsetTo(rcDataline.left, rcDataline.top + minOffset);

        textPaint.setTextSize(valueTextSize*0.96f);
		rcUnits.set(0, 0, 1, 1);
		// Only the first five characters are measured, so the units rect gets the height of a
		// short upper-case word at 96 percent size.
		textPaint.getTextBounds("MAR 2022", 0, 5, rcUnits);
        // The units rect begins right of the value, separated by a fifth of the value height.
        rcUnits.offsetTo((int)(rcValue.right + rcValue.height()*0.2f), rcValue.top);

        // The data line is trimmed or extended to end at the units, replacing the width minus gap
        // set above.
        rcDataline.right = rcUnits.right;

        if (inlineTitle) {
        	// Inline titles drop so their bottom lines up with the value bottom, and the data line
        	// widens to include them.
        	rcTitle.offset(0, (rcValue.bottom - rcTitle.height()));
        	rcDataline.left = rcTitle.left;
        } else {
        	if(titleAlign == Paint.Align.CENTER) 
				rcTitle.offset(rcDataline.width()/2 - rcTitle.width()/2, 0);
			else if(titleAlign == Paint.Align.RIGHT) {
				rcTitle.offset(rcDataline.width() - rcTitle.width(), 0);
			}					
        }
        
        rcDataline.offset(xOffset, yOffset);
        rcValue.offset(xOffset, yOffset);
        rcUnits.offset(xOffset, yOffset);
        
        if (inlineTitle) 
        	rcTitle.offset(xOffset, yOffset);
        else {
        	// A stacked title is centered over the whole data line at the top offset, replacing
        	// any alignment shift made above.
        	rcTitle.offsetTo(rcDataline.centerX() - rcTitle.width()/2, yOffset);
        }
	}


	private void calcTitledValueGeometry(int width, int xOffset, int yOffset) {

		calcTitleRect();
		
		int minOffset = minGap;

		if (inlineTitle) 
			rcDataline.set(rcTitle.right + minOffset/2, minOffset/2, width - minOffset, (int)(minOffset/2 + valueTextSize*1.05f));
		else 
			rcDataline.set(rcTitle.left, rcTitle.bottom + minOffset/4, width - minOffset, (int)(rcTitle.bottom + minOffset/2 + valueTextSize*1.05f));
        
		// Example: if ".0" measures 30 px at the fraction size, the integer part is right-aligned
		// 30 px before rcValue.right.
		textPaint.setTextSize(fractionTextSize);
		textPaint.getTextBounds(".0", 0, 2, rcWork);
		fractionOffset = rcWork.width();

        textPaint.setTextSize(valueTextSize);
		// Only six characters are measured, so a time value is as wide as "88:88:"; the seconds
		// fall in the units area reserved by ":88".
		if (type == VALUE_TIME)
			textPaint.getTextBounds("88:88:88", 0, 6, rcValue);
        else if (type == VALUE_LONG_DIST)
            textPaint.getTextBounds("8888888.8", 0, 9, rcValue);
		else
			textPaint.getTextBounds("8888.8", 0, 6, rcValue);

        rcValue.offsetTo(rcDataline.left, rcDataline.top + minOffset);

		// Sets unitPaint to unitTextSize, the same size drawDistance uses.
		unitPaint.setTextSize(unitTextSize);
		unitPaint.getTextBounds(sUnits, 0, sUnits.length(), rcUnits);
        // Units share the value's bottom edge, so their baseline matches the value's.
        rcUnits.offsetTo((int)(rcValue.right + rcValue.height()*0.2f), (rcValue.bottom - rcUnits.height()));

        rcDataline.right = rcUnits.right;

        if (inlineTitle) {
        	rcTitle.offset(0, (rcValue.bottom - rcTitle.height()));
        	rcDataline.left = rcTitle.left;
        } else {
        	if(titleAlign == Paint.Align.CENTER) 
				rcTitle.offset(rcDataline.width()/2 - rcTitle.width()/2, 0);
			else if(titleAlign == Paint.Align.RIGHT) {
				rcTitle.offset(rcDataline.width() - rcTitle.width(), 0);
			}						
        }
        
        if (rcDataline.right > width) {
        	@SuppressWarnings("unused")
			float k = (float)width/rcDataline.right;
        }
        
        rcDataline.offset(xOffset, yOffset);
        rcValue.offset(xOffset, yOffset);
        rcUnits.offset(xOffset, yOffset);
        if (inlineTitle) 
        	rcTitle.offset(xOffset, yOffset);
        else {
        	// A stacked title is centered above the units rect at the top offset, not above the
        	// value.
        	rcTitle.offsetTo(rcUnits.centerX() - rcTitle.width()/2, yOffset);
        }
	}

	/**
	 * Compound assignment truncates each edge to int, so 15 scaled by 1.5 becomes 22; the static
	 * text sizes and metrics are then rescaled for every view.
	 */
	public void scaleGeometry(float coeff) {
		
		rcDataline.left *= coeff;
		rcDataline.right *= coeff;
		rcDataline.top *= coeff;
		rcDataline.bottom *= coeff;
		
		rcTitle.left *= coeff;
		rcTitle.right *= coeff;
		rcTitle.top *= coeff;
		rcTitle.bottom *= coeff;
		
		rcValue.left *= coeff;
		rcValue.right *= coeff;
		rcValue.top *= coeff;
		rcValue.bottom *= coeff;

		rcUnits.left *= coeff;
		rcUnits.right *= coeff;
		rcUnits.top *= coeff;
		rcUnits.bottom *= coeff;
		
		setBasicTextSize(valueTextSize*coeff);
	}

	/**
	 * Moves all four rects together so their relative layout is kept.
	 */
	public void offset(int x, int y) {
		rcDataline.offset(x, y);
		rcTitle.offset(x, y);
		rcValue.offset(x, y);
		rcUnits.offset(x, y);
		
	}
	
	private void drawDate(Canvas canvas, Calendar cal) {
		
		// The time is right-aligned at rcWork.right, which lies three large digits' width inside
		// rcValue.right, leaving that space for the day of month.
		float bigTextSize = valueTextSize*1.2f;
		textPaint.setTextSize(bigTextSize);
		textPaint.getTextBounds("88888", 0, 3, rcWork);		
		rcWork.offsetTo(rcValue.left, rcValue.bottom - rcWork.height());
		
		rcWork.right = rcValue.width() - rcWork.width() + rcValue.left;
 		

		//===========
		// TIME
		//===========
		textPaint.setTextSize(valueTextSize);
		String sDrawText;

		// HOUR gives 0 for 12 o'clock in 12-hour mode; noon and midnight are shown as "12:MM".
		long sec = cal.get(Calendar.SECOND);
		long min = cal.get(Calendar.MINUTE);
		long hour;
		if(use24) { 
			hour = cal.get(Calendar.HOUR_OF_DAY);
		} else {
			hour = cal.get(Calendar.HOUR);
			if(hour == 0) hour = 12;
		}
	
		sDrawText = String.format(Locale.US, "%d:%02d", hour, min);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(clrTime);
		canvas.drawText(sDrawText, rcWork.right, rcWork.bottom, textPaint);
		
		sDrawText = String.format(Locale.US,":%02d", sec);
		textPaint.setTextSize(secondsTextSize*0.7f);
		textPaint.setTextAlign(Paint.Align.LEFT);
		// With size 100 the seconds are 44.8 px and their baseline sits 100 minus 48 plus 12, that
		// is 40 px, above the time baseline.
		canvas.drawText(sDrawText, rcWork.right, rcWork.bottom - (valueTextSize - secondsTextSize*0.75f)+valueTextSize*0.12f, textPaint);

		if (!use24) {
			String stm;
			if (cal.get(Calendar.AM_PM) != 0) 
				stm = strPm;
			else 
				stm = strAm;
			
			// Drawn with unitPaint at its last set size and color, at the time's right edge on the
			// value baseline.
			canvas.drawText(stm, rcWork.right, rcValue.bottom,unitPaint);
		}
		
		textPaint.setColor(clrDay);
		textPaint.setTextSize(valueTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);

		sDrawText = String.valueOf((cal.get(Calendar.DAY_OF_MONTH)));
		canvas.drawText(sDrawText, rcValue.right, rcValue.bottom, textPaint);

		// Capping at the units height keeps the weekday and month lines inside rcUnits.
		if(bigTextSize > rcUnits.height()) bigTextSize = rcUnits.height();

		textPaint.setColor(clrDate);
        //WEEKDAY
        sDrawText = String.format("%tA", cal).toUpperCase();
		// The weekday is sized from its text, a start size of 45 percent of the capped large size,
		// and the units width.
		float monthSize =  Utils.findFontSize(sDrawText, bigTextSize*0.45f, rcUnits.width(), textPaint);	
		weekdayPaint.setTextSize(monthSize);
		weekdayPaint.setColor(clrDate);
		// Adding the size and subtracting the scaled bottom metric puts the weekday's baseline
		// near the top of rcUnits.
		canvas.drawText(sDrawText, rcUnits.left, rcUnits.top + monthSize - fmBottom*monthSize, weekdayPaint);

		// MONTH and YEAR
		sDrawText =String.format("%tb %tY", cal, cal).toUpperCase();

		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(bigTextSize*0.8f);
		canvas.drawText(sDrawText, rcUnits.left, rcUnits.bottom, textPaint);
	     
	}
	
	
	private void drawClockTime(Canvas canvas, long time) {
		
		long sec, min, hour;
		boolean am = true;
		long l = time;

		// Negative times are drawn as time zero.
		if(l < 0) l=0;

		textPaint.setTextSize(valueTextSize);
		Calendar cal = Utils.getCalendar(l);

		sec = cal.get(Calendar.SECOND);
		min = cal.get(Calendar.MINUTE);
		if(use24) { 
			hour = cal.get(Calendar.HOUR_OF_DAY);
		} else {
			am = (cal.get(Calendar.AM_PM) == 0);
			hour = cal.get(Calendar.HOUR);
			if(hour == 0) hour = 12;
		}
		drawBasicTime(canvas, sec, min, hour);
		if (!use24) {
			String stm;
			if(am) 	stm = strAm;
			else 	stm = strPm;
			
			canvas.drawText(stm, rcValue.right, rcValue.bottom,unitPaint);
		}		
	}

	private void drawTimePeriod(Canvas canvas, long time) {

		long sec, min, hour;
		long l = time;
		if(l < 0) l=0;
		textPaint.setTextSize(valueTextSize);

		// Example: 3,725,000 ms is 3725 s, which gives hour 1, minute 2 and second 5, drawn as
		// "1:02" then ":05"; hours are not wrapped at 24.
		long timeInSec = l / 1000;

		sec = timeInSec%60;
		min = (timeInSec/60)%60;
		hour = timeInSec/3600;

		drawBasicTime(canvas, sec, min, hour);
	}

	/**
	 * Uses textPaint's current color, which is whatever it was last given, since neither time path
	 * sets a color.
	 */
	protected void drawBasicTime(Canvas canvas, long sec, long min, long hour) {
		String sDrawText;
		// The hours and minutes end at rcValue.right and the seconds start there, so the two parts
		// join at that point.
		sDrawText = String.format(Locale.US,"%d:%02d", hour, min);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(sDrawText, rcValue.right, rcValue.bottom, textPaint);
		
		sDrawText = String.format(Locale.US,":%02d", sec);
		textPaint.setTextSize(secondsTextSize*0.7f);
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(sDrawText, rcValue.right, rcValue.bottom - (valueTextSize - secondsTextSize*0.75f)+valueTextSize*0.12f, textPaint);

	}
	
	
	protected void drawDistance(Canvas canvas, double value) {
		String sDist; 

		textPaint.setTextSize(valueTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(clrText);	

		// Example: 12.37 is drawn as "12" and then ".3", since 123.7 modulo 10 is 3.7, truncated
		// to 3; the tenths digit is truncated, not rounded.
		sDist = String.format("%d", (int)value);
		canvas.drawText(sDist, rcValue.right-fractionOffset, rcValue.bottom, textPaint);

		textPaint.setTextSize(fractionTextSize);
		textPaint.setTextAlign(Paint.Align.LEFT);

		sDist = "."+String.valueOf((int)(value*10.0%10.0));
		canvas.drawText(sDist, rcValue.right-fractionOffset, rcValue.bottom, textPaint);		

		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(clrUnit);
		unitPaint.setTextAlign(Paint.Align.LEFT);
		// draw units
		canvas.drawText(sUnits, rcUnits.left, rcUnits.bottom, unitPaint);
	}
}
