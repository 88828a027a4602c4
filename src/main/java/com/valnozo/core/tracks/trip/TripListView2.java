/*
 * Draws one row of a trip list: a header bar with the trip's date and note, the distance, total
 * time and begin/end times through four ValueView children, and a dark overlay with a message when
 * the trip is marked for deletion or export. Trip data is fetched from TripStore by item index on
 * every draw, so the row follows the current store content. Paints, colors, unit settings and
 * label strings are static and shared by all rows. Only the row whose id is 0 recomputes them, and
 * every row copies the shared values into its own children. Measuring lays out the children once
 * per new width, and drawing uses that layout.
 */
package com.valnozo.core.tracks.trip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.ListSubviewBase;
import com.valnozo.core.widget.ValueView;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.utils.StringUtils;

import java.util.Calendar;

public class TripListView2 extends ListSubviewBase {
	private static final String TAG = "TripListView2";
	
	// needed singletones for optimization
	protected static	Paint panelPaint = null;
	protected static	Paint headerPaint = null;
    protected static	Typeface mFace;
	
	/**
	 * Lock guarding the one-time creation of the shared paints in the constructor.
	 */
	protected static Object mAccess = new Object();
	/**
	 * Counts views built since the last view with id 0 was created.
	 */
	protected static int mCounter = 0;

	// static section
	protected static int clrText = Color.WHITE;
	protected static int clrSecondText = Color.LTGRAY;
	protected static int clrUnit = Color.WHITE;
	protected static int clrTimeStop = Color.WHITE;
	protected static int clrTimeMove = Color.LTGRAY;
	protected static int clrUI = UlysseConstants.DEF_UI_COLOR;
	protected static int clrUISelected = UlysseConstants.DEF_UI_SELECTED_COLOR;

	/**
	 * onePix, radCorner and strokeW are overwritten in initGraphics by the id-0 view; every row's
	 * geometry and outline depend on them.
	 */
	protected static float onePix = 1.0f;
	protected static float radCorner = 1.0f;
	protected static float strokeW = 1.0f;
	
    // internal unit settings
	protected static int mDistUnits = 0;
	protected static int mSpeedUnits = 0;
	/**
	 * Speed factor chosen in updatePreferences; 3.6 for the default branch.
	 */
	protected static double mSpeedCoeff = 0.0;
    protected static boolean use24 = true;
	protected static int coordFormat = 0;
	
    protected static String strDistanceUnits = "km";
    protected static String strSpeedUnits = "km/h";
    /**
     * Multiplier applied to the stored trip distance in updateTripStatus; 0.001 in the kilometre
     * branch.
     */
    protected static double distCoeff = 0.001;
    
    protected static String strFromTime = "FROM";
    protected static String strToTime = "TO";
    protected static String strDistance = "DISTANCE";
    protected static String strDuration = "TIME";    
    protected static String strLocation = "LOC";

    protected static String strDelPrompt = "This track marked for delete. For undo, press UNDO button.";
    protected static String strExportPrompt = "This track marked for export. For undo, press UNDO button.";
    
    /**
     * Gradients rebuilt in initColors from the current measured height.
     */
    protected static LinearGradient shader = null;
    protected static LinearGradient shaderSel = null;
	
	protected static final int bigValueTextSizeBase = 72;
	protected static final int valueSizeBase = 60;
	protected static final int serviceSizeBase = 18;
	protected static final int titleSizeBase = 39;
	protected static final int dateSizeBase = 28;
	
	// screen orientation, detected once per group
	protected static boolean vertical = true;
	// Kuler
	protected static Kuler kuler = new Kuler();

	// special counters to check possibility of group operations
    public static class RefInt {
        /**
         * Mutable int holder passed to isGroupOpPossible; one instance per kind of shared setup.
         */
        public RefInt() {
            val = 0;
        }
        public int val;
    }
	static RefInt cntOrientation = new RefInt();
	static RefInt cntColor = new RefInt();
	static RefInt cntGraphics = new RefInt();
	static RefInt cntGeometry = new RefInt();
	static RefInt cntPref = new RefInt();
	
	// additional style settings 
	protected int currStyle = 0;
	
