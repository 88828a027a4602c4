/*
 * Draws a round GPS status gauge: a black border ring, a colored scale drawn by a RadialShadow
 * renderer, an optional expanding pulse, a "GPS" label and a center number that is either the
 * satellite count or the speed scaled by the unit factor. Callers push readings through
 * updateState, which picks a target color and turns the pulse on or off. A single Handler-posted
 * Runnable then eases the current color toward the target in HSV space and advances the pulse,
 * repainting on every tick. reset, loadColors and updateLayout rebuild colors, unit strings and
 * text sizes from the profile preferences and the measured size, and onMeasure sizes the ring used
 * for touch hits and the hint text.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;

import java.util.concurrent.atomic.AtomicBoolean;

public class GpsStatusView extends ToolView {
	private static String TAG = "GPSView";

	private final float baseSize = 72.0f;
	private final int sizeSmall = 24;
	private final int sizeMedium = 12;
	private final int sizeLarge = 14;

	/**
	 * Delay between animation ticks, so the color easing and the pulse advance about 14 times a
	 * second.
	 */
	private static long animDelayMs = 70;
	private float bigTextSize = 24.0f;
	private float midTextSize = 12.0f;
	private float smallTextSize = 12.0f;

	private boolean speedometerPro = false;

	Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // border circle
	Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // number in the middle
	Paint unitsPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // units and hints
	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // label paint
	Paint pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Typeface typeface = null;
	Path scalePath = new Path();

	PathEffect dashEffect = new PathEffect();
	private int baseTextSize = 16;
	private float scaledTextSize = 22;
	/**
	 * Size in pixels at which the text sizes apply unscaled; updateLayout divides the smaller view
	 * side by it.
	 */
	private float referenceSize = 120;
	private float digitTextSize = 22;
	private float unitsTextSize = 12;

	protected int viewLeft = 0, viewTop = 0, viewRight = 0, viewBottom = 0;

	private int accuracy = 0;
	private int satellites = 0;

	private float pulseProgress = 0.0f;
	private long pulseDurationMs = 5000l; // milliseconds

	private long pulseStartMs = 0l;
	private boolean pinging = false;

	boolean grayscale = false;
	float density = 1.0f;
	float borderWidth = 7.0f;
	RadialShadow scaleRenderer = null;
	Path ringPath = new Path();

	int frame = 0;

	int greenColor = 0x0ff00ff00;
	int redColor = 0x0ffff0000;
	int grayColor = 0x0ff444444;
	int unitsColor = 0x0ffffffff;
	int digitColor = ToolColors.colorWhite;

	boolean pulseOnFix = true;
	boolean pulseOnTrack = true;
	boolean fixAvailable = true;
	boolean gpsEnabled = false;

	float speed = 0.0f;

	private int currentColor = 0;
	private int targetColor = 0;
	/**
	 * Hue, saturation and value of the color now shown and of the color being approached; the
	 * animator interpolates each component separately.
	 */
	float[] currentHsv = { 0.0f, 0.0f, 0.0f };
	float[] targetHsv = { 0.0f, 0.0f, 0.0f };

	/**
	 * Guards against more than one animator chain being posted at once; it is set by
	 * startAnimation and cleared when the chain stops.
	 */
	private AtomicBoolean animating = new AtomicBoolean(false);
	private Handler handler = new Handler();
	/**
	 * Each tick moves every HSV component half of the remaining distance toward the target, so a
	 * value going from 0 to 1 reads 0.5, 0.75, 0.875 and so on, and it reposts itself until the
	 * colors match and no pulse is running.
	 */
	private Runnable animator = new Runnable() {
		public void run() {
			boolean sameColor = sameColor(currentColor, targetColor);
			// While paused or suspended the chain ends even if work remains; setPause(false)
			// restarts it.
			if ((!sameColor || pinging == true) && !paused && !suspended) {

				float k = 0.5f;
				if (sameColor == false) {
					currentHsv[1] += k * (targetHsv[1] - currentHsv[1]);
					currentHsv[2] += k * (targetHsv[2] - currentHsv[2]);
					currentHsv[0] += k * (targetHsv[0] - currentHsv[0]);

					currentColor = Color.HSVToColor(currentHsv);
				}
				// Pulse progress is the elapsed fraction of pulseDurationMs: 2500 ms after the
				// start it is 0.5, and once past 1 it wraps to 0 and restarts the timer.
				if (pinging) {
					long tm = System.currentTimeMillis();
					pulseProgress = (float) (tm - pulseStartMs)
							/ (float) pulseDurationMs;
					if (pulseProgress > 1.0f) {
						pulseStartMs = tm;
						pulseProgress = 0.0f;
					}

				}

				if (sameColor == true && pinging == false) {
					handler.removeCallbacks(animator);
					animating.set(false);
				} else
					handler.postDelayed(animator, animDelayMs);
			} else {
				// Cleared under the same lock object so that a concurrent startAnimation sees the
				// flag drop only after the callbacks are removed.
				synchronized (animating) {
					handler.removeCallbacks(animator);
					animating.set(false);
				}
			}
			invalidate();
		}
	};

	private boolean paused = false;
	/**
	 * Touch-hit radius from the view center, set in onMeasure; it stays 0 until a measure pass
	 * with both sides above 10, so no tap counts before that.
	 */
	private int ringRadius = 0;
	private int distanceUnits = 0;
	private String accuracyUnits = "m";
	/**
	 * Multiplier applied to speed before it is shown: 3.281 for the feet units, 1.0 otherwise.
	 */
	private double accuracyFactor = 1.0;
	private boolean suspended = false;
	private boolean nightMode = false;
	/**
	 * Static, so a reset on any instance changes the dim factor for every GpsStatusView.
	 */
	private static float nightDimFactor = 1.0f;

	private String satsLabel = "sats";
	private String activateHint = "tap to activate GPS";

	Context context;

	/**
	 * ringPath starts as a small circle at the origin; onMeasure replaces it with one sized to the
	 * view.
	 */
	public GpsStatusView(Context context) {
		super(context);
		this.context = context;
		speedometerPro = AppUtils.isInProcess(this.context, "speedometerpro");
		ringPath.addCircle(0, 0, 10, Path.Direction.CW);
		ringPath.close();
	}

	@Override
	protected void drawFrame(Canvas canvas) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int px = w / 2;
		int py = h / 2;

		digitPaint.setColor(digitColor);

		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setColor(0x0ff000000);
		float halfWidth = borderWidth / 2.0f;
		// Inset by half the stroke so the whole border stroke stays inside the view bounds.
		canvas.drawCircle(px, py, Math.min(px, py) - halfWidth, borderPaint);

		fillPaint.setColor(0x0ffffffff);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setPathEffect(dashEffect);

		int inner = (int) (Math.min(w, h) / 2 - borderWidth);

		if (scaleRenderer != null)
			scaleRenderer.draw(canvas, px, py, currentColor);

		// Three concentric rings 3 px apart with falling alpha form the pulse; at progress 0.5 in
		// a view with inner radius 100 they sit at radii 50, 47 and 44.
		if ((pulseOnFix || pulseOnTrack) && pinging) {
			float radius = inner * pulseProgress;
			pulsePaint.setAlpha(255);
			canvas.drawCircle(px, py, radius, pulsePaint);
			pulsePaint.setAlpha(128);
			canvas.drawCircle(px, py, radius - 3.0f, pulsePaint);
			pulsePaint.setAlpha(64);
			canvas.drawCircle(px, py, radius - 6.0f, pulsePaint);
		}

		// draw header
		canvas.drawText("GPS", px, py - digitPaint.getTextSize() * 0.7f,
				labelPaint);

		// draw number
		String txt = String.valueOf((int) (speed * accuracyFactor));
		// With GPS off the word from R.string.gps_off is drawn in red with the activate hint along
		// the ring, and the digit color is restored afterwards because the paint is shared.
		if (!gpsEnabled) {
			int colorSave = digitPaint.getColor();
			digitPaint.setColor(0x0ffff0000);
			canvas.drawText(offText, px, py + digitPaint.getTextSize() / 2.0f,
					digitPaint);
			canvas.drawTextOnPath(activateHint, ringPath, 0, 0, unitsPaint);
			digitPaint.setColor(colorSave);
		} else {
			int unitsPos = (int) (py + digitPaint.getTextSize() / 2.0f);
			// When either pulse flag is set the center shows the satellite count in the label
			// color; otherwise it shows the truncated scaled speed, for example 10 times 3.281
			// gives 32.
			if (pulseOnFix || pulseOnTrack) {
				txt = String.valueOf(satellites);
				int c = digitPaint.getColor();
				digitPaint.setColor(labelPaint.getColor());
				canvas.drawText(txt, px, py + digitPaint.getTextSize() / 2.0f,
						digitPaint);
				digitPaint.setColor(c);
				canvas.drawText(satsLabel, px, unitsPos
						+ digitPaint.getTextSize() * 0.7f, unitsPaint);
			} else {
				canvas.drawText(txt, px, py + digitPaint.getTextSize() / 2.0f,
						digitPaint);
				// draw units
				canvas.drawText(accuracyUnits, px, unitsPos
						+ digitPaint.getTextSize() * 0.7f, unitsPaint);
			}
		}
	}

	@Override
	protected void drawStatic(Canvas canvas) {
		drawFrame(canvas);
		return;
	}

	private String offText = "off";

	protected void updateLayout(Resources r) {
		// The text sizes scale with the view: a 240 px wide view gives scale 2, so digits 44,
		// units 24 and label 32.
		scaledTextSize = baseTextSize * density;

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		float scale = Math.min(w, h) / referenceSize;

		borderPaint.setColor(0x0ffffffff);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2f);
		pulsePaint.setStyle(Paint.Style.STROKE);
		pulsePaint.setStrokeWidth(3f);

		if (typeface == null)
			typeface = Typeface.create("sans", Typeface.BOLD);

		digitPaint.setTypeface(typeface);
		digitPaint.setColor(0x0ffffffff);
		digitPaint.setStyle(Paint.Style.FILL);
		digitPaint.setTextAlign(Paint.Align.CENTER);

		digitPaint.setTextSize(digitTextSize * scale);

		unitsPaint.setStyle(Paint.Style.FILL);
		unitsPaint.setTextSize(unitsTextSize * scale);
		unitsPaint.setColor(unitsColor);
		unitsPaint.setTextAlign(Paint.Align.CENTER);

		labelPaint.setTypeface(typeface);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextSize(scale * baseTextSize);

		if (nightMode)
			labelPaint.setColor(AppUtils.darkenColor(0x0ff888888, nightDimFactor));
		else
			labelPaint.setColor(0x0ff888888);

		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextScaleX(0.85f);

		int px = w / 2;
		int py = h / 2;

		// Rewound rather than reallocated, so repeated layouts replace the circle instead of
		// stacking copies.
		scalePath.rewind();
		int outer = Math.min(px, py);
		scalePath.addCircle(px, py, outer * 0.90f, Path.Direction.CW);
		scalePath.close();

		// The 8 by 8 tick square is stamped every 12 px along a path by the dash effect.
		Path tsPath = createTickPath();
		dashEffect = new PathDashPathEffect(tsPath, 12, 0,
				PathDashPathEffect.Style.TRANSLATE);

		offText = r.getString(R.string.gps_off);
		activateHint =r.getString(R.string.gps_activate);
		satsLabel = r.getString(R.string.gps_sats);
	}

	private static Path createTickPath() {
		final Path path = new Path();
		path.moveTo(0, -4.0f);
		path.lineTo(8.0f, -4.0f);
		path.lineTo(8.0f, 4.0f);
		path.lineTo(0.0f, 4.0f);
		return path;
	}

	/**
	 * Order matters: base colors, then the preference override, then night darkening, then
	 * grayscale conversion, so grayscale always works on the already dimmed values.
	 */
	protected void loadColors(Resources r) {
		unitsColor = r.getColor(R.color.unit_color);
		greenColor = 0x0ff00ff00;
		redColor = 0x0ffff0000;
		grayColor = 0x0ff444444;

		SharedPreferences sp = ProfileManager.getCurrentPrefs(context);
		if (sp != null)
			unitsColor = sp.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);

		if (nightMode) {
			unitsColor = AppUtils.darkenColor(unitsColor, nightDimFactor);
			greenColor = AppUtils.darkenColor(greenColor, nightDimFactor);
			redColor = AppUtils.darkenColor(redColor, nightDimFactor);
			grayColor = AppUtils.darkenColor(grayColor, nightDimFactor);
			pulsePaint.setColor(AppUtils.darkenColor(0x0ff444444, nightDimFactor));
		} else
			pulsePaint.setColor(0x0ff444444);

		// In grayscale the red state color becomes 0, a fully transparent value.
		if (grayscale) {
			greenColor = AppUtils.toGrayscale(greenColor);
			redColor = 0;
			grayColor = AppUtils.toGrayscale(grayColor);
			unitsColor = AppUtils.toGrayscale(unitsColor);
			digitColor = AppUtils.toGrayscale(digitColor);
		}

		unitsPaint.setColor(unitsColor);
	}

	/**
	 * Stores the bounds and rebuilds the scale renderer, the colors and the
	 * layout.
	 */
	public boolean setBounds(int left, int top, int right, int bottom) {
		// Must run before drawing: it creates the scale renderer and fills the paints that
		// drawFrame relies on.
		viewLeft = left;
		viewTop = top;
		viewRight = right;
		viewBottom = bottom;

		Resources r = getResources();
		density = AppUtils.identity(r
				.getDimension(R.dimen.one_pixel_real));
		createScaleRenderer();

		loadColors(r);
		updateLayout(r);
		viewMode = 1;

		return true;
	}

	private void createScaleRenderer() {
		scaleRenderer = new RadialShadow(
				(int) (Math.min(viewLeft, viewTop) / 2 - borderWidth),
				(int) (Math.min(viewLeft, viewTop) * 0.15), false,
				Bitmap.Config.ARGB_8888, speedometerPro);
	}

	@Override
	protected void onLongPress() {

	}

	/**
	 * A tap inside the ring opens the location settings when GPS is off,
	 * otherwise the tool menu.
	 */
	@Override
	protected boolean handleTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float mx = event.getX();
			float my = event.getY();

			// Shifts the touch point to the view center so its distance can be compared with
			// ringRadius; in a 200 px square with border 7, ringRadius is 95 and a tap at (150,
			// 100) is 50 away and counts as inside.
			mx -= (getMeasuredWidth() / 2);
			my -= (getMeasuredHeight() / 2);

			float dist = (float) Math.sqrt(mx * mx + my * my);
			if (dist < ringRadius) {
				if (!gpsEnabled) {
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					context.startActivity(intent);
				} else
					confirmToolMenu(mx, my);
				return true;
			}
		}

		return false;
	}

	/**
	 * Ignored entirely while suspended, so readings that arrive then are dropped rather than
	 * queued.
	 */
	public void updateState(boolean enabled, boolean pOnFix, boolean pOnTrack,
			boolean ValidFix, float spd, int sats, int accuracy) {
		if (!suspended) {
			gpsEnabled = enabled;
			pulseOnFix = pOnFix;
			pulseOnTrack = pOnTrack;
			fixAvailable = ValidFix;

			this.accuracy = accuracy;
			this.satellites = sats;
			speed = spd;

			// With GPS on and either a fix or pulseOnFix, the scale turns gray or red, depending
			// on pulseOnTrack, and pulses; with GPS on otherwise it turns green and stops pulsing;
			// with GPS off it goes dark gray and the pulse state is left as it was.
			int nextColor = greenColor;

			if (gpsEnabled) {
				if (pulseOnFix || fixAvailable) {
					nextColor = pulseOnTrack ? grayColor : redColor;
					setPing(true);
				} else
					setPing(false);
			} else
				nextColor = Color.rgb(50, 50, 50);

			if (!sameColor(currentColor, nextColor))
				setScaleColor(nextColor);

			invalidate();
		}
	}

	/**
	 * Only a change from off to on resets the pulse timer and starts the animator; switching off
	 * just clears the flag and the animator ends itself on its next tick once colors match.
	 */
	private void setPing(boolean ping) {

		if (pinging != ping) {
			if (pinging == false) {
				pinging = ping;
				pulseProgress = 0.0f;
				pulseStartMs = System.currentTimeMillis();
				startAnimation();
			}

		}
		pinging = ping;
	}

	private void setScaleColor(final int nextColor) {
		targetColor = nextColor;
		Color.colorToHSV(targetColor, targetHsv);
		startAnimation();
	}

	/**
	 * getAndSet lets only the first caller post; later calls while a chain is running return at
	 * once.
	 */
	private synchronized void startAnimation() {
		if (!animating.getAndSet(true)) {
			handler.removeCallbacks(animator);
			handler.postDelayed(animator, 0);
		}
	}

	@Override
	public void setPause(boolean pause) {
		paused = pause;
		if (!pause)
			startAnimation();
	}

	/**
	 * Compares only the red, green and blue channels, so colors that differ only in alpha count as
	 * equal.
	 */
	private boolean sameColor(int color1, int color2) {
		final int b1 = Color.red(color1);
		final int b2 = Color.red(color2);
		if (b1 != b2)
			return false;
		final int g1 = Color.green(color1);
		final int g2 = Color.green(color2);
		if (g1 != g2)
			return false;
		final int r1 = Color.blue(color1);
		final int r2 = Color.blue(color2);
		if (r1 != r2)
			return false;
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Tiny or unspecified sizes are skipped so the ring and layout are not built from a
		// degenerate measure.
		if (w > 10 && h > 10) {
			ringRadius = (int) (Math.min(w, h) / 2 - borderWidth) + 2;
			// After refresh() has released scaleRenderer there is nothing to reconfigure.
			if (scaleRenderer != null && scaleRenderer.radius != ringRadius)
				scaleRenderer.configure(ringRadius,
						(int) (Math.min(w, h) * 0.1), false);
			// The circle is rotated a quarter turn about the origin and shifted right by the
			// width; in a square view this keeps the same center while moving where drawTextOnPath
			// starts along the ring.
			ringPath.rewind();
			int px = w / 2;
			int py = h / 2;
			ringPath.addCircle(px, py, Math.min(px, py) - 10.0f * density,
					Path.Direction.CW);
			ringPath.close();

			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			matrix.postTranslate(w, 0);
			ringPath.transform(matrix);

			Resources r = getResources();
			float scale = ringRadius / 72.0f * 1.5f;
			loadColors(r);
			updateLayout(r);
		}
	}

	@Override
	public void reset() {
		super.reset();

		boolean needLayout = false;
		boolean oldNightMode = nightMode;
		// Night mode comes from the active profile, while the colors and units come from the
		// current profile.
		SharedPreferences nsp = ProfileManager.getActivePrefs(context);
		if (nsp != null)
			nightMode = nsp.getBoolean("PREF_NIGHT_MODE", false);

		SharedPreferences sp = ProfileManager.getCurrentPrefs(context);
		if (sp != null) {
			digitColor = sp.getInt("PREF_UI_DIGIT_COLOR", ToolColors.colorWhite);

			nightDimFactor = sp.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			if (nightMode)
				digitColor = AppUtils.darkenColor(digitColor, nightDimFactor);
			grayscale = sp.getBoolean("PREF_GRAYSCALE", false);
			Resources r = getResources();
			loadColors(r);

			int lastUnits = distanceUnits;
			// A stored value that is not numeric makes Integer.parseInt throw; values 1 and 2
			// select feet, every other value meters.
			distanceUnits = Integer.parseInt(sp.getString("PREF_DISTANCE_UNITS",
					"1"));
			switch (distanceUnits) {
			case 1:
			case 2:
				accuracyUnits = getResources().getString(
						R.string.accuracy_units_feet);
				accuracyFactor = 3.281;
				break;

			default:
				accuracyUnits = getResources().getString(
						R.string.accuracy_units_meters);
				accuracyFactor = 1.0f;
				break;
			}

			// Text layout is rebuilt only when the units or the night mode changed; colors are
			// reloaded on every reset.
			if (lastUnits != distanceUnits || oldNightMode != nightMode)
				needLayout = true;

			if (needLayout)
				updateLayout(getResources());
		}
	}

	/**
	 * Passing true suspends the view: the pulse stops, updateState ignores input and the animator
	 * winds down.
	 */
	@Override
	public void setActive(boolean act) {
		suspended = act;
		if (suspended)
			setPing(false);
	}

	@Override
	public void refresh() {
		// release the scale renderer and its bitmap
		if (scaleRenderer != null)
			scaleRenderer.recycle();
		// drawFrame and onMeasure skip a null renderer; only setBounds creates a new one.
		scaleRenderer = null;
	}

	/**
	 * reset rereads PREF_NIGHT_MODE, so when the active profile exists its stored value replaces
	 * the one passed here.
	 */
	@Override
	public void setNightMode(boolean night) {
		nightMode = night;
		reset();
	}

	@Override
	public void setBorderWidth(float w) {
		borderWidth = w;
	}
}
