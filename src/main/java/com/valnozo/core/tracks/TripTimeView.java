/*
 * Draws a trip-time panel with three cells: total, moving and idle time. Each cell shows a label
 * and a large h:mm value followed by smaller ":ss" seconds. onLayout stores the view size and
 * picks the arrangement: three stacked rows when the view is taller than wide, otherwise three
 * side-by-side columns. calculateGeometry then fills each TripDataCell's rectangles, and onDraw
 * reads fresh times from status every frame and draws into those rectangles. updatePreferences
 * reloads the localized labels and recomputes geometry, and onDraw needs dataCells to have been
 * built by one of these paths before status is set.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valnozo.core.R;

import java.util.Locale;

/**
 * Graphic view for showing trip times. Shows three times: total
 * time, moving time and idle time with related graphic layer
 * 
 */
public class TripTimeView extends TripGenericView {


	// strings
	public String strTotal = "TOTAL";		// total time
	public String strMoved = "MOVING";		// moving time
	public String strStopped = "IDLE";		// idle time
	public String strUnits = ":88";						// sample seconds text for layout

	// values
	private long[] times = new long[3];		// Values in seconds
	                                                  // [0] - total time
	                                                  // [1] - moving time
	                                                  // [2] - idle time

	
	
	int width = 2;
	int height = 2;
	
	boolean vertical = false;
	final Rect rcDataline = new Rect();
	final Rect rcValue = new Rect();
	final Rect rcUnits = new Rect();

	protected int baseLine = 0;

	TripDataCell[] dataCells = null;
	
	public TripTimeView(Context context) {
		super(context);
		strTitle = "TIME";
	}

	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		drawTitle(canvas);
		
