/*
 * Draws one row of a track list: a header band with the shortened track name and its start date,
 * then distance and duration on the left two thirds and stacked start and end times in the right
 * third. When the track is marked for deletion or export, a tinted overlay with a prompt is drawn
 * on top. Paints, colours, unit strings and preference values are static and shared by every row,
 * and only the row built with id 0 rebuilds them. Each instance keeps its own value views and
 * rectangles. The constructor loads preferences, onMeasure lays out the row when the width
 * changes, setItemIndex binds a track, and onDraw re-reads the track from TrackStore on every
 * frame.
 */
package com.valnozo.core.tracks.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.ListSubviewBase;
import com.valnozo.core.widget.ValueView;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.utils.StringUtils;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;

import java.util.Calendar;

/**
 * Static fields hold state shared by all rows, so a change made by the id-0 row shows up in every
 * row on its next draw; instance fields hold per-row layout.
 */
public class TrackListView2 extends ListSubviewBase {

	private static final String TAG = "TrackListView2";

	/**
	 * Longer names are cut to 22 characters plus "...", so a 30-character name is shown as exactly
	 * 25 characters.
	 */
	private static final int MAX_TITLE_LEN = 25;

	protected static Paint panelPaint = null;
	protected static Paint headerPaint = null;

	/**
	 * Lock for the lazy creation of the shared paints, so that two rows built at the same time
	 * cannot both create them.
	 */
	protected static Object mAccess = new Object();

	protected static Typeface mFace;

	protected static int clrText = 0xFFFFFFFF;
	protected static int clrSecondText = 0xFFCCCCCC;
	protected static int clrUnit = 0xFFFFFFFF;
	protected static int clrTimeStop = 0xFFFFFFFF;
	protected static int clrTimeMove = 0xFFCCCCCC;

	protected static int clrUI   = UlysseConstants.DEF_UI_COLOR;
	protected static int clrUISelected   = UlysseConstants.DEF_UI_SELECTED_COLOR;
	/**
	 * onePix, radCorner and strokeW are set in initGraphics: radCorner is 7 × onePix and strokeW
	 * is radCorner / 1.5, so onePix 2 gives 14 and about 9.33.
	 */
	protected static float onePix  = 1.0f;
	protected static float radCorner = 1.0f;
	protected static float strokeW = 1.0f;

	/**
	 * Unit settings loaded by updatePreferences; distCoeff scales the raw track distance before
	 * display, and 0.001 goes with the "km" label.
	 */
	protected static int    mDistUnits 	 = 0;
	protected static int    mSpeedUnits   = 0;
	protected static double mSpeedCoeff   = 0.0;
	protected static boolean use24  	   = true;
	protected static int    coordFormat   = 0;
	protected static String strDistanceUnits = "km";
	protected static String strSpeedUnits = "km/h";
	protected static double distCoeff = 0.001;
	// Strings
	protected static String strFromTime = "FROM";
	protected static String strToTime = "TO";
	protected static String strDistance = "DISTANCE";
	protected static String strDuration = "TIME";
	protected static String strLocation = "LOC";
	protected static String strDelPrompt = "This track marked for delete. For undo, press UNDO button.";
	protected static String strExportPrompt = "This track marked for export. For undo, press UNDO button.";

	// Gradients
	protected static LinearGradient shader = null;
	protected static LinearGradient shaderSel = null;

	protected int currStyle = 0;

	protected static boolean vertical = true;
	protected static Kuler kuler = new Kuler();

	/**
	 * Base text sizes; calcTitleRect shrinks the title and date sizes by the factor in expanding
	 * when they don't fit.
	 */
	protected static final int bigValueTextSizeBase = 72;
	protected int bigValueTextSize = bigValueTextSizeBase;

	protected static final int valueSizeBase = 60;
	protected float valueTextSize = valueSizeBase;

	protected static final int serviceSizeBase = 18;
	protected float serviceTextSize = serviceSizeBase;

	protected int fractionOffset = 0;

	protected static final int titleSizeBase = 39;
	protected float titleTextSize = titleSizeBase;

	protected static final int dateSizeBase = 28;
	protected float dateTextSize = dateSizeBase;

	/**
	 * Scale applied to the header text, 1.0 when the header fits and below 1 when it has to
	 * shrink.
	 */
	protected float expanding = 1.0f;


	protected Context mContext = null;
	protected String strTitle = "---";
	protected String strDate = "---";

	protected boolean isTouchFeedback = true;

