/*
 * Draws a strip of action buttons for one track in the trip list: map, edit, export and delete.
 * The track is looked up in TrackStore by mItemIndex each time it draws or handles a touch.
 * onMeasure calls calculateGeometry, which sizes the row from its width and places both the button
 * bounds and the hit rectangles. onDraw picks which buttons and overlays to show from the track's
 * selected, deleted and exporting flags. onTouch hit-tests the same rectangles on ACTION_DOWN and
 * leads to toggling a flag, a rename dialog, or opening MapActivity. Paints, colors, sizes and
 * labels are static, so every row shares them and the last updatePreferences call wins.
 */
package com.valnozo.core.tracks.track;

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
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.core.TripsListFragment;
import com.valnozo.core.map.MapActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.ListSubviewBase;
import com.valnozo.core.tracks.TrackDialogManager;
import com.valnozo.core.views.MediaButton;
import com.valnozo.core.widget.ValueView;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.util.ApiFeatures;

public class TrackListControlView extends ListSubviewBase implements View.OnTouchListener {
	private static final String TAG = "TrackListControlView";
	
	protected Context mContext = null;
	protected boolean isTouchFeedback = true;

	/**
	 * Shared by every row and created once, by the first constructor to see panelPaint as null;
	 * initGraphics and the draw methods change their settings in place.
	 */
	protected static Paint panelPaint = null;
	protected static Paint headerPaint = null;
	protected static Typeface mFace;

	/**
	 * Static, so a preference change read by any instance recolors all rows on their next draw.
	 */
	protected static int clrUI = UlysseConstants.DEF_UI_COLOR;
	protected static int clrUISelected = UlysseConstants.DEF_UI_SELECTED_COLOR;
	protected static int clrText = 0xffffffff;
	
	protected static float onePix = 1f;
	protected static float radCorner = 1f;
	protected static float strokeW = 1f;
	
	protected static String strDelPrompt = "Track marked for delete. For undo, press UNDO button.";

	protected static Kuler kuler = new Kuler();
	
	protected static String strDelete = "DEL";
	protected static String strUndelete = "UNDO";
	protected static String strExport = "EXP";
	protected static String str2KML = "KML";
	protected static String str2GPX = "GPX";
	protected static String strMap = "MAP";
	protected static String strEdit = "EDIT";
	
	private long viewId;
	
	private MediaButton btnDelete = null;
	private MediaButton btnEdit = null;
	private MediaButton btnExport = null;
	private MediaButton btnMap = null;
	
	/**
	 * When false, calculateGeometry never sets rcMap, onDraw skips the map button and onTouch
	 * ignores map hits, so an empty or stale rcMap is harmless.
	 */
	protected boolean isMapAvailable = true;
	
	/**
	 * Cached size from the last real measure; onMeasure reuses it whenever the width has not
	 * changed.
	 */
	int measuredWidth = 0;
	int measuredHeight = 0;

	Rect rcDelete = new Rect(); 
	Rect rcExport = new Rect(); 
	Rect rcEdit = new Rect(); 
	Rect rcMap = new Rect(); 

	public long getViewId() {
		return viewId;
	}

	/**
	 * The long id is narrowed to int for the base class, so ids beyond the int range wrap.
	 */
	public TrackListControlView(Context context, long id) {
		super(context, (int)id);
		mContext = context;
		
		btnDelete = new MediaButton(context, 50, 4);
		btnEdit = new MediaButton(context, 50, 4);
		btnExport = new MediaButton(context, 50, 4);
		btnMap = new MediaButton(context, 50, 4);
		
		// Only the first instance reaches this block; updatePreferences below relies on both
		// paints existing, because initGraphics sets them up.
		if (panelPaint == null) {
			panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			mFace = Typeface.create("sans", Typeface.BOLD);

			kuler.setBase(clrUI);
			kuler.setRule(7);
			kuler.setCustomRule(UlysseConstants.DEF_UI_COLOR, UlysseConstants.DEF_UI_SELECTED_COLOR, 1);

		}
		
		setOnTouchListener(this);

		updatePreferences();
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		// A zero width or an unchanged width reuses the cached size without redoing the layout; a
		// first measure at width 0 therefore reports 0x0. The height spec is never read.
		if (width == 0 || width == measuredWidth) {
			setMeasuredDimension(measuredWidth, measuredHeight);
			return;
		}
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int workingWidth = measuredWidth;
		measuredHeight = calculateGeometry(workingWidth);
			
		setMeasuredDimension(measuredWidth, measuredHeight);
		return;
	}

