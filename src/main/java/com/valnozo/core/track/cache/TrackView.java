/*
 * Draws one row of a track list: a dark background with side bars, action buttons (map, export,
 * edit, delete) for active tracks, and tinted overlays for tracks marked for delete or export.
 * Taps on those buttons toggle the marks or open the map or rename dialog. The constructor builds
 * the buttons and, on the first instance only, the shared static paints and palette;
 * applyPreferences then loads labels, colours and sizes into those statics. So every row shares
 * them. onMeasure calls layoutForWidth to place the button rectangles, which serve as draw bounds
 * and touch targets. Mark changes go out through itemState as flag 0 (delete) or flag 1 (export).
 */
package com.valnozo.core.track.cache;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.valnozo.core.R;
import com.valnozo.core.TracksListFragment;
import com.valnozo.core.map.MapActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.trip.TripDialogs;
import com.valnozo.core.views.MediaButton;
import com.valnozo.core.widget.BaseItemView;
import com.valnozo.core.widget.DigitalClockWidget;
import com.valnozo.core.widget.ItemStateListener;
import com.valnozo.core.widget.ItemView;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ColorScheme;
import com.valnozo.util.ToolColors;
import com.valnozo.util.AppGlobals;
import com.valnozo.track.Track;

public class TrackView extends View implements OnTouchListener, ItemView {
	protected Context context = null;
	protected boolean hapticEnabled = true;
	
    /**
     * Each button is also drawn and hit-tested through the rectangles set in layoutForWidth, so
     * the two stay aligned.
     */
    private MediaButton deleteButton=null, editButton=null, exportButton=null, mapButton=null;

	/**
	 * Static, so every row draws with the same two paints; fillBackground fills with textPaint
	 * rather than fillPaint.
	 */
	static protected Paint fillPaint = null;
	static protected Paint textPaint = null;
	
	/**
	 * Overwritten by applyPreferences with the profile colour darkened by 0.2, and read for the
	 * side bars and the export-mark tint.
	 */
	protected static int baseColor = ToolColors.colorBlue;
	protected static int accentColor = ToolColors.colorDeepOrange;
	protected static int noColor = Color.WHITE;
	/**
	 * True lays out four buttons including map; false lays out three, with edit centred. In this
	 * class it is only read.
	 */
	protected boolean wideLayout = true;
	
	/**
	 * Set by applyDimensions: unit is 7 × pixelScale and strokeWidth is unit / 1.5, so a
	 * pixelScale of 3 gives unit 21 and stroke 14.
	 */
	static protected float pixelScale = 1f;
	protected static float unit = 1f;
	protected static float strokeWidth = 1f;

	protected static Typeface typeface;

	int width = 0;
	int height = 0;

	/**
	 * Filled by layoutForWidth; mapRect is only set in the wide layout.
	 */
	Rect deleteRect = new Rect();
	Rect exportRect = new Rect();
	Rect renameRect = new Rect();
	Rect mapRect = new Rect();
	
	protected static String deleteMessage = "Track marked for delete. For undo, press UNDO button.";
	protected static ColorScheme colorPalette = new ColorScheme();
	
	/**
	 * Defaults that applyPreferences replaces with string resources; being static, a reload in one
	 * row relabels all rows.
	 */
	protected static String deleteLabel = "DEL";
	protected static String undoLabel = "UNDO";
	protected static String exportLabel = "EXP";
	protected static String kmlLabel = "KML";
	protected static String gpxLabel = "GPX";
	protected static String mapLabel = "MAP";
	protected static String editLabel = "EDIT";

    private long viewId;

    /**
     * Holds this row's item index, used with TrackStore.getTrack to find the track, and the
     * listeners that receive flag changes.
     */
    private BaseItemView itemState = new BaseItemView(this);

    public TrackView(Context context, long viewId) {
		super(context);
		this.context = context;
		this.viewId = viewId;
		
		deleteButton = new MediaButton(context, 50, 4);
		editButton = new MediaButton(context, 50, 4);
		exportButton = new MediaButton(context, 50, 4);
		mapButton = new MediaButton(context, 50, 4);
		
		// Only the first TrackView creates the shared paints, typeface and palette; later
		// instances reuse them.
		if(fillPaint==null) {
    		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		typeface = Typeface.create("sans", Typeface.BOLD);
    		
    		colorPalette.setBaseColor(baseColor);
    		colorPalette.setMode(7);
    		colorPalette.setAdjustment(ToolColors.colorBlue, ToolColors.colorDeepOrange, 1);
		}

		
		setOnTouchListener(this);
		
		// Must run after the buttons and shared paints exist, because it labels the buttons and
		// configures the paints.
		applyPreferences();
	}

