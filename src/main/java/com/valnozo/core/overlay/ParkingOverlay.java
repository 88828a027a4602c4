/*
 * Draws a round parking tool: in mode 1 an orange "PARKING" heading above wrapped message text,
 * otherwise one large centered "P". setSize must run before drawing, because it resets the colors
 * and then derives every font size from the smaller tool side. setPos stores the center and fits
 * the value circle inside dashRadius. onDraw draws around that center unless drawing is blocked.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.valnozo.lib.Utils;

public class ParkingOverlay extends GenOverlayToolView {
	private static final String TAG = "ParkingOverlay";

	// paints
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// base values for measures
	float blackBorder = 6;

	// fonts
	Typeface mTextFace = null;
	Typeface mFrameTextFace = null;

	// the sizes below are set in setSize
	protected float fontTextSize = 36.f;
	protected float fontFrameTextSize = 23.f;
	protected float fontUnitSize = 23.f;
	protected float fontTitleSize = 23.f;
	protected float fontSetupSize = 23.f;
	int speedTextSize = 23;
	protected int strokeWidth = 1;

	// colors
	protected int clrSign = Color.WHITE;
	protected int clrFrame = Color.WHITE;
	protected int clrFrameText = Color.WHITE;

	/** UI constructor */
	public ParkingOverlay(Context context) {
		super(context);
		mContext = context;
		proVersion = Utils.isPro(mContext, "speedometerpro");

		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * onePix);

		textPaint.setColor(clrFrameText);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// This size holds only until setSize calls initGraphics, and onDraw sets the size again
		// before each text it draws.
		textPaint.setTextSize(48.f);

		setDrawingCacheEnabled(true);
	}

	/**
	 * Set element's colors for drawing
	 */
	protected void initColors(Resources r) {
		clrSign = Color.WHITE;
		clrFrame = Color.WHITE;
		clrFrameText = Color.WHITE;
	}

	/**
	 * Runs after initColors in setSize, so framePaint picks up the current clrFrameText.
	 */
	protected void initGraphics(Resources r) {

		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * onePix);

		if (mTextFace == null)
			mTextFace = Typeface.create("sans", Typeface.BOLD);

		textPaint.setTypeface(mTextFace);
		textPaint.setSubpixelText(true);

		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// font size depends on canvas size
		this.fontTextSize = Math.min(toolWidth, toolHeight) * 0.5f;
		this.fontFrameTextSize = Math.min(toolWidth, toolHeight) * 0.10f;

		textPaint.setTextSize(fontFrameTextSize);

		this.fontUnitSize = Math.min(toolWidth, toolHeight) * 0.12f;
		this.fontTitleSize = fontUnitSize * 0.85f;
		this.fontSetupSize = Math.min(toolWidth, toolHeight) * 0.25f;

		if (mFrameTextFace == null)
			mFrameTextFace = Typeface.create("sans", Typeface.NORMAL);

		// frame text
		framePaint.setSubpixelText(true);
		framePaint.setColor(clrFrameText);
		framePaint.setTypeface(mFrameTextFace);
		framePaint.setTextSize(fontFrameTextSize);
		framePaint.setStyle(Paint.Style.FILL);
		framePaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		Resources r = getResources();
		initColors(r);
		initGraphics(r);
	}

	@Override
	public void setPos(int x, int y) {

		cx = x;
		cy = y;

		// The circle is inset by this gap on every side, truncated to whole pixels (onePix 1.5
		// gives 3); right and bottom lose one more pixel.
		int gap = (int) (2 * onePix);

		rcValueCircle.set(cx - dashRadius + gap, cy - dashRadius + gap, cx
				+ dashRadius - 1 - gap, cy + dashRadius - 1 - gap);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (drawingBlocked)
			return;

		super.onDraw(canvas);

		// Integer halves: a 201 by 300 tool gives radius 100, and intRadius is 100 minus 3*onePix;
		// twice intRadius is the width the message wraps to.
		int radius = Math.min(toolWidth / 2, toolHeight / 2);
		float intRadius = (radius - (blackBorder * onePix / 2.0f));

		// mode 1: show message text
		if (mMode == 1) {

			float textSize = Math.min(toolWidth, toolHeight) * 0.15f;
			// A quarter of the text size, e.g. 30 px text gives yOff 7, which moves the message
			// just below the center.
			int yOff = (int) (textSize / 2 / 2);
			int dY = cy + yOff;

			textPaint.setTextSize(textSize);
			drawSimpleTextLine(canvas, cx, (float) (textSize * 1.5), "PARKING",
					255, textPaint, Color.rgb(255, 152, 0));

			textPaint.setTextSize(textSize);
			drawMultilineText(canvas, cx, dY, (int) (2.0f * intRadius), mText,
					textPaint);

			textPaint.setTextSize(fontSetupSize);
		} else {
			textPaint.setTextSize(fontTextSize);
			// Lowering the baseline by a third of the font size roughly centers the letter
			// vertically on cy.
			canvas.drawText("P", cx, cy + fontTextSize / 3.f, textPaint);
		}

	}// onDraw

}