	// picture sizes
	protected int bigValueTextSize = bigValueTextSizeBase;
	protected float valueTextSize = valueSizeBase;
	protected float serviceTextSize = serviceSizeBase;
	protected int fractionOffset = 0;
	protected float titleTextSize = titleSizeBase;
	protected float dateTextSize = dateSizeBase;
	/**
	 * Scale factor below 1 when title and note don't fit the header width, otherwise 1; set in
	 * calcTitleRect.
	 */
	protected float expanding = 1.0f;

	// external context
	protected Context mContext = null;

	// displayed strings
	protected String strTitle = "---";
	protected String mStrNote = "---";
	
	// haptic feedback flag
	protected boolean isTouchFeedback = true;
	
	
	// View instance ID
	private long viewId;

	
	private final ValueView distView = new ValueView("DISTANCE", 6);
	private final ValueView timeView = new ValueView("TIME", 5);
	private final ValueView beginView = new ValueView("BEGIN", 0);
	private final ValueView endView = new ValueView("END",0);

	/**
	 * Untruncated note text, compared in onDraw to detect that the trip's name changed.
	 */
	private String strNoteOriginal = "";
	
	// maximum length of note
	private static final int MAX_NOTE_LEN = 25;
	
	private Rect rcTitleText = new Rect();
	private Rect rcNoteText = new Rect();
	private Rect rcTitle = new Rect();
	
	private boolean isSelected = false;
	
	// rect of the point view
	protected RectF rcView = new RectF();
	/**
	 * Height returned by calculateGeometry, including the bottom margin.
	 */
	float viewHeight;
	
	// measurable parameters
	int measuredWidth = 0;
	/**
	 * Cached measured size; onMeasure reuses it until a different non-zero width arrives.
	 */
	int measuredHeight = 0;

    
	/**
	 * Creates the shared paints, typeface and Kuler setup once per process, while panelPaint is
	 * still null. It then reads preferences, which also sets up colors and text sizes.
	 */
	public TripListView2(Context c, long viewId) {
		super(c, (int)viewId);
		mContext = c;

		// Synchronizing on mAccess keeps two views built on different threads from both creating
		// the shared paints.
		synchronized (mAccess) {
			if(panelPaint == null) {
				panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	            mFace = Typeface.create("sans", Typeface.BOLD);

	            kuler.setBase(clrUI);
				kuler.setRule(7);
				kuler.setCustomRule(UlysseConstants.DEF_UI_COLOR, UlysseConstants.DEF_UI_SELECTED_COLOR, 1);
			}
		}
		this.viewId = viewId;
		
		// reset common group operation flags for special case
		if (viewId == 0)
			mCounter = 0;
		
		// Resetting at the view with id 0 makes mCounter the number of views created since it; ids
		// 0, 1, 2 built in order give 3.
		++mCounter;
		
		distView.titleAlign = Paint.Align.CENTER;
		timeView.titleAlign = Paint.Align.CENTER;
		
		// catch preferences
		updatePreferences();
	}

	public long getViewId() {
		return viewId;
	}

	/**
	 * Binds the row to a trip. The title becomes the begin date in the locale's medium format
	 * followed by ", " and the weekday name, the note comes from the trip, and the value views get
	 * fresh numbers. A missing trip leaves the old strings in place but still invalidates.
	 */
	@Override
	public void setItemIndex(int index) {
		mItemIndex = index;
		DbTrip trip = TripStore.getTrip(mItemIndex);

		if (trip != null) {
			Calendar cal = Utils.getCalendar(trip.getBeginTime());
			strTitle = DateFormat.getMediumDateFormat(mContext).format(cal.getTime()) + ", " + String.format("%tA", cal);
			setNote(trip.getNote());

			updateTripStatus();
		}
		invalidate();
	}
	
	/**
	 * Keeps the full note for change detection and shortens the shown copy to MAX_NOTE_LEN
	 * characters. A 30-character note becomes its first 22 characters plus "...", 25 in all.
	 */
	private void setNote(String note) {
		mStrNote = new String(note);
		strNoteOriginal = new String(note);
		if (mStrNote.length() > MAX_NOTE_LEN) {
			mStrNote = mStrNote.substring(0, MAX_NOTE_LEN - 3) + "...";
		}
	}
	
