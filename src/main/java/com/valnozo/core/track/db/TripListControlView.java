/*
 * Draws one list row of controls for a recorded track and turns taps on its map, export, edit and
 * delete buttons into changes to that track. The track is fetched from TrackListManager by the
 * index held in a BaseItemView, which also passes state changes to registered ItemStateListeners.
 * onMeasure calls layoutButtons to derive the row height from the width, and onDraw and onTouch
 * both branch on the record's marked, deleted and exporting flags. Paints, typeface, palette,
 * colors and labels are static and shared by every instance, and loadSettings refreshes them from
 * the current profile preferences and resources.
 */
package com.valnozo.core.track.db;

import com.valnozo.core.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.TracksListFragment;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.trip.TripDialogs;
import com.valnozo.core.views.MediaButton;
import com.valnozo.core.widget.BaseItemView;
import com.valnozo.core.widget.DigitalClockWidget;
import com.valnozo.core.widget.ItemStateListener;
import com.valnozo.core.widget.ItemView;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ColorScheme;
import com.valnozo.util.ToolColors;

public class TripListControlView extends View implements OnTouchListener, ItemView {

	/**
	 * Static drawing state is shared by all rows, so a change made through one instance, such as
	 * in loadSettings, shows up in every row.
	 */
	protected static Typeface typeface;
	protected static Paint fillPaint = null;
	protected static Paint textPaint = null;
	protected static int baseColor = ToolColors.colorBlue;
	protected static int accentColor = ToolColors.colorDeepOrange;
	protected static int noIndex = -1;

	protected static float density = 1.0f; // actual screen density
	protected static float unit = 1.0f; // one abstract unit
	protected static float strokeWidth = 1.0f;
	protected static String deleteHint = "DbTrip marked for delete. For undo, press UNDO button.";
	protected static ColorScheme palette = new ColorScheme();

	protected static String deleteLabel = "DEL";
	protected static String undoLabel = "UNDO";
	protected static String exportLabel = "EXP";
	protected static String kmlLabel = "KML";
	protected static String gpxLabel = "GPX";
	protected static String mapLabel = "MAP";
	protected static String editLabel = "EDIT";

	protected Context context = null;
	protected boolean hapticEnabled = true;

	/**
	 * Identifier passed in at construction and returned by getViewId; it is separate from the
	 * track index held in itemState.
	 */
	private long viewId;

	private MediaButton deleteButton = null;
	private MediaButton editButton = null;
	private MediaButton exportButton = null;
	private MediaButton mapButton = null;

	/**
	 * Last measured size in pixels; both stay 0 until a measure pass supplies a nonzero width, and
	 * height is always derived from width by layoutButtons.
	 */
	int width = 0;
	int height = 0;

	/**
	 * Button rectangles in view-local pixels, handed to the buttons as bounds for drawing and also
	 * used directly for hit testing in onTouch.
	 */
	Rect deleteRect = new Rect();
	Rect exportRect = new Rect();
	Rect editRect = new Rect();
	Rect mapRect = new Rect();

	/**
	 * Holds the item index of the bound track and the listeners that receive delete and export
	 * state changes.
	 */
	private BaseItemView itemState = new BaseItemView(this);

	public long getViewId() {
		return viewId;
	}

	public TripListControlView(Context context, long vId) {
		super(context);
		this.context = context;
		this.viewId = vId;

		// Button bounds are left unset here and assigned in layoutButtons on the first measure
		// with a nonzero width.
		deleteButton = new MediaButton(context, 50, 4);
		editButton = new MediaButton(context, 50, 4);
		exportButton = new MediaButton(context, 50, 4);
		mapButton = new MediaButton(context, 50, 4);

		// A null fillPaint marks the first construction: only then are the shared paints, typeface
		// and palette created, and later instances reuse them.
		if (fillPaint == null) {
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			typeface = Typeface.create("sans", Typeface.BOLD);
			palette.setBaseColor(baseColor);
			palette.setMode(7);
			palette.setAdjustment(ToolColors.colorBlue, ToolColors.colorDeepOrange, 1);
		}

		setOnTouchListener(this);
		// Must run after the paints exist, because initPaints configures fillPaint and textPaint
		// and sets the unit that layoutButtons uses.
		loadSettings();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int newWidth = MeasureSpec.getSize(widthMeasureSpec);
		// A zero width keeps the previous size, and the buttons are laid out again only when the
		// width actually changes.
		if (newWidth != 0) {
			if (newWidth != width) {
				width = MeasureSpec.getSize(widthMeasureSpec);
				height = layoutButtons(width);
			}
		}

		setMeasuredDimension(width, height);
	}