	/**
	 * Buttons are squares 2*radius wide with radius = width/14, centred on the row. Example: width
	 * 700 with radCorner 7 gives radius 50, height 114, cx 350. With the map button the bounds are
	 * map 105..205, export 235..335, edit 365..465 and delete 495..595, with gaps of 0.6*radius.
	 * Without it they are export 165..265, edit 300..400 and delete 435..535.
	 */
	protected int calculateGeometry(int width) {
		if (width <= 0)
			return 0;
		
		float radius = width / (2f * 7f);
		// radCorner comes from initGraphics, so updatePreferences must have run before the first
		// measure; the constructor guarantees this.
		float height = 2f * radius + 2 * radCorner;

		int cy = (int)(height/2);
		int cx = width/2;
		
		if (isMapAvailable) {
			rcExport.set((int)(cx - 2.3*radius), (int)(cy - radius), (int)(cx - 0.3*radius), (int)(cy + radius));
			rcMap.set((int)(cx - 4.9*radius), (int)(cy - radius), (int)(cx - 2.9*radius), (int)(cy + radius));
			rcEdit.set((int)(cx + 0.3*radius), (int)(cy - radius), (int)(cx + 2.3*radius), (int)(cy + radius));
			rcDelete.set((int)(cx + 2.9*radius), (int)(cy - radius), (int)(cx + 4.9*radius), (int)(cy + radius));
		} else {
			rcExport.set((int)(cx - 3.7*radius), (int)(cy - radius), (int)(cx - 1.7*radius), (int)(cy + radius));
			rcEdit.set((int)(cx - radius), (int)(cy - radius), (int)(cx + radius), (int)(cy + radius));
			rcDelete.set((int)(cx + 1.7*radius), (int)(cy - radius), (int)(cx + 3.7*radius), (int)(cy + radius));
		}
		btnDelete.setBounds(rcDelete);
		btnExport.setBounds(rcExport);
		btnEdit.setBounds(rcEdit);
		btnMap.setBounds(rcMap);

		return (int)height;
	}

	/**
	 * Reloads the haptic flag, the base color and every label into the shared statics, then
	 * reapplies colors and graphics. Button labels are set here, but onDraw may switch the delete
	 * and export labels to the undo text.
	 */
	public void updatePreferences() {

		Resources r = this.getResources();

		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			isTouchFeedback = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
			// The stored color is passed through Utils.reduceColorVal with factor 0.2 before it
			// becomes the UI color and the kuler base.
			clrUI = Utils.reduceColorVal(clrUI, 0.2f);
			kuler.setBase(clrUI);
		}
		
		strDelete = r.getString(R.string.trip_track_delete);
		strUndelete = r.getString(R.string.trip_track_undo);

		str2KML = r.getString(R.string.trip_track_2_kml);
		str2GPX = r.getString(R.string.trip_track_2_gpx);
		strMap = r.getString(R.string.trip_track_map);
		strEdit = r.getString(R.string.trip_track_edit);
		strExport = r.getString(R.string.trip_track_export);
		
		btnDelete.setLabel(strDelete);
		btnExport.setLabel(strExport);
		btnEdit.setLabel(strEdit);
		btnMap.setLabel(strMap);
		
