/*
 * Draws one row of a screenshot list as a custom View. It looks up its ShotStore entry by the item
 * index held in BaseItemView, paints a background, delete and export buttons and a tint for marked
 * entries, and turns button taps into toggled marks that are passed on through dispatchState.
 * Paints, labels, colors and sizes are static and shared by every row, so the first constructor
 * creates the paints and updateSettings refreshes them for all rows. onMeasure calls layoutButtons
 * when the width changes, which sets both button rectangles and the row height.
 */
package com.valnozo.core.screenshot;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.TracksListFragment;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.MediaButton;
import com.valnozo.core.widget.BaseItemView;
import com.valnozo.core.widget.DigitalClockWidget;
import com.valnozo.core.widget.ItemStateListener;
import com.valnozo.core.widget.ItemView;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ColorScheme;
import com.valnozo.util.ToolColors;

public class ScreenshotItemView extends View implements View.OnTouchListener, ItemView {
	
	/**
	 * Shared by all rows and created once by the first constructor; each drawing step sets the
	 * color and style it needs, because other steps change them.
	 */
	protected static Paint fillPaint = null;
	protected static Paint textPaint = null;
	protected static Typeface typeface = null;

	protected static int baseColor = ToolColors.colorBlue;
	protected static int highlightColor = ToolColors.colorDeepOrange;
	protected static int noSelection = -1;

	protected static float onePixel = 1;
	protected static float unitSize = 1;
	protected static float strokeWidth = 1;

	protected static String deleteLabel = "DEL";
	protected static String undoLabel = "UNDO";
	protected static String exportLabel = "EXP";
	protected static String kmlLabel = "KML";
	protected static String gpxLabel = "GPX";
	protected static String mapLabel = "MAP";
	protected static String editLabel = "EDIT";

	protected static String deleteMessage = "Screenshot marked for delete. For undo, press UNDO button.";
    protected static ColorScheme colorScheme = new ColorScheme();
	
	protected Context context = null;
	protected boolean hapticEnabled = true;
	private MediaButton deleteButton = null;
	private MediaButton exportButton = null;
	
	// state of view
	protected boolean enabled = true;

	/**
	 * Cached by onMeasure; height is whatever layoutButtons last returned.
	 */
	int width = 0;
	int height = 0;
	/**
	 * Hit areas for taps, also used as the buttons' drawing bounds.
	 */
	Rect deleteRect = new Rect();
	Rect exportRect = new Rect();
	
	private long viewId;
	
	// support for item list
	private BaseItemView baseView; 

	public ScreenshotItemView(Context context, int id) {
		super(context);
		
		baseView = new BaseItemView(this);
		
		this.context = context;
		this.viewId = id;
		deleteButton = new MediaButton(context, 50, 4);
		exportButton = new MediaButton(context, 50, 4);

		// Only the first instance builds the paints and sets up the shared color scheme; later
		// rows reuse them.
		if (fillPaint == null) {
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			typeface = Typeface.create("sans", Typeface.BOLD);

			colorScheme.setBaseColor(baseColor);
			colorScheme.setMode(7);
			colorScheme.setAdjustment(ToolColors.colorBlue, ToolColors.colorDeepOrange, 1);
		}

		this.setOnTouchListener(this);

		// Runs after the paints exist, since updateSizes configures fillPaint and textPaint.
		updateSettings();
	}
	
	public long getViewId(){
		return viewId;
	}
	

