/*
 * Draws a rounded trip-computer panel that shows a distance in kilometres, truncated to one
 * decimal, and a moving time as hours, minutes and seconds. updatePreferences reads the UI color
 * from the current profile and then runs initColors before initGraphics. onMeasure runs the same
 * pair again, so the gradient and text sizes follow the measured height and the one_pixel_real
 * dimension. initGraphics derives the column anchors speedPoint and timePoint from text bounds,
 * and both cell drawers align values to them. setDistances and setMovingTime store new values and
 * request a redraw.
 */
package com.valnozo.core.views;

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
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.ViewGroup;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;

import java.util.Locale;

public class TripComputerView extends ViewGroup {
	private static String TAG = "TripComputerView";
	
	/**
	 * Pixel scale from Utils.getOnePixel; every text size and gap below is multiplied by it, and
	 * it stays 1 until initGraphics runs.
	 */
	float onePix = 1.f;
	protected int bigWidth = 0;
	protected int bigHeight = 0;
	protected float radCorner = 0;
	protected RectF rcView = new RectF();
	
	int clrText = Color.WHITE;
	int clrSecondText = Color.GRAY;
	int clrUnit = Color.WHITE;
	/**
	 * Top color of the panel gradient; updatePreferences replaces it with PREF_BASE_UI_COLOR when
	 * profile preferences exist.
	 */
	int clrUI = Color.rgb(0, 0x78, 0xab);
	
	Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	LinearGradient shader = null;
	private Typeface mFace;
	Typeface mTextFace = null;
	
	Context mContext;
	
	String strDistance = "distance";
	String strDistanceUnits = "km";
	String strCurrent = "now";
	String strToday = "today";
	String strRefuel = "refuel";
	String strYestoday = "yestoday";

	
	/**
	 * Base sizes in scaled units; initGraphics multiplies each by onePix into the matching working
	 * size, e.g. 30 with onePix 2 gives a 60-pixel value size.
	 */
	private int valueSizeBase = 30;
	private int unitSizeBase = 18;
	
	private int titleSizeBase = 18;
	private int secSizeBase = 24;
    	
    /**
     * Working text sizes, meaningful only after initGraphics has run.
     */
    private float valueTextSize = 24;
	private float unitTextSize = 12;
	private float titleTextSize = 14;
	private float secondsTextSize = 14;
	
	private boolean isAdd = false;
	
	/**
	 * Right edge of a day-distance cell: timePoint plus the width of ":88" at title size.
	 */
	protected int dayDistWidth;
		
	
	/**
	 * Horizontal anchors relative to a cell's x: speedPoint is where the right-aligned distance
	 * integer ends and its fraction or units begin; timePoint is where the hour ends and the
	 * minutes begin.
	 */
	protected int speedPoint;
	protected int timePoint;
	
	public TripComputerView(Context context) {
		super(context);
		
		mContext = context;
        isAdd = Utils.isPro(mContext, Utils.speedoProPattern);
		mFace = Typeface.create("sans", Typeface.BOLD);
	}

	private Rect rcWork = new Rect();
    