    public long getViewId() {
        return viewId;
    }


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		// A zero or unchanged width skips re-layout and reuses the last height, so before the
		// first real width the view measures 0 × 0.
		if(measuredWidth != 0 && measuredWidth != width) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = layoutForWidth(width);
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Returns a row height of 2 × rowHeight + 2 × unit and places square buttons 2 × rowHeight
	 * wide around the centre. With w = 1000, h = 50 and unit = 21, the height is 142 and centY is
	 * 71, so buttons span y 21 to 121. In the wide layout map spans x 255 to 355, export 385 to
	 * 485, edit 515 to 615 and delete 645 to 745.
	 */
	protected int layoutForWidth(int w) {
		if(w<=0) return 0;
		int result = 0;

		float h = ThemeManager.getInstance(null).rowHeight;
		result = (int) ( (float)h * 2f + unit*2f	);
		
		int centX = w / 2;
		int centY = (int)((float)result/2f);

		if(wideLayout) {
    		exportRect.set((int)(centX-h*2.3), (int)(centY-h), (int)(centX-h*0.3), (int)(centY+h));
    		mapRect.set((int)(centX-h*4.9), (int)(centY-h), (int)(centX-h*2.9), (int)(centY+h));
    		renameRect.set((int)(centX+h*0.3), (int)(centY-h), (int)(centX+h*2.3), (int)(centY+h));
    		deleteRect.set((int)(centX+h*2.9), (int)(centY-h), (int)(centX+h*4.9), (int)(centY+h));
		} else {
    		// Three buttons: export left, edit centred, delete right, with 0.7·h gaps.
    		exportRect.set((int)(centX-h*3.7), (int)(centY-h), (int)(centX-h*1.7), (int)(centY+h));
    		renameRect.set((int)(centX-h), (int)(centY-h), (int)(centX+h), (int)(centY+h));
    		deleteRect.set((int)(centX+h*1.7), (int)(centY-h), (int)(centX+h*3.7), (int)(centY+h));
		}

		deleteButton.setBounds(deleteRect);
		exportButton.setBounds(exportRect);
		editButton.setBounds(renameRect);
		mapButton.setBounds(mapRect);

		return result;
	}


	public void applyPreferences() {
		
		Resources res = getResources();
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
	    if(prefs!=null) {
			hapticEnabled = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
	    }
		prefs = ProfileManager.getCurrentPrefs(context);
		if (prefs != null) {
			// The colour is darkened before it reaches the palette, so stored and drawn colours
			// differ.
			baseColor = prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
			baseColor = AppUtils.darkenColor(baseColor, 0.2f);
			colorPalette.setBaseColor(baseColor);
		}

		
		
		deleteLabel = res.getString(R.string.trip_track_delete);
		undoLabel =  res.getString(R.string.trip_track_undo) ;
		kmlLabel = res.getString(R.string.trip_track_2_kml) ;
		gpxLabel = res.getString(R.string.trip_track_2_gpx) ;
		mapLabel = res.getString(R.string.trip_track_map) ;
		editLabel = res.getString(R.string.trip_track_edit) ;
		
		exportLabel = res.getString(R.string.trip_track_export) ;
		
		deleteButton.setLabel(deleteLabel);
		exportButton.setLabel(exportLabel);
		editButton.setLabel(editLabel);
		mapButton.setLabel(mapLabel);

		// applyTheme runs before applyDimensions; applyDimensions needs the shared paints already
		// created by the constructor.
		applyTheme(res);
		applyDimensions(res);
	}

	protected void applyTheme(Resources res) {
		colorPalette.setBaseColor(baseColor);

	}