	/**
	 * Only ACTION_DOWN is handled, and it returns true only when a button was hit. While the entry
	 * is delete-marked only the delete rectangle answers, so it acts as undo; while export-marked
	 * only the export rectangle answers; an unmarked entry responds to either.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// button click events handling in this view
				float x = event.getX();
				float y = event.getY();
				ShotStore.ShotEntry selected = ShotStore.getShot(baseView.getItemIndex());
				
				if (selected != null) {
					if (selected.isDeleteMarked()) {
						if (deleteRect.contains((int)x, (int)y)) {
							onDeleteClicked();						
							result = true;
						}
					} else if (selected.isExportMarked()) { 
						if (exportRect.contains((int)x, (int)y)) {
							onExportClicked();
							result = true;
						}
					} else {
						if (deleteRect.contains((int)x, (int)y)) {
							onDeleteClicked();
							result = true;
						} else if (exportRect.contains((int)x, (int)y)) {
							onExportClicked();
							result = true;
						}
					}
				}
				break;
			default:
				break;
		}
		return result;
	}

	@Override
	public void addListener(ItemStateListener l) {
		baseView.addListener(l);
	}
	/**
	 * Both click handlers pass the item index as the third argument; button index 0 is delete and
	 * 1 is export.
	 */
	public void dispatchState(int buttonIdx, boolean state, long currentTimirotationVal) {
		baseView.dispatchState(buttonIdx, state, currentTimirotationVal);
	}
	public int getItemIndex() {
		return baseView.getItemIndex();
	}
	@Override
	public View getView() {
		return this;
	}
	@Override
	public void setItemIndex(int i) {
		baseView.setItemIndex(i);
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// A zero or unchanged width keeps the cached size, so layout runs only when the width
		// changes.
		if (widthSize != 0 && widthSize != width) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = layoutButtons(width);
		}
		setMeasuredDimension(width, height);
	}
	
	
	/**
	 * Places two buttons, each two row heights square, on either side of the centre with a 0.6
	 * row-height gap, export left and delete right. Example with width 600, rowHeight 100 and
	 * unitSize 7: height 214, centre (300, 107), export (70, 7, 270, 207), delete (330, 7, 530,
	 * 207). A non-positive width returns 0 and leaves the rectangles unchanged.
	 */
	protected int layoutButtons(int width) {
		int minSize = width;	
		if (minSize <= 0) 
			return 0;	

		float bHeight = ThemeManager.getInstance(null).rowHeight;

		float height = 2*bHeight + 2*unitSize;
		
		int xc = minSize/2;
		int yc = (int)(height/2);
		
		exportRect.set((int)(xc - bHeight*2.3), (int)(yc - bHeight), (int)(xc - bHeight*0.3), (int)(yc + bHeight));
		deleteRect.set((int)(xc + bHeight*0.3), (int)(yc - bHeight), (int)(xc + bHeight*2.3), (int)(yc + bHeight));

		deleteButton.setBounds(deleteRect);
		exportButton.setBounds(exportRect);
		
		return (int)height;
	}

	/**
	 * Reloads the haptic flag and base color from the current profile's preferences, keeping the
	 * old values when none are returned, then the localized labels, colors and sizes. Because
	 * these fields are static, calling it on one row changes them for all rows.
	 */
	public void updateSettings() {
		Resources stringNRes = getResources();

		// check haptic setting
		SharedPreferences mainPreferences = ProfileManager.getCurrentPrefs(context);
		if (mainPreferences != null) {
			hapticEnabled = mainPreferences.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		SharedPreferences preferences = ProfileManager.getCurrentPrefs(context);
		if (preferences != null) {
			baseColor = preferences.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
			// The stored color goes through AppUtils.darkenColor with 0.2 before it becomes the
			// shared base color.
			baseColor = AppUtils.darkenColor(baseColor, 0.2f);
			colorScheme.setBaseColor(baseColor);
		}

		deleteLabel = stringNRes.getString(R.string.trip_track_delete);
		undoLabel = stringNRes.getString(R.string.trip_track_undo);
		kmlLabel = stringNRes.getString(R.string.trip_track_2_kml);
		gpxLabel = stringNRes.getString(R.string.trip_track_2_gpx);
		mapLabel = stringNRes.getString(R.string.trip_track_map);
		editLabel = stringNRes.getString(R.string.trip_track_edit);
		exportLabel = stringNRes.getString(R.string.trip_track_export);
		
		deleteButton.setLabel(deleteLabel);
		exportButton.setLabel(exportLabel);

		updateColors(stringNRes);
		updateSizes(stringNRes);
	}


	protected void updateColors(Resources res) {
	    colorScheme.setBaseColor(baseColor);
	}

	/**
	 * If onePixel comes out as 2, unitSize is 14 and strokeWidth about 9.33; the static
	 * DigitalClockWidget.spacing field is also set to unitSize.
	 */
	protected void updateSizes(Resources res) {
		onePixel = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real)); 
		unitSize = 7*onePixel;
		strokeWidth = unitSize/1.5f;
		
		fillPaint.setColor(0xFFFFFFFF);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(2);

		if (typeface == null)
			typeface = Typeface.create("sans", Typeface.BOLD);

		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(0xFFCCCCCC);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextScaleX(0.9f);

		DigitalClockWidget.spacing = (int) unitSize;
	}

	/**
	 * Order matters: background first, then the buttons of a selected row, then the tint of a
	 * marked entry, and last the UNDO button drawn over the tint so it stays visible. A button
	 * whose action is already marked is skipped in the first pass and drawn with the undo label in
	 * the last.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		
		// Resets textPaint, because drawOverlay leaves it with the overlay color and centre
		// alignment.
		textPaint.setColor(0xFFCCCCCC);
		textPaint.setTextAlign(Paint.Align.RIGHT);

		ShotStore.ShotEntry selected = ShotStore.getShot(baseView.getItemIndex());
		if (selected != null) {
			// write button names
			if (selected.isSelected()) {
				if (TracksListFragment.hasExports()) {
					deleteButton.setPressed(true);
				} else {
					deleteButton.setPressed(false);
				}

				if (TracksListFragment.hasDeletes()) {
					exportButton.setPressed(true);
				} else {
					exportButton.setPressed(false);
				}

				// draw delete button
				if (!selected.isDeleteMarked()) {
					deleteButton.setLabel(deleteLabel);
					deleteButton.draw(canvas, colorScheme.accentColor, colorScheme.accentColor);
			
				}		
			
				
			    // draw  export button
				if (!selected.isExportMarked()) {
					exportButton.setLabel(exportLabel);
					exportButton.draw(canvas, colorScheme.accentColor, colorScheme.accentColor);
				}
			}
			
			if (selected.isDeleteMarked()) {
				drawOverlay(canvas, 0xA0000000);
			} else if (selected.isExportMarked()){
				// Export-marked rows get the base color at alpha 190, darkened by 0.5;
				// delete-marked rows get translucent black.
				drawOverlay(canvas, AppUtils.darkenColor(Color.argb(190, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)), 0.5f));
			}
			
			if (selected.isSelected()) {
				if (selected.isDeleteMarked()) {
					deleteButton.setLabel(undoLabel);
					deleteButton.draw(canvas, colorScheme.accentColor, colorScheme.accentColor);
				} else if (selected.isExportMarked()){
					exportButton.setLabel(undoLabel);				
					exportButton.draw(canvas, colorScheme.accentColor, colorScheme.accentColor);
				}
			}
			
		}
	}

	/**
	 * Fills the row with black, then draws vertical lines inset by strokeWidth from the left and
	 * right edges, stopping unitSize short of the bottom; they are opaque for a selected entry and
	 * at alpha 128 otherwise.
	 */
	protected void drawBackground(Canvas canvas) {
		int color = baseColor;
		
		int alpha = 128;
		ShotStore.ShotEntry selected = ShotStore.getShot(baseView.getItemIndex());
		if (selected != null) {
			if (selected.isSelected()) {
				alpha = 255;
			} 
		}
	
		// paint background
		fillPaint.setShader(null);
		fillPaint.setColor(0xFF000000);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, width, height, fillPaint);		
		

		// left-right sides
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(strokeWidth);
		fillPaint.setAlpha(alpha);

		float y = unitSize + strokeWidth/2;
		canvas.drawLine(strokeWidth, 0, strokeWidth, height-unitSize, fillPaint);
		canvas.drawLine(width - strokeWidth, 0, width - strokeWidth, height-unitSize, fillPaint);
	
		
	}
	
	/**
	 * Covers the whole row with the given ARGB color, using textPaint in the FILL style set by
	 * updateSizes.
	 */
	protected void drawOverlay(Canvas canvas, int color) {
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(color);

		canvas.drawRect(0, 0, width, height, textPaint);
	}

	/**
	 * Toggles the delete mark, so one button both marks and undoes; the parent is invalidated so
	 * every visible row repaints, then listeners get button 0 with the new state.
	 */
	protected void onDeleteClicked() {
		if (hapticEnabled)
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		
		ShotStore.ShotEntry selected = ShotStore.getShot(baseView.getItemIndex());
		if (selected != null) {
			selected.setDeleteMarked(!selected.isDeleteMarked());
			((View) getParent()).invalidate();
			
			dispatchState(0, selected.isDeleteMarked(), baseView.getItemIndex());
		}
	}
	
	/**
	 * Same toggle as for delete, applied to the export mark and reported to listeners as button 1.
	 */
	protected void onExportClicked() {
		if (hapticEnabled)
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		
		ShotStore.ShotEntry selected = ShotStore.getShot(baseView.getItemIndex());
		
		if (selected != null) {
			boolean exportEnabled = !selected.isExportMarked();
			selected.setExportMarked(exportEnabled);
			((View) getParent()).invalidate();
			
			dispatchState(1, selected.isExportMarked(), baseView.getItemIndex());
		}
	}
}
