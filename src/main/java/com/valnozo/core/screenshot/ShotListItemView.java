/*
 * Renders one screenshot row: a picture, the file name, a date and time stamp, and toggle buttons
 * that mark the shot for export or deletion in ShotStore. Rows fetch their shot by index through
 * ShotStore.getShot whenever setItemIndex rebinds them. They report each toggle to listeners
 * through a BaseItemView holder, so the adapter's listener learns of marks as they change. Paints,
 * colors, sizes and preference-driven labels are static and shared by all rows. Only the row built
 * with id 0 reloads them, and refresh runs preferences, then colors, then sizes.
 */
package com.valnozo.core.screenshot;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.core.track.cache.TrackItemView;
import com.valnozo.core.views.MediaButtonView;
import com.valnozo.core.widget.BaseItemView;
import com.valnozo.core.widget.DigitalClockWidget;
import com.valnozo.core.widget.ItemStateListener;
import com.valnozo.core.widget.ItemView;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.toolcore.util.Fonts;
import com.valnozo.toolcore.util.TextUtils2;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ColorScheme;
import com.valnozo.util.ToolColors;

import java.util.Calendar;

public class ShotListItemView extends LinearLayout implements ItemView {
	/**
	 * Counts rows built since the last row with id 0; that row resets it to zero before
	 * incrementing.
	 */
	protected static int		itemCount = 0;
	protected static Paint		iconPaint = null;
	protected static Paint		textPaint = null;
	protected static int		whiteColor = Color.WHITE;
	protected static int		grayColor = Color.LTGRAY;
	protected static int		unitColor = Color.WHITE;
	protected static int		timeStopColor = Color.WHITE;
	protected static int		timeMovingColor = Color.LTGRAY;
	protected static int		baseUiColor = ToolColors.colorBlue;
	protected static int		accentColor = ToolColors.colorDeepOrange; 

	protected static LinearGradient trackGradient = null;
	protected static LinearGradient trackGradientAlt = null;
	
	protected static Typeface 	typeface;
	protected static float		pixelScale = 1;
	protected static float		unitSize = 1;
	protected static float		halfUnitSize = 1;
	protected static ColorScheme  gradientHelper = new ColorScheme();
	protected Context 			context = null;
	
	/**
	 * Static copies of preferences and localized strings; these defaults hold until the id-0 row's
	 * refresh replaces them.
	 */
	protected static boolean	hapticEnabled = true;

	protected static boolean	use24Clock = true;
	protected static String		timeLabel = "TIME";
	protected static String		locationLabel = "LOC";
	protected static String		deleteMessage = "This track marked for delete. For undo, press UNDO button.";
	protected static String		exportMessage = "This track marked for export. For undo, press UNDO button.";
	protected static String		fileNameLabel = "FILE NAME";

	/** contains current state of item */
	private BaseItemView 		itemHolder;

	/**
	 * Label widget for the file name; its measurement, suffix and label text are set in
	 * updateSizes.
	 */
	private final DigitalClockWidget	fileNameText = new DigitalClockWidget("FILE NAME", 7);
	
	private int					transparentColor = Color.argb(0, 0, 0, 0);
	/**
	 * Replaced in updateColors by the unit color at alpha 64, about a quarter opacity (64/255).
	 */
	private int					semiTransparentColor = Color.argb(255, 0, 0, 0);
	/**
	 * Guards the one-time creation of the shared paints, which every constructor checks.
	 */
	protected static Object lock = new Object();
	/**
	 * Height passed to the file name widget's measureDigits on each size update.
	 */
	protected int itemHeight = 72;