	/**
	 * Converts base sizes to pixels, configures the paints, then measures sample text to place the
	 * columns. It sets unitPaint to clrUnit, so it must run after initColors has loaded the unit
	 * color, which is the order updatePreferences and onMeasure use. It leaves unitPaint at title
	 * size.
	 */
	protected void initGraphics(Resources r) {
		onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
		
        unitTextSize = unitSizeBase * onePix;
		valueTextSize = valueSizeBase * onePix;
		titleTextSize = titleSizeBase * onePix;
		secondsTextSize = secSizeBase * onePix;

		panelPaint.setColor(Color.WHITE);
		panelPaint.setStyle(Paint.Style.FILL);
		panelPaint.setStrokeWidth(2.0f);

		if (mFace == null)
			mFace = Typeface.create("sans", Typeface.BOLD);
		
		textPaint.setTypeface(mFace);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(valueTextSize);
				
		unitPaint.setStyle(Paint.Style.FILL);
		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(clrUnit);
		unitPaint.setTextAlign(Align.LEFT);
		
		
		// "8888." reserves room for a four-digit distance plus its point at value size, so numbers
		// up to 9999 end at speedPoint.
		textPaint.getTextBounds("8888.", 0, 5, rcWork1);
    	speedPoint = rcWork1.width();
    	unitPaint.getTextBounds(strDistanceUnits, 0, strDistanceUnits.length(), rcWork1);
    	// timePoint is speedPoint plus the unit width, a 4-pixel gap, and the width of two
    	// value-size digits, which leaves room for a two-digit hour.
    	timePoint = speedPoint + (int)(rcWork1.width() + 4.f*onePix);
    	
    	textPaint.getTextBounds("88", 0, 2, rcWork1);
    	timePoint += rcWork1.width();
    	
    	unitPaint.setTextSize(titleTextSize);
    	unitPaint.getTextBounds(":88", 0, 3, rcWork1);
    	dayDistWidth = timePoint + rcWork1.width();
		
		radCorner = 7*onePix;
	}
    
	/**
	 * Builds a vertical gradient from clrUI to opaque black over the measured height minus two
	 * corner radii; CLAMP keeps everything below it black. It then loads the unit color that
	 * initGraphics applies.
	 */
	protected void initColors(Resources r) {
		shader = null;
		shader = new LinearGradient(0, 0, 0, getMeasuredHeight() - radCorner*2,
				clrUI, 0xff000000, Shader.TileMode.CLAMP);
		panelPaint.setShader(shader);
        clrUnit = r.getColor(R.color.unit_color);
	}
	
	/**
	 * Fills the whole measured area as a rounded panel, then draws the current-trip cell inset by
	 * the corner radius. The moving time uses clrText while moving and clrSecondText while
	 * stopped.
	 */
	protected void drawBigView(Canvas canvas) {
		
		int startBig = bigWidth/2;
		
		int bigY = bigHeight/2;
		
		rcView.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);
				
		float currY = 0 + radCorner/2;
		int clrTime = (moving)? clrText: clrSecondText;
		drawDataCell2(canvas, (int)radCorner, (int)currY, strCurrent, currMovingTimeInSec, clrTime, clrSecondText);
		
