/*
 * Draws one trip summary row: a title, begin and end times with their dates, the distance in the
 * chosen units, the duration and a save icon. Paints, text sizes, units, labels, gradients and the
 * four-row layout are static, so every row shares them. Only the row with id 0 builds that shared
 * state: the constructor creates the paints, `loadPreferences` sets units, labels, gradients and
 * sizes, and `onMeasure` runs the orientation check, `measureHeight` and the gradients. Other rows
 * reuse the static `contentHeight` and `rows` from the id-0 row. `onDraw` then reads those rows.
 */
package com.valnozo.core.trip;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valnozo.core.data.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.PointerGlow;
import com.valnozo.core.widget.TickDispatcher;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ColorScheme;
import com.valnozo.util.ToolColors;

import java.util.Calendar;
import java.util.Locale;

/**
 * Receives touch events through itself as the `OnTouchListener`. As a tick listener it grows or
 * shrinks its measured height step by step.
 */
public class TripListView extends View implements View.OnTouchListener, SelectionListener, TickDispatcher.TickListener {
	private static String TAG = "TripListView";

	// static resources
	protected static Paint fillPaint = null;
	protected static Paint textPaint = null;
	protected static Paint labelPaint = null;
	protected static Paint unitPaint = null;
	protected static Paint smallPaint = null;
	protected static Paint colorPaint = null;

	protected static Typeface boldTypeface;

	/**
	 * Guards the one-time creation of the static paints in the constructor.
	 */
	protected static Object lock = new Object();

	/**
	 * Counts the rows built since the last row with id 0, because that row resets the count to
	 * zero.
	 */
	protected static int instanceCount = 0;

	protected static int primaryColor = 0xFFFFFFFF;
	protected static int grayColor = 0xFFAAAAAA;
	protected static int unitColor = 0xFFFFFFFF;
	protected static int timeStopColor = 0xFFFFFFFF;
	protected static int timeMovingColor = 0xFFCCCCCC;

	protected static int baseColor = ToolColors.colorBlue;
	protected static int accentColor = ToolColors.colorDeepOrange;

	protected static int titleSizeBase = 28;
	protected static int smallSizeBase = 15;
	protected static int captionSizeBase = 12;
	protected static int timeSizeBase = 18;
	
	/**
	 * Sizes are in pixels: `updateSizes` multiplies each base value by `density`, and by
	 * `layoutScale` when the content does not fit.
	 */
	protected static float titleTextSize = titleSizeBase; // scaled depends on density
	protected static float smallTextSize = smallSizeBase;
	protected static float captionTextSize = captionSizeBase;
	protected static float timeTextSize = timeSizeBase;
	/**
	 * Set to 0.8 of the title size in `updateSizes`. It is used for the decimal digit of the
	 * distance and for measuring the room it needs.
	 */
	protected static float headingTextSize = timeTextSize;
	/**
	 * Width of ".0" at heading size, set by `layoutWithUnit`. `drawDistance` ends the integer part
	 * this far left of the value box's right edge, which leaves room for the decimal.
	 */
	protected static int distanceOffset = 0;

	/**
	 * Ratio of the usable width to the width the rows need, set in `measureHeight`. `updateSizes`
	 * shrinks text only when it is below 1.
	 */
	protected static float layoutScale = 1f;

	// real font metrics
	protected static float fontTop = 0.1f;
	/**
	 * Font metrics are stored as fractions of the title text size, so they can be multiplied by
	 * any size. `drawDate` uses `fontBottom` this way.
	 */
	protected static float fontAscent = 0.1f;
	protected static float fontBottom = 0.1f;
	protected static float fontDescent = 0.1f;
	protected static float fontLeading = 0.1f;

	protected static float density = 1f;
	/**
	 * Equals 7 × density after `updateSizes`. It serves as the margin, the gap between boxes and
	 * the corner radius of the background.
	 */
	protected static float padding = 0f;

	/**
	 * Index read from preferences: 1 and 2 select miles, 3 selects nautical miles, and any other
	 * value selects kilometres.
	 */
	protected static int distanceUnitsType = 0;
	protected static int speedUnitsType = 0;

	/**
	 * Multiplier for speed. The default case's 3.6 and the mph and knot values match conversion
	 * from metres per second.
	 */
	protected static double speedFactor = 0.0;

	protected static boolean use24Clock = true;

	protected static int coordinatesFormat = 0;

	protected static String distanceUnitLabel = "km";
	protected static String speedUnitLabel = "km/h";
	/**
	 * Multiplier applied to `status.getDistance()` before display. The default 0.001 matches
	 * metres to kilometres.
	 */
	protected static double distanceFactor = 0.001;

	protected static String saveTitle  = "Save";

	/**
	 * Vertical gradients from the base colour, or from the accent colour when selected, down to
	 * black. They are rebuilt whenever the id-0 row is measured.
	 */
	protected static LinearGradient gradientNormal = null;
	protected static LinearGradient gradientSelected = null;

	/**
	 * Decoded once in the constructor. When it is null, the layout leaves no icon space and no
	 * icon is drawn.
	 */
	protected static Bitmap saveIcon = null;

	// current UI mode: true - portrait, false - landscape
	protected static boolean portrait = true;

	private static PointerGlow updateTimer = null;

	/**
	 * orientation check token
	 */
	static Token orientationToken = new Token();

	/**
	 * preferences read flag
	 */
	static Token preferencesToken = new Token();

	/**
	 * gradient normal and selected colors
	 */
	protected static ColorScheme gradientColors = new ColorScheme();

	/**
	 * spatial gradient token
	 */
	static Token gradientToken = new Token();

	/**
	 * panel graphical sizes token
	 */
	static Token sizeToken = new Token();

