package com.valnozo.core.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.valnozo.core.data.TripStatus;

/**
 * Round overlay that shows the distance of the selected trip meter in the profile's distance
 * units.
 */
public class TripMeterOverlay extends BaseOverlayView {

	Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TripStatus trip = null;

	public TripMeterOverlay(Context ctx) {
		super(ctx);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setFakeBoldText(true);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		unitPaint.setColor(Color.rgb(255, 152, 0));
		unitPaint.setTextAlign(Paint.Align.CENTER);
		setDrawingCacheEnabled(true);
	}

	public void setTripStatus(TripStatus st) {
		trip = st;
		refresh();
	}

	@Override
	public void setSize(int newWidth, int newHeight) {
		super.setSize(newWidth, newHeight);
		valuePaint.setTextSize(Math.min(width, height) * 0.22f);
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
		String value = (trip != null) ? String.format("%.1f", trip.getTotalDistance() * distanceFactor) : "---";
		drawShadowedText(c, centerX, centerY + textSize / 3, value, 255, valuePaint, Color.WHITE);
		c.drawText(distanceUnits, centerX, centerY + viewRadius - textSize / 2, unitPaint);
		if (trip != null && trip.getName() != null)
			c.drawText(trip.getName(), centerX, centerY - viewRadius + 1.2f * textSize, unitPaint);
	}
}