		float valueBase = currY + (titleTextSize + valueTextSize) + 4*onePix;
		
	}
	
	/**
	 * Draws a cell from a preformatted distance string: the title first, then the distance
	 * right-aligned at speedPoint with units after it, then the hour right-aligned at timePoint
	 * followed by the minutes at title size. Hours wrap at 24, so 90000 s shows as 1 and :00. For
	 * 3725 s the values are sec 5, min 2 and hour 1, so it draws "1" and ".02"; at 3726 s it draws
	 * ":02".
	 */
	protected void drawDataCell(Canvas canvas, int x, int y, String title, String dist, long timeInSec, int clrDist, int clrTime) {
		
		unitPaint.setTextSize(titleTextSize);
		unitPaint.setColor(clrText);
		
		canvas.drawText(title, x, y + titleTextSize, unitPaint);
		
		int valueBase = (int)(y + (titleTextSize + valueTextSize));
		
		textPaint.setTextSize(valueTextSize);
		textPaint.setTextAlign(Align.RIGHT);
		textPaint.setColor(clrDist);
		canvas.drawText(dist, speedPoint + x, valueBase, textPaint);
		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(clrUnit);
		unitPaint.setTextAlign(Align.LEFT);
		canvas.drawText(strDistanceUnits, speedPoint + x + 2*onePix, valueBase, unitPaint);
		
		unitPaint.setColor(clrTime);
		unitPaint.setTextSize(valueTextSize);
		unitPaint.setTextAlign(Align.RIGHT);
		textPaint.setColor(clrTime);
		textPaint.setTextAlign(Align.RIGHT);
		
		long sec = timeInSec % 60;
		long min = (timeInSec/60) % 60;
		long hour = (timeInSec/(3600)) % 24;
		
		String sDrawText = String.valueOf(hour);
		canvas.drawText(sDrawText, timePoint + x, valueBase, textPaint);
		
		// separator blinks every second
		if (sec % 2 == 0) {
			sDrawText =  String.format(Locale.US, ":%02d", min);
		} else {
			sDrawText =  String.format(Locale.US, ".%02d", min);
		}
		unitPaint.setTextSize(titleTextSize);
		unitPaint.setTextAlign(Align.LEFT);
		canvas.drawText(sDrawText, timePoint + x, valueBase, unitPaint);
		
	}
	
	/**
	 * Draws the current-trip cell. The distance row reads the field currDistance rather than a
	 * parameter, and the second row shows timeInSec as H:MM with smaller seconds beside it. Both
	 * rows anchor at speedPoint: the larger part is right-aligned to it and the smaller part is
	 * left-aligned from it.
	 */
	public void drawDataCell2(Canvas canvas, int x, int y, String title, long timeInSec, int clrDist, int clrTime) {
		
		unitPaint.setTextSize(titleTextSize);
		unitPaint.setColor(clrText);
		unitPaint.setTextAlign(Align.LEFT);
		
		canvas.drawText(title, x, y + titleTextSize, unitPaint);
		
		int valueBase = (int)(y + (titleTextSize + valueTextSize));
		
		textPaint.setTextSize(valueTextSize);
		textPaint.setTextAlign(Align.RIGHT);
		textPaint.setColor(clrDist);
		
		// Divides by 1000 for the km label and truncates to one decimal. For example, 2500 gives
		// 2.5, drawn as "2" at value size and ".5" at seconds size.
		float fDist = (int)(currDistance / 1000 * 10)/(float)10;
		String sDist = String.format("%d", (int)fDist);
		
		canvas.drawText(sDist, speedPoint + x, valueBase, textPaint);
		
		textPaint.setTextSize(secondsTextSize);
		textPaint.setTextAlign(Align.LEFT);
		sDist = "." + String.valueOf((int)(10*fDist%10));
		canvas.drawText(sDist, speedPoint + x, valueBase, textPaint);
		
		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(clrUnit);
		unitPaint.setTextAlign(Align.LEFT);
		// Units start 0.9 of the seconds text size past speedPoint, which leaves room for the
		// one-digit fraction.
		canvas.drawText(strDistanceUnits, speedPoint + x + secondsTextSize*0.9f, valueBase, unitPaint);
		
		
		unitPaint.setColor(clrTime);
		unitPaint.setTextSize(valueTextSize);
		unitPaint.setTextAlign(Align.RIGHT);
		
		
		// The time row sits one value text size below the distance baseline.
		int secondBase = (int)(valueBase + valueTextSize);
		
		textPaint.setTextSize(valueTextSize);
		textPaint.setColor(clrTime);
		textPaint.setTextAlign(Align.RIGHT);
		
		long sec = timeInSec % 60;
		long min = (timeInSec/60) % 60;
		long hour = (timeInSec/(3600)) % 24;
		
		String sDrawText = String.format(Locale.US, "%d:%02d", hour, min);
		canvas.drawText(sDrawText, speedPoint + x, secondBase, textPaint);
				
		sDrawText =  String.format(Locale.US, ":%02d", sec);
		textPaint.setTextSize(secondsTextSize);
		textPaint.setTextAlign(Align.LEFT);

		// Raises the seconds baseline by (valueTextSize − secondsTextSize − 2·onePix). With the
		// base sizes 30 and 24, that is 4·onePix.
		canvas.drawText(sDrawText, speedPoint + x, secondBase - (valueTextSize - secondsTextSize) + 2*onePix, textPaint);
	}
	
	/**
	 * Initialize TripComputer.
	 * @param widthBig big screen width (in pixels)
	 * @param heightBig big screen height (in pixels)
	 * @param widthSmall small screen width (in pixels)
	 * @param heightSmall small screen height (in pixels)
	 * @return true
	 */
	public boolean init(int widthBig, int heightBig, int widthSmall, int heightSmall) {
		
		this.bigWidth = widthBig;
		this.bigHeight = heightBig;
		
		// Reloads colors and sizes so the panel reflects the current profile.
		updatePreferences();
		
		return true;
	}
	
	/**
	 * When no profile preferences exist, the current clrUI is kept. The gradient in initColors
	 * uses radCorner from the previous initGraphics run, and radCorner is 0 on the first call.
	 */
	public void updatePreferences() {
		Resources r = getResources();
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		
		if (pref != null) {
			clrUI = pref.getInt("PREF_BASE_UI_COLOR", Color.rgb(0, 0x78, 0xab));
		}
		initColors(r);
		initGraphics(r);
	}
	
	/**
	 * Latest distances as passed to setDistances; the s-prefixed strings hold the same values in
	 * kilometres, truncated to one decimal.
	 */
	float currDistance = 0;
	float todayDistance = 0;
	float yestodayDistance = 0;
	float refuelDistance = 0;
	
	String sCurrDistance = "0.0";
	String sTodayDistance = "0.0";
	String sYestodayDistance = "0.0";
	String sRefuelDistance = "0.0";
	
	public void setDistances(float curr, float today, float yestoday, float refuel) {
		boolean update = false;
		// Any changed distance, including a smaller one after a reset, replaces the old value and
		// text.
		if (currDistance != curr) {
			currDistance = curr;
			// For example, 1999 becomes "1.9", not "2.0", because the int cast truncates 19.99 to
			// 19.
			sCurrDistance = String.valueOf((int)(curr/1000*10)/(float)10);
			update = true;
		}
		if (todayDistance != today) {
			todayDistance = today;
			sTodayDistance = String.valueOf((int)(today/1000*10)/(float)10);
			update = true;
		}
		if (yestodayDistance != yestoday) {
			yestodayDistance = yestoday;
			sYestodayDistance = String.valueOf((int)(yestoday/1000*10)/(float)10);
			update = true;
		}
		if (refuelDistance != refuel) {
			refuelDistance = refuel;
			sRefuelDistance = String.valueOf((int)(refuel/1000*10)/(float)10);
			update = true;
		}	
		// Redraws only when some distance actually changed.
		if (update) {
			invalidate();
		}
	}
	
	/**
	 * Returns the summed widths of the title and value text. It overwrites the scratch rects
	 * rcWork1 and rcWork2, which initGraphics also uses.
	 */
	private int calcColumnWidth(String title, String val, Paint pTitle, Paint pVal) {
		pTitle.getTextBounds(title, 0, title.length(), rcWork1);
		pVal.getTextBounds(val, 0, val.length(), rcWork2);
		return rcWork1.width() + rcWork2.width();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures from the parent specs, then rebuilds the gradient and sizes so the gradient
		// height matches the new measured height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Resources r = getResources();
		
		initColors(r);
		initGraphics(r);		
	}
	
	/**
	 * Places no children; all content is drawn directly on the canvas.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	}
	
	/**
	 * Scratch rectangles reused for text bounds, so no Rect is allocated per measurement.
	 */
	private Rect rcWork1 = new Rect();
	private Rect rcWork2 = new Rect();
	private Paint.Align dataAlign = Paint.Align.LEFT;
		
	public void setAlign(Paint.Align align) {
		dataAlign = align;
		invalidate();
	}
	
	long currMovingTimeInSec = 0;
	long currStayTimeInSec = 0;
	long todayMovingTimeInSec = 0;
	private boolean moving = false;
	
	/**
	 * Inputs are in milliseconds and are truncated to whole seconds, e.g. 61999 gives 61. Unlike
	 * setDistances, this requests a redraw on every call.
	 */
	public void setMovingTime(long currMoving, long currStayTime, long dayMoving, boolean moving) {
		this.moving = moving;
		currMovingTimeInSec = currMoving / 1000;
		currStayTimeInSec = currStayTime / 1000;
		todayMovingTimeInSec = dayMoving / 1000;
		invalidate();
	}
}