	/**
	 * Box of a seven-digit caption sample, placed at (padding, padding/2) by `updateTimeBounds`.
	 * `drawTitle` uses its left or right edge and its bottom as the baseline.
	 */
	private static Rect tripBounds = new Rect();

	// static textRows
	static TextRow rows[] = null;

	static String beginLabel = "BEGIN";
	static String endLabel = "END";
	static String maxLabel = "MAX";

	static String fromLabel = "FROM";
	static String toLabel = "TO";

	static String distanceLabel = "DIST.";
	static String timeLabel = "TIME";

	static String locationLabel = "LOCATION";

	static String amLabel = "am";
	static String pmLabel = "pm";

	static Token layoutToken = new Token();

	/**
	 * token holder class
	 */
	public static class Token {
		/**
		 * The shared-state guards pass these tokens along, but `isFirstInstance` decides only by
		 * `listId`.
		 */
		public int value = 0;
	}

	/**
	 * `iconBounds` is where the save icon is drawn. `touchBounds` is the same rectangle grown by
	 * 10 px on every side, so a press near the icon still counts.
	 */
	private static Rect iconBounds = new Rect();
	private static Rect touchBounds = new Rect();

	/**
	 * Height of the laid-out rows plus two paddings, computed by the id-0 row. `baseHeight` takes
	 * the same value and is the extra height added by the expand animation.
	 */
	private static int contentHeight = 0;
	private static int baseHeight = 0;

	/**
	 * Position key of this row. A value of 0 makes it the owner of all shared static state.
	 */
	private int listId;

