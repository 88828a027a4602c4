/*
 * Measures a round button that draws a black outer ring, a themed dial and an icon glyph at the
 * view centre. A touch-down inside the ring opens the parking screen with a zoom transition.
 * onMeasure derives the ring radius and text sizes, then runs loadColors and setupPaints in that
 * order. Night mode and its dim factor come from the current profile preferences through reset.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.parking.ParkingActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.toolcore.util.Fonts;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;
import com.valnozo.util.AppGlobals;

/**
 * Round button view that starts the parking activity when its ring is touched.
 */
public class PoiButtonView extends ToolView {

	@SuppressWarnings("unused")
	private static String TAG = "PoiButtonView";

	Paint strokePaint;
	Paint textPaint;

	RadialShadow dial;
	int ringColor;
	float density;
	float borderWidth;
	private int ringRadius;
	
	int scaleColor;
	int textColor;
	int unitsColor;
	int valueColor;

	private float baseSize;
	int width;
	int height;

	private float labelSize;
	private int labelTextSize;
	
	private float unitsSize;
	private int unitsTextSize;
	private float valueSize;
	private int valueTextSize;
	
	private float iconSize;

	boolean invertColors;
	
	private boolean nightMode;
	/**
	 * Static, so every instance shares one dim factor, and reset in one view changes the dimming
	 * the others use on their next loadColors.
	 */
	private static float nightDim = 1.0f;

	/**
	 * The theme supplies the ring and digit colours, and a profile preference replaces the units
	 * colour, with orange as the default. Dimming is applied before grayscale, so with both flags
	 * set the grey values come from the dimmed colours.
	 */
	protected void loadColors(Resources res) {

		scaleColor = res.getColor(R.color.compass_scale);
		textColor = res.getColor(R.color.text_color);
		unitsColor = res.getColor(R.color.unit_color);
		ringColor = ThemeManager.getInstance(context).getPrimaryColor();
		valueColor = ThemeManager.getInstance(context).getDigitsColor();
		
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		if (prefs != null) {
			unitsColor = prefs.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);
		}
					
		if (nightMode) {
			scaleColor = AppUtils.darkenColor(scaleColor, nightDim);
			textColor = AppUtils.darkenColor(textColor, nightDim);
			unitsColor = AppUtils.darkenColor(unitsColor, nightDim);
			valueColor = AppUtils.darkenColor(valueColor, nightDim);
			ringColor = AppUtils.darkenColor(ringColor, nightDim);		
		}
		
		if (invertColors) {
			scaleColor = AppUtils.toGrayscale(scaleColor);
			textColor = AppUtils.toGrayscale(textColor);
			unitsColor = AppUtils.toGrayscale(unitsColor);
			valueColor = AppUtils.toGrayscale(valueColor);
			ringColor = AppUtils.toGrayscale(ringColor);
		}
	}

	protected void setupPaints(Resources res) {
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);

		// icon glyph paint
		textPaint.setTypeface(Fonts.IconFont.getTypeface(context));
		// valueColor must already be set by loadColors; onMeasure calls loadColors first for this
		// reason.
		textPaint.setColor(valueColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(24 * density);
		textPaint.setSubpixelText(true);

		labelSize = labelTextSize * density;

		// Uses width and height from the current onMeasure pass, e.g. 200x160 gives an icon size
		// of 80.
		iconSize = Math.min(width, height) * 0.5f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = View.MeasureSpec.getSize(widthMeasureSpec);
		height = View.MeasureSpec.getSize(heightMeasureSpec);
		if (width > 0 && height > 0) {
			// Integer halving, then border inset, plus one; for example, 200x160 with border 4
			// gives 80 - 4 = 76, then 77.
			ringRadius = (int)(Math.min(width, height)/2 - borderWidth) + 1;
			// The dial is rebuilt only when the radius changes; the second argument is a tenth of
			// the smaller side, 16 for a 160-pixel side.
			if(dial.radius != ringRadius) dial.configure(ringRadius, (int)(Math.min(width, height)*0.1), true);
			Resources res = getResources();
			loadColors(res);
			setupPaints(res);
			float scale = ringRadius / baseSize;
			scale *= 1.5f;

			// Replaces the density-based labelSize that setupPaints just set.
			labelSize = labelTextSize * scale;
			unitsSize = unitsTextSize * scale;
			valueSize = valueTextSize * scale;

			// Overrides the 24 * density size from setupPaints, so the glyph scales with the view
			// rather than the screen density.
			textPaint.setTextSize(iconSize);
		}
	}

	@Override
	protected void onLongPress() {
	}

	@Override
	protected void drawFrame(Canvas canvas) {
		int viewWidth = getMeasuredWidth();
		int viewHeight = getMeasuredHeight();
		int cx = viewWidth / 2;
		int cy = viewHeight / 2;

		strokePaint.setStrokeWidth(borderWidth);
		strokePaint.setColor(Color.BLACK);
		// A stroke is centred on its path, so insetting by half the border width keeps the whole
		// black ring inside the view bounds.
		float centerOffset = borderWidth / 2f;
		canvas.drawCircle(cx, cy, Math.min(cx, cy) - centerOffset, strokePaint);

		int ringSize = (int)(Math.min(viewWidth, viewHeight)/2 - borderWidth);
		
		if(dial != null) {
			dial.draw(canvas, cx, cy, ringColor);
		}
		
		// drawText places the baseline at y, so shifting down by 0.4 of the text size roughly
		// centres the glyph vertically.
		canvas.drawText("\ue602", cx, cy+textPaint.getTextSize()*0.4f, textPaint);
	}
	
	@Override
	protected void drawStatic(Canvas canvas) {
		drawFrame(canvas);
	}

	@Override
	protected boolean handleTouch(MotionEvent event) {

		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// calculate distance from center of the view
			float dx = event.getX();
			float dy = event.getY();
			dx -= getMeasuredWidth()/2;
			dy -= getMeasuredHeight()/2;
			float dist = (float)Math.sqrt(dx*dx + dy*dy);
			// check if the Touch happened within dial area
			if(dist < ringRadius) {			
				Intent intent = new Intent(context, ParkingActivity.class);
				context.startActivity(intent);
				// The view's context must be an Activity for this cast to succeed.
				AppGlobals.ActivityTransitions.getInstance().getDelegate().overrideTransition((Activity)context, R.anim.zoom_enter, R.anim.zoom_exit);			
				return true;
			}
		}
		return false;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void setNightMode(boolean state) {
		// When profile preferences exist, reset replaces this value with the stored night-mode
		// preference.
		nightMode = state;
		reset();
	}

	@Override
	public void setBorderWidth(float width) {
		// ringRadius is recomputed only in onMeasure, but drawFrame reads borderWidth directly on
		// the next draw.
		borderWidth = width;
	}

	public float getBorderWidth() {
		return borderWidth;
	}

	@Override
	public void reset() {
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
		if (prefs != null) {
			nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
			nightDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
		}
		super.reset();
	}

	/**
	 * Protected class constructor.
	 */
	protected PoiButtonView() {
		super(null);
	}


}