	public ShotListItemView(Context context, int viewId) {
		super(context);
		this.context = context;
		// The holder keeps the bound index and the listeners; it must exist before the button
		// handlers below read it.
		itemHolder = new BaseItemView(this);

		inflate(getContext(), R.layout.shot_list_item, this);
		
		imageView = (ImageView) findViewById(R.id.imageView1);
		fileNameView = (TextView) findViewById(R.id.filename);
		dateView = (TextView) findViewById(R.id.date);
		if(dateView != null) {
			dateView.setTextColor(ThemeManager.getInstance(this.context).getPrimaryColor());
		}
		shareBtn = (MediaButtonView) findViewById(R.id.btnShare);
		delBtn = (MediaButtonView) findViewById(R.id.btnDel);
		if(shareBtn != null) {
			// The share button is set up only when AppUtils.isInProcess passes for
			// AppUtils.packageName; otherwise it is hidden, and setItemIndex checks the same
			// condition before touching it.
			if (AppUtils.isInProcess(context, AppUtils.packageName)) {
				shareBtn.setTypeface(Fonts.FontLoader.getTypeface(this.context));
				shareBtn.setText(R.string.fa_share_alt);
				// The initial check state uses the view id as a shot index, since the adapter
				// builds rows with their position as the id.
				ShotStore.ShotEntry shot = ShotStore.getShot(viewId);
				if (shot != null) {
					shareBtn.setCheck(shot.isExportMarked());
				}
				shareBtn.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	MediaButtonView but = (MediaButtonView) v;
		            	// Reads the index at click time, not at construction, because recycled
		            	// rows are rebound to other shots.
		            	int idx = itemHolder.getItemIndex();
						ShotStore.ShotEntry shot = ShotStore.getShot(idx);
						if (shot != null) {
							if (!shot.isDeleteMarked() && shot.isExportMarked()) {
							}
							if (hapticEnabled) {
								performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							}

							// Flips the export mark on the entry itself and mirrors it on the
							// button. It then reports action 1 with the new state and the index; 1
							// matches the export flag number in ShotStore.setItemFlag.
							shot.setExportMarked(!shot.isExportMarked());
							but.setCheck(shot.isExportMarked());
							onItemAction(1, shot.isExportMarked(), idx);
						}
		            }
		        });
			} else {
				shareBtn.setVisibility(View.GONE);
			}
		}
		
		if(delBtn != null) {
			delBtn.setTypeface(Fonts.FontLoader.getTypeface(this.context));
			delBtn.setText(R.string.fa_trash_o);
			delBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
		            MediaButtonView but = (MediaButtonView) v;
	            	int idx = itemHolder.getItemIndex();
					ShotStore.ShotEntry shot = ShotStore.getShot(idx);
					if (shot != null) {
						if (hapticEnabled) {
							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						}

						// Same toggle as the share button, reported as action 0, which matches the
						// delete flag number in ShotStore.setItemFlag.
						shot.setDeleteMarked(!shot.isDeleteMarked());
						but.setCheck(shot.isDeleteMarked());
						onItemAction(0, shot.isDeleteMarked(), idx);
					}
	            }
	        });
		}
		
		synchronized (lock) {
			// Shared paints and the gradient helper are built once, by the first view constructed;
			// updateColors and updateSizes configure them later.
			if (iconPaint == null) {
				iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				typeface = Typeface.create("sans", Typeface.BOLD);
				gradientHelper.setBaseColor(baseUiColor);
				gradientHelper.setMode(7);
				gradientHelper.setAdjustment(ToolColors.colorBlue, ToolColors.colorDeepOrange, 1);
			}
		}
		
		// Id 0 marks the row that owns the shared state; building it also restarts itemCount.
		itemViewId = viewId;
		if(itemViewId == 0) {
			itemCount = 0;
		}
		
		itemCount++;
		fileNameText.align = Paint.Align.CENTER;

		// Runs in the constructor so a new row picks up current preferences and sizes before its
		// first bind.
		refresh();
	}

	public long getViewId() {
		return itemViewId;
	}

	private long itemViewId;
	
	static TrackItemView.UpdateToken prefsToken = new TrackItemView.UpdateToken();
	static TrackItemView.UpdateToken gradientToken = new TrackItemView.UpdateToken();
	static TrackItemView.UpdateToken dimenToken = new TrackItemView.UpdateToken();
	
	// only the first item view refreshes the shared static state
	synchronized boolean isIdle(TrackItemView.UpdateToken token) {
		return itemViewId == 0;
	}
	
    protected float largeTextSize = 60.0f;
    protected float tinyTextSize = 18.0f;
    protected int   selectionIndex = 0;
	protected float mediumTextSize = 39.0f;
	protected float smallTextSize = 28.0f;
	
	protected float scaleFactor = 1.0f;

    private final TextView     fileNameView;
    private final TextView     dateView;
	private final MediaButtonView shareBtn;
	private final MediaButtonView delBtn;
	
	private final ImageView imageView;
	
	/**
	 * Only the id-0 row reads preferences and strings here. Every row then runs the color and size
	 * updates, and those touch shared state only for that same row.
	 */
	public void refresh() {
		Resources res = this.getResources();
		
		if (isIdle(prefsToken)) {
			SharedPreferences settings = com.valnozo.core.preferences.ProfileManager.getCurrentPrefs(context);
			if (settings != null) {
				// Haptic feedback stays on unless the preference says otherwise.
				hapticEnabled = settings.getBoolean("PREF_HAPTIC_FEEDBACK", true);
			}
			
	        settings = com.valnozo.core.preferences.ProfileManager.getCurrentPrefs(context);
	    	if (settings != null) {		        
	        	int baseColor = ToolColors.colorBlue;
	            baseColor = settings.getInt("PREF_BASE_UI_COLOR", baseColor);
	            // The chosen base color, blue by default, is passed through AppUtils.darkenColor
	            // with 0.2 before use, and the gradient helper follows it.
	            baseUiColor = AppUtils.darkenColor(baseColor, (float)0.2);
	            gradientHelper.setBaseColor(baseUiColor);
	            // Decides whether setItemIndex formats times in 24-hour form; it defaults to false
	            // once preferences exist, though the static starts as true.
	            use24Clock = settings.getBoolean("PREF_24_CLOCK", false);
	        }

	        timeLabel = res.getString(R.string.trip_location_time);
	        locationLabel = res.getString(R.string.trip_location_loc);
	        deleteMessage = res.getString(R.string.trip_track_delete_track);		
	        exportMessage = res.getString(R.string.trip_track_export_track);		
	        fileNameLabel = res.getString(R.string.trip_dist_long);			        
		}
		
		updateColors(res);
		updateSizes(res);
		
	}

	protected void updateColors(Resources res) {
		if (isIdle(gradientToken)) {		
			gradientHelper.setBaseColor(baseUiColor);
			
			trackGradient = null;
			
	        // Both gradients run vertically from the top to the measured height less two units.
	        // The main one is set on iconPaint; the alt one is kept only in its static field.
	        trackGradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - unitSize*2, 
                    baseUiColor, 
                    0xFF000000,
                    Shader.TileMode.CLAMP); 
            iconPaint.setShader(trackGradient);	        
	        
	       trackGradientAlt = null;
	        
	       trackGradientAlt = new LinearGradient(0, 0, 0, getMeasuredHeight() - unitSize*2, 
	            	   gradientHelper.getAccentColor(), 
                    0xFF000000,
                    Shader.TileMode.CLAMP); 

	        unitColor = res.getColor(R.color.unit_color);
	        timeStopColor = res.getColor(R.color.time_stop);
	        timeMovingColor = res.getColor(R.color.time_moving);
		}
		
        // These per-row fields are set on every call, so each row's widget and overlay color
        // follow the shared unit color.
        fileNameText.suffixColor = unitColor;

        semiTransparentColor = Color.argb(64, Color.red(unitColor), Color.green(unitColor), Color.blue(unitColor));
	}
	
	protected void updateSizes(Resources res) {
		
		if (isIdle(dimenToken)) {
	        // pixelScale is the one_pixel_real dimension passed through AppUtils.identity.
	        // unitSize is seven of those, and halfUnitSize is unitSize divided by 1.5; a scale of
	        // 2 gives 14 and about 9.33.
	        pixelScale = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));
	        unitSize = 7*pixelScale;	        
	        halfUnitSize = unitSize /1.5f;
	        
	        // Text sizes are reset to fixed values on the id-0 row only; other rows keep their
	        // field initializers, which hold the same numbers.
	        largeTextSize = 60.f;
	        mediumTextSize = 39.f;
	        smallTextSize = 28.f;
	        tinyTextSize = 18.f;
	        
	        iconPaint.setColor(Color.WHITE);
	        iconPaint.setStyle(Paint.Style.FILL);
	        iconPaint.setStrokeWidth(2.f);

	        if (typeface == null) {
	        	typeface = Typeface.create("sans", Typeface.BOLD);
	        }
	        textPaint.setTypeface(typeface);
	        textPaint.setStyle(Paint.Style.FILL);
	        textPaint.setColor(Color.LTGRAY);
	        textPaint.setTextAlign(Paint.Align.CENTER);
	        textPaint.setTextScaleX(0.9f);
	        
	        // The unit size is also written into DigitalClockWidget's static spacing, which
	        // affects every such widget.
	        DigitalClockWidget.spacing = (int)unitSize;
		}
		
		// Runs for every row: it measures the file name widget against itemHeight and sets its
		// empty suffix and the shared label.
		fileNameText.measureDigits(itemHeight);
		fileNameText.suffix = "";
		fileNameText.label = fileNameLabel;
        fileNameText.inline = false;
	}
	 
	@Override
	public void addListener(ItemStateListener listener) {
		itemHolder.addListener(listener);
	}

	public void onItemAction(int action, boolean on, long payload) {
		// Forwards to the holder, which delivers action, on and payload to the listeners added
		// through addListener.
		itemHolder.dispatchState(action, on, payload);
	}

	public int getItemIndex() {
		return itemHolder.getItemIndex();
	}
	
	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setItemIndex(int index) {
		// The index is stored first, so the button handlers see the new index even when no entry
		// exists there.
		itemHolder.setItemIndex(index);
		ShotStore.ShotEntry shot = ShotStore.getShot(index);
		if (shot != null) {
			if(imageView != null) {
				// Landscape shows the subsampled full-frame bitmap; portrait shows the centered
				// square crop made in ShotEntry.
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					imageView.setImageBitmap(shot.image);
				} else {
					imageView.setImageBitmap(shot.thumbnail);
				}
			}
			if(fileNameView != null) {
				fileNameView.setText(shot.fileName);
			}
			if(dateView != null) {
				// Built from the entry's last-modified time: the locale's medium date, a comma,
				// then the short time in the clock style set by use24Clock.
				Calendar cal = AppUtils.getUtcCalendar(shot.modified);
				String date = DateFormat.getMediumDateFormat(context).format(cal.getTime()) + ", " +
						     TextUtils2.formatShortTime(shot.modified, use24Clock);
				dateView.setText(date);
			}
			if (AppUtils.isInProcess(context, AppUtils.packageName)) {
				shareBtn.setCheck(shot.isExportMarked());
			}
			if (delBtn != null) {
				delBtn.setCheck(shot.isDeleteMarked());
			}
		}
		// Invalidates even when no shot is found, so the row redraws after every rebind.
		invalidate();
	}
}