	/**
	 * Copies distance, total time and begin/end times from the stored trip into the value views.
	 * The distance is scaled by distCoeff, e.g. 12000 × 0.001 = 12 in the kilometre branch.
	 * Nothing changes when the index has no trip.
	 */
	protected void updateTripStatus() {
		DbTrip trip = TripStore.getTrip(mItemIndex);

		if (trip != null) {
			// Distance
			distView.mDistance = trip.getTripDistance() * distCoeff;
			
			// Time
			timeView.mTime = trip.getTotalTime();
			
			beginView.mTime = trip.getBeginTime();
			endView.mTime = trip.getEndTime();
		}
	}
	
	/**
	 * Sets the shared vertical flag from the default display: a display wider than tall makes it
	 * false. Only the id-0 view gets past the check.
	 */
	private void detectOrientation(Context c){// detect if the current phone is vertical or horizontal
		if (!isGroupOpPossible(cntOrientation))
			return;
		
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
	    Display ddd = wm.getDefaultDisplay();
	    ddd.getMetrics(metrics);
	    int screenWidth = metrics.widthPixels;
	    int screenHeight = metrics.heightPixels;

	    if(screenWidth > screenHeight) {
	    	vertical = false;
	    }	else {
	    	vertical = true;
	    }
	}
	
    /**
     * Decides whether this view performs the shared, group-wide setup. The result is true only for
     * the view whose id is 0, whatever counter is passed, so that single row refreshes all the
     * static state.
     */
    synchronized boolean isGroupOpPossible(RefInt counter) {
    	return (viewId == 0);
    }
	
	/**
	 * Rebuilds the shared gradients and resource colors when run by the id-0 view, then pushes the
	 * shared unit color into this row's four value views. The gradients span the measured height
	 * less two corner radii, and onMeasure calls this again after a new layout.
	 */
	protected void initColors(Resources r){
		// check once per group
		if(isGroupOpPossible(cntColor)) {
			kuler.setBase(clrUI);
			shader = null;
			shader = new LinearGradient (0, 0, 0, getMeasuredHeight()-radCorner*2.0f, clrUI,  Color.BLACK, Shader.TileMode.CLAMP);
	        panelPaint.setShader(shader);
	        
        	shaderSel = null;
        	// The selected gradient runs from the Kuler accent of clrUI to black.
        	shaderSel = new LinearGradient(0, 0, 0, getMeasuredHeight()-radCorner*2.0f, kuler.getAccent() , Color.BLACK, Shader.TileMode.CLAMP);
        	
			clrUnit = r.getColor(R.color.unit_color); 
			clrTimeStop = r.getColor(R.color.time_stop); 
			clrTimeMove = r.getColor(R.color.time_moving); 
		}

		distView.clrUnit = clrUnit;
		beginView.clrUnit = clrUnit;
		endView.clrUnit = clrUnit;
		timeView.clrUnit = clrUnit;
	}
	