	/**
	 * layout buttons in new size
	 * @param w - new width in pixels
	 * @return - new height in pixels
	 */
	protected int layoutButtons(int w) {
		if (w <= 0)
			return 0;
		// Example: w = 700 and unit = 7 give cell = 50, h = 114, cy = 57 and cx = 350, so map
		// spans 105..205, export 235..335, edit 365..465 and delete 495..595, each from y = 7 to
		// 107. Each button is two cells square, with 0.3 cell on either side of the center and 0.6
		// cell between neighbours.
		float cell = w / 14.0f;
		float h = cell * 2.0f + unit * 2;
		int cy = (int) (h / 2.0f);
		int cx = w / 2;

		exportRect.set((int)(cx - cell * 2.3), (int) (cy - cell), (int)(cx - cell * 0.3), (int) (cy + cell));
		mapRect.set((int)(cx - cell * 4.9), (int) (cy - cell), (int)(cx - cell * 2.9), (int) (cy + cell));
		editRect.set((int)(cx + cell * 0.3), (int) (cy - cell), (int)(cx + cell * 2.3), (int) (cy + cell));
		deleteRect.set((int)(cx + cell * 2.9), (int) (cy - cell), (int)(cx + cell * 4.9), (int) (cy + cell));

		deleteButton.setBounds(deleteRect);
		exportButton.setBounds(exportRect);
		editButton.setBounds(editRect);
		mapButton.setBounds(mapRect);
		// The fractional part of the height is truncated.
		return (int) h;
	}

	public void loadSettings() {
		Resources res = getResources();

		SharedPreferences spref = ProfileManager.getCurrentPrefs(context);

		if (spref != null) {
			hapticEnabled = spref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		spref = ProfileManager.getCurrentPrefs(context);
		if (spref != null) {
			// The stored base color goes through darkenColor with 0.2, and because baseColor is
			// static the new value affects every row.
			baseColor = AppUtils.darkenColor(spref.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue), 0.2f);
			palette.setBaseColor(baseColor);
		}

		// Labels are stored statically so onDraw can swap the delete or export button between its
		// normal label and the undo label.
		deleteLabel = res.getString(R.string.trip_track_delete);
		undoLabel = res.getString(R.string.trip_track_undo);
		kmlLabel = res.getString(R.string.trip_track_2_kml);
		gpxLabel = res.getString(R.string.trip_track_2_gpx);
		mapLabel = res.getString(R.string.trip_track_map);
		editLabel = res.getString(R.string.trip_track_edit);
		exportLabel = res.getString(R.string.trip_track_export);

		deleteButton.setLabel(deleteLabel);
		exportButton.setLabel(exportLabel);
		editButton.setLabel(editLabel);
		mapButton.setLabel(mapLabel);

		applyColors(res);
		initPaints(res);
	}

	protected void applyColors(Resources res) {
		palette.setBaseColor(baseColor);
	}

