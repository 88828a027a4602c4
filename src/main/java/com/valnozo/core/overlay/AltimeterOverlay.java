/*
 * Draws a round elevation tool onto a canvas, showing the altitude converted to the chosen unit,
 * with a unit label below it and a title above it. setSize sets the ring width, colors, paints and
 * font sizes, and setPos centers the value-arc rectangle on the tool. onUpdatePreferences picks
 * feet or meters, which sets both the label and the multiplier that drawAltitude applies.
 * setAltitude stores a new reading and asks for a redraw. onDraw then chooses between the mode-1
 * text screen, a three-line notice and the altitude readout.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

public class AltimeterOverlay extends GenOverlayToolView {

	private static final String TAG = "AltimeterOverlay";

	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scaled by onePix in onDraw; half of it is subtracted from the tool radius to get the text
	 * wrapping radius.
	 */
	float blackBorder = 6.f; // width of black border around toolView

	Typeface mTextFace = null;
	Typeface mSpeedFace = null;

	protected float fontAltSize = 23;
	protected float fontTextSize = 15;
	protected float fontUnitSize = 23;
	protected float fontTitleSize = 23;

	int speedTextSize = 23;

	protected float altScale10000 = 0.87f; // how
	// long
	// the
	// altimeter
	// scale
	// will
	// be
	// for
	// 10000

	protected int clrCurrSpeed;
	protected int clrUnits;

	protected int strokeWidth = 1;

	private double altitude = 0;

	PointF ptSpeed1 = new PointF();
	PointF ptSpeed2 = new PointF();
	private int clrSpeedHUD = 0xffffffff;

	/**
	 * Only the value of dashRadius at construction is used here; setSize recomputes it.
	 */
	float speedRingWidth = (dashRadius * 0.1f);

	private int mDistUnits = 0; // meters
	
	String strElevationUnits = "m";

	/**
	 * Multiplier applied to the stored altitude before display: 1.0 for meters, 3.281 for feet,
	 * set in onUpdatePreferences.
	 */
	private double altCoeff = 1.0; // meter

	/**
	 * Altitude that maps to a full 270-degree arc in drawAdvanced.
	 */
	private float maxScaleSpeed = 240.0f;

	protected int clrUI = 0xffffffff;

	private String strToolName = "ELEVATION";


	public AltimeterOverlay(Context context) {
		super(context);

		mContext = context;

		proVersion = Utils.isPro(mContext, "speedometerpro");

		ringPaint.setColor(0xffffffff);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2.0f * onePix);

		textPaint.setColor(0xff000000);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(48.0f);

      // Renders this view in software and keeps a drawing cache of it.
      ApiFeatures.getInstance().getOsAdapter().setViewLayerType(this, View.LAYER_TYPE_SOFTWARE);

		setDrawingCacheEnabled(true);
	}


	/**
	 * Stores the raw reading unconverted; the unit multiplier is applied at draw time, so a unit
	 * change shows on the next draw without a new reading.
	 */
	public void setAltitude(double altitude, boolean isJB) {
		mIsJB = isJB;
		
		this.altitude = altitude;
		intInvalidate();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		if (!drawBlocked) {
			super.onDraw(canvas);

			// Integer half of the smaller side, e.g. a 200x160 tool gives 80; with onePix 1,
			// intRadius is then 80 - 3 = 77.
			int size = Math.min(toolWidth / 2, toolHeight / 2);
			float intRadius = size - blackBorder * onePix / 2.0f;

			// Mode 1 shows an orange "ALTITUDE" title and mText wrapped to the circle's width (2 *
			// intRadius) instead of a number.
			if (mMode == 1) {
				float textSize = fontTextSize / 2f;
				int textY = cy + (int) (textSize / 2f);

				textPaint.setTextSize(fontTextSize);

				final int ALPHA = 255;
				drawSimpleTextLine(canvas, cx, (float) (fontTextSize * 1.5), "ALTITUDE", ALPHA, textPaint, Color.rgb(255, 152, 0));

				textPaint.setTextSize(fontTextSize);
				drawMultilineText(canvas, cx, textY, (int) (2f * intRadius), mText, textPaint);

				// Leaves textPaint at the altitude size for whatever draws with it next.
				textPaint.setTextSize(fontAltSize);
			} else {

				// When clrAlt equals 42, the readout is drawn with no notice check.
				if (clrAlt == 42) {
					drawAltitude(canvas, size);

				} else {
					float textSize = fontAltSize / 2.f;
					int textY = cy + (int) (textSize / 2f);

					if (clrAlt == 0) {
						speedPaint.setTextSize(textSize);
						canvas.drawText("Pro", cx, textY - textSize, speedPaint);
						canvas.drawText("version", cx, textY, speedPaint);
						canvas.drawText("only", cx, textY + textSize, speedPaint);
					} else {

						// Each frame drawn with warningCounter above zero uses up one count, so
						// the clrAlt/"days"/"left" lines show for that many frames before the
						// readout replaces them.
						if ((clrAlt > 0) && (warningCounter > 0)) {
							// draw warning and info about remaining days
							warningCounter--;

							speedPaint.setTextSize(textSize);
							canvas.drawText(Long.toString(clrAlt), cx, textY - textSize, speedPaint);
							canvas.drawText("days", cx, textY, speedPaint);
							canvas.drawText("left", cx, textY + textSize, speedPaint);
						} else {
							// draw altitude
							drawAltitude(canvas, size);
						}
					}
				}
			}
		}
	}


	private void drawAltitude(Canvas canvas, int radius) {
		float nTextSize = fontAltSize;

		// Converts and truncates toward zero, e.g. 100 m in feet gives 328.1, which is shown as
		// 328.
		int dispAltitude = (int) (altitude * altCoeff);

		// When dataRelable is false, "---" is drawn in place of a number.
		if (dataRelable) {
			speedPaint.setTextSize(nTextSize);
			canvas.drawText(String.valueOf(dispAltitude), cx, cy + nTextSize / 3, speedPaint);
		} else {
			speedPaint.setTextSize(nTextSize);
			canvas.drawText("---", cx, cy + nTextSize / 3, speedPaint);
		}

		textPaint.setColor(clrUnits);
		textPaint.setTextSize(fontUnitSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The unit label sits one text height above the bottom of the circle, and the title sits
		// 1.2 text heights below the top.
		canvas.drawText(strElevationUnits, cx, cy + radius - nTextSize, textPaint);

		// The title takes the numeral color, not the orange unit color set two lines up.
		textPaint.setColor(speedPaint.getColor());
		textPaint.setTextSize(fontTitleSize);
		canvas.drawText(strToolName, cx, cy - radius + nTextSize * 1.2f, textPaint);
	}

	// draws the value arc and a marker line at its end
	protected void drawAdvanced(Canvas canvas) {
		// The fraction of the scale is not clamped: e.g. 120 / 240 = 0.5 sweeps 135 degrees from
		// the 135-degree start. Values above maxScaleSpeed sweep past 270 degrees.
		float speedVal = (float) altitude / maxScaleSpeed;

		ringPaint.setColor(clrSpeedHUD);
		ringPaint.setStrokeWidth(speedRingWidth);

		float arcSize = 270;
		float arcStart = 135;

		float arcEnd = 9 + speedVal * arcSize;
		canvas.drawArc(rcValueCircle, arcStart, arcSize * speedVal, false, ringPaint);

		// calc marker point positions
		float RadInt = rcValueCircle.width() / 2.0f;
		// The marker runs from the outer edge of the stroked ring inward to 80% of the arc radius,
		// along the angle where the arc ends.
		float RadExt = RadInt + speedRingWidth / 2;

		float angle = arcStart + arcSize * speedVal;
		ptSpeed1.x = (float) (RadExt * Math.cos(Math.toRadians(angle))) + rcValueCircle.centerX();
		ptSpeed1.y = (float) (RadExt * Math.sin(Math.toRadians(angle))) + rcValueCircle.centerY();

		ptSpeed2.x = (float) ((0.8f * RadInt) * Math.cos(Math.toRadians(angle))) + rcValueCircle.centerX();
		ptSpeed2.y = (float) ((0.8f * RadInt) * Math.sin(Math.toRadians(angle))) + rcValueCircle.centerY();

		canvas.drawLine(ptSpeed1.x, ptSpeed1.y, ptSpeed2.x, ptSpeed2.y, ringPaint);
	}


	/**
	 * Update size of drawing area
	 * 
	 * @param newWidth
	 *            width of screen
	 * @param newHeight
	 *            height of screen
	 */
	@Override
	public void setSize(int newWidth, int newHeight) {
		super.setSize(newWidth, newHeight);
		// Recomputed from dashRadius as it stands after super.setSize, then colors and paints are
		// rebuilt for the new size.
		speedRingWidth = dashRadius * 0.1f;

		Resources r = getResources();
		initColors(r);
		initGraphics(r);
	}
	
	public void setPos(int newX, int newY) {
		cx = newX;
		cy = newY;
		int gap = (int) (2 * onePix);
		// Insets by 2 px on each side, e.g. cx = cy = 100, dashRadius 50 and onePix 1 give (52,
		// 52, 147, 147).
		rcValueCircle.set(cx - dashRadius + gap, cy - dashRadius + gap, cx + dashRadius - 1 - gap, cy + dashRadius - 1 - gap);
	}
		
	protected void initColors(Resources r) {
		clrCurrSpeed = 0xffffffff;

		clrUnits = Color.rgb(255, 152, 0); // UI color
	}


	protected void initGraphics(Resources r) {

		ringPaint.setColor(0xffffffff);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2.0f * onePix);

		// Typefaces are created once and reused on later resizes.
		if (mTextFace == null) {
			mTextFace = Typeface.create("sans", Typeface.BOLD);
		}
		textPaint.setTypeface(mTextFace);
		textPaint.setSubpixelText(true);
		textPaint.setColor(0xffffffff);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// All sizes follow the smaller tool side, e.g. 160 gives text 24, value 40, unit 19.2 and
		// title 16.32.
		fontTextSize = (Math.min(toolWidth, toolHeight) * 0.15f);
		fontAltSize = (Math.min(toolWidth, toolHeight) * 0.25f);
		textPaint.setTextSize(fontAltSize);
		
		fontUnitSize = (Math.min(toolWidth, toolHeight) * 0.12f);
		fontTitleSize = fontUnitSize * 0.85f;

		if (mSpeedFace == null) {
			mSpeedFace = Typeface.create("sans", Typeface.NORMAL);
		}
		speedPaint.setSubpixelText(true);
		speedPaint.setColor(0xffffffff);
		speedPaint.setTypeface(mSpeedFace);
		speedPaint.setTextSize(speedTextSize * onePix);
		speedPaint.setFakeBoldText(true);
		speedPaint.setStyle(Paint.Style.FILL);
		speedPaint.setTextAlign(Paint.Align.CENTER);
	}


	@Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();
		
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		Resources resources = this.getResources();

		if (pref != null) {
			// The key defaults to "1", so feet are used until the setting is stored. A non-numeric
			// string makes parseInt throw NumberFormatException.
			mDistUnits = Integer.parseInt( pref.getString("PREF_ELEVATION_UNITS", "1") );

			switch (mDistUnits) {
			case 1: // feet
				strElevationUnits = resources.getString(R.string.elevation_units_feet);
				altCoeff = 3.281;
				break;
			// Any value other than 1 falls back to meters.
			default: // meters
				strElevationUnits = resources.getString(R.string.elevation_units_meters);
				altCoeff = 1.0;
				break;
			}
		}
		
		// The title is refreshed even when no preferences are available, in which case the units
		// stay as they were.
		strToolName = resources.getString(R.string.mt_altimeter_title);
	}
}
