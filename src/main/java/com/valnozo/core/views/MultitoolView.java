/*
 * Draws a circular gauge with a black border and a shaded dial, and inside it one of several
 * screens picked by the mode field: speed averages, level, altitude, acceleration, or a race
 * screen with 0-60, 0-100 and quarter-mile times. Callers push readings through the setters, which
 * store values and repaint when their screen is shown, and drawFrame renders whatever is stored.
 * reset loads colors, units and the saved mode from profile preferences, while setDimensions and
 * onMeasure size the dial and text. Two Handler-posted Runnables drive repaints: a one-minute race
 * timer, and a fader that eases the ring color toward a target. Short taps inside the dial cycle
 * the mode, and each change is saved to preferences.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.valnozo.core.weather.WeatherUtils;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToastHelper;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultitoolView extends ToolView {

    private static String TAG = "MultitoolView";
    /**
     * Static, so one value is shared by every instance; reset overwrites it from
     * PREF_NIGHT_COLOR_DIM (default 0.4).
     */
    private static float nightDim = 1;            // dimming factor applied to colors in night mode
    /**
     * timerTick reposts itself at this interval while the minute runs, giving about nine repaints
     * a second.
     */
    private static long frameDelayMillis = 110;   // Update timer in this interval expressed in ms
    float onePixel = 1;
    float borderWidth = 7;
    boolean grayscale = false;
    int greenColor = Color.GREEN;
    int redColor = Color.RED;
    int grayColor = Color.GRAY;
    int unitsColor = Color.WHITE;
    int baseUiColor = ToolColors.colorBlue;
    int ringColor = ToolColors.colorBlue;
    int activeColor = Color.GREEN;
    protected int viewWidth = 0;
    protected int viewHeight = 0;
    /**
     * onMeasure scales every text size by touchRadius / referenceRadius * 1.5; a radius of 176
     * gives a factor of 3, so the big text becomes 72.
     */
    private float referenceRadius = 88f;
    /**
     * Base sizes before scaling; the matching *TextSize fields hold the scaled results.
     */
    private int bigTextUnits = 24;
    private int mediumTextUnits = 12;
    private int smallTextUnits = 12;
    private int timerTextUnits = 14;
    private float bigTextSize = 24;
    private float mediumTextSize = 12;
    private float smallTextSize = 12;
    private float timerTextSize = 12;
    private double elevationFactor = 1.0;
    /**
     * Derived in setupPaints from the big paint's ascent; drawLapTime uses it to drop the
     * hundredths to a lower baseline than the seconds.
     */
    private float ascentOffset = 0;
    private Paint.FontMetrics fontMetrics = null;
    Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint bigTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mediumTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Created in setDimensions, resized in onMeasure, and recycled and nulled by refresh;
     * drawFrame dereferences it directly, so setDimensions has to run before a frame is drawn.
     */
    RadialShadow dial = null;
    private String averageSpeedTitle = "AVERAGE SPEED";
    private String levelTitle = "LEVEL";
    private String altitudeTitle = "ALTITUDE";
    private String accelerationTitle = "ACCELERATION";
    private String racingTitle = "RACE";
    private String movingLabel = "moving";
    private String overallLabel = "overall";
    private String accelUnits = "m/ss";
    private String elevationUnits = "m";
    String speedUnits = "km/h";
    private ToastHelper modeTitle = null;
    private boolean proVersion = false;
    private int digitColor = ToolColors.colorWhite;
    private int dimDigitColor = ToolColors.colorWhite;
    private boolean extendedMode = false;
    private long touchDownTime = 0;
    private float touchDistance = 0;
    private float accel = 0;
    private int touchRadius = 0;
    /**
     * Multiplies incoming speeds, which are in m/s: 3.6 gives km/h, 2.236936 mph and 1.943844
     * knots, all set in reset.
     */
    private double speedFactor = 3.6;
    private float currentSpeed = 0;
    private float overallSpeed = 0;
    private float movingSpeed = 0;
    private String currentSpeedText = "0.0";
    private String overallSpeedText = "0.0";
    private String movingSpeedText = "0.0";
    /**
     * 0 speed, 1 level, 2 altitude, 3 acceleration, 4 race, as dispatched in drawFrame.
     */
    private int mode = 0;
    private int modeSnapshot = 0;
    private float altitude = 0;
    private Typeface typeface = null;
    private int speedUnitsIndex = 0;
    private int elevationUnitsIndex = 0;
    public boolean ready = false;
    /**
     * Lap times are in milliseconds; zero means none was recorded, so setLapTimes derives the
     * valid flags from nonzero values.
     */
    private long zeroSixtyTime = 0;
    private long zeroHundredTime = 0;
    private long quarterMileTime = 0;
    private boolean zeroSixtyValid = false;
    private boolean zeroHundredValid = false;
    private boolean quarterMileValid = false;
    /**
     * Only changed by setLapTimes while the race screen is shown; it decides whether the ring
     * fades toward activeColor or back to baseUiColor.
     */
    private boolean alertActive = false;
    private long timerStart = 0;
    private long timerElapsed = 0;
    private boolean timerRunning = false;
    /**
     * Lets startTimer refuse a second start while a minute is still running; timerTick and
     * stopTimer clear it.
     */
    private AtomicBoolean timerActive = new AtomicBoolean(false);
    private Handler handler = new Handler();
    /**
     * Elapsed time is recomputed from the wall clock on each tick rather than accumulated, so a
     * late tick does not drift the shown time.
     */
    private Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();

            MultitoolView.this.timerElapsed = now - MultitoolView.this.timerStart;

            // Under a minute the tick reschedules itself; at 60000 ms it stops and clears the
            // flags so startTimer can run again.
            if (MultitoolView.this.timerElapsed < 60000) {
                MultitoolView.this.handler.postDelayed(this, MultitoolView.frameDelayMillis);
            }
            else {
                // one minute timer finished
                synchronized (timerActive) {
                    MultitoolView.this.handler.removeCallbacks(this);
                    MultitoolView.this.timerActive.set(false);
                    MultitoolView.this.timerRunning = false;
                }
            }
            // does not have to be synchronized - just repaint
            MultitoolView.this.invalidate();
        }
    };
    ColorFader colorAnimator = new ColorFader();
    private boolean nightMode = false;
    Context context6;

    public MultitoolView(Context context) {
        super(context);
        context6 = context;
        modeTitle = new ToastHelper(context6, this);
        // Passed to RadialShadow when the dial is built in setDimensions.
        proVersion = AppUtils.isInProcess(context6, "speedometerpro");
    }

    /**
     * Re-applies typeface, color, alignment and size to the paints; fontMetrics is allocated once
     * and refilled on each later call.
     */
    protected void setupPaints(Resources rr) {

        onePixel = AppUtils.identity(rr.getDimension(R.dimen.one_pixel_real));

        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);

        if (typeface == null) {
            typeface = Typeface.create("sans", Typeface.BOLD);
        }
        bigTextPaint.setTypeface(typeface);
        bigTextPaint.setColor(Color.WHITE);
        bigTextPaint.setStyle(Paint.Style.FILL);
        bigTextPaint.setTextAlign(Paint.Align.CENTER);
        if(fontMetrics == null)
            fontMetrics = bigTextPaint.getFontMetrics();

        if (fontMetrics != null) {
            bigTextPaint.getFontMetrics(fontMetrics);
            // With an ascent of -20 and onePixel of 2 this gives 20 - 4 = 16.
            ascentOffset = (-fontMetrics.ascent) - onePixel*2;
        }


        mediumTextPaint.setStyle(Paint.Style.FILL);
        mediumTextPaint.setTextAlign(Paint.Align.CENTER);
        smallTextPaint.setTypeface(typeface);
        smallTextPaint.setStyle(Paint.Style.FILL);
        if (nightMode)
            smallTextPaint.setColor(AppUtils.darkenColor(Color.GRAY, nightDim));
        else
            smallTextPaint.setColor(Color.GRAY);
        smallTextPaint.setTextAlign(Paint.Align.CENTER);
        smallTextPaint.setTextScaleX(0.85f);

        // onMeasure calls this before recomputing the sizes, then applies the new sizes itself.
        bigTextPaint.setTextSize(bigTextSize);
        mediumTextPaint.setTextSize(mediumTextSize);
        smallTextPaint.setTextSize(smallTextSize);
    }

    /**
     * Units color is resolved in order: resource color, then the profile's PREF_UNITS_COLOR
     * (default orange) when preferences exist, then night dimming, then grayscale.
     */
    protected void loadLabels(Resources rr) {
        averageSpeedTitle = rr.getString(R.string.mt_aver_speed_title);
        levelTitle = rr.getString(R.string.mt_level_title);
        altitudeTitle = rr.getString(R.string.mt_altimeter_title);
        accelerationTitle = rr.getString(R.string.mt_accel_title);
        racingTitle = rr.getString(R.string.mt_racing_title);
        movingLabel = rr.getString(R.string.mt_aver_speed_moving);
        overallLabel = rr.getString(R.string.mt_aver_speed_overall);
        accelUnits = rr.getString(R.string.accel_units_ms);
        unitsColor = rr.getColor(R.color.unit_color);
        SharedPreferences prefs = ProfileManager.getCurrentPrefs(context6);
        if(prefs != null)
            unitsColor = prefs.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);
        if(nightMode)
            unitsColor = AppUtils.darkenColor(unitsColor, nightDim);
        if(grayscale)
            unitsColor = AppUtils.toGrayscale(unitsColor);
    }

    /**
     * Centers on the measured size; a border circle of radius min(cx, cy) - borderWidth / 2 keeps
     * the whole stroke inside the view, e.g. a 400x300 view with border 7 gives 150 - 3.5 = 146.5.
     */
    @Override
    protected void drawFrame(Canvas canvas) {
        int dialCx, dialCy;

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        dialCx = width / 2;
        dialCy = height / 2;

        strokePaint.setStrokeWidth(borderWidth);
        strokePaint.setColor(Color.BLACK);
        // draw border
        canvas.drawCircle(dialCx, dialCy, (Math.min(dialCx, dialCy) - borderWidth / 2), strokePaint);

        // On the race screen a valid negative 0-60 or 0-100 time turns the ring red; otherwise
        // ringColor is used, which ColorFader animates.
        int myColor = ringColor;
        if(mode == 4) {
            if(zeroSixtyValid && zeroSixtyTime < 0)
                myColor = 0xFFFF0000;
            if(zeroHundredValid && zeroHundredTime < 0)
                myColor = 0xFFFF0000;
        }

        dial.draw(canvas, dialCx, dialCy, myColor);

        // Any other mode value draws only the border and dial.
        switch (mode) {
            case 0:
                drawSpeedMode(canvas, dialCx, dialCy);
                break;
            case 1:
                drawLevelMode(canvas, dialCx, dialCy);
                break;
            case 2:
                drawAltitudeMode(canvas, dialCx, dialCy);
                break;
            case 3:
                drawAccelMode(canvas, dialCx, dialCy);
                break;
            case 4:
                drawLapMode(canvas, dialCx, dialCy);
                break;
            default:
                break;
        }
    }


    @Override
    protected void drawStatic(Canvas canvas) {
        drawFrame(canvas);
    }

    // stores the view size and rebuilds the dial, labels and paints
    public boolean setDimensions(int w, int h, int smallWidth, int smallHeight) {
        viewWidth = w;
        viewHeight = h;

        Resources rr = getResources();

        onePixel = AppUtils.identity(rr.getDimension(R.dimen.one_pixel_real));

        dial = new RadialShadow((int) (Math.min(viewWidth, viewHeight) / 2 - borderWidth), (int) (Math.min(viewWidth, viewHeight) * 0.15), true, Bitmap.Config.ARGB_8888, proVersion);

        loadLabels(rr);
        setupPaints(rr);

        viewMode = 1;

        return true;
    }

    public void setExtedndedMode(boolean val) {
        extendedMode = val;
    }

    /**
     * Haptic feedback only happens on the race screen, but action 1 is dispatched in every mode.
     */
    @Override
    protected void onLongPress() {
        if (mode == 4) {
            if (hapticEnabled) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
            invalidate();
        }

        dispatchAction(1, 0, 0, 0);
    }

    @Override
    protected boolean handleTouch(MotionEvent e) {
        boolean done = true;

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Distance from the center is scaled by 0.8, so a touch counts while its real distance
            // is under 1.25 times touchRadius; at radius 140 a touch 170 px out gives 136 and is
            // accepted.
            touchDistance = (float) Math.sqrt((e.getX() - getMeasuredWidth() / 2) * (e.getX() - getMeasuredWidth() / 2)
                    + (e.getY() - getMeasuredHeight() / 2) * (e.getY() - getMeasuredHeight() / 2)) * 0.8f;

            if (touchDistance < touchRadius) {
                if (hapticEnabled) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
                touchDownTime = System.currentTimeMillis();
            } else {
                // A down outside the dial returns false.
                done = false;
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            // A release counts as a tap when it comes within longPressTimeout of the last accepted
            // down.
            if (System.currentTimeMillis() - touchDownTime < longPressTimeout) {
                // a short tap cycles speed -> altitude -> race, except in extended speed mode
                if (mode != 0 || !extendedMode) {
                    // Modes 1 and 3 are not in this cycle, so a tap there leaves the mode
                    // unchanged but still dispatches action 0.
                    switch (mode) {
                        case 0:
                            setMode(2);
                            break;

                        case 2:
                            setMode(4);
                            break;

                        case 4:
                            setMode(0);
                            break;
                    }
                }
                dispatchAction(0, 0, 0, 0);
                invalidate();
                done = false;
            }
        }
        return done;

    }

    /**
     * Stores every value but repaints only when the acceleration screen is shown.
     */
    public void setAccel(float value) {
        accel = value;
        if (mode == 3) invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (desiredWidth > 0 && desiredHeight > 0) {
            // A 300x400 spec with border 7 gives 150 - 7 + 1 = 144.
            touchRadius = (int) (Math.min(desiredWidth, desiredHeight) / 2 - borderWidth) + 1;

            // Here the dial is reconfigured with a shadow of 10% of the smaller side, unlike the
            // 15% used in setDimensions.
            if (dial != null && dial.radius != touchRadius) {
                dial.configure(touchRadius, (int) (Math.min(desiredWidth, desiredHeight) * 0.1), true);
            }

            Resources rr = getResources();

            loadLabels(rr);
            setupPaints(rr);

            // For radius 144 this is 144 / 88 * 1.5 ≈ 2.45, so the big text is about 58.9.
            float hk = (float) touchRadius / referenceRadius * 1.5f;

            bigTextSize = bigTextUnits * hk;
            mediumTextSize = mediumTextUnits * hk;
            smallTextSize = smallTextUnits * hk;
            timerTextSize = timerTextUnits * hk;

            bigTextPaint.setTextSize(bigTextSize);
            mediumTextPaint.setTextSize(mediumTextSize);
            smallTextPaint.setTextSize(smallTextSize);
        }
    }

    /**
     * A value of 515 or more is ignored and the previous speed is kept. Texts are truncated, not
     * rounded, to one decimal: 13.333 m/s * 3.6 * 10 = 479.99 gives 479 and "47.9".
     */
    public void updateSpeeds(float current, float overall, float moving) {
        if (current < 515.0f)
            currentSpeed = current;
        if (overall < 515.0f)
            overallSpeed = overall;
        if (moving < 515.0f)
            movingSpeed = moving;
        currentSpeedText = String.valueOf(((int) (currentSpeed * speedFactor * 10)) / 10.0f);
        overallSpeedText = String.valueOf(((int) (overallSpeed * speedFactor * 10)) / 10.0f);
        movingSpeedText = String.valueOf(((int) (movingSpeed * speedFactor * 10)) / 10.0f);
    }

    /**
     * Only values above 4 are rejected. The new mode is saved at once, and a toast names the
     * screen for modes 0, 2 and 4 only.
     */
    public void setMode(int mmode) {
        if (mmode <= 4) {
            int oldMode = mode;
            mode = mmode;
            modeSnapshot = mode;
            savePreferences();

            // Leaving the race screen during an alert fades the ring back to the base color;
            // entering it while an alert is active fades it to green.
            if (oldMode == 4 && alertActive) {
                colorAnimator.setTargetColor(baseUiColor);
            } else {
                if (mode == 4 && alertActive) {
                    colorAnimator.setTargetColor(Color.GREEN);
                }
            }

            switch (mode) {
                case 0:
                    modeTitle.showMessage(averageSpeedTitle);
                    break;

                case 2:
                    modeTitle.showMessage(altitudeTitle);
                    break;

                case 4:
                    modeTitle.showMessage(racingTitle);
                    break;
            }

            invalidate();
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Each draw method resets the big text size first, because the extended layout leaves it at
     * 1.4 times.
     */
    private void drawSpeedMode(Canvas canvas, int cx, int cy) {
        int tmpy, offset;

        bigTextPaint.setTextSize(bigTextSize);
        bigTextPaint.setColor(digitColor);
        bigTextPaint.setTextAlign(Paint.Align.CENTER);
        mediumTextPaint.setColor(unitsColor);

        // draw main speed value
        if (extendedMode) {
            bigTextPaint.setTextSize(bigTextSize * 1.4f);
            canvas.drawText(averageSpeedTitle, cx, cy - 0.5f * bigTextPaint.getTextSize(), smallTextPaint);
            canvas.drawText(movingSpeedText, cx, cy + bigTextPaint.getTextSize() / 2, bigTextPaint);
            tmpy = (int) (cy + bigTextPaint.getTextSize() / 2);
            canvas.drawText(speedUnits, cx, tmpy + 0.7f * bigTextPaint.getTextSize(), mediumTextPaint);
        } else {
            offset = (int) (4 * onePixel);
            canvas.drawText(averageSpeedTitle, cx, cy + smallTextPaint.getTextSize() / 2 - offset, smallTextPaint);
            canvas.drawText(currentSpeedText, cx, cy - bigTextPaint.getTextSize() / 2.4f - offset, bigTextPaint);
            canvas.drawText(movingLabel, cx, cy - offset - bigTextPaint.getTextSize() / 2.4f - bigTextPaint.getTextSize(), mediumTextPaint);
            tmpy = (int) (cy - offset + bigTextPaint.getTextSize() / 2.4f);
            canvas.drawText(overallLabel, cx, tmpy + mediumTextPaint.getTextSize(), mediumTextPaint);
            tmpy = (int) (tmpy + mediumTextPaint.getTextSize());
            bigTextPaint.setColor(dimDigitColor);
            canvas.drawText(overallSpeedText, cx, tmpy + bigTextPaint.getTextSize(), bigTextPaint);
        }
    }

    /**
     * Draws only the title.
     */
    private void drawLevelMode(Canvas canvas, int cx, int cy) {
        bigTextPaint.setTextSize(bigTextSize);
        bigTextPaint.setColor(digitColor);
        bigTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(levelTitle, cx, cy - 0.60f * bigTextPaint.getTextSize(), smallTextPaint);
    }

    private void drawAltitudeMode(Canvas canvas, int cx, int cy) {
        bigTextPaint.setTextSize(bigTextSize);
        bigTextPaint.setColor(digitColor);
        bigTextPaint.setTextAlign(Paint.Align.CENTER);
        int tmpy;

        canvas.drawText(altitudeTitle, cx, cy - 0.60f * bigTextPaint.getTextSize(), smallTextPaint);

        // Converted and truncated to whole units, e.g. 100 m in feet gives 328.
        canvas.drawText(String.valueOf((int) (altitude * elevationFactor)), cx, cy + bigTextPaint.getTextSize() / 2, bigTextPaint);
        tmpy = (int) (cy + bigTextPaint.getTextSize() / 2);
        mediumTextPaint.setColor(unitsColor);
        canvas.drawText(elevationUnits, cx, tmpy + 0.7f * bigTextPaint.getTextSize(), mediumTextPaint);
    }

    private void drawAccelMode(Canvas canvas, int cx, int cy) {
        bigTextPaint.setTextSize(bigTextSize);
        bigTextPaint.setColor(digitColor);
        bigTextPaint.setTextAlign(Paint.Align.CENTER);
        int tmpy;

        canvas.drawText(accelerationTitle, cx, cy - 0.60f * bigTextPaint.getTextSize(), smallTextPaint);

        // Locale.US keeps a '.' decimal point on every device locale; e.g. 0.5 shows as "0.500".
        canvas.drawText(String.format(Locale.US, "%.3f", accel), cx, cy + bigTextPaint.getTextSize() / 2, bigTextPaint);
        tmpy = (int) (cy + bigTextPaint.getTextSize() / 2);
        mediumTextPaint.setColor(unitsColor);
        canvas.drawText(accelUnits, cx, tmpy + 0.7f * bigTextPaint.getTextSize(), mediumTextPaint);
    }


    // format as seconds with hundredths; -1 means no value
    private void drawLapTime(Canvas canvas, float x, float y, long _value) {
        long value = _value;
        long secs = 0;
        long dsecs = 0;

        if (value < -1) value += 60000;
        secs = (value / 1000) % 60;
        dsecs = (value / 10) % 100;
        String hours = String.valueOf(secs);
        if (value == -1) hours = "--";
        bigTextPaint.setTextSize(bigTextSize);
        bigTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(hours, x, y, bigTextPaint);
        if (value != -1) {
            String ddsecs = dsecs < 10 ? ".0" + String.valueOf(dsecs) : "." + String.valueOf(dsecs);
            bigTextPaint.setTextSize(timerTextSize);
            bigTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(ddsecs, x, y - ascentOffset + timerTextSize, bigTextPaint);
        }
    }

    /**
     * Each row shows its recorded time when valid, the running elapsed time while the timer runs,
     * and otherwise -1, drawn as "--". Rows sit at -0.5, +0.5 and +1.5 big-text heights around
     * tmpy, with labels right-aligned one big-text width left of center.
     */
    private void drawLapMode(Canvas canvas, int cx, int cy) {
        bigTextPaint.setTextSize(bigTextSize);
        bigTextPaint.setColor(digitColor);
        int tmpy;

        tmpy = cy + (int) (smallTextPaint.getTextSize() / 2.5f);
        float xx = cx + bigTextSize / 3;
        long val = zeroSixtyValid ? zeroSixtyTime : (timerRunning ? timerElapsed : -1);
        drawLapTime(canvas, xx, tmpy - bigTextSize / 2, val);
        val = zeroHundredValid ? zeroHundredTime : (timerRunning ? timerElapsed : -1);
        drawLapTime(canvas, xx, tmpy + bigTextSize / 2, val);
        val = quarterMileValid ? quarterMileTime : (timerRunning ? timerElapsed : -1);
        drawLapTime(canvas, xx, tmpy + bigTextSize * 1.50f, val);

        canvas.drawText(racingTitle, cx, tmpy - bigTextSize * 1.50f, smallTextPaint);

        mediumTextPaint.setTextAlign(Paint.Align.RIGHT);
        mediumTextPaint.setTextScaleX(0.85f);
        canvas.drawText("0-60", cx - bigTextSize, (int) (tmpy - mediumTextSize / 3) - bigTextSize / 2, mediumTextPaint);
        canvas.drawText("0-100", cx - bigTextSize, (int) (tmpy - mediumTextSize / 3) + bigTextSize / 2, mediumTextPaint);
        canvas.drawText("1/4", cx - bigTextSize, (int) (tmpy - mediumTextSize / 3) + bigTextSize * 1.50f, mediumTextPaint);
        // Restores the medium paint's scale and alignment, which the other screens assume.
        mediumTextPaint.setTextScaleX(1.0f);
        mediumTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAltitude(float val) {
        altitude = val;
        if (mode == 2) invalidate();
    }

    /**
     * Night mode and haptics come from the active preferences; everything else comes from the
     * current profile. Night dimming is applied before grayscale. dimDigitColor is the digit color
     * darkened by 0.2, then dimmed again at night.
     */
    @Override
    public void reset() {
        super.reset();
        boolean val = nightMode;
        SharedPreferences prefs = ProfileManager.getActivePrefs(context6);
        if(prefs != null) {
            nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
            hapticEnabled = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
        }
        prefs = ProfileManager.getCurrentPrefs(context6);

        if(prefs != null) {
            digitColor = prefs.getInt("PREF_UI_DIGIT_COLOR", ToolColors.colorWhite);
            dimDigitColor = AppUtils.darkenColor(digitColor, 0.2f);
            baseUiColor = prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
            nightDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
            if(nightMode) {
                baseUiColor = AppUtils.darkenColor(baseUiColor, nightDim);
                digitColor = AppUtils.darkenColor(digitColor, nightDim);
                dimDigitColor = AppUtils.darkenColor(dimDigitColor, nightDim);
            }

            grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
            if(grayscale) {
                dimDigitColor = AppUtils.toGrayscale(dimDigitColor);
                unitsColor = AppUtils.toGrayscale(unitsColor);
                digitColor = AppUtils.toGrayscale(digitColor);
                baseUiColor = AppUtils.toGrayscale(baseUiColor);
            }

            int oldspeedUnitsIndex = speedUnitsIndex;
            // Stored as strings and parsed; the default "1" selects mph here and feet below.
            speedUnitsIndex = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
            switch (speedUnitsIndex) {
                case 1:
                    speedUnits = getResources().getString(R.string.speed_units_ml);
                    speedFactor = 2.236936;
                    break;

                case 2:
                    speedUnits = getResources().getString(R.string.speed_units_knots);
                    speedFactor = 1.943844;
                    break;

                default:
                    speedUnits = getResources().getString(R.string.speed_units_km);
                    speedFactor = 3.6;
            }

            int oldelevationUnitsIndex = elevationUnitsIndex;
            elevationUnitsIndex = Integer.parseInt(prefs.getString("PREF_ELEVATION_UNITS", "1"));
            switch (elevationUnitsIndex) {
                case 1:
                    elevationUnits = getResources().getString(R.string.elevation_units_feet);
                    elevationFactor = 3.281;
                    break;

                default:
                    elevationUnits = getResources().getString(R.string.elevation_units_meters);
                    elevationFactor = 1.0;
            }

            // Leaves the ring alone while a race alert is active, so the fade is not overridden.
            if(mode != 4 || !alertActive)
                ringColor = baseUiColor;

            Resources rr = getResources();
            loadLabels(rr);
            // Paints are rebuilt only when units or night mode changed; labels are always
            // reloaded.
            if(oldspeedUnitsIndex != speedUnitsIndex || oldelevationUnitsIndex != elevationUnitsIndex || val != nightMode)
                setupPaints(rr);

            // The mode is assigned directly rather than through setMode, so restoring it shows no
            // toast and saves nothing.
            mode = prefs.getInt("PREF_MT_MODE", 0);
            extendedMode = prefs.getBoolean("PREF_MT_EXT_MODE", false);

            invalidate();
        }
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    private void savePreferences() {
        SharedPreferences prefs = ProfileManager.getCurrentPrefs(context6);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREF_MT_MODE", mode);
            editor.putBoolean("PREF_MT_EXT_MODE", extendedMode);
            editor.commit();
        }
    }

    public void setWeather(WeatherUtils w) {
    }


    /**
     * A zero time counts as not recorded. Alert changes are acted on only while the race screen is
     * shown; outside it alertActive keeps its old value.
     */
    public void setLapTimes(long z60, long z100, long q, boolean alert) {
        zeroSixtyTime = z60;
        zeroHundredTime = z100;
        quarterMileTime = q;
        zeroSixtyValid = z60 != 0;
        zeroHundredValid = z100 != 0;
        quarterMileValid = q != 0;
        if (mode == 4) {
            if (alertActive != alert) {
                alertActive = alert;
                if (alert) {
                    colorAnimator.setTargetColor(activeColor);
                } else {
                    colorAnimator.setTargetColor(baseUiColor);
                }
            }
            invalidate();
        }
    }

    /**
     * Starts only when no minute is running, clearing earlier lap times and posting the first tick
     * immediately.
     */
    public synchronized void startTimer() {
        if (!timerActive.getAndSet(true)) {
            timerRunning = true;
            zeroSixtyTime = 0;
            zeroHundredTime = 0;
            quarterMileTime = 0;
            zeroSixtyValid = false;
            zeroHundredValid = false;
            quarterMileValid = false;
            timerStart = System.currentTimeMillis();
            handler.removeCallbacks(timerTick);
            handler.postDelayed(timerTick, 0);
        }
    }

    /**
     * Elapsed time is kept, but since timerRunning is false the race rows without recorded times
     * show "--".
     */
    public synchronized void stopTimer() {
        synchronized (timerActive) {
            handler.removeCallbacks(timerTick);
            timerActive.set(false);
            timerRunning = false;
            invalidate();
        }
    }

    /**
     * Frees the dial; setDimensions must build a new one before the next draw.
     */
    @Override
    public void refresh() {
        if(dial != null)
            dial.recycle();
        dial = null;
    }
    /**
     * reset re-reads PREF_NIGHT_MODE, so when active preferences exist their value replaces the
     * state passed in.
     */
    @Override
    public void setNightMode(boolean state) {
        nightMode = state;
        reset();
    }

    /**
     * drawFrame uses the new width at once; the dial and touch radius pick it up on the next
     * setDimensions or onMeasure.
     */
    @Override
    public void setBorderWidth(float width) {
        borderWidth = width;
    }

    /**
     * Fades a color by moving the current HSV halfway to the target every 100 ms, copying the
     * result into ringColor and repainting on each step.
     */
    protected class ColorFader {
        private int currentColor = 0;
        private int targetColor = 0;
        float[] currentHsv = {0, 0, 0};
        float[] targetHsv = {0, 0, 0};
        private AtomicBoolean animating = new AtomicBoolean(false);

        private Handler handler = new Handler();

        private Runnable step = new Runnable() {
            @Override
            public void run() {
                if (colorsEqual(currentColor, targetColor) || stopped) {
                    synchronized (animating) {
                        handler.removeCallbacks(this);
                        animating.set(false);
                    }
                } else {
                    // Hue, saturation and value each close half the remaining gap; hue 0 toward
                    // 240 goes 120, 180, 210, and stops once the 8-bit RGB matches.
                    currentHsv[0] = currentHsv[0] + (targetHsv[0] - currentHsv[0]) / 2;
                    currentHsv[1] = currentHsv[1] + (targetHsv[1] - currentHsv[1]) / 2;
                    currentHsv[2] = currentHsv[2] + (targetHsv[2] - currentHsv[2]) / 2;
                    currentColor = Color.HSVToColor(currentHsv);
                    if (colorsEqual(currentColor, targetColor)) {
                        handler.removeCallbacks(this);
                        animating.set(false);
                    } else {
                        handler.postDelayed(this, 100);
                    }
                }
                ringColor = currentColor;
                invalidate();
            }
        };

        /**
         * When set, the next step ends the fade at the current color.
         */
        public boolean stopped = false;

        /**
         * If a fade is already running, only the target changes; the pending step reads the new
         * targetHsv.
         */
        private void setTargetColor(int color) {
            targetColor = color;

            Color.colorToHSV(targetColor, targetHsv);

            startAnimation();
        }

        /**
         * Posts the first step only when no fade is running.
         */
        private synchronized void startAnimation() {
            if (!animating.getAndSet(true)) {
                handler.removeCallbacks(step);
                handler.postDelayed(step, 0);
            }
        }

        /**
         * Alpha is ignored; only red, green and blue must match.
         */
        private boolean colorsEqual(int color1, int color2) {
            return Color.red(color1) == Color.red(color2) && Color.green(color1) == Color.green(color2) && Color.blue(color1) == Color.blue(color2);
        }
    }
}
