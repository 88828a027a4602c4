/*
 * Draws a panel with the standard title and, under it, the name from status centred in the
 * remaining space. onLayout stores the size and calls calculateGeometry, which derives the text
 * rectangle and a baseline. onDraw redraws the name at that baseline every frame while status is
 * set. updatePreferences reloads the title string and repeats the geometry step.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valnozo.core.R;

/**
 * Graphical view with trip meter name
 * 
 * 
 */
public class TripTitleView extends TripGenericView {

	int width = 2;
	int height = 2;
	
	final Rect rcText = new Rect();

	protected int baseLine = 0;

	public TripTitleView(Context context) {
		super(context);
		strTitle = "TRIP METER";
	}

	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		drawTitle(canvas);
		
		if (status != null) {
			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(status.getName(), 
					rcText.left + rcText.width()/2, 
					baseLine, 
					textPaint);
		}
	}

	
	public float getBaseFontSize() {
		return 0;
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		width = right - left;
		height = bottom - top;
		calculateGeometry();
	}
	
	/**
	 * Calculating Rectangles for all visual elements
	 * depending on table size 
	 */
	protected void calculateGeometry() {
		// Skipped until onLayout has stored a size above the initial 2x2.
		if (rcTitle != null && rcText != null &&
				width > 2 && height > 2) {
			
			// calculate text rectangle and base line
			rcText.set(rcTitle.left, (int) (rcTitle.bottom + radCorner/2), 
					(int) (width - radCorner), (int) (height - radCorner));
			// The baseline sits half the title text size below the rectangle's vertical middle so
			// the text looks centred. For example, top 60, bottom 200 and a size of 30 give 200 -
			// 70 + 15 = 145.
			baseLine = (int) (rcText.bottom - rcText.height()/2 + titleTextSize/2);
		}
	}


	public void updatePreferences() {
		super.updatePreferences();
		
		final Resources res = getResources();

		// reset strings (may be they have changed)
		strTitle = res.getString(R.string.trip_title);
		
		calculateGeometry();
	}


	@Override
	public boolean onTouchDetected(MotionEvent touchEvent) {
		return false;
	}
}
