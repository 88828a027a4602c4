/*
 * Draws a circular progress ring with an optional counter in its centre and an optional maximum
 * beside it. The constructor calls setSize, which derives the text sizes and stroke width from the
 * radius. draw uses one shared Paint and sets its colour, stroke width and style on every call.
 */
package com.valnozo.core.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

public class CineCounter {

	protected static Typeface mFace = Typeface.create("sans", Typeface.BOLD);
	
	Paint   paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	float bigTextSize = 10F;
	float smallTextSize = 5F;
	float lineWidth = 1f;
	
	private float radius = 0f;

	public CineCounter(float rad) {
		paint.setStyle(Paint.Style.STROKE);
    	paint.setTypeface(mFace);
    	setSize(rad);
	}
	
	public void setSize(float rad) {
		radius = rad;
		// All sizes scale from the radius: for rad 20 the big text is 19, the small text 9.5 and
		// the ring stroke 3.6.
		bigTextSize = rad * 0.95F;
		smallTextSize = bigTextSize * 0.5F;
		lineWidth = rad * 0.18f;
	}

	public void draw(Canvas canvas, 
						int cx, int cy, int color,
						float percent, int counter, int maxCount) {
		RectF rcf = new RectF(cx - radius, cy - radius, cx + radius, cy + radius); 

		paint.setColor(color);
		paint.setStrokeWidth(lineWidth);
		
		// Below 0.5 the arc grows clockwise from the top, so 0.25 sweeps 180 degrees. From 0.5 up
		// to 0.52 a full 361-degree ring is drawn. Above that, the start moves on while the sweep
		// shrinks: 0.75 starts at 810 (the top plus half a turn) and sweeps 180.
		if (percent < 0.5)
			canvas.drawArc(rcf, 270f, 2f*percent * 360f, false, paint);
		else if (percent > 0.48 && percent < 0.52)
			canvas.drawArc(rcf, 270f, 361f, false, paint);
		else {
			canvas.drawArc(rcf, 270f + (2f*percent ) * 360f, 360f - (percent - 0.5f) * 2f * 360f, false, paint);
		}

		
		// A counter of -1 means no text at all, and the maximum is then skipped as well.
		if (counter != -1)
		{
			paint.setStyle(Paint.Style.FILL);
			

			paint.setTextSize(bigTextSize);
			paint.setTextAlign(Paint.Align.CENTER);
			

			// Adding a third of the text size to cy lowers the baseline so the digits sit roughly
			// centred on cy.
			canvas.drawText(String.valueOf(counter), (float)cx, cy + bigTextSize/3.0F, paint);
			
			if (maxCount != -1) {
				paint.setTextSize(smallTextSize);
				paint.setColor(Color.WHITE);
				

				// The maximum is drawn in white, offset right by two thirds of the radius, on the
				// same baseline as the counter.
				canvas.drawText(String.valueOf(maxCount), (float)cx + radius/1.5f, cy + bigTextSize/3.0f, paint);
			}
			
			// Restores the stroke style that the next ring needs; the colour is reset at the start
			// of each draw.
			paint.setStyle(Paint.Style.STROKE);
		}
	}
}