	/**
	 * Sets shared pixel metrics, paint styles and base text sizes when run by the id-0 view. It
	 * then gives this row's value views their text sizes and the current label strings, unit text
	 * and clock format.
	 */
	protected void initGraphics(Resources r){
		// init static graphics things once per group
		if(isGroupOpPossible(cntGraphics)) {
			onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
			// The corner radius is seven device pixels and the stroke is two thirds of it: onePix
			// 2 gives radCorner 14 and strokeW about 9.33.
			radCorner = onePix * 7f;
			strokeW = radCorner / 1.5f;
			
			// default text sizes for big text
	        valueTextSize = valueSizeBase;
	        titleTextSize = titleSizeBase;
            dateTextSize = dateSizeBase;
	        serviceTextSize = serviceSizeBase;
	        
			panelPaint.setColor(Color.WHITE);
	        panelPaint.setStyle(Paint.Style.FILL); 
	        panelPaint.setStrokeWidth(2f);

	        if(mFace == null) {
	            mFace = Typeface.create("sans", Typeface.BOLD);
	        }	        
            headerPaint.setTypeface(mFace);
            headerPaint.setStyle(Paint.Style.FILL);
            headerPaint.setColor(Color.LTGRAY);
            headerPaint.setTextAlign(Paint.Align.CENTER);
        	headerPaint.setTextScaleX(0.9f);
        	
        	// The minimum gap between ValueView parts follows the corner radius.
        	ValueView.minGap = (int)radCorner;
		}
		distView.setBasicTextSize(bigValueTextSize);
        timeView.setBasicTextSize(bigValueTextSize);
        beginView.setBasicTextSize(valueTextSize);
        endView.setBasicTextSize(valueTextSize);
        
        // set new strings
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
	 * Measures title and note at base sizes and, when both plus two gaps don't fit the width mw,
	 * scales both font sizes by one factor. Example: mw 300, title 200, note 150 and gap 7 need
	 * 364, so expanding is 300 / (364 + 15.4) ≈ 0.79, the title size 39 × 0.79 ≈ 30.8 and the date
	 * size 28 × 0.79 ≈ 22.1. The note box is then sized from a fixed 25-character sample and
	 * placed after the title. All rects are shifted by indX, indY.
	 */
	protected void calcTitleRect(int mw, int indX, int indY, int gap) {
        // calculate text sizes
        rcTitleText.set(0, 0, 1, 1);
        headerPaint.setTextSize(titleSizeBase);
        String sTitle = strTitle; 
        // A null title is measured with a sample string so the rects still get a size.
        if(sTitle == null) sTitle = "888888888888888888888888"; // placeholder for measuring
    	headerPaint.getTextBounds(sTitle, 0, sTitle.length(), rcTitleText);
    	// getTextBounds gives the top relative to the baseline, usually negative; moving to 0,0
    	// keeps only width and height.
    	rcTitleText.offsetTo(0, 0);

    	rcNoteText.set(0, 0, 1, 1); 
    	String sNote = mStrNote;
    	if(sNote == null) sNote = "888888888888888888888888";
    	headerPaint.setTextSize(dateSizeBase);
    	headerPaint.getTextBounds(sNote, 0, sNote.length(), rcNoteText);
    	rcNoteText.offsetTo(0, 0);
    	
    	// check to fit title and note to line 
    	float minFullTitleTextWidth = rcTitleText.width() + 2*gap + rcNoteText.width(); 
		
		if(mw < minFullTitleTextWidth) { // need scale text
			// The extra 2.2 gaps in the divisor make the scaled text a little narrower than mw.
			expanding = mw / (minFullTitleTextWidth + gap * 2.2f);

        	// decrease title text
        	titleTextSize = titleSizeBase * expanding;

    		dateTextSize = dateSizeBase * expanding;
    		
    		headerPaint.setTextSize(titleTextSize);
    		headerPaint.getTextBounds(sTitle, 0, sTitle.length(), rcTitleText); 	
    	} else {
    		expanding = 1.0f;
    		titleTextSize = titleSizeBase;
    		dateTextSize = dateSizeBase;
    	}
    	// The title box starts one gap in from the header corner; drawTitle uses its bottom edge
    	// as the text baseline.
    	rcTitleText.offsetTo(gap, gap);
    	headerPaint.setTextSize(dateTextSize);
    	// Measuring 25 characters of the sample fixes the note box width at MAX_NOTE_LEN
    	// characters, whatever the current note is.
    	headerPaint.getTextBounds("888888888888888888888888888888888", 0, 25, rcNoteText);
    	rcNoteText.offsetTo(rcTitleText.right+2*gap, rcTitleText.top);
    	// The note box shares the title's top and height, so both texts sit on the same baseline.
    	rcNoteText.bottom = rcNoteText.top + rcTitleText.height();

    	// The header bar spans the full inner width and ends one gap below the title text.
    	rcTitle.set(0, 0, mw, rcTitleText.bottom + gap);
		rcTitle.offset(indX, indY);
		rcTitleText.offset(indX, indY);
		rcNoteText.offset(indX, indY);
	}
	
	/**
	 * Fills the header bar in the UI color, half transparent unless the trip is selected. It then
	 * draws the title at the left or right edge of its box, depending on align, and the note after
	 * it.
	 */
	protected void drawTitle(Canvas canvas, Paint.Align align) {
        headerPaint.setTextSize(titleTextSize);
        headerPaint.setTextAlign(align);
        
		headerPaint.setColor(clrUI);

		int alpha = 128; 
		if (isSelected) alpha = 255;
		headerPaint.setAlpha(alpha);

		
		canvas.drawRect(rcTitle, headerPaint); // fill background
		
        // setColor replaces the alpha set above, so the text uses clrText's own alpha.
        headerPaint.setColor(clrText);

        // draw title
        if (align == Paint.Align.RIGHT) {
        	if(strTitle == null)
            	canvas.drawText("---", rcTitleText.right, rcTitleText.bottom, headerPaint);
            else
            	canvas.drawText(strTitle, rcTitleText.right, rcTitleText.bottom, headerPaint);
        } else {
        	if(strTitle == null)
        		canvas.drawText("---", rcTitleText.left, rcTitleText.bottom, headerPaint);
            else
            	canvas.drawText(strTitle, rcTitleText.left, rcTitleText.bottom, headerPaint);
        }
        
        // draw note
        drawDate(canvas);
	}
	
	/**
	 * Covers the whole row with color and centers the message, wrapped within 90% of the width.
	 * The shadow is cleared afterwards because headerPaint is shared with every other row.
	 */
	protected void drawPrompt(Canvas canvas, String s, int color) {
		headerPaint.setColor(color);
		canvas.drawRect(0, 0, measuredWidth, measuredHeight, headerPaint); // alpha-fill background
        
		headerPaint.setColor(clrText);
		headerPaint.setShadowLayer(titleTextSize / 4, 0, 0, Color.BLACK);
		headerPaint.setTextSize(titleTextSize * 1.15f);
		headerPaint.setTextAlign(Paint.Align.CENTER);
		StringUtils.drawMultilineText(canvas, measuredWidth / 2, measuredHeight / 2, (int)(measuredWidth * 0.9), s, headerPaint);
		headerPaint.setShadowLayer(0, 0, 0, Color.BLACK);
	}

	/**
	 * Draws the note in the secondary color, left-aligned in the note box set by calcTitleRect.
	 */
	protected void drawDate(Canvas canvas) {
        headerPaint.setTextSize(dateTextSize);
        headerPaint.setTextAlign(Paint.Align.LEFT);
        
		headerPaint.setColor(clrSecondText);
        if(mStrNote == null)
        	canvas.drawText("---", rcNoteText.left, rcNoteText.bottom, headerPaint);
        else
        	canvas.drawText(mStrNote, rcNoteText.left, rcNoteText.bottom, headerPaint);
	}

	/**
	 * Reads the trip on every draw. It picks up the selection state and re-lays the header if the
	 * name no longer matches the kept note. It then draws the background, the header, the four
	 * value views and, for a deleted or exporting trip, the overlay prompt. Nothing is drawn if
	 * the index has no trip.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		DbTrip trip = TripStore.getTrip(mItemIndex);
		if (trip != null) {
			isSelected = trip.isSelected();

			if (!trip.getName().contentEquals(strNoteOriginal)) {
				setNote(trip.getName());
				// Uses the same inner width and gap as calculateGeometry, so the header keeps its
				// layout.
				int mw = (int)(measuredWidth - 2 * radCorner);
				calcTitleRect(mw, (int)radCorner, (int)radCorner, (int)(radCorner / 2));
			}
			
			drawBackground(canvas);
			
			drawTitle(canvas, Paint.Align.LEFT);
			headerPaint.setColor(Color.LTGRAY);
			headerPaint.setTextAlign(Paint.Align.RIGHT);

			if (trip != null) {
				int clrLoc = clrText;
				int clrDateLoc = clrSecondText;

				// Update trip status
				updateTripStatus();

				long tmBegin = trip.getBeginTime();
				long tmEnd = trip.getEndTime();
				
				// A begin or end time of 0 or less is replaced by the current time before the
				// same-day test.
				if(tmBegin <= 0) tmBegin = System.currentTimeMillis();
				Calendar calBegin = Utils.getCalendar(tmBegin);

				if(tmEnd <= 0) tmEnd = System.currentTimeMillis();
				Calendar calEnd = Utils.getCalendar(tmEnd);
				
				// On the same calendar day, time parts get the primary text color and date parts
				// the secondary one. Otherwise they swap: a begin on day 100 and an end on day 101
				// of one year give dates the primary color.
				if (calBegin.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR)
				&& calBegin.get(Calendar.DAY_OF_YEAR) == calEnd.get(Calendar.DAY_OF_YEAR)) {
					clrLoc = clrText;
					clrDateLoc = clrSecondText;
				} else {
					clrLoc = clrSecondText;
					clrDateLoc = clrText;
				}

				distView.clrTime = clrLoc;
				beginView.clrTime = clrLoc;
				endView.clrTime = clrLoc;
				timeView.clrTime = clrLoc;
				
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

				// Delete takes precedence over export when both flags are set.
				if (trip.deleted) {
					// Black at alpha 160 of 255 dims the row behind the message.
					drawPrompt(canvas, strDelPrompt, Color.argb(160, 0, 0, 0));
				} else if (trip.exporting) {
					// fixed background transparency
					drawPrompt(canvas, strExportPrompt, 
							Utils.reduceColorVal(Color.argb(190, Color.red(clrUI), Color.green(clrUI), Color.blue(clrUI)), .5f));
				}
			}
		}
	}
	
	/**
	 * Clears any gradient and fills the row black. It then strokes a UI-colored outline: arcs of
	 * radius radCorner at both top corners, a top line between them, and two side lines down to
	 * the bottom edge. The outline's alpha is 255 when selected and 128 otherwise.
	 */
	protected void drawBackground(Canvas canvas) {
		int color = clrUI;
		int alpha = 128; 
		if (isSelected) alpha = 255;

		panelPaint.setShader(null);
		panelPaint.setColor(Color.BLACK);
		panelPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, measuredWidth, measuredHeight, panelPaint); // alpha-fill background
		
		panelPaint.setColor(color);
		panelPaint.setStyle(Paint.Style.STROKE);
		panelPaint.setStrokeWidth(strokeW); 
		// setAlpha comes after setColor, so this alpha is applied on top of clrUI.
		panelPaint.setAlpha(alpha);
		
		RectF bRect = new RectF();
		bRect.set(strokeW, strokeW, radCorner * 2, radCorner * 2);
		canvas.drawArc(bRect, 180, 90, false, panelPaint);
		bRect.offsetTo(measuredWidth - radCorner * 2, strokeW);
		canvas.drawArc(bRect, 270, 90, false, panelPaint);
		
		float arcGap = radCorner + strokeW / 2;
		canvas.drawLine(arcGap, strokeW, measuredWidth-arcGap, strokeW, panelPaint);
		canvas.drawLine(strokeW, arcGap, strokeW, measuredHeight, panelPaint);
		canvas.drawLine(measuredWidth-strokeW, arcGap, measuredWidth-strokeW, measuredHeight, panelPaint);
	}