		initColors(r);
		initGraphics(r);

	}

	protected void initColors(Resources r) {
		kuler.setBase(clrUI);
	}

	/**
	 * Derives sizes from one physical pixel. For example, onePix 2 gives radCorner 14 and strokeW
	 * about 9.33. These feed the row height in calculateGeometry and the side lines in
	 * drawBackground.
	 */
	protected void initGraphics(Resources r) {
		onePix = Utils.getOnePixel(r
				.getDimension(R.dimen.one_pixel_real));
		radCorner = 7 * onePix;
		strokeW = radCorner/1.5f;

		panelPaint.setColor(0xffffffff);
		panelPaint.setStyle(Paint.Style.FILL);
		
		panelPaint.setStrokeWidth(2);

		if (mFace == null)
			mFace = Typeface.create("sans", Typeface.BOLD);

		headerPaint.setTypeface(mFace);
		headerPaint.setStyle(Paint.Style.FILL);
		headerPaint.setColor(0xffcccccc);
		headerPaint.setTextAlign(Paint.Align.CENTER);
		headerPaint.setTextScaleX(0.9f);

		// Sets a static on ValueView, so it affects every ValueView, not only this row.
		ValueView.minGap = (int) radCorner;
	}
	
	/**
	 * Drawing order matters. The normal buttons come first, then the translucent tint for a
	 * deleted or exporting track, then the UNDO button on top. The undo control stays bright while
	 * the rest of the row is dimmed.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		headerPaint.setColor(0xffcccccc);
		headerPaint.setTextAlign(Paint.Align.RIGHT);
		Track mTrack = TrackStore.getTrack(mItemIndex);
		
		if (mTrack != null) {
			if (mTrack.isSelected()) {
				if (isMapAvailable) {
					btnMap.draw(canvas, kuler.clrAccent, kuler.clrAccent);
				}
				
				btnEdit.draw(canvas, kuler.clrAccent, kuler.clrAccent);
				
				// Delete is dimmed (MediaButton's pressed overlay) while an export selection is
				// pending or the track is recording, and export is dimmed while a delete selection
				// is pending, so the two modes are kept apart.
				if (TripsListFragment.isMarkedForExport() || mTrack.isRecording()) {
					btnDelete.setPressed(true);
				} else {
					btnDelete.setPressed(false);
				}
				
				if (TripsListFragment.isMarkedForDelete()) {
					btnExport.setPressed(true);
				} else {
					btnExport.setPressed(false);
				}
				
				// A flagged button is left out here because it is drawn again with the undo label
				// after the tint.
				if (!mTrack.deleted) {
					btnDelete.setLabel(strDelete);
					btnDelete.draw(canvas, kuler.clrAccent, kuler.clrAccent);
				}
				
				if (!mTrack.exporting) {
					btnExport.setLabel(strExport);
					btnExport.draw(canvas, kuler.clrAccent, kuler.clrAccent);
				}
					
			}
			
			if (mTrack.deleted) {
				drawDeletePrompt(canvas, Color.argb(160, 0, 0, 0));
			} else if (mTrack.exporting) {
				// Export uses a tint taken from the UI color at alpha 190, passed through
				// reduceColorVal with 0.5, instead of the plain dark overlay used for delete.
				int clrTint = Utils.reduceColorVal(Color.argb(190, Color.red(clrUI), Color.green(clrUI), Color.blue(clrUI)), 0.5f);
				drawDeletePrompt(canvas, clrTint);
			}
			
			if (mTrack.isSelected()) {
				if (mTrack.deleted) {
					btnDelete.setLabel(strUndelete);
					btnDelete.draw(canvas, kuler.clrAccent, kuler.clrAccent);
				} else if (mTrack.exporting){
					// Export reuses the undo label because pressing it again calls trackExport,
					// which clears the flag.
					btnExport.setLabel(strUndelete);
					btnExport.draw(canvas, kuler.clrAccent, kuler.clrAccent);
				}
			}
			
		}
	}

	
	/**
	 * Fills the row black, then draws two vertical edge lines in the UI color. The lines are fully
	 * opaque for the selected track and half transparent (alpha 128) otherwise, and stop radCorner
	 * above the bottom.
	 */
	protected void drawBackground(Canvas canvas) {
		int color = clrUI;
		int alpha = 128;
		Track mTrack = TrackStore.getTrack(mItemIndex);
		if (mTrack != null && mTrack.isSelected())
			alpha = 255;

		
		// The paint is shared, so the shader and color are reset before each use.
		panelPaint.setShader(null);
		panelPaint.setColor(0xff000000);
		panelPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, measuredWidth, measuredHeight, panelPaint);
		
		panelPaint.setColor(color);
		
		panelPaint.setStyle(Paint.Style.STROKE);
		panelPaint.setStrokeWidth(strokeW);
		panelPaint.setAlpha(alpha);
		
		float f = radCorner + strokeW/2;
		
		canvas.drawLine(strokeW, 0, strokeW, measuredHeight - radCorner, panelPaint);
		canvas.drawLine(measuredWidth - strokeW, 0, measuredWidth - strokeW, measuredHeight - radCorner, panelPaint);
		
	}

	/**
	 * Despite the name it only fills the whole row with the given color; callers pass a
	 * translucent color so the content underneath shows through.
	 */
	protected void drawDeletePrompt(Canvas canvas, int color) {
		headerPaint.setTextAlign(Paint.Align.CENTER);
		headerPaint.setColor(color);
		
		// tint the whole row
		canvas.drawRect(0, 0, measuredWidth, measuredHeight, headerPaint);
	}
	

	/**
	 * Acts only on ACTION_DOWN. A deleted track answers only the delete (undo) area and an
	 * exporting track only the export area. A selected, unflagged track answers edit, delete,
	 * export and map. Returning true consumes the touch; misses, unselected rows and all other
	 * actions return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			break;

		case MotionEvent.ACTION_DOWN:
			float touchX = event.getX();
			float touchY = event.getY();

			Track mTrack = TrackStore.getTrack(mItemIndex);
			if (mTrack != null) {
				if (mTrack.deleted) {
					if (rcDelete.contains((int) touchX, (int) touchY)) {
						if (mTrack.isRecording()) {
							// track that is being recorded could not be deleted
							Toast.makeText(mContext, R.string.delete_recorded_track, Toast.LENGTH_LONG).show();
						} else {
							trackDelete();
						}
						return true;
					}
				} else if (mTrack.exporting) {
					if (rcExport.contains((int) touchX, (int) touchY)) {
						trackExport();
						return true;
					}
				} else if (mTrack.isSelected()) {
					// edit
					if (rcEdit.contains((int) touchX, (int) touchY)) {
						trackEdit();
						return true;
					}
	
					if (rcDelete.contains((int) touchX, (int) touchY)) {
						if (mTrack.isRecording()) {
							// track that is being recorded could not be deleted
							Toast.makeText(mContext, R.string.delete_recorded_track, Toast.LENGTH_LONG).show();
						} else {
							trackDelete();
						}
						return true;
					}
	
					if (rcExport.contains((int) touchX, (int) touchY)) {
						trackExport();
						return true;
					}
	
					if (isMapAvailable && rcMap.contains((int) touchX, (int) touchY)) {
						showMap();
						
						return true;
					}
				}
			}
			break;
		}
		return false;
	}

	/**
	 * The map screen takes an index into com.valnozo.core.track.cache.TrackStore, not this
	 * package's store. The cache is reloaded when empty, and the index is found by matching base
	 * name to file name. The last match wins, and -1 is sent when none matches or the track is
	 * null.
	 */
	private void showMap(){
		if (isTouchFeedback)
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		Track track = TrackStore.getTrack(mItemIndex);
		Intent i = new Intent(mContext, MapActivity.class);
		// The map screen reads the track by its index in the app's track cache, so the same file
		// is looked up there.
		if (com.valnozo.core.track.cache.TrackStore.getCount() == 0)
			com.valnozo.core.track.cache.TrackStore.reload(mContext);
		int mapIndex = -1;
		for (int n = 0; track != null && n < com.valnozo.core.track.cache.TrackStore.getCount(); n++) {
			if (com.valnozo.core.track.cache.TrackStore.getTrack(n).getBaseName().equals(track.getFileNameOnly()))
				mapIndex = n;
		}
		i.putExtra("track", mapIndex);
		mContext.startActivity(i);
		// Casting mContext requires the view to have been created with an Activity context.
		ApiFeatures.getInstance().getOsAdapter().overrideActivityTransition((Activity) mContext, R.anim.zoom_enter, R.anim.zoom_exit);
		
	}

	
	/**
	 * Toggles the flag, so the same call both marks a track and undoes the mark. The parent is
	 * invalidated because other rows dim their buttons based on the pending delete or export
	 * state. The first event argument is 0 for delete and 1 for export.
	 */
	protected void trackDelete() {
		if (isTouchFeedback)
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		Track mTrack = TrackStore.getTrack(mItemIndex);
		if (mTrack != null) {
			mTrack.deleted = !mTrack.deleted;
			((View)getParent()).invalidate();
			fireFileSelectedEvent(0, mTrack.deleted, mItemIndex);
		}
	}

	protected void trackExport() {
		if (isTouchFeedback)
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		Track mTrack = TrackStore.getTrack(mItemIndex);
		if (mTrack != null) {
			mTrack.exporting = !mTrack.exporting;
			((View)getParent()).invalidate();
			fireFileSelectedEvent(1, mTrack.exporting, mItemIndex);
		}
	}
	
    /**
     * Opens a rename dialog built from rename_dialog. On confirm, the track is fetched again by
     * index and renamed, saved, announced in a toast and redrawn. If the name field or the track
     * is missing, the dialog only closes.
     */
    protected void trackEdit() {
        if (isTouchFeedback)
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        
        TrackDialogManager mDialogManager = new TrackDialogManager(mContext, null); 

        if (mDialogManager != null) {
        	boolean isPro = Utils.isPro(mContext, "com.valnozo.speedometerpro");
        	Resources res = mContext.getResources();
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View layout = inflater.inflate(R.layout.rename_dialog, null);
        	
        	builder.setTitle(res.getString(R.string.dialog_rename_track_title));
        	builder.setPositiveButton(R.string.dialog_rename, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int whichButton) {
        			
        			TextView newName = (TextView)((AlertDialog)dialog).findViewById(R.id.tripName);
        			
        			Track mTrack = TrackStore.getTrack(mItemIndex);
        			
        			if (newName != null && mTrack != null) {
        				// save track name
        				
        				String strNewName = newName.getText().toString();
        				mTrack.setName(strNewName);
        				mTrack.save(mContext);
        				Resources res = mContext.getResources();
        				Toast.makeText(mContext, res.getString(R.string.toast_track_renamed) + " " + strNewName, Toast.LENGTH_SHORT).show();
        				
        				invalidate();
        			}
		
        			dialog.dismiss();
        		}
        		
        	});
        	
        	builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int whichButton){
        			dialog.dismiss();
        		}
        	});
        	
        	AlertDialog dlg = builder.setView(layout).create();
        	dlg.show();
        }

    }
	
	
}