		if (status != null) {
			// The status times are divided by 1000 with truncation to get whole seconds, e.g.
			// 125900 becomes 125.
			times[0] = status.getTotalTime() / 1000;
			times[1] = status.getMovingTime() / 1000;
			// Idle time is not read from status but derived, e.g. total 3725 minus moving 3000
			// gives 725 seconds idle.
			times[2] = times[0] - times[1];

			headerPaint.setTextSize(titleTextSize);
			headerPaint.setColor(clrSecondText);
			if (vertical) headerPaint.setTextAlign(Paint.Align.LEFT);
			else headerPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(valueTextSize);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			textPaint.setColor(clrText);

			unitPaint.setTextSize(unitTextSize);
			unitPaint.setColor(clrUnit);
			unitPaint.setTextAlign(Paint.Align.LEFT);
			
			// In vertical mode each label is left-aligned on the bottom edge of its title
			// rectangle; otherwise it is centred over its column at the title rectangle's top.
			for (int i = 0; i < 3; ++i) {

				// draw data title
				if (vertical)
					canvas.drawText(dataCells[i].strTitle,
						dataCells[i].rcTitle.left,
						dataCells[i].rcTitle.bottom, headerPaint);
				else canvas.drawText(dataCells[i].strTitle,
						dataCells[i].rcDataline.centerX(),
						dataCells[i].rcTitle.top, headerPaint);
				// draw data
				textPaint.setTextSize(valueTextSize);
				// drawTime leaves textPaint at the smaller seconds size with left alignment, so
				// size, colour and right alignment are restored before every cell; without this
				// the second and third values would render in the seconds style.
				textPaint.setColor(clrText);
				textPaint.setTextAlign(Paint.Align.RIGHT);
				drawTime(canvas, times[i], dataCells[i].rcValue.right, dataCells[i].rcValue.bottom);
			}
		}
	}
	
	/**
	 * Splits a second count into unbounded hours, minutes and seconds, e.g. 3725 gives "1:02" and
	 * ":05". The h:mm part is right-aligned to end at x and the seconds are left-aligned to start
	 * at x, so the two pieces meet at x.
	 */
	private void drawTime(Canvas canvas, long time, int x, int y) {
		long sec01 = time % 60L;
		long min = (time / 60) % 60L;
		long hour = (time / 3600);

		final String sDrawText = String.format(Locale.US, "%d:%02d", hour, min);
		canvas.drawText(sDrawText, x, y, textPaint);
		
		// seconds
		final String sSecText = String.format(Locale.US, ":%02d", sec01);
		
		// set small paint 
		textPaint.setTextSize(secondsTextSize * 0.7f);
		textPaint.setTextAlign(Paint.Align.LEFT);
		
		// The seconds baseline is raised by the size difference between value and seconds text,
		// then lowered by 12% of the value size. With both sizes at 40 that is y - 12 + 4.8, so y
		// - 7.2.
		canvas.drawText(sSecText, x, 
				y - (valueTextSize - secondsTextSize*0.7f) + (valueTextSize * 0.12f), 
				textPaint);
	}

	@Override
	public float getBaseFontSize() {
		return 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		width = right - left;
		height = bottom - top;
		// A square view counts as horizontal; only a strictly taller view stacks its cells.
		if (width < height) vertical = true;
		else vertical = false;
		calculateGeometry();
	}
	
	/**
	 * Calculating Rectangles for all visual elements
	 * depending on table size 
	 */
	protected void calculateGeometry() {
		// Cells are built once, so their labels are the strings current at the first call.
		if (dataCells == null) {
			dataCells = new TripDataCell[3];
			dataCells[0] = new TripDataCell(strTotal);
			dataCells[1] = new TripDataCell(strMoved);
			dataCells[2] = new TripDataCell(strStopped);
		}
		
		// Width and height start at 2, so no layout happens until onLayout has stored a real size.
		if (dataCells != null && width > 2 && height > 2) {
			if (vertical) {
				// h is the height left below the title. Each row gets a third of it, less half a
				// corner radius. For example, height 600, title top 10, title height 40 and
				// radCorner 20 give h = 540, rows 170 tall and row tops at 60, 240 and 420.
				int h = (int) (height - (rcTitle.height() + rcTitle.top + radCorner/2));
				dataCells[0].calcTitledValueGeometry(
						width - (int)radCorner, 
						(int)(h / 3.0f - radCorner/2),
						(int) radCorner,
						(int) (rcTitle.bottom + radCorner/2),
						strUnits, Paint.Align.LEFT);
				dataCells[1].calcTitledValueGeometry(
						width - (int)radCorner, 
						(int)(h / 3.0f - radCorner/2),
						(int) radCorner,
						(int) (rcTitle.bottom + radCorner/2 + (h / 3)),
						strUnits, Paint.Align.LEFT);
				dataCells[2].calcTitledValueGeometry(
						width - (int)radCorner, 
						(int)(h / 3.0f - radCorner/2),
						(int) radCorner,
						(int) (rcTitle.bottom + radCorner/2 + (h * 2 / 3)),
						strUnits, Paint.Align.LEFT);

			} else {
				// Three equal columns of width/3 sit at x = 0, width/3 and 2*width/3, all starting
				// at the title's bottom. With integer division a width of 901 gives 300-pixel
				// columns and one unused pixel.
				int h = (int) (height - (radCorner/2));
				dataCells[0].calcTitledValueGeometry(width / 3, (int)(h - radCorner / 2), 0, rcTitle.bottom, strSpeedUnits, Paint.Align.CENTER);
				dataCells[1].calcTitledValueGeometry(width / 3, (int)(h - radCorner / 2), width / 3, rcTitle.bottom, strSpeedUnits, Paint.Align.CENTER);
				dataCells[2].calcTitledValueGeometry(width / 3, (int)(h - radCorner / 2), width * 2 / 3, rcTitle.bottom, strSpeedUnits, Paint.Align.CENTER);
			}
		}
	}


	/**
	 * Labels are reloaded from resources so a locale change shows up in the title; geometry is
	 * then recomputed for the new strings.
	 */
	public void updatePreferences() {
		super.updatePreferences();
		
		final Resources res = getResources();

		// reset strings (may be they have changed)
		strTitle = res.getString(R.string.trip_time);
		strTotal = res.getString(R.string.trip_time_total);
		strMoved = res.getString(R.string.trip_time_move);
		strStopped = res.getString(R.string.trip_time_idle);
		calculateGeometry();
	}


	@Override
	public boolean onTouchDetected(MotionEvent touchEvent) {
		return false;
	}
}
