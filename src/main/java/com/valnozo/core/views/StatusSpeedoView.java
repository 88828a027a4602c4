/*
 * A View that draws the fixed text "25" in bold grey sans, centred horizontally with its baseline
 * three quarters of the way down. Both constructors give the paint the same font, colour,
 * alignment and size.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class StatusSpeedoView extends View {
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Typeface mTextFace = null;
	
	/**
	 * Paint.setTextSize takes pixels, so the text size does not scale with screen density.
	 */
	private float fontSpeedSize = 22.0f;

	public StatusSpeedoView(Context context) {
		super(context);
		mTextFace = Typeface.create("sans", Typeface.BOLD);
		
		textPaint.setTypeface(mTextFace);
		textPaint.setColor(Color.GRAY);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(fontSpeedSize);
	}

	public StatusSpeedoView(Context context, AttributeSet attrs) {
		// The attributes are passed to the superclass, so XML layout attributes for the View
		// are applied.
		super(context, attrs);
		mTextFace = Typeface.create("sans", Typeface.BOLD);
		
		textPaint.setTypeface(mTextFace);
		textPaint.setColor(Color.GRAY);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(fontSpeedSize);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		// With CENTER alignment, x is the text's midpoint and y is its baseline, so a 200×100 view
		// draws at (100, 75).
		canvas.drawText("25", w/2, h - (h/4), textPaint);
	}
}