	// Measure table rows and columns
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Lays out only when a non-zero width differs from the cached one, recomputing
		// orientation, geometry and colors in that order. Other passes report the cached size
		// unchanged.
		Log.d(TAG, "onMeasure for mTrackId: " + mItemIndex);
		
		// recalculate only when a new non-zero width arrives
		int w = MeasureSpec.getSize(widthMeasureSpec);
		if (w != 0 && w != measuredWidth) {
			measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
	        detectOrientation(mContext);
	        measuredHeight = calculateGeometry(measuredWidth);
	        initColors(getResources());
		}
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	/**
	 * Splits the inner width into three columns below the header: distance at the left, total time
	 * in the middle, and begin/end stacked in a narrower column at the right. Example: w 728 and
	 * radCorner 14 give mw 700, hStep ≈ 233.3, and a time column 210 wide starting at x 504.
	 * Returns the row height, the end view's bottom plus two radii; a width of zero or less gives
	 * 0.
	 */
	protected int calculateGeometry(int w) {
		Log.d(TAG, "calculateGeometry for mTrackId: " + mItemIndex + ", width: " + w);
		if(w <= 0) return 0;
		
		int mw = (int)(w - 2 * radCorner);
		calcTitleRect(mw, (int)radCorner, (int)radCorner, (int)(radCorner / 2));

		// Both begin and end views get the longer of the two titles, so their value parts line up.
		if (beginView.strTitle.length() > endView.strTitle.length()) {
			beginView.strLongestTitle = beginView.strTitle;
			endView.strLongestTitle = beginView.strTitle;
		} else {
			beginView.strLongestTitle = endView.strTitle;
			endView.strLongestTitle = endView.strTitle;
		}

		float hStep = mw / 3.0f;
		float hStepTime = hStep * 0.9f;
		Log.d(TAG, "hStep: " + hStep);
		int timeIndentX = (int)(mw - hStepTime + radCorner);	
		int indY = (int)(rcTitle.bottom + radCorner);
		
		beginView.calcGeometry((int)(hStepTime - radCorner/2), timeIndentX, indY);
		// The end view is placed one radius below the begin view's data line.
		endView.calcGeometry((int)(hStepTime - radCorner/2), timeIndentX, (int)(beginView.rcDataline.bottom + radCorner));
		Log.d(TAG, "beginView.basicTextSize: " + beginView.getBasicTextSize());
		
		int viewHeight = endView.rcDataline.bottom - beginView.rcDataline.top;
		
		distView.calcGeometry((int)(hStep - radCorner/2), (int)radCorner, indY);
		timeView.calcGeometry((int)(hStep - radCorner/2), (int)(radCorner + hStep), indY);
		this.viewHeight = (int)(endView.rcDataline.bottom + radCorner *2);

		return (int)this.viewHeight;
	}

