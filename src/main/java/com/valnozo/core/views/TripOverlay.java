/*
 * Draws a compact track summary panel: a rounded background with a vertical gradient and two
 * ValueView rows for distance and duration. Paints, text sizes, colors, gradients and the
 * collapsed and opened heights are static, so setting them through any instance affects every
 * overlay. onMeasure lays out the rows with calculateGeometry, uses openedHeight for a selected
 * track, then rebuilds the gradients for the new height. onDraw picks the selected or normal
 * gradient and colors the rows by whether the track spans more than one calendar day.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.tracks.TrackListView;
import com.valnozo.core.widget.ValueView;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackStatistics;

import java.util.Calendar;

public class TripOverlay extends View {
	private static final String TAG = "TripOverlay";
	
	protected Track mTrack = null;

	protected int currStyle = 0;
	protected Context mContext = null;
	
	protected String strTitle = "---";
	protected String strDate = "---";
	
	/**
	 * Shared paints; initColors and initGraphics call methods on them, so they must be non-null
	 * before either runs.
	 */
	protected static Paint panelPaint = null;
	protected static Paint headerPaint = null;
	protected static Paint navigatorPaint = null;
	protected static Object mAccess = new Object();
	protected static int mCounter = 0;
	
	protected static Typeface mFace;

	protected boolean isTouchFeedback = true;
	
	protected static int clrText = Color.WHITE;
	protected static int clrSecondText = 0xffaaaaaa;
	protected static int clrUnit = Color.WHITE;
	protected static int clrTimeStop = Color.WHITE;
	protected static int clrTimeMove = Color.LTGRAY;
	
	protected static int clrUI = UlysseConstants.DEF_UI_COLOR;
	protected static int clrUISelected = UlysseConstants.DEF_UI_SELECTED_COLOR;

	/**
	 * Text sizes in pixels, used without onePix scaling; initGraphics shrinks them only when
	 * expanding is below 1.
	 */
	protected static int valueSizeBase = 39;
	protected static int titleSizeBase = 39;
	protected static int dateSizeBase = 18;
	protected static int serviceSizeBase = 18;

	protected static float valueTextSize = 39;
    protected static float titleTextSize = 39;
    protected static float dateTextSize = 18;
	protected static float serviceTextSize = 18;
	
	/**
	 * Distance and duration rows, positioned by calculateGeometry and drawn by onDraw.
	 */
	private final ValueView distView = new ValueView("DIST", 2);
	private final ValueView timeView = new ValueView("TIME", 5);
	
	protected static int fractionOffset = 0;
	protected static float expanding = 1.f;
	
	protected static float onePix = 1.f;
	protected static float radCorner = 0;
	
	protected static int mDistUnits = 0;
	protected static int mSpeedUnits = 0;
	protected static double mSpeedCoeff = 0;
	protected static boolean use24 = true;
	protected static int coordFormat = 0;
	protected static String strDistanceUnits = "km";
	protected static String strSpeedUnits = "km/h";
	protected static double distCoeff = 0.001;
	
	protected static String strDistance = "DIST";
	protected static String strDuration = "TIME";

	protected RectF rcView = new RectF();

	protected static LinearGradient shader = null;
	protected static LinearGradient shaderSel = null;

	protected static boolean vertical = true;
	
	protected static Kuler kuler = new Kuler();
	
	/**
	 * Heights shared by all overlays: calculateGeometry writes collapsedHeight, and onMeasure uses
	 * openedHeight instead when the track is selected.
	 */
	static float collapsedHeight;
	static float openedHeight;
	
	static TrackListView.RefInt cntGeometry = new TrackListView.RefInt();
	private long viewId;

	int measuredWidth = 0;
	int measuredHeight = 0;
	
	public TripOverlay(Context context) {
		super(context);
	}

	public long getViewId() {
		return viewId;
	}

	/**
	 * Sets the Kuler base to clrUI so its accent colors the selected gradient; both gradients fade
	 * to opaque black over the measured height minus two corner radii. Unit and time colors come
	 * from resources, and the unit color is copied into both rows.
	 */
	protected void initColors(Resources r) {
		Log.d(TAG, "create shader");
		kuler.setBase(clrUI);
		
		shader = null;
		shader = new LinearGradient(0, 0, 0, getMeasuredHeight() - radCorner*2,
				clrUI, 0xff000000, Shader.TileMode.CLAMP);
		panelPaint.setShader(shader);
		
		shaderSel = null;
		shaderSel = new LinearGradient(0, 0, 0, getMeasuredHeight() - radCorner*2,
				kuler.getAccent(), 0xff000000, Shader.TileMode.CLAMP);
		
        clrUnit = r.getColor(R.color.unit_color);
        clrTimeStop = r.getColor(R.color.time_stop);
        clrTimeMove = r.getColor(R.color.time_moving);
        
        distView.clrUnit = clrUnit;
        timeView.clrUnit = clrUnit;
	}
	
	/**
	 * With expanding 0.5, the 39-pixel value and title sizes become 19.5 and the date and service
	 * sizes become 9. Values of 1 or more keep the base sizes, so text never grows.
	 * ValueView.minGap is static, so this changes the gap for every ValueView.
	 */
	protected void initGraphics(Resources r) {
		onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
		radCorner = 7*onePix;
		
		if (expanding < 1.f) {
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

		panelPaint.setColor(Color.WHITE);
		panelPaint.setStyle(Paint.Style.FILL);
		panelPaint.setStrokeWidth(2.0f);

		navigatorPaint.setColor(clrUnit);
		navigatorPaint.setStyle(Paint.Style.FILL);
		
		if (mFace == null)
			mFace = Typeface.create("sans", Typeface.BOLD);
		
		headerPaint.setTypeface(mFace);
		headerPaint.setStyle(Paint.Style.FILL);
		headerPaint.setColor(Color.LTGRAY);
		headerPaint.setTextAlign(Align.CENTER);
		headerPaint.setTextScaleX(0.9f);

		ValueView.minGap = (int)radCorner;
		
		distView.setBasicTextSize(valueTextSize);
		timeView.setBasicTextSize(valueTextSize);
		
		distView.sUnits = strDistanceUnits;
		distView.strTitle = strDistance;
		timeView.strTitle = strDuration;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// drawBackground replaces this shader with shaderSel when the track is selected.
		panelPaint.setShader(shader);
		drawBackground(canvas);
		
		headerPaint.setColor(Color.LTGRAY);			
		headerPaint.setTextAlign(Align.RIGHT);
		
		// Without a track, only the background is drawn.
		if (mTrack != null) {
			int clrTimeLoc = clrText;
			int clrDateLoc = clrSecondText;
			
			TrackStatistics stat = mTrack.getStat();
			if (stat != null) {
				
				// A start or end time of zero or less is taken as now, so a track still in
				// progress is compared against the current day.
				long tmBegin = stat.getStartTime();
				if (tmBegin <= 0)
					tmBegin = System.currentTimeMillis();
				Calendar calBegin = Utils.getCalendar(tmBegin);
				
				long tmEnd = stat.getEndTime();
				if (tmEnd <= 0)
					tmEnd = System.currentTimeMillis();
				Calendar calEnd = Utils.getCalendar(tmEnd);

				// highlight the date when the track spans more than one day
				if (calBegin.get(1) != calEnd.get(1) || calBegin.get(6) != calEnd.get(6)) {
					// Calendar fields 1 and 6 are YEAR and DAY_OF_YEAR. A track from 23:50 to
					// 00:10 the next day therefore takes this branch, dimming the time and
					// brightening the date.
					clrTimeLoc = clrSecondText;
					clrDateLoc = clrText;
				} else {
					clrTimeLoc = clrText;
					clrDateLoc = clrSecondText;
				}
			}
			
			distView.clrTime = clrTimeLoc;
			timeView.clrTime = clrTimeLoc;
			
			distView.clrText = clrText;
			timeView.clrText = clrText;

			distView.clrDate = clrDateLoc;
			timeView.clrDate = clrDateLoc;
			
			distView.draw(canvas);
			timeView.draw(canvas);
		}
	}
	
	/**
	 * Selected tracks use the accent gradient; all others use the clrUI gradient.
	 */
	protected void drawBackground(Canvas canvas) {
		rcView.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		if (mTrack != null && mTrack.isSelected())
			panelPaint.setShader(shaderSel);
		else
			panelPaint.setShader(shader);
		canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		// Takes the spec size whatever the mode, so the width is treated as fixed.
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int workingWidth = measuredWidth;
		
		int infoHeight = calculateGeometry(workingWidth);
		if (mTrack != null && mTrack.isSelected())
			infoHeight = (int)openedHeight;
		measuredHeight = infoHeight;
		setMeasuredDimension(measuredWidth, infoHeight);

		Resources r = getResources();
		// Runs after setMeasuredDimension, so getMeasuredHeight inside initColors returns the new
		// height.
		initColors(r);
	}	

// calculateGeometry procedure calculate elements position of view.
// Width of the view is assumed to be fixed !
//
//	_______
// |distView|
// |timeView|
// |________|
//
	protected int calculateGeometry(int width) {
		int result = 0;
		Log.d(TAG, "calculateGeometry");
		// A width of zero or less returns 0 and leaves the row geometry untouched.
		if (width > 0) {
			int workingWidth = width;
			
			// Both rows get the same longest title so their value columns line up; when the
			// lengths are equal, the time title is used.
			if (distView.strTitle.length() > timeView.strTitle.length()) {
				distView.strLongestTitle = distView.strTitle;
				timeView.strLongestTitle = distView.strTitle;
			} else {
				distView.strLongestTitle = timeView.strTitle;
				timeView.strLongestTitle = timeView.strTitle;
			}
			
			// divide width into five pieces: 2, 3
			float hStep = (float)workingWidth/5.f;
			
			
			distView.calcGeometry((int)(2*hStep), (int)radCorner, (int)radCorner);
			// The time row starts half a corner radius below the bottom of the distance row's data
			// line.
			timeView.calcGeometry((int)(2*hStep), (int)radCorner, (int)(distView.rcDataline.bottom + radCorner/2));
			
			// tune up horizontal position
			int offset = (int)(workingWidth - (Math.max(distView.rcDataline.right, timeView.rcDataline.right) + radCorner));
			if (offset < 0 || offset > radCorner) {
				distView.offset(offset, 0);
				timeView.offset(offset, 0);
			}
			
			
			// Time row bottom plus two corner radii; it is stored statically, so all overlays
			// share it.
			collapsedHeight = (int)(timeView.rcDataline.bottom + 2*radCorner);
			
			result = (int)collapsedHeight;
		}
		return result;
	}
}
