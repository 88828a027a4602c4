/*
 * Draws a rounded panel with a blue-to-black gradient that shows today's day number, month
 * abbreviation and weekday abbreviation in white. onMeasure rebuilds the gradient and the paints,
 * and drawFrame lays the three texts out around the horizontal center. Touches are ignored and the
 * static pass draws nothing.
 */
package com.valnozo.core.views;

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

import com.valnozo.util.ToolView;

import java.util.Calendar;

public class DateView extends ToolView  {

	private static String logTag = "DateView";
	
	float density;
	
	protected float cornerRadius;
	protected RectF bounds;

	

	Paint fillPaint; // background fill
	Paint dayPaint; // day number
	Paint labelPaint;

	LinearGradient gradient;
	
	Rect textBounds;
	
	private Typeface typeface;
	
	protected DateView() {
		// Passes a null context to the superclass.
		super(null);
	}

	protected void initPaints(Resources r) {
		
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(2);
		
		if(typeface == null) typeface = Typeface.create("sans", Typeface.BOLD);
		dayPaint.setTypeface(typeface);

		dayPaint.setColor(Color.WHITE);
		dayPaint.setStyle(Paint.Style.FILL);
		dayPaint.setTextAlign(Align.LEFT);
		dayPaint.setTextSize(10 * density);
		
		labelPaint.setColor(Color.WHITE);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextAlign(Align.LEFT);
		cornerRadius = 7 * density;
	}
	
	protected void updateGradient(Resources r) {
		
		gradient = null;
		// The gradient runs along y from a fixed blue to black, with its length taken from the
		// measured width minus two corner radii.
		gradient = new LinearGradient(0, 0, 0, getMeasuredWidth() - 2 * cornerRadius, Color.rgb(0, 120, 171), Color.BLACK,
				Shader.TileMode.CLAMP);

		fillPaint.setShader(gradient);
	}

	
	@Override
	protected void drawFrame(Canvas c) {
		
		int width = getMeasuredWidth() / 2;
		int height = getMeasuredHeight() / 2;

		bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		c.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);

		dayPaint.setTextSize(14 * density);
		dayPaint.setTextAlign(Paint.Align.LEFT);

		long start = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(start);

		dayPaint.setTextAlign(Paint.Align.RIGHT);
		dayPaint.setTextSize(24 * density);
		// The day number is right-aligned at the horizontal center, with its baseline at the
		// 24-density-unit text size.
		c.drawText(String.valueOf(calendar.get(Calendar.DATE)), width, dayPaint.getTextSize(), dayPaint);
		String s = String.format("%tb", calendar);

		// The month starts 4 units right of center and is shrunk to fit the half width minus 6;
		// for a width of 200 at density 1 that is 94 px.
		labelPaint.setTextSize(fitTextSize(s, 22 * density, (int) (width - 6 * density), labelPaint));
		labelPaint.setTextAlign(Paint.Align.LEFT);
		c.drawText(s, width + 4 * density, dayPaint.getTextSize(), labelPaint);

		s = String.format("%ta", calendar);
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		labelPaint.setTextSize(fitTextSize(s, 22 * density, (int) (width - 6 * density), labelPaint));
		// The weekday is right-aligned 4 units from the right edge on a second line, at twice the
		// day text size.
		c.drawText(s, 2 * width - 4 * density, dayPaint.getTextSize() * 2, labelPaint);
	}
	
	private float fitTextSize(String s, float size, int ySize, Paint p) {


		p.setTextSize(size);
		p.getTextBounds(s, 0, s.length(), textBounds);
		// Shrinks the size in proportion to how far the measured width exceeds ySize, e.g. 22 with
		// width 110 and ySize 94 gives 18.8; otherwise it keeps the size.
		if(ySize < textBounds.width()) return size * ySize / textBounds.width();
		else return size;
	}
	
	@Override
	protected void drawStatic(Canvas canvas) {
		
	}

	@Override
	protected void onLongPress() {
		
	}


	@Override
	protected boolean handleTouch(MotionEvent event) {
		return false;
	}


	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		super.onMeasure(wSpec, hSpec);
		
		Resources r = getResources();

		updateGradient(r);
		initPaints(r);
	}
	

	@Override
	public void refresh() {
		
		
	}

	@Override
	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		reset();		
	}

	private boolean nightMode;

	@Override
	public void setBorderWidth(float bw) {
		
	}
}