	/**
	 * The paints, typeface, gradient colours and icon are created once per process, the first time
	 * any row is built while `fillPaint` is still null.
	 */
	public TripListView(Context context, int id) {
		super(context);
		this.context = context;
		
		// Concurrent constructors cannot both see `fillPaint` as null and create the paints twice.
		synchronized (lock) {
			// static initialization
			if (fillPaint == null) {
				fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics);

				boldTypeface = Typeface.create("sans", Typeface.BOLD);

				gradientColors.setBaseColor(baseColor);
				gradientColors.setMode(7);
				// set adjustment colors
				gradientColors.setAdjustment(ToolColors.colorBlue,
											 ToolColors.colorDeepOrange, 1);

				// load icons
				saveIcon = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_save);
			}
		}
		
		listId = id;
		
		// A row with id 0 restarts the instance count, so the count covers the list built from it.
		if(listId == 0) 
			instanceCount = 0;
		
		instanceCount++;
		
		// The view listens to its own touches so that presses on the save icon can be caught.
		this.setOnTouchListener(this);
	}

	/**
	 * set new status of the view
	 * 
	 * @param status
	 *            TripStatus an object with the data
	 */
	public void setStatus(TripStatus status) {
		this.status = status;
	}

	/**
	 * returns current status of the view
	 * 
	 * @return TripStatus an object with the data
	 */
	public TripStatus getStatus() {
		return status;
	}
	
	public int getListId (){
		return listId;
	}

	/**
	 * Only the id-0 row runs this check. It sets the shared `portrait` flag from the display
	 * metrics, and a square display counts as portrait.
	 */
	private void updateOrientation(Context context) {
		// check orientation
		if (isFirstInstance(orientationToken)) {
			// check orientation
			DisplayMetrics metrics = new DisplayMetrics();

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);

			if (metrics.widthPixels > metrics.heightPixels) {
				// landscape
				portrait = false;
			} else {
				// portrait
				portrait = true;
			}
		}
	}

	/**
	 * protected class member: trip status
	 */
	protected TripStatus status = null;

	/**
	 * current view state
	 */
	protected int state = 0;

	protected Context context = null;

	/**
	 * default placeholder text (before data is initialized)
	 */
	protected String placeholderText = "---";

	/**
	 * view bounds
	 */
	protected RectF bounds = new RectF();

	/**
	 * layout related cache parameters
	 */
	int measuredWidth = 0;

	// settings changes
	protected static boolean hapticFeedback = true;
	
	Rect tmpBounds = new Rect();

	/**
	 * Returns true only for the row with id 0, whatever token is passed. Because of this, one row
	 * computes each shared value and the rest read it.
	 */
	synchronized boolean isFirstInstance(Token token) {
		// only the first list element handles the shared state
		if(listId == 0) return true;
		
		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// `drawBackground` replaces this shader straight away according to the selection state.
		fillPaint.setShader(gradientNormal);

		// draw background of the view
		drawBackground(canvas);

		drawTitle(canvas, Align.LEFT);

		smallPaint.setColor(0xFFCCCCCC);
		smallPaint.setTextAlign(Align.RIGHT);

		// Without a status, only the background and the title placeholder are drawn. The rows,
		// values and icon are skipped.
		if (status != null) {
			long begin = status.getStartTime();
			long end = status.getEndTime();

			// A zero or negative start or end time is shown as the current time. Both times are
			// converted through a UTC calendar.
			Calendar cb = AppUtils.getUtcCalendar(begin > 0 ? begin : System.currentTimeMillis());
			Calendar ce = AppUtils.getUtcCalendar(end > 0 ? end : System.currentTimeMillis());

			int colorTime = primaryColor;
			int colorDate = grayColor;

			// When begin and end fall on different days, the date is drawn bright and the time
			// gray, and on the same day it is the other way round. For example, 23:10 to 01:20
			// across midnight brightens the dates.
			if ((cb.get(Calendar.YEAR) != ce.get(Calendar.YEAR)) 
					|| (cb.get(Calendar.DAY_OF_YEAR) != ce.get(Calendar.DAY_OF_YEAR))) {
				// change colors
				colorTime = grayColor;
				colorDate = primaryColor;
			}

			// Rows 0 to 3 are begin, end, distance and duration. Each label is drawn right-aligned
			// so it ends at its measured box's right edge.
			for (int i = 0; i < 4; i++) {
				smallPaint.setColor(0xFFCCCCCC);
				canvas.drawText(rows[i].text, rows[i].bounds.right, rows[i].bounds.bottom, smallPaint);

				switch (i) {
				case 0:
					drawDate(canvas, cb, rows[i].bounds, rows[i].valueBox, rows[i].dateBox, 
							colorTime, colorDate, colorDate);
					break;
				case 1:
					drawDate(canvas, ce, rows[i].bounds, rows[i].valueBox, rows[i].dateBox, 
							colorTime, colorDate, colorDate);
					break;
				case 2:
					drawDistance(canvas, rows[i].bounds, rows[i].valueBox, rows[i].dateBox);
					break;
				case 3:
					drawDuration(canvas, status.getDuration(), rows[i].bounds, rows[i].valueBox, rows[i].dateBox);
					break;
				}
			}

			// draw save icon
			if (saveIcon != null) {
				canvas.drawBitmap(saveIcon, iconBounds.left, iconBounds.top, null);
			}
		}
	}

	/**
	 * Fills the whole view with a rounded rectangle whose corner radius is the padding. The
	 * selected state, set through `setSelected`, picks the accent gradient.
	 */
	protected void drawBackground(Canvas canvas) {
		bounds.set(0f, 0f, getMeasuredWidth(), getMeasuredHeight());
		if(selected) {
			fillPaint.setShader(gradientSelected); 
		} else {
			fillPaint.setShader(gradientNormal);
		}
		
		canvas.drawRoundRect(bounds, padding, padding, fillPaint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * The order is needed: the orientation must be known before the layout, and the height must be
	 * set before the gradients, which span `getMeasuredHeight()`.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

		updateOrientation(context);

		// Rows other than id 0 get the `contentHeight` already computed by the id-0 row, which is
		// 0 until that row has been measured.
		setMeasuredDimension(measuredWidth, measureHeight(measuredWidth));

		updateGradients(getResources());
	}

	/**
	 * Only the id-0 row reads preferences. Its values go into static fields shared by all rows.
	 */
	public void loadPreferences() {
		// we read it only once per all instances
		if (isFirstInstance (preferencesToken)) {

			Resources r = getResources();

			// A null preference set keeps the previous static unit, colour and clock values. The
			// labels below are still reloaded from resources.
			SharedPreferences prefs = ProfileManager.getCurrentPrefs(context);
			if (prefs != null) {
				hapticFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
			}

			prefs = ProfileManager.getCurrentPrefs(context);
			if (prefs != null) {
				String val = prefs.getString("PREF_COORDINATES_FORMAT", "0");
				// The unit settings are stored as strings and parsed here, so a non-numeric stored
				// value throws `NumberFormatException`.
				coordinatesFormat = Integer.parseInt(val);

				// When nothing is stored, the default "1" selects the first miles label rather
				// than kilometres. The same default for speed selects mph.
				val = prefs.getString("PREF_DISTANCE_UNITS", "1");
				distanceUnitsType = Integer.parseInt(val);
				switch (distanceUnitsType) {
				case 1:
					distanceUnitLabel = r.getString(R.string.dist_units_miles_f);
					distanceFactor = 0.000621;
					break;
				case 2:
					distanceUnitLabel = r.getString(R.string.dist_units_miles_y);
					distanceFactor = 0.000621;
					break;
				case 3:
					distanceUnitLabel = r.getString(R.string.dist_units_naval);
					distanceFactor = 0.00054;
					break;
				default:
					distanceUnitLabel = r.getString(R.string.dist_units_km);
					distanceFactor = 0.001;
					break;
				}

				val = prefs.getString("PREF_SPEED_UNITS", "1");
				speedUnitsType = Integer.parseInt(val);
				switch (speedUnitsType) {
				case 1:
					speedUnitLabel = r.getString(R.string.speed_units_ml);
					speedFactor = 2.236936;
					break;
				case 2:
					speedUnitLabel = r.getString(R.string.speed_units_knots);
					speedFactor = 1.943844;
					break;
				default:
					speedUnitLabel = r.getString(R.string.speed_units_km);
					speedFactor = 3.6;
					break;
				}

				// The stored UI colour is darkened with a factor of 0.2 before it becomes the
				// gradient base. The accent colour used for selection comes from `gradientColors`.
				baseColor = AppUtils.darkenColor(
						prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue), 0.2f);

				gradientColors.setBaseColor(baseColor);

				use24Clock = prefs.getBoolean("PREF_24_CLOCK", false);

				saveTitle = r.getString(R.string.dialog_save_title);
			}

			beginLabel  = r.getString(R.string.trip_location_begin);
			endLabel    = r.getString(R.string.trip_location_end);
			maxLabel    = r.getString(R.string.trip_location_max);
			fromLabel   = r.getString(R.string.trip_from);
			toLabel     = r.getString(R.string.trip_to);
			distanceLabel = r.getString(R.string.trip_dist_short);
			timeLabel   = r.getString(R.string.trip_location_time);
			locationLabel = r.getString(R.string.trip_location_loc);
			
			// Gradients built here use the current measured height. That height is 0 before the
			// first measure, so `onMeasure` builds them again.
			updateGradients(r);
			updateSizes(r);
		}
	}

	/**
	 * Each gradient runs from y = 0 to the measured height minus two paddings and is clamped below
	 * that, so the lowest strip stays black.
	 */
	protected void updateGradients(Resources r) {
		if (isFirstInstance(gradientToken)) {
			
			gradientColors.setBaseColor(baseColor);
			
			gradientNormal = null;
			gradientNormal = new LinearGradient(0, 0, 0,
					getMeasuredHeight() - padding * 2f, 
					baseColor, 
					0xFF000000,
					TileMode.CLAMP);
			
			fillPaint.setShader(gradientNormal); 
			
			gradientSelected = null;
			gradientSelected = new LinearGradient(0, 0, 0,
					getMeasuredHeight() - padding * 2f, 
					gradientColors.getAccentColor(),
					0xFF000000,
					TileMode.CLAMP);

			// The unit and time colours are reloaded from resources each time. `updateSizes` then
			// copies `unitColor` into the paints.
			unitColor = r.getColor(R.color.unit_color);
			timeStopColor = r.getColor(R.color.time_stop);
			timeMovingColor = r.getColor(R.color.time_moving);
		}
	}

	/**
	 * Recomputes every text size from `density` and, while `layoutScale` is below 1, shrinks them
	 * by that ratio. It also resets the shared paint styles and `padding`, then moves the title
	 * box.
	 */
	protected void updateSizes(Resources r) {
		if (isFirstInstance(sizeToken)) {
			// The real pixel size of one dimension unit is the density used for every size below.
			// For example, a value of 2 gives title text of 56 px.
			density = AppUtils.identity(r.getDimension(R.dimen.one_pixel_real));

			if (layoutScale < 1.0f) {
				smallTextSize = density * smallSizeBase * layoutScale;
				titleTextSize = density * titleSizeBase * layoutScale;
				captionTextSize = density * captionSizeBase * layoutScale;
				timeTextSize  = density * timeSizeBase * layoutScale;
			} else {
				smallTextSize = density * smallSizeBase;
				titleTextSize = density * titleSizeBase;
				captionTextSize = density * captionSizeBase;
				timeTextSize  = density * timeSizeBase;
			}
			// Headings are drawn at 80% of the title size, for example 22.4 px when the title is
			// 28 px.
			headingTextSize = titleTextSize * 0.8f;

			fillPaint.setColor(0xFFFFFFFF);
			fillPaint.setStyle(Style.FILL);
			fillPaint.setStrokeWidth(2);

			colorPaint.setColor(unitColor);
			colorPaint.setStyle(Style.FILL);

			if (boldTypeface == null) {
				boldTypeface = Typeface.create("sans", Typeface.BOLD);
			}

			textPaint.setTypeface(boldTypeface);
			textPaint.setColor(0xFFFFFFFF);
			textPaint.setStyle(Style.FILL);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(titleTextSize);

			FontMetrics metrics = textPaint.getFontMetrics();
			// Dividing by the text size keeps the metrics independent of size, for example a
			// bottom of 6 px at size 28 becomes 0.214.
			fontTop = metrics.top / titleTextSize;
			fontAscent = metrics.ascent / titleTextSize;
			fontBottom = metrics.bottom / titleTextSize;
			fontDescent = metrics.descent / titleTextSize;
			fontLeading = metrics.leading / titleTextSize;

			labelPaint.setStyle(Style.FILL);
			labelPaint.setColor(0xFFFFFFFF);
			labelPaint.setTextScaleX(1.05f);
			labelPaint.setTextAlign(Align.LEFT);
			labelPaint.setTypeface(boldTypeface);

			smallPaint.setTypeface(boldTypeface);
			smallPaint.setStyle(Style.FILL);
			smallPaint.setTextSize(12f * density);
			smallPaint.setColor(0xFFCCCCCC);
			smallPaint.setTextAlign(Align.CENTER);
			smallPaint.setTextScaleX(0.9f);

			unitPaint.setStyle(Style.FILL);
			unitPaint.setTextSize(smallTextSize);
			unitPaint.setColor(unitColor);
			unitPaint.setTextAlign(Align.LEFT);

			// Padding is derived here, after the text sizes, so every layout step that follows
			// uses the density-scaled value.
			padding = 7 * density;
			
			// calculate label positions
			updateTimeBounds();

		}
	}

	/**
	 * Starts from a fresh 0,0,1,1 rectangle, then measures and places the title area at caption
	 * size.
	 */
	protected void updateTimeBounds() {
		tripBounds.set(0, 0, 1, 1);
		smallPaint.setTextSize(captionTextSize);
		smallPaint.getTextBounds("8888888", 0, 7, tripBounds);
		tripBounds.offsetTo((int) padding, (int) (padding / 2f));
	}

	/**
	 * With no status the placeholder is shown, and a null title from the status is shown as "---".
	 * The alignment picks which edge of `tripBounds` anchors the text.
	 */
	protected void drawTitle(Canvas canvas, Align align) {
		// draw trip title
		smallPaint.setTextSize(captionTextSize);
		smallPaint.setTextAlign(align);
		smallPaint.setColor(0xFFFFFFFF);

		String title = placeholderText;
		if (status != null) {
			title = status.getTitle();
		}
		if (align == Align.RIGHT) {
			if (title == null) {
				canvas.drawText("---", tripBounds.right, tripBounds.bottom, smallPaint);
			} else {
				canvas.drawText(title, tripBounds.right, tripBounds.bottom, smallPaint);
			}
		} else {
			if (title == null) {
				canvas.drawText("---", tripBounds.left, tripBounds.bottom, smallPaint);
			} else {
				canvas.drawText(title, tripBounds.left, tripBounds.bottom, smallPaint);
			}
		}
	}

	/**
	 * lays out the rows for the given width
	 * 
	 * @param width available width
	 * @return height of the content
	 */
	protected int measureHeight(int width) {
		// A width of zero or less returns height 0 without touching the shared layout.
		int height = 0;
		if (width > 0) {

			int iconWidth = 0;

			// Only the id-0 row lays out the shared rows. The other rows return its last content
			// height.
			if (!isFirstInstance(layoutToken)) {
				// copy from main instance all data
				height = contentHeight;
				return height;
			}

			int layoutWidth = width;
			if (saveIcon != null) {
				iconWidth = saveIcon.getWidth();
				// Room for the icon is taken off the right side: its width plus two paddings. For
				// example, 48 px plus 2 × 14 leaves 400 − 76 = 324 px.
				layoutWidth -= (iconWidth + padding * 2); // leave space for save icon
			}

			updateTimeBounds();

			// The rows are created once with the labels known at that moment. Labels loaded later
			// by `loadPreferences` do not replace them.
			if(rows == null) {
				rows = new TextRow[4];
				rows[0] = new TextRow(fromLabel);
				rows[1] = new TextRow(toLabel);
				rows[2] = new TextRow(distanceLabel);
				rows[3] = new TextRow(timeLabel);
			}

			// calculating sizes of the items
			if (rows != null) {

				// In landscape, distance and time form the left column and begin and end the right
				// column. Each pair uses the longer of its two labels as `fitText`, so both labels
				// in a column get the same width and their values line up.
				if(!portrait) {
					

					// make the multiple texts same length to allow best text alignment
					if(rows[2].text.length() > rows[3].text.length()) { 
						rows[2].fitText = rows[2].text;
						rows[3].fitText = rows[2].text;
					} else {
						rows[2].fitText = rows[3].text;
						rows[3].fitText = rows[3].text;
					}

					if(rows[0].text.length() > rows[1].text.length()) { 
						rows[0].fitText = rows[0].text;
						rows[1].fitText = rows[0].text;
					} else {
						rows[0].fitText = rows[1].text;
						rows[1].fitText = rows[1].text;
					}

					// layout distance
					rows[2].layoutWithUnit((int)((layoutWidth - padding) / 2f), (int) padding,
							tripBounds.bottom, Align.RIGHT, distanceUnitLabel, true);
					// layout time
					rows[3].layoutWithUnit((int)((layoutWidth - padding) / 2f), (int) padding,
							(int)(rows[2].textBox.bottom + padding / 2f), Align.RIGHT, ":88", true);
					
					// layout date/time
					rows[0].layoutRow((int)((layoutWidth - padding) / 2f), 
									(int)padding * 2 + rows[2].textBox.right,
									tripBounds.bottom,
									Align.RIGHT, true);
					
					rows[1].layoutRow((int)((layoutWidth - padding) / 2f), 
								(int)padding * 2 + rows[2].textBox.right,
								(int) (rows[2].textBox.bottom + padding / 2f), 
								Align.RIGHT, true);
				} else {
					
					// In portrait, all four rows use the label that measures widest at caption
					// size as their width. They are stacked as distance, time, begin, end, each
					// half a padding below the one before.
					String thatFit = "";
					smallPaint.setTextSize(captionTextSize);
					int lastWidth = 0;
					for(int i=0; i<4; i++) {
						smallPaint.getTextBounds(rows[i].text, 0, rows[i].text.length(), tmpBounds);
						if(tmpBounds.width() > lastWidth) {
							lastWidth = tmpBounds.width();
							thatFit = rows[i].text;
						}
					}

					rows[0].fitText = thatFit;
					rows[1].fitText = thatFit;
					rows[2].fitText = thatFit;
					rows[3].fitText = thatFit;

					// layout distance
					rows[2].layoutWithUnit(layoutWidth, (int) padding,
							tripBounds.bottom, Align.LEFT, distanceUnitLabel, true);
					// layout time
					rows[3].layoutWithUnit(layoutWidth, (int) padding,
							(int)(rows[2].textBox.bottom + padding / 2f), Align.LEFT, ":88", true);
					// layout date/time
					rows[0].layoutRow(layoutWidth, (int) padding, (int)(rows[3].textBox.bottom + padding / 2f), Align.RIGHT, true);
					rows[1].layoutRow(layoutWidth, (int) padding, (int)(rows[0].textBox.bottom + padding / 2f), Align.RIGHT, true);
				}

				// The ratio of usable width to the widest right edge plus padding. For example,
				// 300 / (330 + 20) ≈ 0.86, so text and every box are scaled by that factor. A
				// width that fits leaves the scale at 1 or above, and nothing changes.
				layoutScale = ((float)layoutWidth) / (Math.max(rows[1].textBox.right, rows[3].textBox.right) + padding);
				if(layoutScale < 1f) {
					// scale text for small width
					updateSizes(getResources());
					
					rows[0].scale(layoutScale);
					rows[1].scale(layoutScale);
					rows[2].scale(layoutScale);
					rows[3].scale(layoutScale);
				}

			}

			// centering
			if (saveIcon != null && !portrait) {
				// In landscape, when the free space right of the end row is more than 2.5 icon
				// widths, the begin and end rows are shifted. The shift centres the end row's text
				// box between its left edge and the width minus two icon widths.
				int widthRef = rows[1].textBox.right;
				if((width - widthRef) > iconWidth * 2.5f) {
					int dx = rows[1].textBox.left + (width - iconWidth * 2 - rows[1].textBox.left) / 2;
					dx = dx - rows[1].textBox.width() / 2 - rows[1].textBox.left;
					rows[0].offsetBy(dx, 0);
					rows[1].offsetBy(dx, 0);
				}
			}

			// The end row is the lowest in both orientations, so its bottom plus two paddings
			// gives the content height.
			contentHeight = (int) (rows[1].textBox.bottom + padding * 2f);

			if (saveIcon != null) {
				if (portrait) {
					// In portrait, the icon sits two paddings from the right edge, vertically
					// centred on half of the time row's bottom.
					iconBounds.set((int) (width - iconWidth - padding * 2),
							rows[3].textBox.bottom / 2 - saveIcon.getHeight() / 2,
							(int) (width - padding * 2),
							rows[3].textBox.bottom / 2 + saveIcon.getHeight() / 2);
				} else {
					// In landscape, the icon is centred in the space right of the end row and
					// vertically within the content height.
					int dx = rows[1].textBox.right;
					dx += (width - rows[1].textBox.right) / 2 - iconWidth / 2;
					iconBounds.set(dx,
							contentHeight / 2 - saveIcon.getHeight() / 2,
							dx + iconWidth, 
							contentHeight / 2 + saveIcon.getHeight() / 2);
				}
				touchBounds.set(iconBounds);
				touchBounds.inset(-10, -10);
				float r = Math.max(iconWidth, saveIcon.getHeight()) * 0.7f;
			}
			baseHeight = (int) (contentHeight);
			height = contentHeight;
		}
		return height;
	}

	/**
	 * Holds the layout of one row: `bounds` for the label, `textBox` for the whole row, `valueBox`
	 * for the main number and `dateBox` for the unit or date beside it. All coordinates are in
	 * view pixels after layout.
	 */
	public class TextRow {

		public TextRow(String t) {
			text = t;
		}

		public final Rect bounds = new Rect();
		public String text = "---";
		public String fitText = null;      // for computing sizes

		final Rect textBox = new Rect();
		final Rect valueBox = new Rect();
		final Rect dateBox = new Rect();

		protected int gravity = 0;

		/**
		 * Measures the label, or `fitText` when it is set, at caption size. It then moves the
		 * result to the origin so that only its width and height matter.
		 */
		private void measureText() {
			bounds.set(0, 0, 1, 1);
			smallPaint.setTextSize(captionTextSize);
			if(fitText == null) {
				smallPaint.getTextBounds(text, 0, text.length(), bounds);
			} else {
				smallPaint.getTextBounds(fitText, 0, fitText.length(), bounds);
			}
			bounds.offsetTo(0, 0);
		}

		/**
		 * Lays out a date row. In compact mode the value starts half a padding after the label,
		 * and the label is dropped so its bottom lines up with the value's bottom. Otherwise the
		 * label sits above the value, aligned by `align`. Everything is then offset by `dx` and
		 * `baseline`.
		 */
		public void layoutRow(int right, int dx, int baseline, Align align, boolean compact) {
			if (bounds == null || textBox == null || text == null)
				return;

			measureText();

			if (compact) {
				textBox.set(bounds.right + (int) (padding/2f), (int) (padding/2f),
						(int) (right - padding),
						(int) (padding/2f + titleTextSize * 1.05f));
			} else {
				textBox.set(bounds.left, (int) (bounds.bottom + padding/4f),
							(int) (right - padding),
							(int) (bounds.bottom + padding/2f + titleTextSize * 1.05f));
			}

			textPaint.setTextSize(titleTextSize);
			// An eleven-character digit sample sets the value box width, so every date row
			// reserves the same room whatever the time shown.
			textPaint.getTextBounds("888888888.8", 0, 11, valueBox);
			valueBox.offsetTo(textBox.left, (int) (textBox.top + padding));

			textPaint.setTextSize(titleTextSize * 0.96f);
			dateBox.set(0, 0, 1, 1);
			textPaint.getTextBounds("MAR 2022", 0, 5, dateBox);
			// The date box starts after the value box, with a gap of 0.2 of the value height, and
			// is sized from the first five characters of a sample at 96% of title size.
			dateBox.offsetTo((int) (valueBox.right + valueBox.height() * 0.2f), valueBox.top);

			// The row ends where the date box ends, so `measureHeight` can read `textBox.right` as
			// the row's full width.
			textBox.right = dateBox.right;

			if (compact) {
				bounds.offset(0, (valueBox.bottom - bounds.height()));
				textBox.left = bounds.left;
			} else {

				if (align == Paint.Align.CENTER) {
					bounds.offset(textBox.width() / 2 - bounds.width() / 2, 0);
				} else if (align == Paint.Align.RIGHT) {
					bounds.offset(textBox.width() - bounds.width(), 0);
				}
			}

			textBox.offset(dx, baseline);
			valueBox.offset(dx, baseline);
			dateBox.offset(dx, baseline);

			if (compact) {
				bounds.offset(dx, baseline);
			} else {
				// In the non-compact case the label is re-centred over the whole text box,
				// ignoring the earlier alignment shift.
				bounds.offsetTo(textBox.centerX() - bounds.width() / 2, baseline);
			}
		}

		/**
		 * Works like `layoutRow`, but the box right of the value is sized from the unit string in
		 * `unitPaint`. That box is bottom-aligned with the value, and the value width comes from
		 * nine sample digits in portrait or eight in landscape.
		 */
		public void layoutWithUnit(int right, int dx, int baseline, Align align, String unit, boolean compact) {

			measureText();

			if(compact) {
				textBox.set(bounds.right + (int)(padding/2f), (int) (padding/2f),
						(int) (right - padding),
						(int) (padding/2f + titleTextSize * 1.05f));
			} else {
				textBox.set(bounds.left, (int)(bounds.bottom + padding/4f),
						(int) (right - padding),
						(int) (bounds.bottom + padding/2f + titleTextSize * 1.05f));
			}

			textPaint.setTextSize(headingTextSize);
			textPaint.getTextBounds(".0", 0, 2, tmpBounds);
			distanceOffset = tmpBounds.width();

			textPaint.setTextSize(titleTextSize);
			textPaint.getTextBounds("888888888.8", 0, portrait ? 9 : 8, valueBox);
			valueBox.offsetTo(textBox.left, (int) (textBox.top + padding));

			unitPaint.getTextBounds(unit, 0, unit.length(), dateBox);
			dateBox.offsetTo((int) (valueBox.right + valueBox.height() * 0.2f), (int) (valueBox.bottom - dateBox.height()));

			textBox.right = dateBox.right;

			if(compact) {
				bounds.offset(0, (int)(valueBox.bottom - bounds.height()));
				textBox.left = bounds.left;
			} else {

				if (align == Paint.Align.CENTER) {
					bounds.offset(textBox.width() / 2 - bounds.width() / 2, 0);
				} else if (align == Paint.Align.RIGHT) {
					bounds.offset(textBox.width() - bounds.width(), 0);
				}
			}

			textBox.offset(dx, baseline);
			valueBox.offset(dx, baseline);
			dateBox.offset(dx, baseline);

			if(compact) {
				bounds.offset(dx, baseline);
			} else {
				bounds.offsetTo(dateBox.centerX() - bounds.width() / 2, baseline);
			}
		}

		/**
		 * Multiplies every edge of the four boxes in place. Because the edges are integers, each
		 * result is truncated, for example 155 × 0.86 becomes 133.
		 */
		public void scale(float s) {
			textBox.left *= s;
			textBox.right *= s;
			textBox.top *= s;
			textBox.bottom *= s;

			bounds.left *= s;
			bounds.right *= s;
			bounds.top *= s;
			bounds.bottom *= s;

			valueBox.left *= s;
			valueBox.right *= s;
			valueBox.top *= s;
			valueBox.bottom *= s;

			dateBox.left *= s;
			dateBox.right *= s;
			dateBox.top *= s;
			dateBox.bottom *= s;
		}

		/**
		 * Moves all four boxes together so the row's parts keep their relative positions.
		 */
		public void offsetBy(int dx, int dy) {
			textBox.offset(dx, dy);
			bounds.offset(dx, dy);
			valueBox.offset(dx, dy);
			dateBox.offset(dx, dy);
		}

	}
	
	/**
	 * Draws hours and minutes right-aligned inside the value box, with smaller seconds after them
	 * and, on a 12-hour clock, an am or pm mark. The day of month goes at the value box's right
	 * edge, with the weekday above and the month and year below in the date box.
	 */
	private void drawDate(Canvas canvas, Calendar cal, 
			Rect bounds, Rect valueBox, Rect dateBox, 
			int c1, int colorDateWeekBegin, int colorDateWeekEnd) {

		float size = titleTextSize * 1.2f;

		textPaint.setTextSize(size);
		// Three characters at 1.2 × title size set the width. The time's right edge is placed that
		// far left of the value box's right edge, which leaves room for the day number.
		textPaint.getTextBounds("88888", 0, 3, tmpBounds);
		tmpBounds.offsetTo(valueBox.left, (int) (valueBox.bottom - tmpBounds.height()));
		tmpBounds.right = valueBox.width() - tmpBounds.width() + valueBox.left;

		textPaint.setTextSize(titleTextSize);

		String t;
		long s = cal.get(Calendar.SECOND);
		long m = cal.get(Calendar.MINUTE);
		// Calendar.HOUR gives 0 to 11; the 12-hour clock shows 0 as 12.
		long h = use24Clock ? cal.get(Calendar.HOUR_OF_DAY) : cal.get(Calendar.HOUR);
		if (!use24Clock && h == 0) h = 12;
		// `Locale.US` keeps the digits Western whatever the device locale, for example "9:05" for
		// 09:05.
		t = String.format(Locale.US, "%d:%02d", h, m);

		textPaint.setTextAlign(Align.RIGHT);
		textPaint.setColor(c1);
		canvas.drawText(t, tmpBounds.right, tmpBounds.bottom, textPaint);

		t = String.format(Locale.US, ":%02d", s);

		textPaint.setTextSize(timeTextSize * 0.7f);
		textPaint.setTextAlign(Align.LEFT);

		// The seconds are raised above the baseline by the title size minus 0.75 of the time size,
		// less 0.12 of the title size. For example, with sizes 28 and 18 this is 28 − 13.5 − 3.36
		// ≈ 11 px.
		canvas.drawText(t,
				tmpBounds.right, 
				tmpBounds.bottom - (titleTextSize - (timeTextSize * 0.75f))
						+ (float) (titleTextSize * 0.12f), textPaint);

		if (!use24Clock) {
			t = cal.get(Calendar.AM_PM) == Calendar.AM ? amLabel : pmLabel;
			canvas.drawText(t, tmpBounds.right, valueBox.bottom, unitPaint);
		}

		// draw day of month
		textPaint.setColor(colorDateWeekBegin);
		textPaint.setTextSize(titleTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(String.valueOf(cal.get(Calendar.DATE)), valueBox.right, valueBox.bottom,
				textPaint);

		// month and day of week

		size = size > dateBox.height() ? dateBox.height() : size;

		textPaint.setColor(colorDateWeekEnd);
		// No locale is passed, so the weekday, month and year names follow the default locale.
		t = String.format("%1$tA", cal).toUpperCase();
		float ratio = 0.45f;
		// The weekday starts at 0.45 of the limited size and is fitted to the date box's width by
		// `AppUtils.fitTextSize`.
		float s1 = AppUtils.fitTextSize(t, ratio * size, dateBox.width(), textPaint);
		labelPaint.setTextSize(s1);
		labelPaint.setColor(colorDateWeekEnd);
		canvas.drawText(t, dateBox.left, dateBox.top + s1 - s1 * fontBottom, labelPaint);

		t = String.format("%1$tb %1$tY", cal).toString().toUpperCase();
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(size * 0.8f);
		canvas.drawText(t, dateBox.left, dateBox.bottom, textPaint);

	}
	
	/**
	 * Negative durations are shown as zero. For example, 3,723,500 ms gives 3723 s, drawn as
	 * "1:02" with a raised ":03". Hours are not wrapped, so a 30-hour trip reads "30:00".
	 */
	private void drawDuration(Canvas canvas, long dur, Rect bounds, Rect vb, Rect db) {
		String t;
		long s;

		// show duration
		if (dur < 0)
			dur = 0;

		textPaint.setTextSize(titleTextSize);

		s = dur / 1000L;
		long secs = s % 60;
		long mins = (s / 60) % 60;
		long hours = (s / 3600);
		t = String.format(Locale.US, "%d:%02d", hours, mins);

		textPaint.setTextAlign(Align.RIGHT);
		canvas.drawText(t, vb.right, vb.bottom, textPaint);
		
		t = String.format(Locale.US, ":%02d", secs);
		textPaint.setTextSize(timeTextSize * 0.7f);
		textPaint.setTextAlign(Align.LEFT);
		canvas.drawText(t, vb.right, 
						vb.bottom - (titleTextSize - (timeTextSize * 0.75f))
							+ (float) (titleTextSize * 0.12f), textPaint);
	}
	
	/**
	 * Truncates the converted distance to one decimal place and draws the integer and decimal
	 * parts separately. For example, 12345 × 0.001 = 12.345 becomes 12.3, drawn as "12" then ".3",
	 * with the unit label in the date box.
	 */
	protected void drawDistance(Canvas canvas, Rect bounds, Rect vb, Rect db) {
		// draw trip distance in the selected units
		textPaint.setTextSize(titleTextSize);
		textPaint.setTextAlign(Align.RIGHT);

		textPaint.setColor(primaryColor);
		float km = 0f;
		if (status != null) {
			km = (int) (status.getDistance() * distanceFactor * 10) / 10f;
		}
		
		canvas.drawText(String.format("%d", (int) km),
				vb.right - distanceOffset, vb.bottom, textPaint);

		textPaint.setTextSize(headingTextSize);
		textPaint.setTextAlign(Align.LEFT);

		float digs = (float) (km * 10f % 10);

		canvas.drawText(".".concat(String.valueOf((int) digs)), vb.right
				- distanceOffset, vb.bottom, textPaint);

		unitPaint.setTextSize(smallTextSize);
		unitPaint.setColor(unitColor);
		unitPaint.setTextAlign(Align.LEFT);

		canvas.drawText(distanceUnitLabel, db.left, db.bottom, unitPaint);
	}
	
	public void onResume() {
	}

	public void onPause() {
	}
	
	public void onStart() {
	}
	
	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onDetach() {
	}


	/**
	 * Recycles the shared timer and clears it, so any later call finds nothing to recycle.
	 */
	public void release() {
		if (updateTimer != null) {
			updateTimer.recycle();
		}

		updateTimer = null;
	}

	private float lastProgress = 0f;

	/**
	 * sets view to selected/unselected state
	 * 
	 * @param s - true for setting to selected
	 */
	@Override
	public void setSelected(boolean s) {
		// The flag is stored locally as well, because `drawBackground` reads it to pick the
		// gradient.
		Log.d(TAG, "set selection:" + s + ", id=" + listId);
		selected = s;
		super.setSelected(s);
	}

	/**
	 * local selected/unselected state
	 */
	private boolean selected = false;
	
	/**
	 * animator
	 */
	protected TickDispatcher animator = new TickDispatcher(200L);

	private boolean expanding = true;
	private float animationProgress = 0f;
	/**
	 * Changes the measured height by one tenth of `baseHeight` per tick: it grows from
	 * `contentHeight` toward about twice that, then shrinks back on the next run. Returning false
	 * ends a phase and flips the direction for the next run. The parent is asked to lay out again
	 * after each step.
	 */
	@Override
	public boolean onTick(long ts) {
		boolean requestNext = true;

		if(expanding) {
			// The progress steps by 0.1 in floating point, so reaching 1 takes about ten ticks.
			// The end value is then pinned to exactly 1, and to 0 when collapsing.
			if(animationProgress < 1f) {
				animationProgress += 0.1;
				Log.d(TAG, "increase to " + (contentHeight + baseHeight * animationProgress));
				setMeasuredDimension(measuredWidth, 
						(int)(contentHeight  + baseHeight * animationProgress));

				getParent().requestLayout();
			} else {
				// finish expanding
				expanding = false;
				animationProgress = 1f;
				requestNext = false;
			}
		} else {
			if(animationProgress > 0.01) {
				animationProgress -= 0.1;
				Log.d(TAG, "decrease to " + (contentHeight + baseHeight * animationProgress));
				setMeasuredDimension(measuredWidth, 
						(int)(contentHeight  + baseHeight * animationProgress));

				getParent().requestLayout();
			} else {
				// finish collapsing
				expanding = true;
				animationProgress = 0f;
				requestNext = false;
			}
		}
		
		return requestNext;
	}

	private boolean pressed = false;
	
	/**
	 * Sets the pressed flag and returns its previous value, so a caller can tell whether the state
	 * changed.
	 */
	public boolean setHighlighted(boolean press) {
		boolean p = pressed;
		pressed = press;
		return p;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// check bounds of the save icon
			float x = event.getX();
			float y = event.getY();
			// Only a press that starts inside the enlarged icon area marks the row as pressed and,
			// when enabled, gives haptic feedback.
			if (touchBounds.contains((int)x, (int)y)) {
				pressed = true;
				if(hapticFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
			} break;
			
		}
		// The event is never consumed, so clicks and selection still reach the normal view
		// handling.
		return false;
	}
}
