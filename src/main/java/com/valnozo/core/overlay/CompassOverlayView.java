/*
 * Draws a compass on top of the base ring: a red triangular needle, the nearest of sixteen compass
 * points and the heading in degrees. setHeading stores the target azimuth and either sets the
 * needle to it at once or starts a Handler task that moves currentAngle toward targetAngle every
 * 50 ms, redrawing after each step. setSize, reached from onMeasure, recomputes text sizes and the
 * needle path from the view size, so drawing relies on a size having been set. onDraw picks
 * between service text in mode 1, a notice when trialState is 0, or the needle and heading text.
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
import android.os.Handler;

import com.valnozo.core.sensors.BatteryMonitor;
import com.valnozo.util.AppUtils;
import com.valnozo.util.compat.ActivityTransitions;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompassOverlayView extends BaseOverlayView {

	/**
	 * Delay between animation frames, about 20 frames per second.
	 */
	private static long frameDelayMs = 50;

	Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint needleOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Typeface typeface = null, labelTypeface = null;

	protected float largeTextSize = 23f, smallTextSize = 15f, tickTextSize = 23;
	int labelTextSize = 23;

	protected int displayStyle = 1;

	/**
	 * targetAngle is the latest heading in degrees; currentAngle is where the needle is drawn and
	 * trails it while animating.
	 */
	private int targetAngle = 0;
	private int currentAngle = 0;
	/**
	 * True while a chain of animation frames is posted, so only one chain runs at a time.
	 */
	private AtomicBoolean animating = new AtomicBoolean(false);

	private Handler handler = new Handler();
	private Runnable animationTask = new Runnable() {

		@Override
		public void run() {
			// When the needle has arrived or the view is paused, the loop stops and the needle
			// jumps to the target, so a paused view still shows the final heading.
			if (currentAngle == targetAngle || paused) {
				synchronized (animating) {

					handler.removeCallbacks(this);
					currentAngle = targetAngle;
					animating.set(false);
				}

			} else {

				float dist = targetAngle - currentAngle;

				// turn the needle along the shorter arc
				int dir = 1;
				// Picks the shorter way round. Target 10, current 350: dist is -340, neither test
				// sets -1, so the needle moves forward through 0. Target 350, current 10: dist is
				// 340, so dir is -1.
				if (targetAngle > currentAngle && dist > 180) {
					dir = -1;
				} else if (targetAngle < currentAngle
						&& Math.abs(dist) < 180) {
					dir = -1;
				}

				// Converts to the unsigned short-arc length; both examples above give 20, so the
				// step is 4.
				if (Math.abs(dist) > 180) {
					dist = 360 - Math.abs(dist);
				} else {
					dist = Math.abs(dist);
				}

				// Each frame covers a fifth of the remaining arc, so the motion eases out. A step
				// is never under one degree, so the int cast below always moves the needle.
				float step = (dist > 3) ? Math.max(dist / 5f, 1f) : 1f;

				currentAngle = (int) (dir * step + currentAngle);
				// Keeps the angle in 0..359, e.g. 358 + 4 gives 362, wrapped to 2.
				if (currentAngle >= 360)
					currentAngle -= 360;
				if (currentAngle < 0)
					currentAngle += 360;

				// Within one degree the needle snaps to the target. This also ends the loop.
				if (Math.abs(targetAngle - currentAngle) > 1) {
					handler.postDelayed(this, frameDelayMs);

				} else {
					currentAngle = targetAngle;
					handler.removeCallbacks(this);
					animating.set(false);
				}
			}

			// With notifyParent set, the parent, which must be a DraggableOverlayView, also
			// redraws after every frame.
			if (notifyParent) {

				((DraggableOverlayView) getParent()).forceRedraw();
				invalidate();
			} else
				invalidate();
		}
	};

	protected int defaultAlpha = 128;
	protected int defaultColor = Color.BLACK;
	protected int highlightColor = Color.WHITE;

	protected float needleWidth = 3f;

	private String degreeSign = "\u00B0";

	/**
	 * One name per 22.5 degree sector, clockwise from north at index 0.
	 */
	protected String[] compassPoints = { "N", "NNE", "NE", "ENE", 
											"E", "ESE", "SE", "SSE", 
											"S", "SSW", "SW", "WSW", 
											"W", "WNW", "NW", "NNW" };

	Matrix rotationMatrix = new Matrix();
	Path needlePath = new Path();
	Path transformedPath = new Path();
	/**
	 * The needle is built once in local coordinates pointing along +y; each frame copies it
	 * rotated into transformedPath, so needlePath is never changed while drawing.
	 */
	protected float[] needlePoints = new float[6];

	public CompassOverlayView(Context context) {
		super(context);

		this.context = context;

		// Must be set before loadPreferences runs, which gives a licensed view full access
		// (trialState 42).
		licensed = AppUtils.isInProcess(this.context, "speedometerpro");

		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(48.0f);
		ActivityTransitions.getInstance().getAdapter().setLayerType(this, 1);
		setDrawingCacheEnabled(true);
	}

	/**
	 * The updateLayout flag stays in notifyParent and also affects later refreshes. The needle
	 * animates only when the battery charge state is 2 or 5 or the level is at least 85; otherwise
	 * it is placed at once.
	 */
	public void setHeading(int azimuth, boolean updateLayout) {
		notifyParent = updateLayout;
		targetAngle = azimuth;
		// animate the needle only in these battery states
		if (BatteryMonitor.chargeState == 2
				|| BatteryMonitor.chargeState == 5
				|| BatteryMonitor.batteryLevel >= 85) {
			startAnimation();
		} else {
			currentAngle = azimuth;
		}
		refresh();
	}

	private synchronized void startAnimation() {
		// A second call while animating only changes targetAngle, which the running chain picks up
		// on its next frame.
		if (!animating.getAndSet(true)) {
			handler.removeCallbacks(animationTask);
			handler.postDelayed(animationTask, 0);
		}
	}

	@Override
	public void setSize(int width, int height) {
		// The base class sets center, radius and dialRect first; initPaints then reads width and
		// height.
		super.setSize(width, height);

		Resources resources = getResources();
		onResourcesLoaded(resources);
		initPaints(resources);
	}

	@Override
	public void updateLayout(int dialX, int dialY) {
		// Moves the dial without changing its radius, recomputing dialRect with the same margin as
		// BaseOverlayView.setSize.
		centerX = dialX;
		centerY = dialY;
		int margin = (int)(2f * density);
		dialRect.set(centerX - radius + margin, centerY - radius + margin, centerX + radius - 1 - margin, centerY + radius - 1 - margin);
	}

	protected void onResourcesLoaded(Resources resources) {
		// nothing needs to be done here, but subclasses may
		// override it
	}

	protected void initPaints(Resources resources) {
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2f * density);

		if (typeface == null) {
			typeface = Typeface.create("sans", Typeface.BOLD);
		}
		textPaint.setTypeface(typeface);
		textPaint.setSubpixelText(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Sizes follow the shorter side: a 200x300 view gives small 30, large 46 and tick 10.
		smallTextSize = Math.min(width, height) * 0.15f;
		largeTextSize = Math.min(width, height) * 0.23f;
		textPaint.setTextSize(largeTextSize);
		tickTextSize = Math.min(width, height) * 0.05f;

		if (labelTypeface == null) {
			labelTypeface = Typeface.create("sans", Typeface.NORMAL);
		}
		labelPaint.setSubpixelText(true);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTypeface(labelTypeface);
		labelPaint.setTextSize(labelTextSize * density);
		labelPaint.setTextSkewX(-0.1f);
		labelPaint.setFakeBoldText(true);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextAlign(Paint.Align.CENTER);

		needleOutlinePaint.setColor(Color.argb(255, 250, 250, 250));
		needleOutlinePaint.setStrokeWidth(3 * density);
		needleOutlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		needlePaint.setColor(Color.argb(255, 200, 0, 0));
		needlePaint.setStyle(Paint.Style.FILL);

		// For a 200x300 view, density 1, ringWidth 6: rad is 97 and needleWidth 4.85, giving base
		// corners (-4.85, 67.9) and (4.85, 67.9) and the tip (0, 87.3), from 0.7 to 0.9 of rad
		// from the center.
		float rad = Math.min(width / 2, height / 2) - ringWidth * density
				/ 2.0f;
		needleWidth = rad * 0.05f;
		needlePoints[0] = -needleWidth * density;
		needlePoints[1] = rad - rad * 0.3f;
		needlePoints[2] = 0;
		needlePoints[3] = rad - rad * 0.1f;
		needlePoints[4] = needleWidth * density;
		needlePoints[5] = rad - rad * 0.3f;

		needlePath.reset();
		needlePath.moveTo(needlePoints[0], needlePoints[1]);
		needlePath.lineTo(needlePoints[2], needlePoints[3]);
		needlePath.lineTo(needlePoints[4], needlePoints[5]);
		needlePath.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (hidden)
			return;

		super.onDraw(canvas);

		int outerRadius = Math.min(width / 2, height / 2);
		float rad = outerRadius - ringWidth * density / 2.0f;

		// The header sits near the top; the message is fitted to the dial diameter, and the text
		// size is restored because textPaint is shared.
		if (mode == 1) {

			// draw service text
			int shift = (int) (smallTextSize / 2.0f / 2.0f);
			int endY = centerY + shift;

			textPaint.setTextSize(smallTextSize);
			drawShadowedText(canvas, centerX,
					(float) (smallTextSize * 1.5), "COMPASS", 255, textPaint,
					Color.rgb(255, 152, 0));

			textPaint.setTextSize(smallTextSize);
			drawFittedText(canvas, centerX, endY, (int) (rad * 2.0f), text, textPaint);
			textPaint.setTextSize(largeTextSize);

		} else {

			// 42 marks full access
			if (trialState == 42L) {
				drawHeadingText(canvas, outerRadius);

			} else {

				float trialTextSize = largeTextSize / 2.0f;
				// Centers the three notice lines at y - size, y and y + size.
				float y = (int) (trialTextSize / 2.0f) + centerY;

				// Only 0 shows the notice; any other value below 42, such as days left, still
				// shows the heading.
				if (trialState == 0) {
					// trial period expired
					labelPaint.setTextSize(trialTextSize);
					canvas.drawText("Pro", centerX, y - trialTextSize, labelPaint);
					canvas.drawText("version", centerX, y, labelPaint);
					canvas.drawText("only", centerX, y + trialTextSize, labelPaint);
				} else {
					drawHeadingText(canvas, outerRadius);
				}
			}
		}
	}

	private void drawHeadingText(Canvas canvas, int radius) {

		// draw needle
		drawNeedle(canvas);

		float textSize = largeTextSize;
		if (reliable) {
			// The 11.25 offset centers each sector on its point: 350 gives 361.25, reset to 0, so
			// N; 100 gives 111.25 / 22.5 = 4, so E. It reads targetAngle, so the text shows the
			// final heading while the needle is still turning.
			float correctAngle = targetAngle + 11.25f;
			if (correctAngle >= 360)
				correctAngle = 0.0f;

			int pointIndex = (int)( correctAngle / 22.5f); // 16 compass points
			String point = compassPoints[pointIndex];			

			int color = labelPaint.getColor();
			labelPaint.setColor(Color.rgb(255, 152, 0));
			labelPaint.setTextSize(0.8f * textSize);
			canvas.drawText(point, centerX, centerY - textSize * 0.3f, labelPaint);
			
			labelPaint.setColor(color);
			labelPaint.setTextSize(textSize);
			canvas.drawText(String.valueOf(targetAngle) + degreeSign, centerX - textSize * 0.06f, centerY + textSize * 0.7f, labelPaint);

		} else {
			labelPaint.setTextSize(textSize);

			canvas.drawText("---", centerX, centerY + textSize * 0.3f, labelPaint);
		}

	}

	private void drawNeedle(Canvas canvas) {
		rotationMatrix.reset();
		// The path points along +y, which is down on screen; adding 180 makes heading 0 point up,
		// then the result moves to the center.
		rotationMatrix.setRotate(currentAngle + 180);
		rotationMatrix.postTranslate(centerX, centerY);

		needlePath.transform(rotationMatrix, transformedPath);
		// The outline is drawn with a 3-pixel stroke first, then the fill on top, leaving a light
		// border.
		canvas.drawPath(transformedPath, needleOutlinePaint);
		canvas.drawPath(transformedPath, needlePaint);
	}
}