	private final ValueView distView = new ValueView("DISTANCE", 6);
	private final ValueView timeView = new ValueView("TIME", 5);
	private final ValueView beginView = new ValueView("BEGIN", 0);
	private final ValueView endView = new ValueView("END", 0);

	/**
	 * Full, untruncated name; onDraw compares it with the track's current name to detect a rename.
	 */
	private String strTitleOriginal = "";
	private Rect rcTitleText = new Rect();
	private Rect rcDateText = new Rect();
	private Rect rcTitle = new Rect();
	private boolean isSelected = false;

	/**
	 * Cached size of the last measure; onMeasure recomputes only when the width changes.
	 */
	protected RectF rcView = new RectF();
	int measuredWidth = 0;
	int measuredHeight = 0;

	
	/**
	 * Reset when a row with id 0 is built, then counts each row built after it.
	 */
	protected static int mCounter = 0;
	private long viewId;
	public long getViewId() { return viewId; }

	float viewHeight;

	
	/**
	 * The long id is narrowed to int for the base class, and the untruncated value is kept in
	 * viewId for the group checks.
	 */
	public TrackListView2(Context context, long id) {
		super(context, (int) id);
		mContext = context;
		synchronized (mAccess) {
			if (panelPaint == null) {
				panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

				mFace = Typeface.create("sans", Typeface.BOLD);
				kuler.setBase(clrUI);
				kuler.setRule(7);
				kuler.setCustomRule(UlysseConstants.DEF_UI_COLOR, UlysseConstants.DEF_UI_SELECTED_COLOR, 1);
			}
		}

		viewId = id;

		// Building row 0 restarts the count, so mCounter reflects the rows built since the last
		// id-0 row.
		if (id == 0)
			mCounter = 0;
		mCounter++;

		distView.titleAlign = Align.CENTER;
		timeView.titleAlign = Align.CENTER;

		// Fills unit strings, colours and text sizes before the first measure, which needs them
		// for the layout.
		updatePreferences();
	}

	@Override
	public void setItemIndex(int mTrackId) {
		mItemIndex = mTrackId;

		Track mTrack = TrackStore.getTrack(mTrackId);
		if (mTrack != null) {
			setTitle(mTrack.getName());

			Calendar cal = Utils.getCalendar ( mTrack.getStat ().getStartTime () );
			// Produces the medium date followed by the weekday name taken from %tA, for example a
			// medium date then ", Monday".
			strDate = DateFormat.getMediumDateFormat ( mContext ).format ( cal.getTime () ) + ", " +
			String.format("%tA", cal);

			updateTrackStatus();
		}

		invalidate ();
	}
	
	/**
	 * Copies the name as both the shown and the original title; for example, a 40-character name
	 * is shown as its first 22 characters plus "...".
	 */
	private void setTitle ( String title ) {
		strTitle = new String(title);
		strTitleOriginal = new String(title);
		if (strTitle.length() > MAX_TITLE_LEN)
			strTitle = strTitle.substring(0, MAX_TITLE_LEN - 3) + "...";
	}

	/**
	 * Copies the stats into the four value views; the distance is scaled, so 12500 with distCoeff
	 * 0.001 is stored as 12.5.
	 */
	protected void updateTrackStatus () {
		Track mTrack = TrackStore.getTrack(mItemIndex);
		if (mTrack != null) {
			TrackParams stat = mTrack.getStat();
			if (stat != null) {
				distView.mDistance = stat.getDistance() * distCoeff;
				timeView.mTime = stat.getTotalTime();
				beginView.mTime = stat.getStartTime();
				endView.mTime = stat.getEndTime();
			}
		}
	}

