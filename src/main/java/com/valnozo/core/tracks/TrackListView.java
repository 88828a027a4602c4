/*
 * Draws one track as a rounded list panel with its title, start date, four value blocks (distance,
 * begin, end, duration) and, while the track is selected, a row of service buttons. Paints,
 * gradients, text sizes, units, labels and the two row heights are static and shared by every
 * instance, and only the view built with id 0 recomputes them; the other views reuse what it left.
 * The constructor runs updatePreferences, which loads settings and labels and then calls
 * initColors and initGraphics; setTrack fills the title, date and values; onMeasure runs
 * calculateGeometry to lay out the blocks and button rectangles, picks the collapsed or opened
 * height, and rebuilds the gradients; onDraw paints. A touch on a button rectangle toggles the
 * delete mark (notifying TrackMarkListeners), opens the export list or opens the rename dialog.
 */
package com.valnozo.core.tracks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.MediaButton;
import com.valnozo.core.widget.Animator;
import com.valnozo.core.widget.ListenerList;
import com.valnozo.core.widget.ValueView;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackStatistics;

import java.util.Calendar;

/**
 * Serves as its own touch listener, re-lays itself out on each animation frame and receives track
 * dialog callbacks, all of which are empty here.
 */
public class TrackListView extends View implements
		Animator.OnAnimationFrameListener, View.OnTouchListener, TrackDialogReceiver {

	private static String TAG = "TripListView";

	/**
	 * Listeners told whenever the delete mark of this view's track is toggled.
	 */
	private ListenerList<TrackMarkListener> markListenerList = new ListenerList<TrackMarkListener>();

	public void addMarkListener(TrackMarkListener listener) {
		markListenerList.add(listener);
	}

	public void removeMarkListener(TrackMarkListener listener) {
		markListenerList.remove(listener);
	}

	/**
	 * Called by trackDelete after it flips the flag, so forDelete is the new state: true when the
	 * track was just marked, false when the mark was undone.
	 */
	private void fireFileSelectedEvent(final boolean forDelete) {
		markListenerList
				.fireEvent(new ListenerList.FireHandler<TrackMarkListener>() {
					@Override
					public void fireEvent(TrackMarkListener listener) {
						listener.trackMarked(forDelete);
					}
				});
	}

	/** Listener interface */

	public interface TrackMarkListener {
		public void trackMarked(boolean forDelete);
	}

	/** FIELDS */

	// Track to display in View
	protected Track mTrack = null;
	// style of view
	protected int currStyle = 0;

	// Media Buttons
	private final MediaButton btnDelete = new MediaButton(getContext(), 50, 4);
	/**
	 * These field initializers call getContext(), which works because super(context) has run
	 * before any field initializer; their bounds are set by calculateGeometry.
	 */
	private final MediaButton btnEdit = new MediaButton(getContext(), 50, 4);

	private final MediaButton btnToGPX = new MediaButton(getContext(), 50, 4);

	private final MediaButton btnMap = new MediaButton(getContext(), 50, 4);

	// Context of view
	protected Context mContext = null;

	// Common system of locks for all instances of view
	protected static Object mAccess = new Object();

	// Common counter of instances of view for Reference Instance
	// detecting
	protected static int mCounter = 0;

	// Identifier of this view
	private long viewId;

	/**
	 * Shown by drawTitle until setTrack supplies a track name.
	 */
	protected String strTitle = "---";
	protected String strDate = "---";

	/**
	 * Per instance, but only the id-0 view reads the preference, so every other view keeps the
	 * default true.
	 */
	protected boolean isTouchFeedback = true;

	// Trip Status is a block of colored info with
	// following items:
	// 1) Distance
	// 2) Trip begin time
	// 3) Trip end time
	// 4) Trip duration
	private final ValueView distView = new ValueView("DIST", 2);
	private final ValueView timeView = new ValueView("TIME", 5);
	private final ValueView beginView = new ValueView("BEGIN", 0);
	private final ValueView endView = new ValueView("END", 0);

	// Track properties
	protected int trackId = -1;

	// Rect for draw background
	protected RectF rcView = new RectF();

	// Height of view with the row of service buttons
	static float openedHeight;
	// Height of view without the row of service buttons
	static float collapsedHeight;

	/**
	 * Cached by onMeasure so drawDeletePrompt can cover the whole panel.
	 */
	int measuredWidth = 0;
	int measuredHeight = 0;

	// maximal lenght of trip title
	private static final int MAX_TITLE_LEN = 25;

	// common local paints and brushes - statics - common for
	// all instances
	protected static Paint panelPaint = null;
	protected static Paint headerPaint = null;
	protected static Paint navigatorPaint = null;
	protected static Typeface mFace;

	// Color variables
	protected static int clrText = 0xffffffff;
	protected static int clrSecondText = 0xffaaaaaa;
	protected static int clrUnit = 0xffffffff;
	protected static int clrTimeStop = 0xffffffff;
	protected static int clrTimeMove = 0xffcccccc;
	protected static int clrUI = UlysseConstants.DEF_UI_COLOR;
	protected static int clrUISelected = UlysseConstants.DEF_UI_SELECTED_COLOR;

	/**
	 * Unscaled text sizes; the sizes below are these multiplied by expanding when the title has to
	 * shrink.
	 */
	protected static int valueSizeBase = 39;
	protected static int titleSizeBase = 39;
	protected static int dateSizeBase = 18;
	protected static int serviceSizeBase = 18;

	protected static float valueTextSize = 39;
	protected static float titleTextSize = 39;
	protected static float dateTextSize = 18;
	protected static float serviceTextSize = 18;

	protected static int fractionOffset = 0;

	/**
	 * Scale factor at most 1, set by calcTitleRect when a 25-character title does not fit the
	 * width.
	 */
	protected static float expanding = 1.0f;

	protected static float onePix = 1.0f;
	protected static float radCorner = 0;

	// distance units for show: 0 - km, 1, 2 - miles, 3 - nautical miles
	protected static int mDistUnits = 0;
	// speed units for show: 0 - km/h, 1 - mi/h, 2 - knots
	protected static int mSpeedUnits = 0;
	// coefficient for transform base units (m/s) to selected
	protected static double mSpeedCoeff = 0;
	/**
	 * Defaults to true here, but updatePreferences reads the preference with a default of false.
	 */
	protected static boolean use24 = true;
	// coordinates format for show
	protected static int coordFormat = 0;

	protected static String strDistanceUnits = "km";
	protected static String strSpeedUnits = "km/h";
	/**
	 * Turns the statistics distance into display units; 0.001 for km means the stored value is in
	 * metres, so 12500 shows as 12.5 km, or 7.76 with the mile factor 0.000621.
	 */
	protected static double distCoeff = 0.001;

	// localized labels
	protected static String strFromTime = "FROM";
	protected static String strToTime = "TO";
	protected static String strDistance = "DIST";
	protected static String strDuration = "TIME";
	protected static String strLocation = "LOC";

	/**
	 * Centered over the dimmed panel while the track carries the delete mark.
	 */
	protected static String strDelPrompt = "Track marked for delete. For undo, press UNDO button.";
	
	protected static String strDelete = "DEL";
	protected static String strUndelete = "UNDO";
	protected static String str2KML = "KML";
	protected static String str2GPX = "GPX";
	protected static String strMap = "MAP";
	protected static String strEdit = "EDIT";
	protected static String strSaveReset = "Save";

	protected static LinearGradient shader = null;
	protected static LinearGradient shaderSel = null;
	
	// Flag of vertical orientation
	protected static boolean vertical = true;
	
	// STATIC resources

	// Kuler for background
	protected static Kuler kuler = new Kuler();
	
	/**
	 * Mutable int holder for the group-operation counters passed to isGroupOpPossible.
	 */
	public static class RefInt {
		public int val = 0;
	}

	// Counters for group operations
	static RefInt cntOrientation = new RefInt();
	static RefInt cntColor = new RefInt();
	static RefInt cntGraphics = new RefInt();
	private static Rect rcTitle = new Rect();
	private static Rect rcDate = new Rect();

	static RefInt cntGeometry = new RefInt();
	static RefInt cntPref = new RefInt();

	// current item rectangles
	Rect rcDelete = new Rect();
	Rect rc2GPX = new Rect();
	Rect rcEdit = new Rect();
	Rect rcMap = new Rect();

	public TrackListView(Context context, long id) {
		super(context);
		mContext = context;

		// expensive static initialization - only once !!!
		synchronized (mAccess) {
			// The shared paints are created once for all instances, under the mAccess lock, the
			// first time any view is built.
			if (panelPaint == null) {
				panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				navigatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics);

				// prepare standard typfaces
				mFace = Typeface.create("sans", Typeface.BOLD);
				
				// prepare base ui color
				kuler.setBase(clrUI);
				kuler.setRule(7);
				kuler.setCustomRule(UlysseConstants.DEF_UI_COLOR,	UlysseConstants.DEF_UI_SELECTED_COLOR, 1);
			}
		}

		viewId = id;
		// A view with id 0 restarts the shared counter, so mCounter counts views made since the
		// latest id-0 view.
		if (id == 0) mCounter = 0;
		
		mCounter++;
		setOnTouchListener(this);

		// Runs last so the context and viewId it depends on are already set.
		updatePreferences();
	}

	public long getViewId() {
		return viewId;
	};

	/**
	 * trackId is stored even for a null track; a null track leaves the previous title, date and
	 * values in place.
	 */
	public void setTrack(Track track, int trackId) {
		this.trackId = trackId;

		mTrack = track;
		if (mTrack != null) {
			setTitle();
			// The date line is the locale's medium date format, then a comma and the full weekday
			// name produced by %tA.
			Calendar cal = Utils.getCalendar(mTrack.getStat().getStartTime());

			strDate = DateFormat.getMediumDateFormat(mContext).format(
					cal.getTime())
					+ ", " + String.format("%tA", cal);
			updateTrackStatus();
		}
	}

	/**
	 * Requires a non-null track; names longer than 25 characters keep their first 22 characters
	 * plus "...", so the result is exactly 25 long.
	 */
	public void setTitle() {
		strTitle = mTrack.getName();
		if (strTitle.length() > MAX_TITLE_LEN)
			strTitle = strTitle.substring(0, MAX_TITLE_LEN - 3) + "...";
	}

	public int getTrackId() {
		return trackId;
	}

	/**
	 * Copies statistics into the four value blocks; called from setTrack and again on every
	 * onDraw, so changing statistics appear on redraw.
	 */
	protected void updateTrackStatus() {
		if (mTrack != null) {
			TrackStatistics stat = mTrack.getStat();
			if (stat != null) {

				distView.mDistance = (double) stat.getDistance()
						* distCoeff;
				timeView.mTime = stat.getTotalTime();
				beginView.mTime = stat.getStartTime();
				endView.mTime = stat.getEndTime();
			}
		}
	}

	public Track getTrack() {
		return mTrack;
	}

	/**
	 * Method detects orientation by screen size and sets vertical flag
	 */
	private void detectOrientation(Context context) {
		// Landscape only when width exceeds height; a square screen counts as vertical.
		if (isGroupOpPossible(cntOrientation)) {

			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;

			if (screenWidth > screenHeight) {
				vertical = false;
			} else {
				vertical = true;
			}
		}

	}

	/**
	 * Common method for all views to detect the one view that performs
	 * group operations
	 * 
	 * @param refInt
	 *            - counter of the group operation (not used)
	 * @return true - if this view performs group operations
	 */
	synchronized boolean isGroupOpPossible(RefInt refInt) {
		// Group work runs only in the view whose viewId, passed to the constructor, is 0. The
		// counter argument is ignored. A view never given id
		// 0 skips every shared recalculation and uses whatever statics the last id-0 view left
		// behind.
		return (viewId == 0);
	}

	/**
	 * Gradients run from the top down to the measured height minus two corner radii; onMeasure
	 * calls this again after setMeasuredDimension so they match the height just measured.
	 */
	protected void initColors(Resources r) {
		if (isGroupOpPossible(cntColor)) {
			Log.d(TAG, "create shader");

			kuler.setBase(clrUI);
			
			// The plain gradient starts at the UI color, the selected one at the kuler accent;
			// drawBackground chooses between them.
			shader = null;
			shader = new LinearGradient(0, 0, 0,
					getMeasuredHeight() - 2 * radCorner, clrUI, 0xff000000,
					Shader.TileMode.CLAMP);
			panelPaint.setShader(shader);

			shaderSel = null;
			shaderSel = new LinearGradient(0, 0, 0,
					getMeasuredHeight() - 2 * radCorner, kuler.getAccent(),
					0xff000000, Shader.TileMode.CLAMP);

			clrUnit = r.getColor(R.color.unit_color);
			clrTimeStop = r.getColor(R.color.time_stop);
			clrTimeMove = r.getColor(R.color.time_moving);
		}

		// Runs for every view, copying the shared unit color into this instance's blocks and
		// labelling its buttons.
		distView.clrUnit = clrUnit;
		beginView.clrUnit = clrUnit;
		endView.clrUnit = clrUnit;
		timeView.clrUnit = clrUnit;

		btnToGPX.setLabel(str2GPX);
		btnEdit.setLabel(strEdit);
		btnMap.setLabel(strMap);
	}

	/**
	 * Shared metrics: the corner radius is seven density-scaled pixels and also becomes the
	 * minimum gap between value blocks.
	 */
	protected void initGraphics(Resources r) {
		if (isGroupOpPossible(cntGraphics)) {
			// control one pixel in density-independent pixels
			onePix = Utils.getOnePixel(r
					.getDimension(R.dimen.one_pixel_real));
			radCorner = onePix * 7;

			// Text only shrinks: with expanding 0.8 the value size becomes 39 * 0.8 = 31.2; any
			// factor of 1 or more restores the base sizes.
			if (expanding < 1.0f) {
				valueTextSize = valueSizeBase * expanding;
				titleTextSize = titleSizeBase * expanding;
				dateTextSize = dateSizeBase * expanding;
				serviceTextSize = serviceSizeBase * expanding;
			} else {
				valueTextSize = valueSizeBase;
				titleTextSize = titleSizeBase;
				dateTextSize = dateSizeBase;
				serviceTextSize = serviceSizeBase;
			}

			panelPaint.setColor(0xffffffff);
			panelPaint.setStyle(Paint.Style.FILL);
			panelPaint.setStrokeWidth(2);

			navigatorPaint.setColor(clrUnit);
			navigatorPaint.setStyle(Paint.Style.FILL);

			if (mFace == null)
				mFace = Typeface.create("sans", Typeface.BOLD);
			headerPaint.setTypeface(mFace);
			headerPaint.setStyle(Paint.Style.FILL);
			headerPaint.setColor(0xffcccccc);
			headerPaint.setTextAlign(Paint.Align.CENTER);
			headerPaint.setTextScaleX(0.9f);

			ValueView.minGap = (int) radCorner;
		}
		// Per-instance part, done for every view: pushes the shared size, units, labels and clock
		// format into this view's value blocks.
		distView.setBasicTextSize(valueTextSize);
		beginView.setBasicTextSize(valueTextSize);
		endView.setBasicTextSize(valueTextSize);
		timeView.setBasicTextSize(valueTextSize);

		distView.sUnits = strDistanceUnits;

		distView.strTitle = strDistance;

		beginView.strTitle = strFromTime;
		beginView.use24 = use24;

		endView.strTitle = strToTime;
		endView.use24 = use24;

		timeView.strTitle = strDuration;
	}

	/**
	 * Calculates rectangles for position of title and date
	 */
	protected void calcTitleRect(int width) {
		// Measures 25 '8' characters at the base title size as the widest possible title. If the
		// width cannot hold it plus two corner radii, expanding = width / (titleWidth + 2.2 *
		// radCorner); for example 500 / (600 + 30.8) gives about 0.79, so the title drops to about
		// 30.9 and the date to about 14.3, and initGraphics reapplies the shared sizes.
		rcTitle.set(0, 0, 1, 1);

		headerPaint.setTextSize(titleSizeBase);
		headerPaint.getTextBounds("888888888888888888888888888888888", 0,
				MAX_TITLE_LEN, rcTitle);

		if (width < rcTitle.width() + 2 * radCorner) {
			expanding = width / (rcTitle.width() + 2.2f * radCorner);
			titleTextSize = titleSizeBase * expanding;
			dateTextSize = dateSizeBase * expanding;
			headerPaint.setTextSize(titleTextSize);
			headerPaint.getTextBounds("888888888888888888888888888888888", 0,
					MAX_TITLE_LEN, rcTitle);
			initGraphics(getResources());
		} else {
			expanding = 1.0f;
			titleTextSize = titleSizeBase;
			dateTextSize = dateSizeBase;
		}
		// align left corner of rectangles
		rcTitle.offsetTo((int) radCorner, (int) (radCorner / 2));
		headerPaint.setTextSize(dateTextSize);
		headerPaint.getTextBounds("888888888888888888888888888888888", 0,
				MAX_TITLE_LEN, rcDate);
		rcDate.offsetTo(rcTitle.left, rcTitle.bottom + (int) (radCorner / 2));
	}

	/**
	 * The text baseline is the bottom of the title box, anchored at its left or right edge
	 * depending on the alignment.
	 */
	protected void drawTitle(Canvas canvas, Paint.Align align) {

		headerPaint.setTextSize(titleTextSize);
		headerPaint.setTextAlign(align);
		headerPaint.setColor(clrText);
		if (align == Paint.Align.RIGHT) {
			if (strTitle == null)
				canvas.drawText("---", rcTitle.right, rcTitle.bottom,
						headerPaint);
			else
				canvas.drawText(strTitle, rcTitle.right, rcTitle.bottom,
						headerPaint);
		} else {
			if (strTitle == null)
				canvas.drawText("---", rcTitle.left, rcTitle.bottom,
						headerPaint);
			else
				canvas.drawText(strTitle, rcTitle.left, rcTitle.bottom,
						headerPaint);
		}
	}

	/**
	 * Covers the panel with black at alpha 0xA0, then draws the prompt centered with a shadow; the
	 * shadow is cleared afterwards because headerPaint is shared by all later text drawing.
	 */
	protected void drawDeletePrompt(Canvas canvas) {
		headerPaint.setTextSize(titleTextSize / 1.5f);
		headerPaint.setTextAlign(Paint.Align.CENTER);

		headerPaint.setColor(0x000000 | 0xA0000000);
		canvas.drawRect(0, 0, measuredWidth, measuredHeight, headerPaint);

		headerPaint.setColor(clrText);
		headerPaint.setShadowLayer(titleTextSize / 4, 0, 0, 0xff000000);
		canvas.drawText(strDelPrompt, measuredWidth / 2, measuredHeight / 2, headerPaint);
		headerPaint.setShadowLayer(0,0,0, 0xff000000);
	}
	
	protected void drawDate(Canvas canvas) {
		if (mTrack != null) {
			headerPaint.setTextSize(dateTextSize);
			headerPaint.setTextAlign(Paint.Align.LEFT);
			headerPaint.setColor(clrText);
			if (strDate == null)
				canvas.drawText("---", rcDate.left, rcDate.bottom, headerPaint);
			else
				canvas.drawText(strDate, rcDate.left, rcDate.bottom, headerPaint);
		}
	}

	/**
	 * Order matters: background, title and date are drawn even without a track; then values, the
	 * selected buttons and the delete overlay; the delete button comes last so UNDO stays visible
	 * above the overlay.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		panelPaint.setShader(shader);
		drawBackground(canvas);
		
		// draw top rectangle with title and date
		drawTitle(canvas, Paint.Align.LEFT);
		drawDate(canvas);
		

		headerPaint.setColor(0xffcccccc);
		headerPaint.setTextAlign(Paint.Align.RIGHT);

		if (mTrack == null)
			return;

		int clrTimeLoc = clrText;
		int clrDateLoc = clrSecondText;

		TrackStatistics stat = mTrack.getStat();
		if (stat != null) {
			updateTrackStatus();
			long tmBegin = stat.getStartTime();
			long tmEnd = stat.getEndTime();

			// A non-positive timestamp is replaced by the current time, so a track without an end
			// time is compared against today.
			if (tmBegin <= 0)
				tmBegin = System.currentTimeMillis();
			Calendar calBegin = Utils.getCalendar(tmBegin);

			if (tmEnd <= 0)
				tmEnd = System.currentTimeMillis();
			Calendar calEnd = Utils.getCalendar(tmEnd);

			// When start and end fall on different calendar days, the colors swap so the date part
			// is emphasized and the time part dimmed.
			if (calBegin.get(Calendar.YEAR) != calEnd.get(Calendar.YEAR)
					|| calBegin.get(Calendar.DAY_OF_YEAR) != calEnd
							.get(Calendar.DAY_OF_YEAR)) {
				clrTimeLoc = clrSecondText;
				clrDateLoc = clrText;
			}
		}

		distView.clrTime = clrTimeLoc;
		beginView.clrTime = clrTimeLoc;
		endView.clrTime = clrTimeLoc;
		timeView.clrTime = clrTimeLoc;

		distView.clrText = clrText;
		beginView.clrText = clrText;
		endView.clrText = clrText;
		timeView.clrText = clrText;

		distView.clrDate = clrDateLoc;
		beginView.clrDate = clrDateLoc;
		endView.clrDate = clrDateLoc;
		timeView.clrDate = clrDateLoc;

		// draw four value views
		distView.draw(canvas);
		beginView.draw(canvas);
		endView.draw(canvas);
		
		timeView.draw(canvas);

		// Only the GPX and edit buttons are drawn here; the delete button waits until after the
		// overlay.
		if (mTrack.isSelected()) {
			btnToGPX.draw(canvas, clrUnit, clrUnit);
			btnEdit.draw(canvas, clrUnit, clrUnit);
		}
		
		if (mTrack.deleted) {
			drawDeletePrompt(canvas);
		}
		
		if (mTrack.isSelected()) {
			if (mTrack.deleted) {
				btnDelete.setLabel(strUndelete);
			}
			else {
				btnDelete.setLabel(strDelete);				
			}
			btnDelete.draw(canvas, clrUnit, clrUnit);
		}
	}

	/**
	 * A selected track gets the accent gradient; every other state gets the plain one.
	 */
	protected void drawBackground(Canvas canvas) {
		rcView.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		
		if (mTrack != null && mTrack.isSelected()) {
			panelPaint.setShader(shaderSel);
		}
		else panelPaint.setShader(shader);

		canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);
	}

	/**
	 * Measure trip view size <br>
	 * Selected track gets extra height for the row of service buttons
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the width of the spec is used; the height comes from the computed layout whatever
		// the parent offers.
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

		detectOrientation(mContext);

		int infoHeight = 0;
		int workingWidth = measuredWidth;
		infoHeight = calculateGeometry(workingWidth);

		// if current track in active state then make panels
		// row for service block
		if (mTrack != null && mTrack.isSelected()) {
			// openedHeight is static and reassigned by each view's calculateGeometry, so it holds
			// the value from the latest layout pass.
			infoHeight = ((int)openedHeight);
		}
		

		measuredHeight = infoHeight;

		setMeasuredDimension(measuredWidth, measuredHeight);

		// Run after setMeasuredDimension so the gradients use the height just set.
		initColors(getResources());
	}

	/**
	 * @param width
	 *            - width of view for calculations
	 */
	protected int calculateGeometry(int width) {
		Log.d(TAG, "calculateGeometry");
		int workingWidth = 0;
		// A zero or negative width returns height 0 without touching any layout state.
		if (width <= 0) return 0;
		
		workingWidth = width;

		// calculate main info rectangles
		if (isGroupOpPossible(cntGeometry))
			calcTitleRect(width);

		// Each column's two blocks share the longer of their two labels, so their values line up;
		// on equal length the end or time label is used.
		if (beginView.strTitle.length() > endView.strTitle.length()) {
			beginView.strLongestTitle = beginView.strTitle;
			endView.strLongestTitle   = beginView.strTitle;
		}
		else {
			beginView.strLongestTitle = endView.strTitle;
			endView.strLongestTitle   = endView.strTitle;
		}

		if (distView.strTitle.length() > timeView.strTitle.length()) {
			distView.strLongestTitle = distView.strTitle;
			timeView.strLongestTitle   = distView.strTitle;
		}
		else {
			distView.strLongestTitle = timeView.strTitle;
			timeView.strLongestTitle   = timeView.strTitle;
		}

		// Narrow or portrait: width is split into fifths; the begin/end column sits at radCorner +
		// one fifth and is two fifths wide, and the distance/duration column follows two radii
		// after it. Wider than 400 in landscape: both columns share the space right of the title.
		if (vertical || !(workingWidth > 400)) {
			float hStep = workingWidth / 5f;
			beginView.calcGeometry((int) (2 * hStep), (int) (radCorner + hStep),
			(int) (rcDate.bottom + radCorner / 2));
			endView.calcGeometry((int) (2 * hStep), (int) (radCorner + hStep),
			(int) (beginView.rcDataline.bottom + radCorner / 2));
	
			distView.calcGeometry((int) (2 * hStep), beginView.rcDataline.right + (int) radCorner * 2,
			(int) (rcDate.bottom + radCorner / 2));
			timeView.calcGeometry((int) (2 * hStep), beginView.rcDataline.right + (int) radCorner * 2,
			(int) (beginView.rcDataline.bottom + radCorner / 2));
		}
		else {
			float hStep = (workingWidth - rcTitle.right) / 2f;
			int xOffset = rcTitle.right + (int) radCorner;
			beginView.calcGeometry((int) hStep, xOffset, 
			(int) (radCorner));
			endView.calcGeometry((int) hStep, xOffset, 
			(int) (beginView.rcDataline.bottom + radCorner / 2));
	
			distView.calcGeometry((int) hStep, (int) (radCorner + hStep) + xOffset,
			(int) (radCorner));
			timeView.calcGeometry((int) hStep, (int) (radCorner + hStep) + xOffset,
			(int) (beginView.rcDataline.bottom + radCorner / 2));
		}

		// Right-aligns the block grid so its right edge ends one corner radius from the view edge;
		// it shifts when the grid overflows or leaves more than one radius free, e.g. width 480,
		// right edge 400, radius 14 gives a shift of 66.
		int offset = (int) (workingWidth - (Math.max(distView.rcDataline.right, timeView.rcDataline.right) + radCorner));  
		if (offset < 0 || offset > radCorner) {
			distView.offset(offset, 0);
			beginView.offset(offset, 0);
			endView.offset(offset, 0);
			timeView.offset(offset, 0);
		}
		

		// The button row adds 2 * radius + 2 * radCorner, with radius 1.5 times the title height;
		// a title 30 tall gives radius 45 and a row 118 tall.
		collapsedHeight = (int) (endView.rcDataline.bottom + 2 * radCorner);
		float radius = rcTitle.height()*1.5f;
		openedHeight = collapsedHeight + 2*radius + 2*radCorner;
		
		// Buttons are centered in the added band, each 2 * radius wide with 0.6 * radius gaps: map
		// and GPX left of center, edit and delete right of it.
		int cy = (int)(openedHeight - ((openedHeight - collapsedHeight)/2));
		int cx = width/2;

		rc2GPX.set((int)(cx - radius*2.3), (int)(cy - radius), (int)(cx - radius*0.3), (int)(cy + radius));
		
		rcMap.set((int)(cx - radius*4.9), (int)(cy - radius), (int)(cx - radius*2.9), (int)(cy + radius));
		
		rcEdit.set((int)(cx + radius*0.3), (int)(cy - radius), (int)(cx + radius*2.3), (int)(cy + radius));
		rcDelete.set((int)(cx + radius*2.9), (int)(cy - radius), (int)(cx + radius*4.9), (int)(cy + radius));
		
		btnDelete.setBounds(rcDelete);
		btnToGPX.setBounds(rc2GPX);
		btnEdit.setBounds(rcEdit);
		btnMap.setBounds(rcMap);
		
		// Always the collapsed height; onMeasure substitutes openedHeight for a selected track.
		return (int) (collapsedHeight);

	}

	/**
	 * Only the id-0 view reads preferences and labels; Integer.parseInt throws
	 * NumberFormatException if a stored numeric setting is not a number.
	 */
	public void updatePreferences() {

		Resources r = this.getResources();

		if (isGroupOpPossible(cntPref)) {
			SharedPreferences pref = ProfileManager
					.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				isTouchFeedback = pref.getBoolean("PREF_HAPTIC_FEEDBACK",
						true);
    		}
    	
			pref = ProfileManager
					.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				coordFormat = Integer.parseInt(pref.getString("PREF_COORDINATES_FORMAT", "0"));

				// With no stored value the default "1" selects miles, not kilometres.
				mDistUnits = Integer.parseInt(pref.getString(
						"PREF_DISTANCE_UNITS", "1"));

				switch (mDistUnits) {
				// miles in Fedaral system
				case 1:
					strDistanceUnits = r.getString(R.string.dist_units_miles_f);
					distCoeff = 0.000621;
					break;
				// miles in Yaed and Pound system
				case 2:
					strDistanceUnits = r.getString(R.string.dist_units_miles_y);
					distCoeff = 0.000621;
					break;
				// nautical miles
				case 3:
					strDistanceUnits = r.getString(R.string.dist_units_naval);
					distCoeff = 0.00054;
					break;

				case 0:
				default:
					strDistanceUnits = r.getString(R.string.dist_units_km);
					distCoeff = 0.001;
					break;
				}

				// Speed factors turn m/s into the chosen unit: 1 m/s is 3.6 km/h, 2.236936 mi/h or
				// 1.943844 knots.
				mSpeedUnits = Integer.parseInt(pref.getString(
						"PREF_SPEED_UNITS", "1"));
				switch (mSpeedUnits) {
				// Miles per hour
				case 1:
					strSpeedUnits = r.getString(R.string.speed_units_ml);
					mSpeedCoeff = 2.236936;
					break;
				// Knots
				case 2:
					strSpeedUnits = r.getString(R.string.speed_units_knots);
					mSpeedCoeff = 1.943844;
					break;
				// Kilometers per hour
				case 0:
				default:
					strSpeedUnits = r.getString(R.string.speed_units_km);
					mSpeedCoeff = 3.6;
					break;
				}

				// The stored color is reduced by 0.2 through Utils.reduceColorVal before it
				// becomes the kuler base used for the accent gradient.
				clrUI = Utils.reduceColorVal(pref.getInt("PREF_BASE_UI_COLOR",
						UlysseConstants.DEF_UI_COLOR), 0.2f);
				kuler.setBase(clrUI);
				use24 = pref.getBoolean("PREF_24_CLOCK", false);

				strSaveReset = r.getString(R.string.dialog_save_title);
			}

			// Labels load even when no preference set is available.
			strFromTime = r.getString(R.string.trip_from);
			strToTime = r.getString(R.string.trip_to);
			strDistance = r.getString(R.string.trip_dist_short);
			strDuration = r.getString(R.string.trip_location_time);
			strLocation = r.getString(R.string.trip_location_loc);
		}
		// Runs in every view so each copies the shared values into its own blocks and buttons.
		initColors(r);
		initGraphics(r);
	}

	@Override
	public boolean onAnimationFrame(long time) {
		// Re-measuring each frame lets the panel height follow selection changes.
		requestLayout();
		return false;
	}

	@Override
	public void setSelected(boolean selected) {
		Log.d(TAG, "set selection:" + selected + ", id=" + viewId);
		if (selected && mTrack.isSelected()) {
			mTrack.setSelected(false);
		}
		else mTrack.setSelected(selected);
		requestLayout();
	}

	/**
	 * Touch event handler
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		// Only ACTION_DOWN acts. Map, edit and GPX respond only while the track is not marked
		// deleted; delete is checked in every state so UNDO works. The buttons lie in the band
		// below collapsedHeight, which only a selected view is tall enough to include.
		switch (event.getAction()) {
		case android.view.MotionEvent.ACTION_DOWN:
			float touchX = event.getX();
			float touchY = event.getY();

			if (mTrack != null && !mTrack.deleted) {
				// A hit on the map rectangle only gives haptic feedback and consumes the touch.
				if (rcMap.contains((int) touchX, (int) touchY)) {
					if (isTouchFeedback)
						performHapticFeedback(0);
					result = true;
					break;
				}

				if (rcEdit.contains((int) touchX, (int) touchY)) {
					trackEdit();
					result = true;
					break;
				}

				if (rc2GPX.contains((int) touchX, (int) touchY)) {
					trackExport();
					result = true;
					break;
				}
			}

			if (rcDelete.contains((int) touchX, (int) touchY)) {
				trackDelete();
				result = true;
				break;
			}

			break;

		case android.view.MotionEvent.ACTION_MOVE:
			break;
		case android.view.MotionEvent.ACTION_UP:
			break;

		}

		return result;
	}

	/**
	 * Only toggles the mark on the track object; invalidate redraws the overlay, then listeners
	 * get the new state.
	 */
	protected void trackDelete() {
		if (isTouchFeedback)
			performHapticFeedback(0);
		mTrack.deleted = !mTrack.deleted ? true : false;

		invalidate();
		fireFileSelectedEvent(mTrack.deleted);
	}

	/**
	 * The chosen row index maps to the two boolean arguments of exportTrackAsGPX: 0 gives
	 * false/false, 1 true/false, 2 true/true; any other index exports nothing.
	 */
	protected void trackExport() {
		if (isTouchFeedback)
			performHapticFeedback(0);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.pick_track_convert_fmt).setItems(
				R.array.track_formats, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							ExportUtils.exportTrackAsGPX(mContext, mTrack, false, false);
							break;

						case 1:
							ExportUtils.exportTrackAsGPX(mContext, mTrack, true, false);
							break;

						case 2:
							ExportUtils.exportTrackAsGPX(mContext, mTrack, true, true);
							break;

						default:
							break;
						}
					}
				});
		builder.create().show();
	}

	/**
	 * Opens a rename dialog; on confirm the typed text becomes the track name, is re-truncated by
	 * setTitle and the panel is redrawn.
	 */
	protected void trackEdit() {
		if (isTouchFeedback)
			performHapticFeedback(0);

		TrackDialogManager mDialogManager = new TrackDialogManager(mContext,
				this);
		if (mDialogManager != null) {
			Utils.isPro(mContext, "com.valnozo.speedometerpro");

			Resources res = mContext.getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflated without a parent because the dialog becomes its container through setView.
			View layout1 = inflater.inflate(R.layout.rename_dialog, null);

			builder.setTitle(res.getString(R.string.dialog_rename_track_title));
			builder.setPositiveButton(R.string.dialog_rename,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							TextView newName = (TextView) ((AlertDialog) dialog)
									.findViewById(R.id.tripName);

							if (newName != null && mTrack != null) {
								String strNewName = newName.getText().toString();

								mTrack.setName(strNewName);

								Resources res = mContext.getResources();
								Toast.makeText(
										mContext,
										res.getString(R.string.toast_track_renamed)
												+ " " + strNewName,
										Toast.LENGTH_SHORT).show();

								setTitle();
								invalidate();
							}
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled
							dialog.dismiss();
						}
					});
			builder.setView(layout1);

			AlertDialog dlg = builder.create();
            dlg.show();
            // The name field is looked up after show(), once the dialog has installed its content;
            // the current name becomes a hint, so the field starts empty.
            TextView nameView = (TextView) dlg.findViewById(R.id.tripName);
            if (nameView != null) {
            		nameView.setHint(mTrack.getName());
            }
		}
	}

	/**
	 * All dialog receiver callbacks have empty bodies, so these commands have no effect on this
	 * view.
	 */
	@Override
	public void onSaveCommand(String command) {
	}

	@Override
	public void onSaveReset() {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onOpen() {
	}

	@Override
	public void onShare() {
	}

	@Override
	public void onSend() {
	}

	@Override
	public void onSet() {
	}

	@Override
	public void onCommand(int key) {

	}

}
