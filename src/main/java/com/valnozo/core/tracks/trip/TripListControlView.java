package com.valnozo.core.tracks.trip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.tracks.ListSubviewBase;
import com.valnozo.core.views.MediaButton;
import com.valnozo.lib.UlysseConstants;

/**
 * Control row of a saved trip: DEL and EXP buttons mark the trip for delete or export; a marked
 * trip shows UNDO in place of its button.
 */
public class TripListControlView extends ListSubviewBase implements View.OnTouchListener {

	protected static Paint panelPaint = null;

	protected static int clrUI = UlysseConstants.DEF_UI_COLOR;

	protected static String strDelete = "DEL";
	protected static String strUndelete = "UNDO";
	protected static String strExport = "EXP";

	private final MediaButton btnDelete;
	private final MediaButton btnExport;

	int measuredWidth = 0;
	int measuredHeight = 0;

	Rect rcDelete = new Rect();
	Rect rcExport = new Rect();

	public TripListControlView(Context context, int itemIndex) {
		super(context, itemIndex);
		mItemIndex = itemIndex;

		btnDelete = new MediaButton(context, 50, 4);
		btnExport = new MediaButton(context, 50, 4);

		if (panelPaint == null)
			panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		strDelete = context.getString(R.string.trip_track_delete);
		strUndelete = context.getString(R.string.trip_track_undo);
		strExport = context.getString(R.string.trip_track_export);

		setOnTouchListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Two buttons of one seventh of the width each, set apart around the centre.
		float radius = measuredWidth / 14f;
		measuredHeight = (int) (2 * radius);
		int cy = measuredHeight / 2;
		int cx = measuredWidth / 2;
		rcExport.set((int) (cx - 2.3 * radius), (int) (cy - radius), (int) (cx - 0.3 * radius), (int) (cy + radius));
		rcDelete.set((int) (cx + 0.3 * radius), (int) (cy - radius), (int) (cx + 2.3 * radius), (int) (cy + radius));
		btnDelete.setBounds(rcDelete);
		btnExport.setBounds(rcExport);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		DbTrip trip = TripStore.getTrip(mItemIndex);

		panelPaint.setStyle(Paint.Style.FILL);
		panelPaint.setColor(Color.BLACK);
		canvas.drawRect(0, 0, measuredWidth, measuredHeight, panelPaint);

		if (trip == null)
			return;

		if (trip.deleted || trip.exporting) {
			// tint the whole row, then offer undo on the pending action's button
			panelPaint.setColor(trip.deleted ? Color.argb(160, 0, 0, 0) : Color.argb(160, Color.red(clrUI), Color.green(clrUI), Color.blue(clrUI)));
			canvas.drawRect(0, 0, measuredWidth, measuredHeight, panelPaint);
			MediaButton undo = trip.deleted ? btnDelete : btnExport;
			undo.setLabel(strUndelete);
			undo.draw(canvas, clrUI, Color.WHITE);
		} else if (trip.isSelected()) {
			btnDelete.setLabel(strDelete);
			btnDelete.draw(canvas, clrUI, Color.WHITE);
			btnExport.setLabel(strExport);
			btnExport.draw(canvas, clrUI, Color.WHITE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return false;

		DbTrip trip = TripStore.getTrip(mItemIndex);
		if (trip == null)
			return false;

		int x = (int) event.getX();
		int y = (int) event.getY();
		if (!trip.exporting && (trip.deleted || trip.isSelected()) && rcDelete.contains(x, y)) {
			trip.deleted = !trip.deleted;
			invalidate();
			// event type 0 is delete, 1 export
			fireFileSelectedEvent(0, trip.deleted, mItemIndex);
			return true;
		}
		if (!trip.deleted && (trip.exporting || trip.isSelected()) && rcExport.contains(x, y)) {
			trip.exporting = !trip.exporting;
			invalidate();
			fireFileSelectedEvent(1, trip.exporting, mItemIndex);
			return true;
		}
		return false;
	}
}