	/**
	 * Also sets the static DigitalClockWidget.spacing to unit, a side effect outside this view.
	 */
	protected void applyDimensions(Resources res) {
		pixelScale = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));
		unit = 7f * pixelScale;
		strokeWidth = unit/1.5f;

		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setStrokeWidth(2f);
		
		if(typeface==null) typeface = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Style.FILL);
		textPaint.setColor(Color.LTGRAY);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextScaleX(0.9f);


		DigitalClockWidget.spacing = (int) unit;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// Order matters: background, then buttons, then the translucent overlay for marked tracks,
		// then the UNDO button on top of the overlay so it stays visible and bright.
		drawBackground(canvas);

		textPaint.setColor(Color.LTGRAY);
		textPaint.setTextAlign(Align.RIGHT);

		Track track = TrackStore.getTrack(itemState.getItemIndex());
		
		if(track != null) {
			// Buttons are drawn only for active tracks; inactive rows show just the background and
			// overlay.
			if(track.isActive()) {
			if(wideLayout) mapButton.draw(canvas, colorPalette.accentColor, colorPalette.accentColor);
			editButton.draw(canvas, colorPalette.accentColor, colorPalette.accentColor);

			// Pressed states come partly from list-wide state in TracksListFragment, which is one
			// reason toggles invalidate the parent, redrawing every row.
			if(TracksListFragment.hasExports() || track.isEnabled()) {
				deleteButton.setPressed(true);
			} else {
				deleteButton.setPressed(false);
			}
			
			if(TracksListFragment.hasDeletes()) {
				exportButton.setPressed(true);
			} else {
				exportButton.setPressed(false);
			}
			
			// readOnly serves as the delete mark here: toggleDelete flips it and dispatches flag
			// 0. A marked track hides its normal DEL button.
			if(!track.readOnly) {
				deleteButton.setLabel(deleteLabel);
				deleteButton.draw(canvas, colorPalette.accentColor, colorPalette.accentColor);
			}
			
			if(!track.selected) {
				exportButton.setLabel(exportLabel);
				exportButton.draw(canvas, colorPalette.accentColor, colorPalette.accentColor);
			}
			}
			
			// Delete-marked rows get translucent black (alpha 0xA0); export-marked rows get
			// baseColor at alpha 0xBE, darkened by 0.5.
			if(track.readOnly) {
				fillBackground(canvas, Color.argb(0xA0, 0, 0, 0));
			} else if(track.selected) {
				int base = Color.argb(0xBE, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
				fillBackground(canvas, AppUtils.darkenColor(base, 0.5f));
			}
			
			// The marked button is redrawn as UNDO; its normal label is restored at the next draw
			// if the mark is cleared.
			if(track.isActive()) {
			if(track.readOnly) {
				deleteButton.setLabel(undoLabel);
				deleteButton.draw(canvas, colorPalette.accentColor, colorPalette.accentColor);
			}

			else if(track.selected) {
				exportButton.setLabel(undoLabel);
				exportButton.draw(canvas, colorPalette.accentColor, colorPalette.accentColor);
			} 
			}
		}
	}

	/**
	 * Paints the row black, then two vertical bars inset by strokeWidth, ending unit above the
	 * bottom, at full alpha for active tracks and 0x80 otherwise.
	 */
	protected void drawBackground(Canvas canvas) {
		int backColor = baseColor;
		
		Track track = TrackStore.getTrack(itemState.getItemIndex());
		int alpha = 0x80;
		if(track != null)
		if(track.isActive()) {
			alpha = 255;
		}

		fillPaint.setShader(null);
		fillPaint.setColor(Color.BLACK);
		fillPaint.setStyle(Style.FILL);
		
		canvas.drawRect(0f, 0f, (float)width, (float)height, fillPaint);

		fillPaint.setColor(backColor);
		fillPaint.setStyle(Style.STROKE);
		fillPaint.setStrokeWidth(strokeWidth);
		fillPaint.setAlpha(alpha);
		float off = unit + strokeWidth/2f;
		canvas.drawLine(strokeWidth, 0f, strokeWidth, height-unit, fillPaint);
		canvas.drawLine(width-strokeWidth, 0f, width-strokeWidth, height-unit, fillPaint);
	}


	/**
	 * Relies on textPaint having Style.FILL from applyDimensions; it leaves the paint's colour and
	 * alignment changed for later text.
	 */
	protected void fillBackground(Canvas canvas, int color) {
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(color);
		canvas.drawRect(0, 0, (float)width, (float)height, textPaint);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float touchX = event.getX();
			float touchY = event.getY();
			
			
			Track track = TrackStore.getTrack(itemState.getItemIndex());
			if(track != null) {
				if(track.readOnly) {
					if(deleteRect.contains((int)touchX,(int)touchY)) {
						if(track.isEnabled()) {
							Toast.makeText(
									context,
									R.string.delete_recorded_track,
									Toast.LENGTH_LONG).show();
							return true;
						}
						toggleDelete();
						return true;
					}
					
			} else {
				if(track.selected) {
				if(exportRect.contains((int)touchX,(int)touchY)) {
					toggleExport();
					return true;
				}
			} else {
				if(renameRect.contains((int)touchX,(int)touchY)) {
					renameTrack();
					return true;
				}

				if(deleteRect.contains((int)touchX,(int)touchY)) {
					if(track.isEnabled()) {
						Toast.makeText(
								context,
								R.string.delete_recorded_track,
								Toast.LENGTH_LONG).show();
						return true;
					}
					toggleDelete();
					return true;
				}

				if(exportRect.contains((int)touchX,(int)touchY)) {
					toggleExport();
					return true;
				}

				if(wideLayout && mapRect.contains((int)touchX,(int)touchY)) {
					openMap();
					return true;
				}
			} } }
			
		}
		
		
		return false;
	}

	/**
	 * Sends the item index as the int extra "track", and casts context to Activity for the
	 * transition, so the view needs an Activity context.
	 */
	private void openMap() {
		if(hapticEnabled) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		Track trip = TrackStore.getTrack(itemState.getItemIndex());
		
		Intent intent = new Intent(context, MapActivity.class);
		intent.putExtra("track", itemState.getItemIndex());
		context.startActivity(intent);	
		
		AppGlobals.ActivityTransitions.getInstance().getDelegate().overridePendingTransition((Activity) context, R.anim.zoom_enter, R.anim.zoom_exit);
	}


	/**
	 * Flips the delete mark, redraws the whole list, and dispatches flag 0 with the new value and
	 * this row's index.
	 */
	protected void toggleDelete() {
		if(hapticEnabled) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		Track track = TrackStore.getTrack(itemState.getItemIndex());
		if(track!=null) {
			track.readOnly = !track.readOnly;
			((View)getParent()).invalidate();
			setTrackFlag(0, track.readOnly, itemState.getItemIndex());
		}
	}
	
	/**
	 * Same as toggleDelete but for the export mark (selected) and flag 1.
	 */
	protected void toggleExport() {
		if(hapticEnabled) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		Track track = TrackStore.getTrack(itemState.getItemIndex());
		if(track!=null) {
			track.selected = !track.selected;
			((View)getParent()).invalidate();
			setTrackFlag(1, track.selected, itemState.getItemIndex());
		}
	}
	

	/**
	 * Shows a dialog with the rename_dialog layout. On confirm it looks the track up again by
	 * index, sets and saves the new name, toasts it and redraws the row. Both buttons dismiss the
	 * dialog.
	 */
	protected void renameTrack() {
		if(hapticEnabled) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		
		
		TripDialogs dlg = new TripDialogs(context);
		if (dlg != null) {

			AppUtils.isInProcess(context, "com.valnozo.speedometerpro");

			AlertDialog.Builder adb = null;
			LayoutInflater li = null;
			
			View view = null;
			Resources res = context.getResources();

			adb = new AlertDialog.Builder(context);
			li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.rename_dialog, null);
			adb.setTitle(res.getString(R.string.dialog_rename_track_title));
			adb.setPositiveButton(R.string.dialog_rename, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					AlertDialog alertDialog = (AlertDialog) dialog;
					TextView text = (TextView) alertDialog.findViewById(R.id.tripName);
					
					Track track = TrackStore.getTrack(itemState.getItemIndex());

					if (text != null && track != null) {
						String newName = text.getText().toString();
						track.setName(newName);
						track.saveToDefault(context);
						
						Resources res = context.getResources();
						Toast.makeText(context, 
								res.getString(R.string.toast_track_renamed) + " " + newName, 
								Toast.LENGTH_SHORT).show();
						invalidate();
					}
					dialog.dismiss();
				}
			});
			adb.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			// изменяем layout Dialog'а, мы этого сделали в отделном файле
			adb.setView(view);
			
			/** Дальше создаем и отображаем */
			AlertDialog ad = adb.create();
			ad.show();
		}
	}

	@Override
	public void addListener(ItemStateListener listener) {
		itemState.addListener(listener);
	}

	/**
	 * flag 0 is the delete mark and 1 the export mark, as sent by the toggles; id carries the item
	 * index, widened to long.
	 */
	public void setTrackFlag(int flag, boolean selected, long id) {
		itemState.dispatchState(flag, selected, id);
	}

    public int getItemIndex() {
        return itemState.getItemIndex();
    }

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setItemIndex(int index) {
		itemState.setItemIndex(index);
	}
}
