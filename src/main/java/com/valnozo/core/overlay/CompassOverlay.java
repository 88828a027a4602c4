/*
 * Draws a round compass gauge: a red needle turned to an animated heading and, when data is
 * reliable, a sixteen-point direction name above the numeric bearing. setBearing stores the target
 * heading and either jumps the needle heading (north) straight to it or starts a Handler loop that
 * moves north toward it along the shorter arc every animPeriod milliseconds. Sizing runs from the
 * base view's onMeasure through setSize into initGraphics, which builds the paints and the
 * untransformed needle path. onDraw lets the base draw the ring, then adds setup text, a
 * three-line notice or the compass, depending on mMode and clrAlt.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.View;

import com.valnozo.core.tools.BatteryTool;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompassOverlay extends GenOverlayToolView {

	private static final String TAG = "CompassOverlay";

	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The needle is drawn twice with one path: first with this light FILL_AND_STROKE paint, whose
	 * 3-pixel stroke leaves a pale rim around the red fill of arrowPaintNorth.
	 */
	Paint arrowPaintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint arrowPaintNorth = new Paint(Paint.ANTI_ALIAS_FLAG);

	Typeface mTextFace = null;
	Typeface mSpeedFace = null;

	protected float fontValueSize = 23;
	protected float fontTextSize = 15;
	protected float fontUnitSize = 23;
	/**
	 * Point size before scaling by onePix; initGraphics applies it, and drawCompass later sets its
	 * own sizes per line.
	 */
	int speedTextSize = 23;

	protected int clrSpeedUnits;

	protected int strokeWidth = 1;

	/**
	 * bearing is the target shown as text; north is the heading the needle shows, moved toward
	 * bearing by doBearingChange and wrapped into 0..359 there. drawCompass assumes bearing is in
	 * that range too, since a negative value gives a negative sDirections index.
	 */
	private int bearing = 0;
	private int north = 0;

	/**
	 * True while a doBearingChange chain is scheduled; it keeps a second chain from starting and
	 * is cleared when the needle reaches the target or the view is paused.
	 */
	private AtomicBoolean animationRuns = new AtomicBoolean(false);
	private static long animPeriod = 50; // msec

	
	public CompassOverlay(Context context) {
		super(context);
		
		mContext = context;
		
		// proVersion is what onUpdatePreferences checks before applying the trial countdown to
		// clrAlt.
		proVersion = Utils.isPro(mContext, "speedometerpro");
		
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(48);

        // software layer
        ApiFeatures.getInstance().getOsAdapter().setViewLayerType(this, 1);
        setDrawingCacheEnabled(true);
	}
	

	
	/**
	 * Records the target and whether the parent must repaint too, then animates or snaps;
	 * intInvalidate repaints once now, and the runnable repaints on each step.
	 */
	public void setBearing(int bearing, boolean isJB) {
		mIsJB = isJB;
		this.bearing = bearing;

		// animate only while charging or with enough battery, otherwise jump directly
		if (BatteryTool.mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || BatteryTool.mBatteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
			beginBearingChange();
		} else if (BatteryTool.mBatteryLevel < 85) {
			north = bearing;
		}else {
			beginBearingChange();
		}
		
		intInvalidate();
		
	}

	/**
	 * Handler() binds to the looper of the thread that builds the view, so every tick and every
	 * north update runs on that thread.
	 */
	private Handler mBearingHandler = new Handler();

	private synchronized void beginBearingChange() {
		// getAndSet checks and claims in one atomic step, so setBearing calls during an animation
		// only change the target the running chain heads for.
		if (!animationRuns.getAndSet(true)) {
			mBearingHandler.removeCallbacks(doBearingChange);
			mBearingHandler.postDelayed(doBearingChange, 0);
		}
	}

	/**
	 * One tick moves about a fifth of the remaining short arc and reschedules itself until within
	 * one degree. Example: north 350, bearing 10 gives trgDist -340; dir stays 1 because the gap
	 * is over 180, the short arc is 20 and the step is 4, so north goes 350, 354, 358, then 1
	 * after wrapping.
	 */
	private Runnable doBearingChange = new Runnable() {

		public void run() {
			if (north != bearing && !onPause) {

				float trgDist = bearing - north;
				float step;
				
				int dir = 1;
				// dir becomes -1 when counting down is shorter: a larger target more than 180
				// away, or a smaller target less than 180 away.
				if (bearing > north && trgDist > 180)
					dir = -1;
				if (bearing < north && Math.abs(trgDist) < 180)
					dir = -1;

				
				if (Math.abs(trgDist) > 180)
					trgDist = 360 - Math.abs(trgDist);
				else
					trgDist = Math.abs(trgDist);

				// Far off, the step is a fifth of the gap, so motion slows as it closes; within 3
				// degrees the 0.3 step becomes one whole degree after the ceil below.
				if (trgDist > 3) {
					step = trgDist / 5;
				} else {
					step = (float)0.3;
				}

				step *= dir;
				
				// The step magnitude is rounded up to whole degrees, so every tick moves north by at
				// least one degree and the 1-degree snap below is always reached.
				north = north + dir * (int) Math.ceil(Math.abs(step));

				if (north >= 360)
					north = north - 360;
				if (north < 0)
					north = north + 360;

				// Snap when within one degree, measured the short way round so 359 and 0 count as
				// one degree apart.
				int rem = Math.abs(bearing - north);
				if (Math.min(rem, 360 - rem) <= 1) {
					north = bearing;
					mBearingHandler.removeCallbacks(this);
					animationRuns.set(false);
				} else {
					mBearingHandler.postDelayed(this, animPeriod);
				}

			} else {
				// Paused or already on target: stop the chain, snap the needle and clear the flag
				// so the next setBearing can start a new chain.
				synchronized (animationRuns) {
					mBearingHandler.removeCallbacks(this);
					north = bearing;
					animationRuns.set(false);
				}
			}
			// The JB path also asks the parent view to repaint; getParent must be a View
			// there or the cast throws.
			if (mIsJB) {
				((View) getParent()).invalidate();
				invalidate();
			} else {
				invalidate();
			}

		}
	};

	/**
	 * Each measure pass ends here, so paints and the needle path are rebuilt from the new size
	 * after the base has recomputed the centre and radii.
	 */
	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);

		Resources r = getResources();
		initColors(r);
		initGraphics(r);
	}

	/**
	 * Moves the centre and rebuilds rcValueCircle with the current dashRadius, so it gives the
	 * intended circle only after setSize has set that radius; the next setSize overwrites cx and
	 * cy again.
	 */
	public void setPos(int x, int y) {
		this.cx = x;
		this.cy = y;
		int gap = (int) (2 * onePix);
		rcValueCircle.set(cx - dashRadius + gap, cy - dashRadius + gap, cx + dashRadius - 1 - gap, cy + dashRadius - 1 - gap);
	}

	protected int alphaBackground = 128;
	protected int clrBackground = 0xFF000000;
	protected int clrUI = 0xFFFFFFFF;
	protected float circleRadius = 3;
	private String strDegreeSign = "°";

	/**
	 * Sixteen points 22.5 degrees apart, clockwise from north; drawCompass picks one per bearing.
	 */
	protected String[] sDirections = {
		"N", 
		"NNE", 
		"NE", 
		"ENE",
		"E", 
		"ESE",
		"SE", 
		"SSE", 
		"S", 
		"SSW", 
		"SW", 
		"WSW", 
		"W", 
		"WNW", 
		"NW",
		"NNW"
	};

	protected void initColors(Resources r) {
	}

	Matrix mtxGauge = new Matrix();
	Path pathArrow = new Path();
	Path transformedPath = new Path();
	protected float[] arrowPoints = new float[6];

	/**
	 * Sizes fonts as fractions of the smaller tool side and builds the needle as a triangle
	 * pointing along +y. Example: tool 200x200, onePix 1, blackBorder 6 gives intRadius 97, tip at
	 * y 87.3 (90 percent), base at y 67.9 (70 percent), half-width 4.85 (5 percent).
	 */
	protected void initGraphics(Resources r) {

		ringPaint.setColor(0xFFFFFFFF);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * onePix);
		// The typefaces are created once and reused by later setSize calls.
		if (mTextFace == null)
			mTextFace = Typeface.create("sans", Typeface.BOLD);

		textPaint.setTypeface(mTextFace);
		textPaint.setSubpixelText(true);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		fontTextSize = Math.min(toolWidth, toolHeight) * 0.15f;
		fontValueSize = Math.min(toolWidth, toolHeight) * 0.23f;
		textPaint.setTextSize(fontValueSize);
		fontUnitSize = Math.min(toolWidth, toolHeight) * 0.05f;

		if (mSpeedFace == null)
			mSpeedFace = Typeface.create("sans", Typeface.NORMAL);
		valuePaint.setSubpixelText(true);
		valuePaint.setColor(0xFFFFFFFF);
		valuePaint.setTypeface(mSpeedFace);
		valuePaint.setTextSize(speedTextSize * onePix);
		valuePaint.setTextSkewX(-0.1f);
		valuePaint.setFakeBoldText(true);
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setTextAlign(Paint.Align.CENTER);

		arrowPaintOutline.setColor(Color.argb(255, 250, 250, 250));
		arrowPaintOutline.setStrokeWidth(3 * onePix);
		arrowPaintOutline.setStyle(Paint.Style.FILL_AND_STROKE);

		arrowPaintNorth.setColor(Color.argb(255, 200, 0, 0));
		arrowPaintNorth.setStyle(Paint.Style.FILL);

		int radius = Math.min(toolWidth / 2, toolHeight / 2);

		float intRadius = radius - blackBorder * onePix / 2;
		circleRadius = intRadius * 0.05f;

		arrowPoints[0] = -circleRadius * onePix;
		arrowPoints[1] = intRadius - (0.30f * intRadius);
		arrowPoints[2] = 0f;
		arrowPoints[3] = (intRadius - (0.10f * intRadius));
		arrowPoints[4] = circleRadius * onePix;
		arrowPoints[5] = intRadius - (0.30f * intRadius);

		pathArrow.reset();
		pathArrow.moveTo(arrowPoints[0], arrowPoints[1]); // used for first point
		pathArrow.lineTo(arrowPoints[2], arrowPoints[3]);
		pathArrow.lineTo(arrowPoints[4], arrowPoints[5]);
		pathArrow.close();
	}

	/**
	 * Setup mode shows the COMPASS title and mText; in other modes clrAlt 0 shows a three-line
	 * notice and any other value draws the compass.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (drawBlocked) {
			return;
		}

		super.onDraw(canvas);

		int radius = Math.min(toolWidth / 2, toolHeight / 2);
		float intRadius = radius - blackBorder * onePix / 2;

		
		if (mMode == MODE_SETUP) {
			
			float fSize = fontTextSize / 2;
			int yOff = (int) (fSize / 2);
			int dY = cy + yOff;
			textPaint.setTextSize(fontTextSize);
			drawSimpleTextLine(canvas, cx, (float) (fontTextSize * 1.5), "COMPASS", 255, textPaint, Color.rgb(255, 152, 0));

			
			textPaint.setTextSize(fontTextSize);
			drawMultilineText(canvas, cx, dY , (int)(2 * intRadius), mText, textPaint);
			
			// textPaint is shared across frames, so its value size is put back after the setup
			// text.
			textPaint.setTextSize(fontValueSize);
			
		}else {
		
			if (clrAlt == 42) {
				drawCompass(canvas, radius);
			} else {
				
				// Three lines at half the value size, centred on dY, with one line above it and
				// one below.
				float fSize = fontValueSize / 2;
				int yOff = (int) (fSize / 2);
				int dY = cy + yOff;
				
				if (clrAlt == 0) {
					valuePaint.setTextSize(fSize);
					canvas.drawText("Pro", cx, dY - fSize, valuePaint);
					canvas.drawText("version", cx, dY,valuePaint);
					canvas.drawText("only", cx, dY + fSize, valuePaint);
				} else {
					drawCompass(canvas, radius);
				}
			}
		}
	}

	/**
	 * Draws the needle first, then the labels: with reliable data an orange direction name above
	 * the centre and the bearing with a degree sign below it, otherwise a dash placeholder.
	 */
	private void drawCompass(Canvas canvas, int radius) {
		drawArrows(canvas);

		// draw bearing value
		float nTextSize = fontValueSize;
		if (dataRelable) {
			
			// Adding half a sector makes each name cover bearing ±11.25 degrees, and results that
			// reach 360 wrap to 0, so N also covers 348.75 to 359. Example: bearing 30 gives 41.25
			// / 22.5 = 1.83, index 1, NNE.
			float tnorth = bearing + 11.25f;
			if (tnorth >= 360)
				tnorth = 0;
			
			String sDir = sDirections[(int)(tnorth / 22.5f)];
			
			// The colour is saved and restored so the bearing number keeps valuePaint's previous
			// colour.
			final int clr = valuePaint.getColor();
			valuePaint.setColor(Color.rgb(255, 152, 0));
			valuePaint.setTextSize(0.8f * nTextSize);
			canvas.drawText(sDir, cx, cy - (nTextSize * 0.30f), valuePaint);
			valuePaint.setColor(clr);
			valuePaint.setTextSize(nTextSize);
			canvas.drawText(String.valueOf(bearing) + strDegreeSign, cx - (0.06f * nTextSize), cy + (0.7f * nTextSize), valuePaint);
		} else {
			valuePaint.setTextSize(nTextSize);
			canvas.drawText("---", cx, cy + (nTextSize * 0.3f), valuePaint);
		}
	}

	private void drawArrows(Canvas canvas) {
		mtxGauge.reset();
		// The path points down, so adding 180 degrees puts the tip straight up at north 0; the
		// translation comes after the rotation, so the needle turns about its origin and is then
		// moved to the centre.
		mtxGauge.setRotate(north + 180);
		mtxGauge.postTranslate(cx, cy);

		// Transforms into transformedPath so pathArrow keeps its untransformed shape for the next frame.
		pathArrow.transform(mtxGauge, transformedPath);
		// draw gauge position indicator
		canvas.drawPath(transformedPath, arrowPaintOutline);

		canvas.drawPath(transformedPath, arrowPaintNorth);

	}

}