	/**
	 * Runs for every row. The id-0 row first reads the current profile's settings and label
	 * strings into the shared static fields. Every row then applies them to its own children
	 * through initColors and initGraphics.
	 */
	public void updatePreferences() {
		Resources r = getResources(); // need this to get resources
		if(isGroupOpPossible(cntPref)) {
			// get preferences
			SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if(pref != null) {
				isTouchFeedback = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
			}
			
			pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if(pref != null) {
				// Unit and format settings are stored as strings; a non-numeric stored value makes
				// parseInt throw.
				coordFormat = Integer.parseInt(pref.getString("PREF_COORDINATES_FORMAT", "0"));
	 
	        	// Without a stored value the distance setting defaults to 1, not to the kilometre
	        	// branch.
	        	mDistUnits = Integer.parseInt(pref.getString("PREF_DISTANCE_UNITS", "1"));
	        	switch(mDistUnits) {
	        	case 1: 
	        		strDistanceUnits = r.getString(R.string.dist_units_miles_f);
	        		distCoeff = 0.000621;
	        		break;
	        	case 2: 
	        		strDistanceUnits = r.getString(R.string.dist_units_miles_y);
	        		distCoeff = 0.000621;
	        		break;
	        	case 3: 
	        		strDistanceUnits = r.getString(R.string.dist_units_naval);
	        		distCoeff = 0.00054;
	        		break;
	        	default:
	        		strDistanceUnits = r.getString(R.string.dist_units_km);
	        		distCoeff = 0.001;
	        		break;
	        	}

	        	int oldSpeedUnits = mSpeedUnits;
	        	// Speed units also default to 1 when unset; any value other than 1 or 2 falls back
	        	// to the 3.6 factor.
	        	mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
	        	switch(mSpeedUnits) {
	        	case 1: 
	        		strSpeedUnits = r.getString(R.string.speed_units_ml);
	        		mSpeedCoeff = 2.236936;
	        		break;
	        	case 2: 
	        		strSpeedUnits = r.getString(R.string.speed_units_knots);
	        		mSpeedCoeff = 1.943844;
	        		break;
	        	default:
	        		strSpeedUnits = r.getString(R.string.speed_units_km);
	        		mSpeedCoeff = 3.6;
	        		break;
	        	}

	        	clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
				// The stored UI color is passed through Utils.reduceColorVal with 0.2 before it
				// becomes the Kuler base and the row color.
				clrUI = Utils.reduceColorVal(clrUI, .2f);
				kuler.setBase(clrUI);
		   		 
	    	    use24 = pref.getBoolean("PREF_24_CLOCK", false);
			}
    	    
    	    // The id-0 view reloads the label and prompt strings from resources even when no
    	    // preferences are found.
    	    strFromTime = r.getString(R.string.trip_from);
    	    strToTime = r.getString(R.string.trip_to);
    	    strDistance = r.getString(R.string.trip_dist_long);
    	    strDuration = r.getString(R.string.trip_location_time);
    	    strLocation = r.getString(R.string.trip_location_loc);
    	    
    	    strDelPrompt = r.getString(R.string.trip_track_delete_track);
    	    strExportPrompt = r.getString(R.string.trip_track_export_track);
		}
		
		//do calculations
		initColors(r);
		initGraphics(r);
	}
	
	/**
	 * Redraws after the base selection change; the highlight itself comes from trip.isSelected(),
	 * read in onDraw.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		invalidate();
	}

}