	/**
	 * Only the id-0 row updates the shared flag: landscape (false) when the display is wider than
	 * it is tall.
	 */
	private void detectOrientation(Context context) {
		
		if (!isGroupOpPossible(cntOrientation))
			return;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService (Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		int width =  metrics.widthPixels;
		int height = metrics.heightPixels;

		if (width > height)
			vertical = false;
		else
			vertical = true;

	}

	/**
	 * One counter object per kind of shared setup, each passed to isGroupOpPossible by the
	 * matching method.
	 */
	static RefInt cntOrientation = new RefInt();
	static RefInt cntColor = new RefInt();
	static RefInt cntGraphics = new RefInt ();
	static RefInt cntGeometry = new RefInt();
	static RefInt cntPref = new RefInt();
	
	// only the first view performs the shared (static) setup
	synchronized boolean isGroupOpPossible (RefInt counter) {
		// The result depends on viewId alone: true for the row built with id 0, false for every
		// other row.
		return (viewId == 0);
	}

	/**
	 * The gradients run from the panel top down to the measured height minus two corner radii. The
	 * copy into the value views below runs for every row, so every row picks up the shared unit
	 * colour.
	 */
	protected void initColors (Resources resources) {
		if (isGroupOpPossible(cntColor)) {
			kuler.setBase(clrUI);

			shader = null;
			shader = new LinearGradient(0, 0, 0, getMeasuredHeight () - radCorner * 2, clrUI, 0xFF000000, TileMode.CLAMP);
			panelPaint.setShader ( shader );

			shaderSel = null;
			shaderSel = new LinearGradient(0, 0, 0, getMeasuredHeight () - radCorner * 2, kuler.getAccent(), 0xFF000000, TileMode.CLAMP);

			clrUnit	   = resources.getColor(R.color.unit_color);
			clrTimeStop = resources.getColor(R.color.time_stop);
			clrTimeMove = resources.getColor(R.color.time_moving);
		}

		distView.clrUnit = clrUnit;
		beginView.clrUnit = clrUnit;
		endView.clrUnit = clrUnit;
		timeView.clrUnit = clrUnit;
	}

	/**
	 * The shared part derives pixel metrics and prepares headerPaint and the minimum gap for value
	 * views. The per-row part gives distance and duration the larger base size (72) and the begin
	 * and end times 60.
	 */
	protected void initGraphics(Resources resources) {
		if (isGroupOpPossible(cntGraphics)) {
			onePix  = Utils.getOnePixel(resources.getDimension(R.dimen.one_pixel_real));

			radCorner  = onePix * 7;
			strokeW = radCorner / 1.5f;

			valueTextSize = valueSizeBase; 
			titleTextSize = titleSizeBase;
			dateTextSize = dateSizeBase;

			serviceTextSize = serviceSizeBase;

			panelPaint.setColor(0xFFFFFFFF);
			panelPaint.setStyle(Paint.Style.FILL);
			panelPaint.setStrokeWidth(2.0f);

			if (mFace == null)
				mFace = Typeface.create("sans", Typeface.BOLD);

			// text blocks
			headerPaint.setTypeface(mFace);
			headerPaint.setStyle(Paint.Style.FILL);
			headerPaint.setColor(0xFFCCCCCC);
			headerPaint.setTextAlign(Align.CENTER);
			headerPaint.setTextScaleX(0.9f);
			
			ValueView.minGap = (int) radCorner;
		}

		distView.setBasicTextSize(bigValueTextSize);
		timeView.setBasicTextSize(bigValueTextSize);
		
		beginView.setBasicTextSize(valueTextSize);
		endView.setBasicTextSize(valueTextSize);

		distView.sUnits = strDistanceUnits;
		distView.strTitle = strDistance;
		distView.inlineTitle = false;

		beginView.strTitle = strFromTime;
		beginView.use24 = use24;

		endView.strTitle = strToTime;
		endView.use24 = use24;

		timeView.strTitle = strDuration;
		timeView.inlineTitle = false;

	}

	/**
	 * Measures the title at base size and the date with a 24-digit placeholder. If title + 2·gap +
	 * date is wider than maxWidth, both sizes scale down: maxWidth 600, title 400, date 300 and
	 * gap 5 give 710, so expanding = 600/721 ≈ 0.832, the title size is about 32.5 and the date
	 * size about 23.3.
	 */
	protected void calcTitleRect(int maxWidth, int xoff, int yoff, int gap) {
		
		
		// calculate sizes
		rcTitleText.set(0, 0, 1, 1);
		headerPaint.setTextSize(titleSizeBase);
		String title = strTitle;
		// A fixed digit string stands in for the width when no title is set.
		if (strTitle == null) 
			title = "8888-88-88-888888";
		headerPaint.getTextBounds(title, 0, title.length(), rcTitleText);
		rcTitleText.offsetTo(0, 0);
		
		rcDateText.set(0, 0, 1, 1);
		String sDate = "888888888888888888888888";
		headerPaint.setTextSize(dateTextSize);
		headerPaint.getTextBounds(sDate, 0, sDate.length(), rcDateText);
		rcDateText.offsetTo(0, 0);
		
		float textWidth = rcTitleText.width() + gap * 2 + rcDateText.width();
		
		// calculate expanding for title and date text sizes
		if (maxWidth < textWidth) {
			expanding = maxWidth / (textWidth + gap * 2.2f);
			titleTextSize = expanding * titleSizeBase;
			dateTextSize = expanding * dateSizeBase;
			headerPaint.setTextSize(titleTextSize);
			headerPaint.getTextBounds(title, 0, title.length(), rcTitleText);
		} else {
			expanding = 1.0f;
			titleTextSize = (float)titleSizeBase;
			dateTextSize = (float)dateSizeBase;
		}
		
		rcTitleText.offsetTo(gap, gap);
		
		headerPaint.setTextSize(dateTextSize);
		// The date box sits 2·gap to the right of the title and gets the title's height, so its
		// bottom equals the title's bottom and both texts share one baseline.
		headerPaint.getTextBounds("888888888888888888888888888888888", 0, 25, rcDateText);
		rcDateText.offsetTo(rcTitleText.right + gap * 2, rcTitleText.top);
		rcDateText.bottom = rcDateText.top + rcTitleText.height();
		
		// The band covers the full width and extends one gap below the text; all three rectangles
		// are then moved by the same offset.
		rcTitle.set(0, 0, maxWidth, rcTitleText.bottom + gap);
		rcTitle.offset(xoff, yoff);
		rcTitleText.offset(xoff, yoff);
		rcDateText.offset(xoff, yoff);
		

	}

	/**
	 * The band uses the UI colour at half alpha, or full alpha when selected. setColor(clrText)
	 * then replaces that alpha with the colour's own, and the text is anchored at the left or
	 * right edge depending on align.
	 */
	protected void drawTitle(Canvas canvas, Align align) {
		
		int alpha = 128;
		headerPaint.setTextSize(titleTextSize);
		headerPaint.setTextAlign(align);
		headerPaint.setColor(clrUI);
		if (isSelected)
			alpha = 255;
		headerPaint.setAlpha(alpha);
		canvas.drawRect(rcTitle, headerPaint);
			
		headerPaint.setColor(clrText);
		if (align == Align.RIGHT) {
			if (strTitle == null)
				canvas.drawText("---", rcTitleText.right, rcTitleText.bottom, headerPaint);
			else
				canvas.drawText(strTitle, rcTitleText.right, rcTitleText.bottom, headerPaint);
		} else {
			if (strTitle == null)
				canvas.drawText("---", rcTitleText.left, rcTitleText.bottom, headerPaint);
			else
				canvas.drawText(strTitle, rcTitleText.left, rcTitleText.bottom, headerPaint);
		}
		
		drawDate (canvas);
	}
	
	/**
	 * Covers the whole row with blendColor, then centres the text wrapped to 90% of the width. The
	 * shadow is cleared afterwards because headerPaint is shared by all later drawing.
	 */
	protected void drawPrompt(Canvas canvas, String text, int blendColor) {
		
		headerPaint.setColor(blendColor);
		canvas.drawRect(0, 0, measuredWidth, measuredHeight, headerPaint);

		headerPaint.setColor(clrText);
		headerPaint.setShadowLayer(titleTextSize / 4, 0, 0, 0xFF000000);
		headerPaint.setTextSize(titleTextSize * 1.15f);
		headerPaint.setTextAlign(Align.CENTER);		
		
		StringUtils.drawMultilineText(canvas, measuredWidth / 2, measuredHeight / 2, (int) (measuredWidth * 0.9), text, headerPaint);
		
		headerPaint.setShadowLayer(0, 0, 0, 0xFF000000);
	}

	/**
	 * The date is always drawn left-aligned at the date box's origin, whatever alignment the title
	 * used.
	 */
	protected void drawDate( Canvas canvas) {
		headerPaint.setTextSize(dateTextSize);
		headerPaint.setTextAlign(Align.LEFT);		
		headerPaint.setColor(clrSecondText);
		if (strDate == null)
			canvas.drawText("---", rcDateText.left, rcDateText.bottom, headerPaint);
		else
			canvas.drawText(strDate, rcDateText.left, rcDateText.bottom, headerPaint);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// Every frame looks the track up again, so changes to its name, selection, stats or delete
		// and export flags show without rebinding.
		Track mTrack = TrackStore.getTrack(mItemIndex);

		if (mTrack != null) {

			isSelected = mTrack.isSelected();
			// set track title
			if (!mTrack.getName().contentEquals(strTitleOriginal)) {

				setTitle(mTrack.getName());
				
				int workingWidth = (int) (measuredWidth - radCorner * 2);
				calcTitleRect(workingWidth, (int)radCorner, (int)(radCorner), (int)(radCorner / 2));
			}

			drawBackground(canvas);

			// draw title
			drawTitle(canvas, Align.LEFT);


			headerPaint.setColor(0xFFCCCCCC);
			headerPaint.setTextAlign(Align.RIGHT);
			
			// and track params
			if (mTrack != null) {
				// These defaults apply when the track has no stats.
				int clrTimeLoc  = clrText;
				int clrDateLoc = clrSecondText;

				TrackParams stat = mTrack.getStat();
				if (stat != null) {
					updateTrackStatus();

					long tmBegin = stat.getStartTime();
					long tmEnd = stat.getEndTime();

					// set date colors depending on number of calendar days in track
					if (tmBegin <= 0)
						tmBegin = System.currentTimeMillis();
					Calendar calBegin = Utils.getCalendar(tmBegin);
					if (tmEnd <= 0)
						tmEnd = System.currentTimeMillis();
					Calendar calEnd = Utils.getCalendar(tmEnd);
					if (calBegin.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR) &&
							calBegin.get(Calendar.DAY_OF_YEAR) == calEnd.get(Calendar.DAY_OF_YEAR)) {
						clrTimeLoc  = clrText;
						clrDateLoc = clrSecondText;
					} else {
						clrTimeLoc  = clrSecondText;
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

				distView.draw(canvas);
				beginView.draw(canvas);
				endView.draw(canvas);
				timeView.draw(canvas);
				
				// The delete overlay takes priority when a track is both deleted and exporting.
				if (mTrack.deleted) {
					drawPrompt(canvas, strDelPrompt, Color.argb(160,  0, 0, 0));
				} else if (mTrack.exporting) {
					drawPrompt(canvas, strExportPrompt, Utils.reduceColorVal( Color.argb(190, Color.red(clrUI), Color.green(clrUI), Color.blue(clrUI)), 0.5f ));
				}
			}

		}
		
	}

	/**
	 * Clears the shader so the fills are solid. Fills the row with black, then strokes the two
	 * rounded top corners, the top edge and both sides down to the bottom, leaving the bottom edge
	 * open.
	 */
	protected void drawBackground(Canvas canvas) {
		int color = clrUI;
		int alpha = 128;

		if (isSelected) {
			alpha = 255;
		}

		panelPaint.setShader(null);
		panelPaint.setColor(0xFF000000);
		panelPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, measuredWidth, measuredHeight, panelPaint);
		
		
		panelPaint.setColor(color);
		panelPaint.setStyle(Paint.Style.STROKE);
		panelPaint.setStrokeWidth(strokeW);
		panelPaint.setAlpha(alpha);
		RectF bRect = new RectF();
		// Corner arc box from (strokeW, strokeW) to (2r, 2r); the lines start at r + strokeW/2 so
		// they meet the arcs.
		bRect.set(strokeW, strokeW, radCorner * 2, radCorner * 2); 
		canvas.drawArc(bRect, 180, 90, false, panelPaint);
		bRect.offsetTo(measuredWidth - radCorner * 2, strokeW);
		canvas.drawArc(bRect, 270, 90, false, panelPaint);
		
		float arcGap = radCorner + strokeW / 2;
		canvas.drawLine(arcGap, strokeW, measuredWidth - arcGap, strokeW, panelPaint);
		canvas.drawLine(strokeW, arcGap, strokeW, measuredHeight, panelPaint);
		canvas.drawLine(measuredWidth - strokeW, arcGap, measuredWidth - strokeW, measuredHeight, panelPaint);
		
	}

	/**
	 * Only the width from the spec is used; the height always comes from calculateGeometry. A zero
	 * width or an unchanged width keeps the previous size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize ( widthMeasureSpec );
		if(width != 0 &&  width != measuredWidth) {

			measuredWidth = MeasureSpec.getSize ( widthMeasureSpec );
			detectOrientation ( mContext );

			int workingWidth = measuredWidth;
			measuredHeight = calculateGeometry(workingWidth);
			initColors (getResources() );
		}

		setMeasuredDimension (measuredWidth, measuredHeight);
	}

	/**
	 * Returns 0 for a non-positive width. Example: width 720 and r = 14 give workingWidth 692 and
	 * hStep ≈ 230.7. The time column is then 207.6 wide at x = 498 with items 200 wide, distance
	 * sits at x = 14 and duration at x = 244, both 223 wide.
	 */
	protected int calculateGeometry (int width) {

		if (width <= 0)
			return 0;

		int workingWidth = (int) (width - radCorner * 2);

		calcTitleRect(workingWidth, (int)(radCorner), (int)(radCorner), (int)(radCorner / 2));

		// Both time rows measure against the longer of the two titles so their values line up.
		if (beginView.strTitle.length() > endView.strTitle.length()) {
			beginView.strLongestTitle = beginView.strTitle;
			endView.strLongestTitle = beginView.strTitle;
		} else {
			beginView.strLongestTitle = endView.strTitle;
			endView.strLongestTitle = endView.strTitle;
		}

		float rowHeightTime = 0;
		float hStep = workingWidth / 3f;
		float hStepTime = hStep * 0.9f;
		

		// time view calcs
		int timeXOffset = (int) (workingWidth - hStepTime + radCorner);
		int yOffset = (int) (rcTitle.bottom + radCorner);
		int itemWidthTime = (int) (hStepTime - radCorner / 2);
		beginView.calcGeometry(itemWidthTime, timeXOffset, yOffset); 
		endView.calcGeometry(itemWidthTime, timeXOffset, (int) (beginView.rcDataline.bottom + radCorner));

		rowHeightTime = endView.rcDataline.bottom - beginView.rcDataline.top;
		// first info field calcs
		int itemWidth = (int) (hStep - radCorner / 2);
		distView.calcGeometry(itemWidth, (int)(radCorner), yOffset);
		timeView.calcGeometry(itemWidth, (int)(radCorner + hStep), yOffset);

		// big height calc
		viewHeight = (int) (endView.rcDataline.bottom + radCorner * 2);

		return (int)viewHeight;
	}

	/**
	 * Only the id-0 row reads preferences; parseInt throws on non-numeric values, and a missing
	 * distance or speed setting defaults to "1", which selects miles. Every row then runs
	 * initColors and initGraphics to copy the shared values into its own views.
	 */
	public void updatePreferences() {

		Resources resources = getResources();

		if (isGroupOpPossible(cntPref)) {
			SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if (pref != null)
				isTouchFeedback =  pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);

			pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				coordFormat  =  Integer.parseInt(pref.getString("PREF_COORDINATES_FORMAT", "0"));

				mDistUnits = Integer.parseInt(pref.getString("PREF_DISTANCE_UNITS", "1"));
				switch (mDistUnits) {
				case 1:
					strDistanceUnits = resources.getString(R.string.dist_units_miles_f);
					// About 0.000621 miles per metre; the naval case below uses about 0.00054.
					distCoeff = 0.000621;
					break;
				case 2:
					strDistanceUnits = resources.getString(R.string.dist_units_miles_y);
					distCoeff = 0.000621;
					break;
				case 3:
					strDistanceUnits = resources.getString(R.string.dist_units_naval);
					distCoeff = 0.00054;
					break;
				default:
					strDistanceUnits = resources.getString(R.string.dist_units_km);
					distCoeff = 0.001;
					break;
				}

				mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
				switch (mSpeedUnits) {
				case 1:
					strSpeedUnits = resources.getString(R.string.speed_units_ml);
					mSpeedCoeff = 2.236936; // m/s => miles/hour
					break;
				case 2:
					strSpeedUnits = resources.getString(R.string.speed_units_knots);
					mSpeedCoeff = 1.943844; // m/s => knots
					break;
				default:
					strSpeedUnits = resources.getString(R.string.speed_units_km);
					mSpeedCoeff = 3.6; // m/s => km/hour
					break;
				}

				clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
				// The stored base colour is passed through reduceColorVal with 0.2 before it
				// becomes the shared UI colour.
				clrUI = Utils.reduceColorVal(clrUI, 0.2f);
				kuler.setBase(clrUI);

				use24  =  pref.getBoolean("PREF_24_CLOCK", false);
			}

			strFromTime = resources.getString(R.string.trip_from);
			strToTime = resources.getString(R.string.trip_to);
			strDistance = resources.getString(R.string.trip_dist_long);
			strDuration = resources.getString(R.string.trip_location_time);
			strLocation = resources.getString(R.string.trip_location_loc);
			strDelPrompt = resources.getString(R.string.trip_track_delete_track);
			strExportPrompt= resources.getString(R.string.trip_track_export_track);
		}

		initColors(resources);
		initGraphics(resources);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		invalidate();
	}

	/**
	 * Mutable int holder used for the group-operation counters.
	 */
	public static class RefInt {
		public int val = 0;
	}
	
}