	protected void initPaints(Resources res) {
		// unit is seven one-pixel dimensions; for example, density 2 gives unit 14 and strokeWidth
		// about 9.33.
		density = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));
		unit = density * 7;

		strokeWidth = unit/1.5f;
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setStrokeWidth(2.0f);

		if (typeface == null)
			typeface = Typeface.create("sans", Typeface.BOLD);

		textPaint.setTypeface(typeface);
		textPaint.setStyle(Style.FILL);
		textPaint.setColor(Color.LTGRAY);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextScaleX(0.9f);
		// Also sets the static spacing of DigitalClockWidget, so the value reaches that widget as
		// well.
		DigitalClockWidget.spacing = (int) unit;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		drawBackground(canvas);
		// Resets textPaint because drawOverlay leaves its color and alignment changed.
		textPaint.setColor(Color.LTGRAY);
		textPaint.setTextAlign(Align.RIGHT);

		TripRecord rec = TrackListManager.getTrack(itemState.getItemIndex());

		if (rec != null) {

			// On a marked row the export, map and edit buttons are drawn first. Delete and export
			// are drawn with their normal labels only while their own flag is clear.
			if (rec.isMarked()) {
				exportButton.draw(canvas, palette.accentColor, palette.accentColor);
				mapButton.draw(canvas, palette.accentColor, palette.accentColor);
				editButton.draw(canvas, palette.accentColor, palette.accentColor);
				if (TracksListFragment.hasExports())
					deleteButton.setPressed(true);
				else
					deleteButton.setPressed(false);
				if (TracksListFragment.hasDeletes())
					exportButton.setPressed(true);
				else
					exportButton.setPressed(false);

				if (!rec.deleted) {
					deleteButton.setLabel(deleteLabel);
					deleteButton.draw(canvas, palette.accentColor, palette.accentColor);
				}

				if (!rec.exporting) {
					exportButton.setLabel(exportLabel);
					exportButton.draw(canvas, palette.accentColor, palette.accentColor);
				}
			}

			// The overlay fills the whole row through textPaint, and the deleted state wins over
			// exporting when both are set.
			if (rec.deleted) {
				drawOverlay(canvas, Color.argb(160, 0, 0, 0)); // darken background
			} else if (rec.exporting) {
				// Export tint: the base color at alpha 190, darkened by 0.5.
				drawOverlay(canvas, AppUtils.darkenColor(Color.argb(190, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)), 0.5f));
			}

			// This second pass draws the undo button after the overlay so it stays undimmed; it
			// goes on the delete button if the row is deleted, otherwise on the export button.
			if (rec.isMarked()) {
				android.util.Log.d("TripListControlView", "track:" + itemState.getItemIndex() + ", del:" + rec.deleted + ", exp:" + rec.exporting);
				if (rec.deleted) {
					deleteButton.setLabel(undoLabel);
					deleteButton.draw(canvas, palette.accentColor, palette.accentColor);
				} else if (rec.exporting) {
					exportButton.setLabel(undoLabel);
					exportButton.draw(canvas, palette.accentColor, palette.accentColor);
				}
			}
		}
	}

	protected void drawBackground(Canvas canvas) {
		int color = baseColor;
		TripRecord rec = TrackListManager.getTrack(itemState.getItemIndex());

		// The side lines are half transparent (0x80) when there is no record or the row is
		// unmarked, and opaque when it is marked.
		int alpha = ((rec == null) || !rec.isMarked()) ? 0x80 : 0xFF;

		fillPaint.setShader(null);
		fillPaint.setColor(Color.BLACK);
		fillPaint.setStyle(Style.FILL);
		// Black fill clears the whole row before the side lines are drawn.
		canvas.drawRect(0, 0, width, height, fillPaint);

		fillPaint.setColor(color);
		fillPaint.setStyle(Style.STROKE);
		fillPaint.setStrokeWidth(strokeWidth);
		fillPaint.setAlpha(alpha);

		float offs2 = unit + strokeWidth / 2.0f;

		// Vertical lines sit one stroke width in from each side and stop one unit above the bottom
		// edge.
		canvas.drawLine(strokeWidth, 0, strokeWidth, height - unit, fillPaint);
		canvas.drawLine(width - strokeWidth, 0, width - strokeWidth, height - unit, fillPaint);
	}

	protected void drawOverlay(Canvas canvas, int color) {
		// textPaint's FILL style, set in initPaints, is what makes this rectangle a solid fill.
		textPaint.setTextAlign(Align.CENTER);

		textPaint.setColor(color);
		canvas.drawRect(0, 0, width, height, textPaint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {

		// Only ACTION_DOWN is handled; returning false lets the view's own onTouchEvent receive
		// other events and taps that miss every button.
		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN: 
			float x = ev.getX();
			float y = ev.getY();
			TripRecord rec = TrackListManager.getTrack(itemState.getItemIndex());
			if (rec != null) {
				// In the delete state only the delete rectangle responds, acting as undo. In the
				// export state only the export rectangle responds. All four buttons respond only
				// when neither flag is set and the row is selected, the only time they are drawn.
				if (rec.deleted) {
					if (deleteRect.contains((int) x, (int) y)) {
						toggleDelete();
						return true;
					}
				} else if (rec.exporting) {
					if (exportRect.contains((int) x, (int) y)) {
						toggleExport();
						return true;
					}
				} else if (rec.isMarked()) {
					// The four rectangles do not overlap, so the order of these checks does not
					// change which button is hit.
					if (editRect.contains((int) x, (int) y)) {
						showRenameDialog();
						return true;
					}
					if (deleteRect.contains((int) x, (int) y)) {
						toggleDelete();
						return true;
					}
					if (exportRect.contains((int) x, (int) y)) {
						toggleExport();
						return true;
					}
					if (mapRect.contains((int) x, (int) y)) {
						if (hapticEnabled)
							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						return true;
					}
				} 
			}
		}
		return false;
	}

	protected void toggleDelete() {
		if (hapticEnabled)
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		TripRecord rec = TrackListManager.getTrack(itemState.getItemIndex());
		if (rec != null) {
			// Flips the flag on the shared record and invalidates the parent so the whole list
			// redraws, then reports the new state as kind 0 with the item index.
			rec.deleted = !rec.deleted;
			((View)getParent()).invalidate();
			setTrackState(0, rec.deleted, itemState.getItemIndex());
		}
	}

	protected void toggleExport() {
		if (hapticEnabled)
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		TripRecord rec = TrackListManager.getTrack(itemState.getItemIndex());
		if (rec != null) {
			// Same sequence as toggleDelete, but reported as kind 1.
			rec.exporting = rec.exporting ? false : true;
			((View)getParent()).invalidate();
			setTrackState(1, rec.exporting, itemState.getItemIndex());
		}
	}

	protected void showRenameDialog() {
		if (hapticEnabled) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}

		if (new TripDialogs(context) != null) {
			AppUtils.isInProcess(context, "com.valnozo.speedometerpro");

			Resources res = context.getResources();
			// Builds the rename dialog from the rename_dialog layout; the entered name is read
			// back from its tripName TextView when the positive button is pressed.
			android.app.AlertDialog.Builder cloudBuilder = new android.app.AlertDialog.Builder(context);
			LayoutInflater cloudInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cloudLayout = cloudInflater.inflate(R.layout.rename_dialog, null);

			cloudBuilder.setTitle(res.getString(R.string.dialog_rename_track_title));
			cloudBuilder.setPositiveButton(R.string.dialog_rename, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog ad = (AlertDialog) dialog;
					TextView tv = (TextView) ad.findViewById(R.id.tripName);
					// The record is looked up by the index current at click time, so if the row
					// has been given a new index while the dialog is open, that track is the one
					// renamed.
					TripRecord rec = TrackListManager.getTrack(itemState.getItemIndex());

					// The name is changed and the toast shown only if both the text view and the
					// record exist, but the dialog is dismissed in every case.
					if ((tv != null) && (rec != null)) {
						String trackName = tv.getText().toString();
						rec.setName(trackName);
						Resources res = context.getResources();
						Toast.makeText(context, res.getString(R.string.toast_track_renamed) + " " + trackName, Toast.LENGTH_SHORT).show();
						invalidate();
					}
					dialog.dismiss();
				}
			});
			cloudBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}						
			});

			android.app.AlertDialog ad = cloudBuilder.setView(cloudLayout).create();
			ad.show();
		}
	}

	@Override
	public void addListener(ItemStateListener listener) {
		itemState.addListener(listener);
	}

	public void setTrackState(int which, boolean state, long index) {
		// Forwards the change kind, new flag value and index to the listeners held by itemState.
		itemState.dispatchState(which, state, index);
	}

	public int getItemIndex() {
		return itemState.getItemIndex();
	}

	/* (non-Javadoc)
	 * @see com.valnozo.core.widget.ItemView#getView()
	 */
	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setItemIndex(int newIndex) {
		// Rebinds this row to another track; later draws and touches look up the record at the new
		// index.
		itemState.setItemIndex(newIndex);
	}
}
