package com.valnozo.core.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Round overlay that shows the current speed in the profile's speed units, with dashes while the
 * fix is not reliable.
 */
public class SpeedometerOverlay extends BaseOverlayView {

	Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** speed in m/s */
	private float speedValue = 0.0f;
	/** display orientation the speed was given for */
	private int orientation = 0;

	public SpeedometerOverlay(Context ctx) {
		super(ctx);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setFakeBoldText(true);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		unitPaint.setColor(Color.rgb(255, 152, 0));
		unitPaint.setTextAlign(Paint.Align.CENTER);
		setDrawingCacheEnabled(true);
	}

	/**
	 * @param speed - speed in m/s
	 * @param orientation - display orientation
	 * @param doNotify - redraw the parent window too
	 */
	public void setSpeed(float speed, int orientation, boolean doNotify) {
		notifyParent = doNotify;
		speedValue = speed;
		this.orientation = orientation;
		refresh();
	}

	@Override
	public void setSize(int newWidth, int newHeight) {
		super.setSize(newWidth, newHeight);
		valuePaint.setTextSize(Math.min(width, height) * 0.3f);
		unitPaint.setTextSize(Math.min(width, height) * 0.12f);
	}

	@Override
	protected void onDraw(Canvas c) {
		if (hidden)
			return;
		super.onDraw(c);

		int viewRadius = Math.min(width / 2, height / 2);
		float textSize = valuePaint.getTextSize();
		if (mode == 1) {
			drawFittedText(c, centerX, centerY, 2 * viewRadius, text, unitPaint);
			return;
		}
		String value = reliable ? String.valueOf((int) (speedValue * speedFactor)) : "---";
		drawShadowedText(c, centerX, centerY + textSize / 3, value, 255, valuePaint, Color.WHITE);
		c.drawText(speedUnits, centerX, centerY + viewRadius - textSize / 2, unitPaint);
	}
}
