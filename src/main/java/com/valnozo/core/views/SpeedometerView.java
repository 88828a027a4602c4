/*
 * Draws a speedometer as an Android custom view in four layouts: an analog dial with an eased
 * needle, a minimal ring whose ticks light up to the current speed, a mirrored large-digit head-up
 * readout, and an arc gauge with clock, trip, distance and compass tiles. reset() reads profile
 * preferences for units, scale limits, colors and layout flags, then calls loadTheme and
 * setupPaints when something relevant changed. setDimensions and onMeasure size the shadow
 * helpers, fonts and tile rectangles, so one of them must run before drawing. setSpeed converts
 * each sample to display units, picks a limit color, may grow the scale, and starts Handler
 * runnables that ease color, needle and scale toward their targets. Tick geometry sits in the
 * ticks array guarded by ticksLock; buildTicks fills it and the draw methods read it.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.valnozo.core.data.AlertSettings;
import com.valnozo.core.data.TripStatus;
import com.valnozo.core.data.ViewSettings;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.CarrierStatus;
import com.valnozo.core.track.cache.TrackStore;
import com.valnozo.core.widget.TtsAnnouncer;
import com.valnozo.toolcore.imaging.ScreenshotUtils;
import com.valnozo.toolcore.theme.ThemeManager;
import com.valnozo.toolcore.util.ImageWriter;
import com.valnozo.toolcore.util.Fonts.FontLoader;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;
import com.valnozo.util.ToolView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Overrides ToolView hooks (drawFrame, drawStatic, handleTouch, onLongPress, reset, setViewMode,
 * setActive, setNightMode, refresh). The parent decides when each one runs.
 */
public class SpeedometerView extends ToolView {
  private static String logTag = "SpeedometerView";

  /**
   * Platform API level, parsed once at class load from the string form of the SDK version.
   */
  static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);  

  /**
   * One precomputed tick: an outer segment from start to end, a second short segment from
   * minorStart to minorEnd that is drawn only when major is true, and an optional label drawn
   * center-aligned at labelX/labelY. A null label means the tick is unlabeled.
   */
  static final class TickMark {
    int value;
    String label;
    float startX;
    float startY;
    float endX;
    float endY;
    /**
     * Set from isInRange(value), so it is true when the tick's value falls within the maximum of
     * any configured speed limit, not when the tick is a labeled one.
     */
    boolean major;
    float labelX;
    float labelY;
    float minorStartX, minorStartY;
    float minorEndX, minorEndY;
  }

  static int counter = 0;

  protected int baseUiColor = ToolColors.colorBlue;
  protected int backgroundColor;

  /**
   * Below this scaled speed, setSpeed sets the profile-name alpha to 225 - speed*alphaSlope. At 10
   * this gives 225 - 97.5 = 127. At 20 it gives exactly 30, which equals fallbackAlpha, so the
   * fade has no jump at the limit.
   */
  private static float lowSpeedLimit  = 20.0f;
  private static int fallbackAlpha = 30;
  private static float alphaSlope = 9.75f;

  /**
   * Static, so every instance shares this alpha and the profileName below it. setSpeed writes the
   * alpha, and reset or setProfileName writes the name.
   */
  private static int profileNameAlpha = fallbackAlpha;
  /**
   * Delay in milliseconds between color and needle animation steps. needleDelay is the delay
   * between scale-animation steps.
   */
  private static long animationDelay = 100;
  /**
   * Factor passed to AppUtils.darkenColor in night mode. reset replaces it with
   * PREF_NIGHT_COLOR_DIM, which defaults to 0.4.
   */
  private static float nightColorDim = 1;
  private static long needleDelay = 50;
  private static String profileName = "Standard";

  // other colors
  protected int unitColor;
  protected int scaleColor;
  protected int dimColor;
  
  /**
   * These derived colors are recomputed on every loadTheme call from fixed values and baseUiColor,
   * then darkened at night or turned gray.
   */
  protected int warnColor;
  protected int faintColor;
  protected int alarmColor;
  
  protected int normalColor;
  protected int okColor;
  protected int overColor;
  protected int hudColor;

  protected float[] hsvTemp = new float[3];

  // size members
  protected float digitSize = 23.0f;
  protected float unitSize = 23.0f;
  
  protected int defaultStep = 2;
  
  /**
   * displayMode 1 selects the head-up layouts and any other value selects the dial family. Within
   * the dial family, subMode 1 is the needle dial and any other value is the minimal ring.
   */
  private int displayMode = 0;
  private int subMode = 1;
  
  /**
   * When true, the dial views show the max-speed readout and drawTicks marks the maximum with a
   * thick warn-colored tick.
   */
  private boolean keepMaxSpeed = false;
    
  /**
   * Device pixel factor read from a dimension resource in setDimensions and resetRing. Stroke
   * widths and fixed offsets are multiplied by it.
   */
  float pixelScale = 1;
  /**
   * setBorderWidth stores 1.5 times its argument here. The value insets the ring, ticks and needle
   * from the view edge.
   */
  float borderWidth = 14;    // thickness of border

  protected int viewWidth = 0;
  protected int viewHeight = 0;

  /**
   * All ratios are fractions of the smaller view side. digitRatio sizes dial digits. labelRatio is
   * recomputed in setupPaints to size head-up digits. shrinkRatio applies from 100 upward and
   * largeShrinkRatio from 1000 upward.
   */
  protected float digitRatio = 0.39f;
  protected float unitRatio  = 0.5f;
  protected float spacingRatio  = 1.1f;
  protected float labelRatio  = 0.95f;
  protected float shrinkRatio = 0.8f;
  protected float largeShrinkRatio = 0.65f;


  /**
   * The dial covers 270 degrees. Ticks rotate clockwise from straight up by startAngle, while
   * drawNeedle measures from the +x axis and so uses startAngle-90. Zero therefore sits at 105
   * degrees, slightly left of straight down, and full scale at 375, which is 15 degrees.
   */
  private float sweepAngle = 270;
  private float startAngle = 195;

  /**
   * Fallback scale maxima per unit. reset overwrites them from PREF_MAX_SPEED_* with defaults of
   * 260, 150 and 130.
   */
  private int maxKmh = 240;
  private int maxMph = 150;
  private int maxKnots = 130;
  private int tickStart = 0;

  /**
   * Tick spacing in speed units and label spacing per unit. reset and setMaxSpeeds recompute them
   * with minorStepFor and majorStepFor.
   */
  private int minorStepKmh = 2;
  private int minorStepMph = 1;
  private int minorStepKnots = 2;
  private int majorStepKmh = 20;
  private int majorStepMph = 10;
  private int majorStepKnots = 20;

  /**
   * Speed difference between neighboring ticks for the scale currently built. drawTicks divides
   * the speed by it to find how many ticks to light.
   */
  private int currentStep  = 2;

  /**
   * Multiplier applied to every raw sample before display, in the form 1 + percent/100. reset caps
   * the percent at 30.
   */
  private float indicatedScale = 1.0f;

  /**
   * Tick geometry shared by the builders and the draw methods. Entries beyond tickCount may hold
   * stale data.
   */
  private TickMark[] ticks = null;
  /** Number of valid entries in {@link #ticks}. */
  private int tickCount = 0;

  /**
   * Guards ticks and tickCount. Builders hold it while rebuilding, and the draw methods hold it
   * while reading, so a frame never sees a half-built array.
   */
  private Object ticksLock = new Object();

  private boolean proEnabled = false;


  Typeface digitTypeface = null;
  Typeface boldTypeface = null;

  int hudTextSize = 112;
  int digitColor = Color.WHITE;

  String searchingText = "Searching\nfor reliable\nGPS signal";

  String speedUnit = "km/h";
  String maxLabel = "Max";
  String distUnit = "km";

  String timeLabel = "TIME";
  String tripTimeLabel = "TRIP TIME";
  String todayTimeLabel = "TODAY TIME";
  String tripDistLabel = "TRIP DISTANCE";
  String todayDistLabel = "TODAY DISTANCE";
  String compassLabel = "COMPASS";
  String averageLabel = "AVERAGE";
  String movingAverageLabel = "MOVING AVERAGE";
  
  int accentColor = ToolColors.colorWhite;

  /**
   * Per-digit pixel widths indexed by digit value, measured in computeDigitWidths at four text
   * sizes. drawDigits receives one large table and one small table.
   */
  protected float[] largeDigitWidths = new float[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  protected float[] mediumDigitWidths = new float[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  protected float[] smallDigitWidths = new float[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  
  protected float[] tinyDigitWidths = new float[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  
  protected String digitChars = "0123456789"; 
  /**
   * Per-digit correction factors indexed by digit value. drawDigits multiplies or divides offsets
   * by them when placing neighboring digits.
   */
  protected float[] digitAspect = new float[]{1, 0.8f, 1, 1, 1, 1, 0.95f, 0.98f, 0.95f, 1};

  /**
   * Seven (x, y) pairs describing one tick standing straight up from the center at the rim.
   * buildTicks writes them, rotates them by each tick's angle into needlePointsRotated, and copies
   * selected pairs into TickMark fields.
   */
  protected float[] needlePoints = new float[14];
  protected float[] needlePointsRotated = new float[14];
  
  Rect textBounds = new Rect();
  
  Matrix flipMatrix = new Matrix();
  Matrix mirrorMatrix = new Matrix();

  private float ringStrokeWidth = 1.0f;
  
  PointF needleTip = new PointF();
  PointF needleTail = new PointF();
  
  private Path needlePath = new Path();
  private Path tickPath = new Path();
  private Matrix pathMatrix = new Matrix();

  private PointF needleBaseLeft = new PointF();
  private PointF needleBaseRight = new PointF();

  /**
   * Base shadow and red shades. reset copies them, darkened in night mode, into whiteSoft,
   * whiteFaint and the *Night fields, which are the ones drawNeedle actually uses.
   */
  private int shadowDark = Color.argb(128, 128, 0, 0);
  private int shadowLight = Color.argb(64, 128, 0, 0);

  private int redDeep = Color.argb(255, 245, 32, 32);
  private int redPure = Color.argb(255, 255,  0,  0);
  private int redBright = Color.argb(255, 255, 64, 64);

  private int whiteSoft = Color.argb(128, 255, 255, 255);
  private int whiteFaint = Color.argb(64, 255, 255, 255);

  private int orangeWarm = Color.argb(255, 255, 128, 96);

  /**
   * Working copies chosen by reset. They are always derived from the base colors above, so
   * repeated resets do not darken them again.
   */
  private int redDeepNight = Color.argb(255, 245, 32, 32);
  private int redBaseNight = Color.argb(255, 255,  0,  0);
  private int redBrightNight = Color.argb(255, 255, 64, 64);

  /**
   * Bounding box of the max-speed value, label and icon, filled by drawMaxSpeed. drawDialView
   * empties it when keepMaxSpeed is off. getMaxSpeedRect returns it.
   */
  private Rect maxSpeedRect = new Rect();

  /**
   * maxSpeedShotEnabled comes from a preference, and maxSpeedShotTaken is the user's toggle. reset
   * enables MaxSpeedDetector only when both are true.
   */
  boolean maxSpeedShotTaken = false;
  boolean maxSpeedShotEnabled = false;
  boolean fullAlpha = true; 

  /**
   * Created in setDimensions and released to null by refresh. onMeasure and the drawing paths
   * dereference them without checks, so setDimensions must run first.
   */
  RadialShadow  ringView = null;
  RadialShadow2 hudView = null;

  private RectF arcRect = new RectF();
  private RectF arcInsetRect = new RectF();
  private RectF labelRect = new RectF();
  /**
   * Tile rectangles for the arc head-up layout, filled in onMeasure. Portrait uses six tiles and
   * landscape uses the first four.
   */
  private Rect subRects[] = new Rect[] {new Rect(), new Rect(), new Rect(), new Rect(), new Rect(), new Rect()};

  /**
   * Computed in computeTextSizes from the tile size. smallFontSize is 70% of digitFontSize and is
   * used for seconds, decimals and am/pm.
   */
  private float hourFontSize  = 32.0f;
  private float digitFontSize = 32.0f;
  private float smallFontSize = 32.0f;
  private float labelFontSize = 12.0f;

  /**
   * Width of "8888." at digitFontSize. The tile painters right-align numbers at the tile's left
   * plus this width and left-align suffixes from the same x.
   */
  private int timeWidth = 0;
  private boolean isTall = true;

  private int timeLabelWidth = 0;
  private int tripTimeLabelWidth = 0;
  private int todayTimeLabelWidth = 0;
  private int tripDistLabelWidth = 0;
  private int todayDistLabelWidth = 0;
  private int speedLabelWidth = 0;
  private int compassLabelWidth = 0;

  private int labelHeight = 0;
  
  private boolean touchActive = false;
  private int speedUnitIndex = 0;
  /**
   * speed is the rounded absolute speed in display units. speedDecimal is the unrounded value used
   * for decimal display, and maxSpeedDisplay is the recorded maximum in display units.
   */
  private int prevSpeed = 0;
  private int speed = 0;
  private float speedDecimal = 0;
  private float maxSpeedDisplay = 0;
  
  /**
   * Maximum in scaled metres per second, compared with slowSpeedLimit when choosing the
   * one-decimal max text.
   */
  private float maxSpeedValue = 0;
  
  private String maxSpeedText = "";
  private String maxSpeedTextSmall = "";
  
  private MaxSpeedDetector maxSpeedDetector = new MaxSpeedDetector();  

  private float lastValue = 0;
  /**
   * When true, setSpeed calls updateMaxScale so the scale can grow past the configured maximum.
   */
  private boolean flexiScale = true;

  /**
   * Per-step needle increment, one seventh of the gap at the moment of the sample. From displayed
   * 0 toward 70 it is 10, so the needle arrives in 7 steps, about 700 ms at animationDelay.
   */
  private float animStep = 0;
  /**
   * While true, the views show "---" instead of digits, and the dial views add the searching
   * message.
   */
  private boolean inputTimeout = true;
  private boolean speedTrigger = true;
  
  /**
   * Color animation state: the current and target scale colors as ints and as HSV arrays, plus the
   * head-up arc alpha and its target.
   */
  private int currentScaleColor = 0;
  private int targetScaleColor = 0;
  private int scaleAlpha = 255;
  private int scaleAlphaTarget = 0;
  float currentHsv[] = new float[]{0,0,0};
  float targetHsv[] = new float[]{0,0,0};
  private float targetSpeed = 0;
  private float displayedSpeed = 0;
  
  /**
   * Set while a colorRunnable chain is queued. startColorAnim and startColorFade post a new chain
   * only when they flip it from false to true.
   */
  private AtomicBoolean colorAnimating = new AtomicBoolean(false);
  private Handler colorHandler = new Handler();
  /**
   * Each run halves the HSV gap and the alpha gap, and advances displayedSpeed by animStep without
   * overshooting targetSpeed. It reposts itself every animationDelay until both the color and the
   * needle have arrived, or until stopped is set. Hue 0 toward 120 steps through 60, 90 and 105,
   * and the chain ends once the converted RGB equals the target.
   */
  private Runnable colorRunnable = new Runnable() {
  @Override
  public void run() {
      boolean colorDone = sameColor(currentScaleColor, targetScaleColor);
      // Needle easing only counts in needle-dial sub-mode 1. In the other modes the needle is
      // treated as already arrived.
      boolean needleDone = !(subMode == 1 && Math.abs(targetSpeed - displayedSpeed) > 0.001);

      // Clearing the flag lets the next startColorAnim post a fresh chain.
      if ((colorDone && needleDone) || stopped) {
        synchronized (colorAnimating) {
          colorHandler.removeCallbacks(this);
          colorAnimating.set(false);
        }
      }
      else {
        boolean done;
        if (!colorDone) {
          currentHsv[0] += (targetHsv[0]-currentHsv[0])/2;
          currentHsv[1] += (targetHsv[1]-currentHsv[1])/2;
          currentHsv[2] += (targetHsv[2]-currentHsv[2])/2;
          
          currentScaleColor = Color.HSVToColor(currentHsv);
          // Integer division truncates, so alpha can stall one short: from 254 toward 255 it adds
          // 1/2 = 0. The snap below sets it exactly once the colors match.
          scaleAlpha += (scaleAlphaTarget-scaleAlpha)/2;
          if (scaleAlpha > 255)
            scaleAlpha = 255;
          
          if (sameColor(currentScaleColor, targetScaleColor)) {
            scaleAlpha = scaleAlphaTarget;
            done = true;
          } else
            done = false;
        } else
          done = true;

        // Overshoot is clamped to the target. Any step that has not reached it keeps the chain
        // alive through done = false.
        if (!needleDone) {
          displayedSpeed += animStep;
          if (animStep > 0) {
            if (displayedSpeed >= targetSpeed)
              displayedSpeed = targetSpeed;
            else
              done = false;
          }
          else {
            if (displayedSpeed <= targetSpeed)
              displayedSpeed = targetSpeed;
            else
              done = false;
          }
        }
        // done is true only when the color has matched in this run or earlier and the needle
        // reached its target.
        if (done) {
          colorHandler.removeCallbacks(this);
          colorAnimating.set(false);      
        } else
          colorHandler.postDelayed(this, animationDelay);
      }
      
      // Redraws on every run, including the last one, so the final color and needle position are
      // painted.
      invalidate();
    }
  };
  
  public boolean stopped = false;
  private int speedUnitMode = 0;
  private boolean useSpeedLimits = true;
  private boolean noMirror = false;
  private boolean nonUniformDigits = true;
  
  private boolean slowSpeed = false;
  private boolean decimalKnots = false;
  private double speedFactor = 0;
  private double distFactor = 0;
  boolean use24hClock = true;
  
  boolean antiBurn = false;
  boolean grayscale = false;
  
  private int avgMode = 0;
  private boolean slowSpeedEnabled = false;
  private float slowSpeedLimit = 2.78f;
  
  private ArrayList<AlertSettings> speedLimits = null;
  public int minimalHud = 0;
  
  private boolean disabled = false;
  
  /**
   * maxScaleSpeed is the configured maximum for the current unit. scaleMax is the maximum now in
   * effect, which flexible scaling can raise. scaleAnimValue is the intermediate maximum the ticks
   * are rebuilt for during animation.
   */
  private int maxScaleSpeed = 0;
  private int scaleMax = 0;
  int scaleAnimValue = 0;
  private AtomicBoolean scaleAnimating = new AtomicBoolean(false);
  private Handler scaleHandler = new Handler();
  /**
   * Moves scaleAnimValue toward scaleMax in halving steps, rebuilds the tick geometry for each
   * intermediate value and redraws. It reposts every needleDelay until the two values are equal or
   * stopped is set.
   */
  private Runnable scaleRunnable = new Runnable() {
    @Override
    public void run() {
      if (scaleAnimValue != scaleMax && !stopped) {
        // Each step covers half the remaining distance, rounded away from zero so the last step
        // reaches the target: going from 200 to 250 gives 225, then 238, then 244.
        scaleAnimValue += (scaleMax - scaleAnimValue + Integer.signum(scaleMax - scaleAnimValue))/2;

        // The clearing happens before rebuildTicks, so the last step still rebuilds ticks for the
        // final scale.
        if (scaleAnimValue == scaleMax) {
          scaleHandler.removeCallbacks(this);
          scaleAnimating.set(false);
        } else
          scaleHandler.postDelayed(this, needleDelay);
        rebuildTicks(scaleAnimValue);
      } else {
        synchronized (scaleAnimating) {
          scaleHandler.removeCallbacks(this);
          scaleAnimating.set(false);
        }
      }
      
      invalidate();
    }
  };
  /**
   * announceUnits comes from a preference. announcePending is set by setSpeedAnnounced and cleared
   * after reset speaks a unit change.
   */
  private boolean announceUnits = true;
  private boolean announcePending = false;
  
  private TripStatus currentTrip = null;
  private TripStatus todayTrip = null;
  
  private ViewSettings gpsStatus = null;
  private float bearing = 0;
  
  private float avgSpeed = 0;
  private float movingAvgSpeed = 0;

  /**
   * Tile content codes, one per subRects entry: 0 none, 1 clock, 2 trip time, 3 trip distance, 4
   * today time, 5 today distance, 6 compass. Portrait reads all six of layoutFull; landscape reads
   * the first four of layoutShort.
   */
  private int layoutFull[] = new int[]{1,6,2,3,4,5};
  private int layoutShort[] = new int[]{1,2,3,5,0,0};
  
  private String degreeSign = "\u00B0";
  
  Context context7 = null;

  Paint strokePaint;
  Paint textPaint;
  Paint smallTextPaint;
  Paint digitPaint;
  Paint tickPaint;
  Paint labelPaint;

  private boolean nightMode = false;

  private boolean ringDrawn = false;

  
  /**
   * Creates the anti-aliased paints and preallocates 200 ticks, so the tick arrays exist before
   * the first setMaxSpeeds. proEnabled comes from a process check and is passed to RadialShadow.
   */
  public SpeedometerView(Context context) {
    super(context);
    
    context7 = context;
    proEnabled = AppUtils.isInProcess(context7, "speedometerpro");
    
    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Sizing, colors and tick geometry come later, from setDimensions, onMeasure and reset.
    allocateTicks(200);
  }

  /**
   * Derives text sizes from the measured view size, so measurement should come first; with zero
   * sizes every derived size is zero. For 600x800 it gives digitSize 48 and unitSize 30, and tries
   * "888" at 1.1*0.8*600 = 528 px, shrunk to fit the width.
   */
  protected void setupPaints(Resources resources) {
    
    int viewWidth = getMeasuredWidth();
    int viewHeight = getMeasuredHeight();

    strokePaint.setColor(Color.WHITE);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(2*pixelScale);
    
    tickPaint.setStyle(Paint.Style.STROKE);
    tickPaint.setStrokeWidth(2*pixelScale);
    
    if (boldTypeface == null)
        boldTypeface = Typeface.create("sans", Typeface.BOLD);
    
    textPaint.setTypeface(boldTypeface);
    textPaint.setColor(Color.WHITE);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setTextAlign(Paint.Align.CENTER);

    // Tick-label size, 8% of the smaller side. drawTicks and its siblings use this, or 85 to 90%
    // of it when maxKmh exceeds 240.
    digitSize = Math.min(viewWidth, viewHeight)*0.08f;
    textPaint.setTextSize(digitSize);

    smallTextPaint.setTypeface(boldTypeface);
    smallTextPaint.setStyle(Paint.Style.FILL);
    smallTextPaint.setTextAlign(Paint.Align.CENTER);
    smallTextPaint.setTextSize(digitSize);
    smallTextPaint.setTextSkewX(-0.1f);

    unitSize = Math.min(viewWidth, viewHeight)*0.05f;
    
    /* try to get a font to render digits */
    try {
      digitTypeface = Typeface.createFromAsset(context7.getAssets(), "fonts/DroidSans.ttf");
    } catch (Exception e) { 
      digitTypeface = Typeface.create("sans", Typeface.ITALIC);
    }

    digitPaint.setSubpixelText(true);
    digitPaint.setTypeface(digitTypeface);
    digitPaint.setTextSize(hudTextSize*pixelScale);
    digitPaint.setTextSkewX(-0.1f);
    digitPaint.setFakeBoldText(true); 
    
    labelPaint.setSubpixelText(true);
    labelPaint.setTextSize(digitSize*0.8f);
    labelPaint.setTextAlign(Paint.Align.CENTER);
    
    // labelRatio is stored relative to 0.8 of the smaller side, so later head-up sizes of
    // labelRatio*min equal the fitted size divided by 0.8.
    float targetSize = spacingRatio*shrinkRatio*Math.min(viewWidth, viewHeight);
    
    float textSize = fitTextSize("888", targetSize, minimalHud == 1 ? Math.max(viewWidth, viewHeight) : viewWidth, digitPaint);
    // In minimalHud mode 1 the fit allows the longer side. Otherwise it allows the width.
    labelRatio = textSize/(Math.min(viewWidth, viewHeight)*shrinkRatio);

    // Must follow the textPaint size setup above, because buildTicks measures each label with
    // textPaint to place it.
    setMaxSpeeds(maxKmh, maxMph, maxKnots);
    
    // Runs after labelRatio is recomputed, because two of the four width tables depend on it.
    computeDigitWidths(viewHeight, viewWidth);
  }

  /**
   * Grows the array only when it is too small, then sets tickCount to the requested count. It is
   * reentrant, since setMaxSpeeds and rebuildTicks already hold ticksLock. A 240 scale with step 2
   * asks for 122 entries.
   */
  private void allocateTicks(int count) {
    synchronized (ticksLock) {
      // Existing TickMark objects are reused when the array is big enough, so no per-rebuild
      // allocation occurs.
      if (ticks == null || ticks.length < count) {
        ticks = new TickMark[count];
        for (int i = 0; i < count; i++) {
          ticks[i] = new TickMark();
        }
      }
      tickCount = count;
    }
  }

  /**
   * Fills the four width tables at these sizes: large at digitRatio*min, medium at shrinkRatio
   * times that, small at labelRatio*min, and tiny at shrinkRatio times small. It leaves digitPaint
   * at the tiny size with LEFT alignment; every draw path sets its own size and alignment.
   */
  private void computeDigitWidths(int viewHeight, int viewWidth) {
    float ratio1 = digitRatio*Math.min(viewWidth, viewHeight);
    float ratio2 = digitRatio*Math.min(viewWidth, viewHeight);
    float ratio3 = shrinkRatio*ratio2;
    float ratio4 = labelRatio*Math.min(viewWidth, viewHeight);
    float ratio5 = labelRatio*Math.min(viewWidth, viewHeight);
    float ratio6 = shrinkRatio*ratio5;
    
    // getTextBounds measures glyph ink, so alignment does not change the widths. LEFT is simply
    // what remains set afterwards.
    digitPaint.setTextAlign(Paint.Align.LEFT);
    Rect bounds = new Rect();
    
    for (int i = 0; i < 10; ++i) {
      // measure text bounds for each digit
      digitPaint.setTextSize(ratio1);
      digitPaint.getTextBounds(digitChars, i, i+1, bounds);
      largeDigitWidths[i] = bounds.width();
      
      digitPaint.setTextSize(ratio3);
      digitPaint.getTextBounds(digitChars, i, i+1, bounds);
      mediumDigitWidths[i] = bounds.width();
      
      digitPaint.setTextSize(ratio4);
      digitPaint.getTextBounds(digitChars, i, i+1, bounds);
      smallDigitWidths[i] = bounds.width();
      
      digitPaint.setTextSize(ratio6);
      digitPaint.getTextBounds(digitChars, i, i+1, bounds);
      tinyDigitWidths[i] = bounds.width();
    }
  }
  

  /**
   * Fills ticks with rotated geometry, one entry per step from 0 to maxValue, bounded by the array
   * length. Each value maps to rotation = value*sweep/(max-min) + start. With sweep 270 and max
   * 240 that is 1.125 degrees per unit, so value 120 rotates 135 + 195 = 330 degrees clockwise
   * from straight up.
   */
  private void buildTicks(float radius, int centerX, int centerY, int step, int majorStep, boolean mirrored, Paint textPaint, int angleSweep, int angleStart, int minValue, int maxValue, TickMark[] ticks) {
    float angle = angleStart;
    // Shifts the whole scale by half a step in degrees, picked at random from +, 0 and -. With
    // step 2 that is +1, 0 or -1 degree, chosen anew on every rebuild.
    if (antiBurn) {
      // shift the scale slightly at random
      double random = Math.random();
      angle += random <= 0.33 ? step/2.0f : (random <= 0.66 ? 0.0f : -(float)step/2.0f);
    }

    // Lengths are in units of 2% of the radius. For radius 300, l1 is 6 px and label anchors sit
    // about 13.5 to 15 l1 (81 to 90 px) inside the rim.
    final float l1 = radius*0.02f;
    float longMinorLength = 15;
    if (pixelScale < 0.8f)
      longMinorLength = 19;

    // Pairs are y offsets from the rim at the top: 0 is the rim; 2 is the plain tick end; 4 is the
    // labeled tick end and minor start; 8 is the minor end; 10, 12 and 6 are label anchors for
    // values under 100, 100 to 199, and 200 and up. Longer labels therefore sit farther in.
    if (mirrored) {
      needlePoints[0] = centerX;
      needlePoints[1] = centerY - radius;
      
      needlePoints[2] = centerX;
      needlePoints[3] = centerY - radius + 5*l1;

      needlePoints[4] = centerX;
      needlePoints[5] = centerY - radius + 7*l1;     
      
      needlePoints[6] = centerX;
      needlePoints[7] = centerY - radius + l1*longMinorLength;

      needlePoints[8] = centerX;
      needlePoints[9] = centerY - radius + 6*l1;

      needlePoints[10] = centerX;
      needlePoints[11] = centerY - radius + 0.9f*longMinorLength*l1;

      needlePoints[12] = centerX;
      needlePoints[13] = centerY - radius + 0.95f*longMinorLength*l1;
    }
    else {
      needlePoints[0] = centerX;
      needlePoints[1] = centerY - radius + 10*l1;
      
      needlePoints[2] = centerX;
      needlePoints[3] = centerY - radius + 7*l1;

      needlePoints[4] = centerX;
      needlePoints[5] = centerY - radius + 5*l1;

      needlePoints[6] = centerX;
      needlePoints[7] = centerY - radius;

      needlePoints[8] = centerX;
      needlePoints[9] = centerY - radius + 6*l1;

      needlePoints[10] = centerX;
      needlePoints[11] = centerY - radius + 0.9f*longMinorLength*l1;

      needlePoints[12] = centerX;
      needlePoints[13] = centerY - radius + 0.92f*longMinorLength*l1;
    }
    

    if (needlePath != null) {
      needlePath.reset();
      needlePath.moveTo(centerX, centerY-radius/20);
      needlePath.lineTo(centerX+radius, centerY);
      needlePath.moveTo(centerX, centerY+radius/20);
    }

    Matrix transform = new Matrix();
    Rect bounds = new Rect();
    
    // A negative start centers the sweep around straight down. With sweep 270 the start becomes
    // 90/2 + 180 = 225.
    if (angle < 0)
      angle = (360 - angleSweep)/2 + 180;
    // Degrees per speed unit. The loop counts value from 0 rather than minValue, and both callers
    // pass minValue as tickStart, which is 0.
    float step_ang = (float)angleSweep/(maxValue - minValue);
    float backup1 = 0;
    float backup2 = 0;
    float backup3 = 0;
    
    int i = 0;
    // Value and index advance together. With step 2, ticks[k] holds value 2k, which lets drawTicks
    // light ticks up to speed/step.
    for (int value = 0; value <= maxValue && i < ticks.length; value += step, i++) {
      // rotate the needle
      transform.reset();
      float newAngle = value*step_ang + angle;
      transform.setRotate(newAngle, centerX, centerY);
      
      // save current needle in case
      // we need to restore later
      if (newAngle > 315 && newAngle < 405) {
        backup1 = needlePoints[7];
        backup2 = needlePoints[11];
        backup3 = needlePoints[13];
        
        float ang = 0.85f + Math.abs(360-newAngle)/45.0f * 0.09f;
        
        needlePoints[7] = centerY - radius + longMinorLength*ang*l1;
        needlePoints[11] = centerY - radius + 0.9f*longMinorLength*ang*l1;
        needlePoints[13] = ang*(0.95f*longMinorLength)*l1 + (centerY - radius);
      }
      transform.mapPoints(needlePointsRotated, needlePoints);

      // restore line after rotation
      if (newAngle > 45 && newAngle < 135) {
        needlePoints[7] = backup1;
        needlePoints[11] = backup2;
        needlePoints[13] = backup3;
      }
      
      // configure segment
      if (ticks[i] == null)
        ticks[i] = new TickMark();
      
      // Recomputed whenever setLimits installs new limits.
      ticks[i].major = isInRange(value);
      ticks[i].value = value;
      ticks[i].startX = needlePointsRotated[0];
      ticks[i].startY = needlePointsRotated[1];

      ticks[i].minorStartX = needlePointsRotated[4];
      ticks[i].minorStartY = needlePointsRotated[5];
      ticks[i].minorEndX = needlePointsRotated[8];
      ticks[i].minorEndY = needlePointsRotated[9];
      
      // Values divisible by majorStep get a label and the longer tick. After this block the stored
      // end is pair 4, the 7*l1 point.
      if (value % majorStep == 0) {
        // text label
        ticks[i].label = String.valueOf(value);
        textPaint.getTextBounds(ticks[i].label, 0, ticks[i].label.length(), bounds);
        
        // The label box is centered on the anchor, with its height moved half below it. Its center
        // x and bottom are then stored as the center-aligned baseline position.
        if (value < 100) {
          bounds.offset((int)(needlePointsRotated[10] - bounds.width()/2),(int) (needlePointsRotated[11]+bounds.height()/2));
        }
        else if (value < 200) {
          bounds.offset((int)(needlePointsRotated[12] - bounds.width()/2),(int) (needlePointsRotated[13]+bounds.height()/2));
        } else {
          bounds.offset((int)(needlePointsRotated[6] - bounds.width()/2),(int) (needlePointsRotated[7]+bounds.height()/2));
        }

        ticks[i].endX = needlePointsRotated[2];
        ticks[i].endY = needlePointsRotated[3];

        ticks[i].labelX = bounds.centerX();
        ticks[i].labelY = bounds.bottom;

        ticks[i].endX = needlePointsRotated[4];
        ticks[i].endY = needlePointsRotated[5];
      }
      else {
        // no label
        ticks[i].label = null;
        ticks[i].endX = needlePointsRotated[2];
        ticks[i].endY = needlePointsRotated[3];
      }
    }
    
    // invalidate all other segments
    for (; i < ticks.length; i++)
      ticks[i].label = null;
  }
  
  /**
   * Rebuilds the derived palette from fixed values, the unit color preference and baseUiColor,
   * then darkens it for night mode and converts it to gray when requested. It also reloads the
   * localized labels. reset, setDimensions and onMeasure call it before setupPaints.
   */
  protected void loadTheme(Resources resources) {
    scaleColor = accentColor;
    dimColor = 0xFF888888;
    warnColor = Color.rgb(200, 50, 0);
    faintColor = Color.argb(128, 220, 220, 220);

    alarmColor = Color.rgb(250, 0, 0);
    normalColor = baseUiColor;
    
    okColor = Color.rgb(0, 220, 0);
    overColor = Color.rgb(255, 50, 0);
    unitColor = resources.getColor(R.color.unit_color);
    
    // The profile's unit color overrides the resource color whenever profile preferences exist.
    SharedPreferences prefs = ProfileManager.getCurrentPrefs(context7);
    if (prefs != null)
      unitColor = prefs.getInt("PREF_UNITS_COLOR", ToolColors.colorOrange);

    // Night darkening skips scaleColor and normalColor. reset darkens baseUiColor and accentColor
    // itself.
    if (nightMode) {
      dimColor = AppUtils.darkenColor(dimColor, nightColorDim);
      warnColor = AppUtils.darkenColor(warnColor, nightColorDim);
      faintColor = AppUtils.darkenColor(faintColor, nightColorDim);
      alarmColor = AppUtils.darkenColor(alarmColor, nightColorDim);
      okColor = AppUtils.darkenColor(okColor, nightColorDim);
      overColor = AppUtils.darkenColor(overColor, nightColorDim);
      unitColor = AppUtils.darkenColor(unitColor, nightColorDim);
    }

    // Grayscale also rewrites accentColor and baseUiColor in place; reset reads both again from
    // preferences.
    if (grayscale) {
      scaleColor = AppUtils.toGrayscale(scaleColor);
      dimColor = AppUtils.toGrayscale(dimColor);
      faintColor = AppUtils.toGrayscale(faintColor);
      normalColor = AppUtils.toGrayscale(normalColor);
      unitColor = AppUtils.toGrayscale(unitColor);
      accentColor = AppUtils.toGrayscale(accentColor);
      baseUiColor = AppUtils.toGrayscale(baseUiColor);
    }
    
    // The scale color animation restarts from the normal color after each theme load.
    currentScaleColor = normalColor;
    
    degreeSign = resources.getString(R.string.degree_sign);
    
    timeLabel = resources.getString(R.string.hud_title_time);
    tripTimeLabel = resources.getString(R.string.hud_title_trip_time);
    todayTimeLabel = resources.getString(R.string.hud_title_day_time);
    tripDistLabel = resources.getString(R.string.hud_title_trip_dist);
    todayDistLabel = resources.getString(R.string.hud_title_today_dist);
    compassLabel = resources.getString(R.string.compass_title);

    averageLabel = resources.getString(R.string.hud_speed_average);  
    movingAverageLabel = resources.getString(R.string.hud_speed_average_move);
}

  /**
   * Dispatches on mode. displayMode 1 draws the arc head-up layout when minimalHud is 1 and the
   * mirrored digits otherwise. Other modes draw the needle dial for subMode 1 and the minimal ring
   * otherwise.
   */
  @Override
  protected void drawFrame(android.graphics.Canvas canvas) {
    int viewWidth = getMeasuredWidth();
    int viewHeight = getMeasuredHeight();

    int centerX = viewWidth/2;
    int centerY = viewHeight/2;

    
    // Local width and height shadow the fields of the same name and come from the current
    // measurement.
    if (displayMode != 1) {
        if (subMode == 1)
          drawDialView(canvas, viewWidth, viewHeight, centerX, centerY);
        else
          drawMinimalView(canvas, viewWidth, viewHeight, centerX, centerY);

    } else {
        if (minimalHud == 1)
          drawHudView(canvas, viewWidth, viewHeight, centerX, centerY);
        else
          drawDigitalView(canvas, viewWidth, viewHeight, centerX, centerY);
    }
  }
  
  
  /**
   * Scales the size in proportion when the text is too wide: "888" measuring 700 px at 528 against
   * a 600 px limit returns 528*600/700, about 452.6. The paint keeps targetSize, and the shared
   * textBounds is overwritten.
   */
  private float fitTextSize(String text, float targetSize, int maxWidth, Paint paint) {
    float textSize = targetSize;
    
    paint.setTextSize(targetSize);
    paint.getTextBounds(text, 0, text.length(), textBounds);
    // Text that already fits keeps targetSize. The size is only ever reduced, never enlarged.
    if (maxWidth < textBounds.width()) {
      textSize = maxWidth*targetSize/textBounds.width();
    }
    return textSize;
  }


  /**
   * Head-up readout: the glow, then large digits at labelRatio*min, drawn on a canvas that is
   * flipped vertically unless noMirror is set.
   */
  private void drawDigitalView(android.graphics.Canvas canvas, int viewWidth, int viewHeight, int centerX, int centerY) {
    canvas.save();
    // Rotating 180 about the center maps (x, y) to (W-x, H-y). Scaling by -1 gives (x-W, H-y), and
    // translating by W leaves (x, H-y), a pure vertical flip. setMatrix replaces the canvas matrix
    // rather than adding to it.
    if (!noMirror) {
      mirrorMatrix.setRotate(180.0f, canvas.getWidth()/2, canvas.getHeight()/2);
      mirrorMatrix.postScale(-1, 1);
      mirrorMatrix.postTranslate(canvas.getWidth(), 0);
      canvas.setMatrix(mirrorMatrix);
    }
    
    // The glow appears only while the speed lies within a limit or a color change is still
    // animating. It is drawn once normally and once under a horizontal flip.
    if (isInRange(speed) || colorAnimating.get()) {
      hudView.draw(canvas, centerX, centerY, currentScaleColor);

      canvas.save();
      flipMatrix.reset();
      flipMatrix.setScale(-1, 1);
      flipMatrix.postTranslate(canvas.getWidth(), 0);
      canvas.setMatrix(flipMatrix);
      hudView.draw(canvas, centerX, centerY, currentScaleColor);
      canvas.restore();
    }
    
    // The head-up digits use the small and tiny width tables, which were measured at
    // labelRatio-based sizes.
    float fontSize = labelRatio*Math.min(viewHeight, viewWidth);
    
    digitPaint.setTextSize(fontSize);
    digitPaint.setTextAlign(Paint.Align.CENTER);
    digitPaint.setColor(hudColor);
    
    drawSpeedOrSearch(canvas, centerX, centerY, fontSize, 1f, smallDigitWidths,  tinyDigitWidths);
        
    canvas.restore();
  }
  
  /**
   * Arc head-up layout: a 300-degree arc gauge with a needle, an average-speed block, the speed
   * and unit inside the arc, then the info tiles. It is mirrored the same way as drawDigitalView.
   */
  private void drawHudView(android.graphics.Canvas canvas, int viewWidth, int viewHeight, int centerX, int centerY) {
    
    canvas.save();
    
    if (!noMirror) {
      mirrorMatrix.setRotate(180.0f, canvas.getWidth()/2, canvas.getHeight()/2);
      mirrorMatrix.postScale(-1, 1);
      mirrorMatrix.postTranslate(canvas.getWidth(), 0);
      canvas.setMatrix(mirrorMatrix);
    }
    
    float startFill = 120.0f;

    // Arc angles are canvas degrees, clockwise from +x, starting at 120. Speed 75 on a 150 scale
    // gives fraction 0.5, a 150-degree fill, and a needle at 270, straight up.
    float fraction = speed/(float)scaleMax;
    strokePaint.setColor(hudColor);

    float maxSweep = 300.0f;
    float ringStroke = arcRect.width() * 0.05f;
    
    strokePaint.setStrokeWidth(ringStroke);
    float fillSweep = fraction*maxSweep+9.0f;
    // The filled arc runs from the start to the speed. The stroke is 5% of the arc width, matching
    // ringStrokeWidth from onMeasure.
    canvas.drawArc(arcInsetRect, startFill, fraction*maxSweep, false, strokePaint);
    
    // draw needle
    float radius = arcInsetRect.width() / 2;
    // The needle runs from 80% of the inset radius out to the outer edge of the stroke.
    float rawRadius = ringStroke/2 + radius;
    float needleAngle = fraction*maxSweep + startFill;
    needleTip.x = (float) (rawRadius * Math.cos(Math.toRadians(needleAngle))) + arcInsetRect.centerX();
    needleTip.y = (float) (rawRadius * Math.sin(Math.toRadians(needleAngle))) + arcInsetRect.centerY();
    
    needleTail.x = (float) (0.8f*radius * Math.cos(Math.toRadians(needleAngle))) + arcInsetRect.centerX();
    needleTail.y = (float) (radius*0.8f * Math.sin(Math.toRadians(needleAngle))) + arcInsetRect.centerY();
    
    canvas.drawLine(needleTip.x, needleTip.y, needleTail.x, needleTail.y, strokePaint);
    
    // draw filling
    if (isInRange(speed) || colorAnimating.get()) {
      strokePaint.setColor(currentScaleColor);
      strokePaint.setAlpha(scaleAlpha);
      canvas.drawLine(needleTip.x, needleTip.y, needleTail.x, needleTail.y, strokePaint);
      canvas.drawArc(arcInsetRect, startFill, fraction*maxSweep, false, strokePaint);
      // Ends exactly at startFill + maxSweep, since its start plus its sweep always sum to 420.
      canvas.drawArc(arcInsetRect, startFill + fillSweep, maxSweep - fillSweep, false, strokePaint);
    }
    
    
    if (avgMode == 1)
      drawAverageSpeed(canvas, labelRect, movingAverageLabel, movingAvgSpeed);
    else
      drawAverageSpeed(canvas, labelRect, averageLabel, avgSpeed);
    
    // Half the size used by drawDigitalView, so the number fits inside the arc.
    float fontSize = labelRatio*Math.min(viewHeight, viewWidth)*0.5f;
    
    digitPaint.setTextSize(fontSize);
    digitPaint.setTextAlign(Paint.Align.CENTER);
    digitPaint.setColor(hudColor);
    
    drawSpeedOrSearch(canvas,  (int)arcRect.centerX(), (int) arcRect.centerY(), fontSize, 1.0f, smallDigitWidths, tinyDigitWidths);
    
    textPaint.setColor(hudColor);
    textPaint.setTextSize(smallFontSize);
    textPaint.setTextAlign(Paint.Align.CENTER);
    
    canvas.drawText(speedUnit, (int)arcRect.centerX(), arcRect.bottom - fontSize/20.0f, textPaint);
      
    
    // isTall, set in onMeasure, picks six portrait tiles or four landscape tiles.
    int subCount = 4;
    
    int[] layout = layoutShort;
    
    if (isTall) {
      subCount = 6;
      layout = layoutFull;
    }
    
    for (int i = 0; i < subCount; ++i) {
      switch(layout[i]) {
        case 0:
          break;
        case 1:
          drawClock(canvas, subRects[i], timeLabel, timeLabelWidth);
          break;
        case 2:
          drawTripTime(canvas, subRects[i], currentTrip, tripTimeLabel, tripTimeLabelWidth);
          break;
        case 3:
          drawTripDistance(canvas, subRects[i], currentTrip, tripDistLabel, tripDistLabelWidth);
          break;
        case 4:
          drawTripTime(canvas, subRects[i], todayTrip, todayTimeLabel, todayTimeLabelWidth);
          break;
        case 5:
          drawTripDistance(canvas, subRects[i], todayTrip, todayDistLabel, todayDistLabelWidth);
          break;
        case 6:
          drawCompassBearing(canvas, subRects[i], compassLabel, compassLabelWidth);
          break;
      }
    }
      
    
    canvas.restore();
  }
  
  /**
   * Draws text centered at x, shrunk to fit widthTarget, and restores the paint's original size
   * afterwards. The newline search starts at index 1, so a newline in the first position does not
   * make the text multi-line.
   */
  private void drawFittedText(Canvas canvas, String text, int x, int y,  int widthTarget, Paint paint) { 
    float textSize = paint.getTextSize();
    float currTextSize = textSize;

    // Single line: it shrinks only when needed and restores right after drawing.
    if (text.indexOf('\n', 1) == -1) {
      currTextSize = AppUtils.fitTextSize(text, textSize, widthTarget, paint);
      if (currTextSize < textSize)
        paint.setTextSize(currTextSize);
      
      canvas.drawText(text, 0, text.length(), x, y, paint);
      
      if (currTextSize < textSize)
        paint.setTextSize(textSize);
    } else {
      // multi-line
      String[] lines = text.split("\n");
      for (String line: lines) {
        currTextSize = AppUtils.fitTextSize(line, textSize, widthTarget, paint, 0, line.length()-1);
          if (currTextSize < textSize)
            paint.setTextSize(currTextSize);
      }
      
      // Lines are spaced 1.2 times the final size and centered on y: three lines at 20 px step 24
      // and start at y - 36.
      int linesCount = lines.length;
      float singleLineHeight = paint.getTextSize()*1.2f;
      int drawY = (int) (y - linesCount*singleLineHeight/2.0f);
      for (String line: lines) {
        canvas.drawText(line, x, drawY, paint);
        drawY = (int) (drawY + singleLineHeight);
      }
      paint.setTextSize(textSize);
    }
  }

  /**
   * Shows "---" while input has timed out, or while speedTrigger is off, and otherwise the digits.
   * Outside head-up mode a searching message is added, in the base color on timeout or gray when
   * untriggered.
   */
  private void drawSpeedOrSearch(Canvas canvas, int centerX, int centerY, float fontSize, float fontFactor, float[] bigDigits, float[] smallDigits) {
    // Timeout is checked first, so it wins over an untriggered state.
    if (inputTimeout) {
      canvas.drawText("---", centerX, centerY + fontSize/3, digitPaint);
      if (displayMode != 1) {
        labelPaint.setTextSize(0.14f*fontSize);
        labelPaint.setColor(baseUiColor);
        drawFittedText(canvas, searchingText, centerX, (int) ((int) (centerY - fontSize/2.5f) + fontSize/4), (int) (1.5f*centerX), labelPaint);
      }
    }
    else if (!speedTrigger) {
        // The digits use the same slot as on timeout. Only the message color differs, gray instead
        // of the base color.
        canvas.drawText("---", centerX, centerY + fontSize/3, digitPaint);
        if (displayMode != 1) {
          labelPaint.setTextSize(0.14f*fontSize);
          labelPaint.setColor(Color.GRAY);
          drawFittedText(canvas, searchingText, centerX, (int) ((int) (centerY - fontSize/2.5f) + fontSize/4), (int) (1.5f*centerX), labelPaint);
        }
    } else 
      drawDigits(canvas, centerX, centerY, fontSize*fontFactor, bigDigits, smallDigits);
  }
  
  /**
   * Draws the speed number centered on centerX. For whole-number speeds under 100 with
   * nonUniformDigits on, it places tens and units separately so they straddle the center. All
   * other cases draw the plain number, or an integer part plus one decimal.
   */
  private void drawDigits(Canvas canvas, int centerX, int centerY, float fontSize, float[] digitWidthsLarge, float[] digitWidthsSmall) {
    // Slow-speed and decimal-knot displays need the decimal layout, so they skip the split-digit
    // path.
    if (nonUniformDigits && !slowSpeed && !decimalKnots && speed < 100) {
        int d1 = 0, d2 = 0, d3 = 0;
        String str1 = "", str2 = "";
        if (speed >= 100) {
            d1 = (speed/100)%10;
            str1 = String.valueOf(d1);
        }
        if (speed >= 10) {
            d2 = (speed%100)/10;
            str2 = String.valueOf(d2);
        }
        d3 = speed%10;
        String str3 = String.valueOf(d3);
        
        float w1 = 0, w2 = 0, w3 = 0;
        
        if (speed >= 100) {
          w1 = digitWidthsSmall[d1];
          w2 = digitWidthsSmall[d2];
          w3 = digitWidthsSmall[d3];
          fontSize *= shrinkRatio;
        } else {
          w1 = digitWidthsLarge[d3];
          w2 = digitWidthsLarge[d2];
        }
        
        digitPaint.setTextSize(fontSize);
        digitPaint.setTextAlign(Paint.Align.RIGHT);
        digitPaint.setStyle(Paint.Style.FILL);
        
        // Base nudge of 1/20 of the size. Speeds in the 10s and 40s get their own offsets, since
        // those tens digits differ in width.
        float dx = (float) (fontSize / 20.0);
        float offset = 0;
        
        if (speed >= 100) {
          dx += fontSize / 6.0;
        } else if (Math.floor(speed/10) == 1.0)
            offset = (float) (fontSize / 10.0);
        else if (Math.floor(speed/10) == 4.0)
          offset = (float) (-fontSize / 20.0);
        
        // Single digits are simply centered. Two digits put the tens right-aligned at
        // centerX+dx+offset and the units left-aligned near centerX.
        if (speed < 10) {
          digitPaint.setTextAlign(Paint.Align.CENTER);
          canvas.drawText(str3, centerX, centerY + fontSize/3, digitPaint);
        } else {
          // For 10 to 19 the net dx becomes -fontSize/20. At size 200 and speed 15 the tens end at
          // centerX + 10 (dx -10, offset 20), and the units start at centerX - 9.6
          // (-10*1.2*0.8*1).
          if (speed < 20)
            dx -= fontSize / 10;
          canvas.drawText(str2, centerX + dx + offset, centerY + fontSize/3, digitPaint);
           if (speed >= 100) {
              if (d2 == 1 && d1 == 1)
                  canvas.drawText(str1, centerX - w2/digitAspect[d2] + dx + offset, centerY + fontSize/3, digitPaint);
              else if (d2 == 1 && d1 == 2)
                  canvas.drawText(str1, centerX - w2/digitAspect[d2] + digitAspect[d2]*dx + offset, centerY + fontSize/3, digitPaint);
               else
                 canvas.drawText(str1, centerX - w2/digitAspect[d2] + dx/digitAspect[d1] + offset, centerY + fontSize/3, digitPaint);
           }

           // Units are drawn at 82% size with a thin stroke added to the fill.
           digitPaint.setTextSize(fontSize*0.82f);
          digitPaint.setStyle(Paint.Style.FILL_AND_STROKE);
          digitPaint.setStrokeWidth(pixelScale);
          digitPaint.setTextAlign(Paint.Align.LEFT);
          canvas.drawText(str3, centerX + dx*1.2f*digitAspect[d2]*digitAspect[d3], centerY + fontSize/3, digitPaint);
        }
        
      } else {
        // From 100 the size shrinks to shrinkRatio, and from 1000 to largeShrinkRatio, so extra
        // digits still fit.
        if (speed >= 1000)
          fontSize *= largeShrinkRatio;
        else if (speed >= 100)
          fontSize *= shrinkRatio;
      
        digitPaint.setTextSize(0.95f*fontSize);
        digitPaint.setStyle(Paint.Style.FILL);
        digitPaint.setTextAlign(Paint.Align.CENTER);
        // Whole-number display unless slow-speed or decimal-knot mode is active.
        if (!slowSpeed && !decimalKnots)
          canvas.drawText(String.valueOf(speed), centerX, centerY + fontSize/3, digitPaint);
        else {
            if (decimalKnots) {
              digitPaint.setTextSize(0.82f*fontSize);
            }
            digitPaint.setTextAlign(Paint.Align.RIGHT);
            // The integer part is right-aligned at centerX+dx and the decimal is left-aligned from
            // the same x. speedDecimal 7.46 gives "7" and ".4", since the decimal is truncated. dx
            // widens to a quarter of the size from 10 up.
            float dx = fontSize / 12.0f;
            if (speedDecimal >= 10)
              dx = fontSize / 4.0f;
            canvas.drawText(String.valueOf((int)Math.floor(speedDecimal)), centerX + dx, centerY + fontSize/3, digitPaint);
            digitPaint.setTextAlign(Paint.Align.LEFT);
            
            if (decimalKnots)
              digitPaint.setTextSize(0.6f*fontSize);
            else
              digitPaint.setTextSize(0.5f*fontSize);
            digitPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            digitPaint.setStrokeWidth(2*pixelScale);
            // Tenths = floor((value - floor(value))*10), so 12.99 shows ".9", not a rounded ".0".
            canvas.drawText("." + String.valueOf((int)((speedDecimal-Math.floor(speedDecimal))*10)), dx + centerX, centerY + fontSize/3, digitPaint);
          }
      }
  }
  
  /**
   * Draws a thin layered needle from about 52% of the radius out to the tip, at the angle of
   * displayedSpeed on the 270-degree dial. It uses four passes with decreasing stroke: faint,
   * soft, red, and an orange edge on one side.
   */
  private void drawNeedle(android.graphics.Canvas canvas, int radius, int centerX, int centerY) { 
    // Capped at full scale, so speeds above scaleMax pin the needle at the end stop.
    float fraction = displayedSpeed/scaleMax;
    if (fraction > 1)
      fraction = 1;

    // Canvas angle from +x, clockwise. Displayed 120 on a 240 scale gives 0.5*270 + 105 = 240
    // degrees, up and to the left.
    float dx = fraction*sweepAngle + (startAngle-90);

    float l0 = radius;
    // radius - radius/2.1 is about 0.524 of the radius, where the needle's base begins.
    float l1 = l0 - l0/2.1f;

    double angleRad = Math.toRadians(dx);
    double cos = Math.cos(angleRad);
    double sin = Math.sin(angleRad);
    float offs = -2*pixelScale;
    float offs2 = 2*pixelScale;

    needleTip.x = (float) (l0*cos) + centerX;
    needleTip.y = (float) (l0*sin) + centerY;

    // The tail and left base points are offset 2 px to either side, perpendicular to the needle,
    // so the three lines from the tip form a narrow wedge.
    needleTail.x = (float) (l1*cos - offs*sin) + centerX;
    needleTail.y = (float) (l1*sin + offs*cos) + centerY;

    needleBaseLeft.x = (float) (l1*cos - offs2*sin) + centerX;
    needleBaseLeft.y = (float) (l1*sin + offs2*cos) + centerY;

    needleBaseRight.x = (float) (cos*l1) + centerX;
    needleBaseRight.y = (float) (sin*l1) + centerY;

    // Round caps give the tip a rounded end. The cap is put back to SQUARE at the end because
    // strokePaint is shared with the ring drawing.
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    
    strokePaint.setColor(whiteFaint);
    
    strokePaint.setStrokeWidth(8*pixelScale);
    canvas.drawLine(needleTip.x, needleTip.y, needleTail.x, needleTail.y, strokePaint);
    canvas. drawLine(needleTip.x, needleTip.y, needleBaseLeft.x, needleBaseLeft.y, strokePaint);
    canvas.drawLine(needleTip.x, needleTip.y, needleBaseRight.x, needleBaseRight.y, strokePaint);
    
    strokePaint.setColor(whiteSoft);
    
    strokePaint.setStrokeWidth(6*pixelScale);
    canvas.drawLine(needleTip.x, needleTip.y, needleTail.x, needleTail.y, strokePaint);
    canvas. drawLine(needleTip.x, needleTip.y, needleBaseLeft.x, needleBaseLeft.y, strokePaint);
    canvas.drawLine(needleTip.x, needleTip.y, needleBaseRight.x, needleBaseRight.y, strokePaint);
    
    // These color fields were chosen by reset and are darkened in night mode.
    strokePaint.setColor(redBaseNight);
    
    strokePaint.setStrokeWidth(2.5f*pixelScale);
    canvas.drawLine(needleTip.x, needleTip.y, needleTail.x, needleTail.y, strokePaint);
    canvas. drawLine(needleTip.x, needleTip.y, needleBaseLeft.x, needleBaseLeft.y, strokePaint);
    
    strokePaint.setColor(orangeWarm);
    strokePaint.setStrokeWidth(1.5f*pixelScale);
    canvas.drawLine(needleTip.x, needleTip.y, needleBaseRight.x, needleBaseRight.y, strokePaint);
    
    // Restores the cap for later users of strokePaint.
    strokePaint.setStrokeCap(Paint.Cap.SQUARE);
  }
  
  
  
  /**
   * Minimal ring: the border, the lit-tick scale from drawTicks, the profile name, the unit,
   * full-size digits, and the optional max-speed block.
   */
  private void drawMinimalView(android.graphics.Canvas canvas, int viewWidth, int viewHeight, int centerX, int centerY) { 
    drawRingBorder(canvas, centerX, centerY, borderWidth, Math.min(centerX, centerY ), 3*pixelScale);

    drawTicks(canvas);
    
    textPaint.setTextSize(unitSize);
    textPaint.setTextAlign(Paint.Align.CENTER);
    
    // The profile name sits just under the unit text at 53% of centerY, faded by the alpha that
    // setSpeed computes.
    if (profileName != null) {
      textPaint.setColor(unitColor);
      textPaint.setAlpha(profileNameAlpha);
      canvas.drawText(profileName, centerX, (int)(centerY*0.54f)+unitSize, textPaint);
      textPaint.setAlpha(255);
    }
     
    textPaint.setColor(baseUiColor);
    textPaint.setTextSize(unitSize);
    canvas.drawText(speedUnit, centerX, (int)(centerY*0.53f), textPaint);
        
    digitPaint.setColor(digitColor);
   
    // Unlike the dial, the digits here are drawn at full size (fontFactor 1.0).
    float fontSize = digitRatio*Math.min(viewHeight, viewWidth);
    digitPaint.setTextSize(fontSize);
    digitPaint.setTextAlign(Paint.Align.CENTER);
    
    digitPaint.setColor(accentColor);
    drawSpeedOrSearch(canvas, centerX, centerY, fontSize, 1.0f, largeDigitWidths, mediumDigitWidths);
    
    // maxSpeedRect is not cleared here when the readout is off, so it keeps its last bounds.
    if (keepMaxSpeed) {
      drawMaxSpeed(canvas, centerX, centerY, fontSize);
    }
  }

  /**
   * Needle dial: the border, the tick lines (unless already drawn to the ring bitmap), the profile
   * and unit text, the needle, the tick labels over it, 70%-size digits, and the optional
   * max-speed block.
   */
  private void drawDialView(android.graphics.Canvas canvas, int viewWidth, int viewHeight, int centerX, int centerY) { 
    float radius = borderWidth;
    int size = Math.min(centerX, centerY);
    float strokeWidth = 3*pixelScale;
    drawRingBorder(canvas, centerX, centerY, radius, size, strokeWidth);
    
    // Once drawRingToBitmap has drawn the ticks onto ringView's canvas, only the live path is
    // skipped; the labels below are always drawn live.
    if (!ringDrawn)
      drawTickLines(canvas);
    
    textPaint.setTextSize(unitSize);
    textPaint.setTextAlign(Paint.Align.CENTER);
    
    if (profileName != null) {
      textPaint.setColor(unitColor);
      textPaint.setAlpha(profileNameAlpha);
      canvas.drawText(profileName, centerX, (int)(centerY*0.54f)+unitSize, textPaint);
      textPaint.setAlpha(255);
    }
     
    textPaint.setColor(baseUiColor);
    textPaint.setTextSize(unitSize);
    canvas.drawText(speedUnit, centerX, (int)(centerY*0.53f), textPaint);
    
    // The needle stops short of the border ring and its outer stroke.
    int needleLength = (int) (size - radius - strokeWidth);
    drawNeedle(canvas, needleLength, centerX, centerY);
    
    drawTickLabels(canvas);
        
    digitPaint.setColor(digitColor);
    
    float fontSize = digitRatio*Math.min(viewWidth, viewHeight);
    
    digitPaint.setTextSize(fontSize);
    digitPaint.setTextAlign(Paint.Align.CENTER);
    
    digitPaint.setColor(accentColor);
    // The 0.7 factor keeps the digits clear of the needle sweep.
    drawSpeedOrSearch(canvas, centerX, centerY, fontSize, 0.7f, largeDigitWidths, mediumDigitWidths);
    
    if (keepMaxSpeed)
      drawMaxSpeed(canvas, centerX, centerY, fontSize);
    else
      maxSpeedRect.setEmpty();
  }


  /**
   * Flips the max-speed screenshot toggle, saves it under PREF_MAXSPEED_SHOT with a synchronous
   * commit, redraws, and shows a toast. When the feature is disabled it only shows the long toast.
   * The detector's enabled flag is recomputed from both flags in reset, not here.
   */
  public void toggleMaxSpeedShot() {
    if (maxSpeedShotEnabled) {
      maxSpeedShotTaken = !maxSpeedShotTaken;
      
      SharedPreferences prefs = ProfileManager.getActivePrefs(context7);
      if (prefs != null) {
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putBoolean("PREF_MAXSPEED_SHOT", maxSpeedShotTaken);
        // commit writes to disk before returning.
        prefEdit.commit();
      }

      invalidate();
      
      if (maxSpeedShotTaken)
        Toast.makeText(context7, getResources().getString(R.string.max_speed_shot_active), Toast.LENGTH_SHORT).show();
      else
        Toast.makeText(context7, getResources().getString(R.string.max_speed_shot_inactive), Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(context7, getResources().getString(R.string.max_speed_shot_off), Toast.LENGTH_LONG).show();
    }
  }


  public Rect getMaxSpeedRect() {
    return maxSpeedRect;
  }


  /**
   * Draws the max value, the "Max" label and a camera-style icon glyph below the digits, and
   * records their bounds. At fontSize 234, centerY 400 and unitSize 30 the top is 487, the label
   * baseline 576 and the icon baseline 612, giving a 125 px square centered on centerX.
   */
  private void drawMaxSpeed(Canvas canvas, int centerX, int centerY, float fontSize) {
    
    smallTextPaint.setColor(dimColor);
    float speedFont = 0.25f*fontSize;
    smallTextPaint.setTextSize(speedFont);
    // All positions scale with fontSize, so the block follows the digit size.
    float maxY = fontSize/1.6f;
    maxSpeedRect.top = (int)(centerY+maxY - speedFont);
    
    // Reads as (slowSpeed and max below the slow limit) or decimalKnots. Either case shows the
    // one-decimal text.
    if (slowSpeed && maxSpeedValue < slowSpeedLimit || decimalKnots) {
      canvas.drawText(maxSpeedTextSmall, centerX, maxY + centerY, smallTextPaint);
    }
    else {
      canvas.drawText(maxSpeedText, centerX, maxY + centerY, smallTextPaint);
    }
    textPaint.setColor(dimColor);
    textPaint.setTextSize(unitSize);
    textPaint.setTextAlign(Paint.Align.CENTER);
    canvas.drawText(maxLabel, centerX, centerY + fontSize/1.33f, textPaint);

    Typeface oldFace = textPaint.getTypeface();
    // FontLoader supplies an icon typeface. The text typeface is restored after the glyph is
    // drawn.
    Typeface wingFace = FontLoader.load(context7);
    
    textPaint.setTypeface(wingFace);
    textPaint.setTextSize(unitSize);
    float yicon = centerY + fontSize/1.33f + unitSize*1.2f;
    // Enabled: the glyph is drawn in dimColor, or in baseUiColor while the toggle is on. Disabled:
    // a thick outline pass followed by a black fill leaves only an outline.
    if (maxSpeedShotEnabled) {
      if (maxSpeedShotTaken)
        textPaint.setColor(baseUiColor);
      canvas.drawText("\uf030", centerX, yicon, textPaint);
    } else {
      textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      textPaint.setStrokeWidth(4);
      canvas.drawText("\uf030", centerX, yicon, textPaint);
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setColor(Color.BLACK);
      canvas.drawText("\uf030", centerX, yicon, textPaint);
    }
    textPaint.setTypeface(oldFace);
    
    maxSpeedRect.bottom = (int) (yicon);

    // The rectangle is square, with its side equal to the block height, centered horizontally.
    maxSpeedRect.left = centerX - (maxSpeedRect.bottom-maxSpeedRect.top)/2;
    maxSpeedRect.right = centerX + (maxSpeedRect.bottom-maxSpeedRect.top)/2;
  }

  /**
   * Paints a black inner band of width borderWidth, the ringView glow, and a thin outer circle.
   * radius is the outer edge.
   */
  private void drawRingBorder(Canvas canvas, int centerX, int centerY, float borderWidth, int radius, float strokeWidth) {
    // inside shadow ring
    strokePaint.setColor(Color.BLACK);
    strokePaint.setStrokeWidth(borderWidth);
    // Stroke is centered on the path, so the band's circle sits half a band width inside the edge.
    canvas.drawCircle(centerX, centerY, radius-borderWidth/2, strokePaint);
    
    // The glow follows the animated scale color only once speed has triggered. Before that it uses
    // the base UI color.
    if (speedTrigger)
      ringView.draw(canvas, centerX, centerY, currentScaleColor);
    else
      ringView.draw(canvas, centerX, centerY, baseUiColor);
      
    // outer ring
    if (antiBurn) {
      strokePaint.setColor(baseUiColor);
      strokePaint.setAlpha(192);
    }
    else
      strokePaint.setColor(accentColor);

    strokePaint.setStrokeWidth(strokeWidth);
    // The thin ring sits about one border width inside the edge, moved out by two stroke widths.
    canvas.drawCircle(centerX, centerY, radius-borderWidth+strokeWidth*2, strokePaint);
  }

  /**
   * Lights the scale up to the current speed. Ticks from zero to the current index use scaleColor,
   * and later ones are faint, with label alpha dropping 3 per tick. Anti-burn mode instead draws
   * everything faint and adds a fading six-tick trail at the speed. Any NullPointerException here
   * is printed and the frame's ticks are left partly drawn.
   */
  private void drawTicks(android.graphics.Canvas canvas) {
    try {
      // speed and currentStep are ints, so this is integer division: 87 with step 2 gives tick 43.
      int currentSpeed = (int) Math.floor(speed/currentStep);
      int maxTickSpeed = (int) Math.floor(maxSpeedDisplay/currentStep);
      
      // Clamped so the loops stay within the built ticks. The max tick is never drawn below the
      // current one.
      if (currentSpeed > tickCount) currentSpeed = tickCount;
      if (maxTickSpeed > tickCount) maxTickSpeed = tickCount;
      if (maxTickSpeed < currentSpeed) maxTickSpeed = currentSpeed;
      
      int oldColor = textPaint.getColor();
      float oldSize = textPaint.getTextSize();
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setColor(scaleColor);
      if (maxKmh > 240)
        textPaint.setTextSize(digitSize*0.9f);
      else
        textPaint.setTextSize(digitSize);
      textPaint.setTextAlign(Paint.Align.CENTER);
      
      tickPaint.setColor(scaleColor);
      int tickNo = tickCount;
      int alpha0 = 255;
      textPaint.setAlpha(alpha0);
      
      // draw static ticks
      synchronized (ticksLock) {
        // Anti-burn keeps every tick faint. Only the labels up to the current speed return to
        // scaleColor.
        if (antiBurn) {
          tickPaint.setColor(faintColor);
          textPaint.setColor(faintColor);
          int newAlpha = Color.alpha(faintColor);
          
          for (int i = 0; i < tickNo; i++) {
            if (ticks[i] != null) {
              canvas.drawLine(ticks[i].startX+0, ticks[i].startY+0, ticks[i].endX+0, ticks[i].endY+0, tickPaint);
                
              if (ticks[i].major) {
                int oldAlpha = Color.alpha(faintColor);
                // With fullAlpha true, the default, minor segments keep the faint alpha. Otherwise
                // they are drawn opaque and the faint alpha is restored.
                if (!fullAlpha)
                  tickPaint.setAlpha(255);
                canvas.drawLine(ticks[i].minorStartX, ticks[i].minorStartY, ticks[i].minorEndX, ticks[i].minorEndY, tickPaint);
                if (!fullAlpha)
                  tickPaint.setAlpha(oldAlpha);
              }
              if (ticks[i].label != null && ticks[i].label.length() != 0) {
                if (i <= currentSpeed){
                  textPaint.setColor(scaleColor);
                  canvas.drawText(ticks[i].label, ticks[i].labelX+0, ticks[i].labelY+0, textPaint);
                  textPaint.setColor(faintColor);
                } else {
                  if (newAlpha > 0) {
                    textPaint.setAlpha(newAlpha);
                    canvas.drawText(ticks[i].label, ticks[i].labelX+0, ticks[i].labelY+0, textPaint);
                  }
                }
              }
              // Faint alpha 128 fades past the speed by 3 per tick, so labels vanish about 43
              // ticks past it.
              if (i > currentSpeed && newAlpha > 0)
                newAlpha-=3;
            }
          }
        
          tickPaint.setColor(scaleColor);
          // The trail covers the current tick and the five before it, at alpha 255 - 32*distance:
          // 95, 127, 159, 191, 223, 255.
          for (int i = currentSpeed - 5; i <= currentSpeed && i < tickNo; i++) {
            if (i >= 0) {
              tickPaint.setAlpha(255 - (currentSpeed-i)*32);
              canvas.drawLine(ticks[i].startX+0, ticks[i].startY+0, ticks[i].endX+0, ticks[i].endY+0, tickPaint);
              if (ticks[i].major)
                canvas.drawLine(ticks[i].minorStartX, ticks[i].minorStartY, ticks[i].minorEndX, ticks[i].minorEndY, tickPaint);
              
            }
          }
          
          tickPaint.setAlpha(255);
          
        } 
        else {
          // The lit ticks use scaleColor, which was set on both paints before the lock.
          for (int i = 0; i <= currentSpeed && i < tickNo; i++) {
            
            canvas.drawLine(ticks[i].startX+0, ticks[i].startY+0, ticks[i].endX+0, ticks[i].endY+0, tickPaint);
            
            if (ticks[i].major) {
              canvas.drawLine(ticks[i].minorStartX, ticks[i].minorStartY, ticks[i].minorEndX, ticks[i].minorEndY, tickPaint);
            }
            if (ticks[i].label != null && ticks[i].label.length() != 0) {
              canvas.drawText(ticks[i].label, ticks[i].labelX+0, ticks[i].labelY+0, textPaint);              
            }
          }
          
          tickPaint.setColor(faintColor);
          textPaint.setColor(faintColor);
          int newAlpha0 = Color.alpha(faintColor);

          // The faint remainder starts one past the current tick and shares the same 3-per-tick
          // label fade.
          for (int i = currentSpeed +1; i < tickNo; i++) {
            if (ticks[i] != null) {
              canvas.drawLine(ticks[i].startX+0, ticks[i].startY+0, ticks[i].endX+0, ticks[i].endY+0, tickPaint);
              
              if (ticks[i].major) {
                int oldAlpha = Color.alpha(faintColor);
                if (!fullAlpha)
                  tickPaint.setAlpha(255);
                canvas.drawLine(ticks[i].minorStartX, ticks[i].minorStartY, ticks[i].minorEndX, ticks[i].minorEndY, tickPaint);
                if (!fullAlpha)
                  tickPaint.setAlpha(oldAlpha);
              }
              if (ticks[i].label != null && ticks[i].label.length() != 0) {
                if (newAlpha0 > 0) {
                  textPaint.setAlpha(newAlpha0);
                  canvas.drawText(ticks[i].label, ticks[i].labelX+0, ticks[i].labelY+0, textPaint);
                }
              }
              // Here the fade runs on every tick even after it goes negative. The check above
              // stops the drawing.
              newAlpha0-=3;
            }
          }
          
        }
        // The maximum is marked with a 6 px warn-colored line over its tick.
        if (keepMaxSpeed && maxTickSpeed < ticks.length) {
          tickPaint.setColor(warnColor);
          float oldWidth = tickPaint.getStrokeWidth();
          tickPaint.setStrokeWidth(6*pixelScale);
          canvas.drawLine(ticks[maxTickSpeed].startX+0, ticks[maxTickSpeed].startY+0, ticks[maxTickSpeed].endX+0, ticks[maxTickSpeed].endY+0, tickPaint);
          tickPaint.setStrokeWidth(oldWidth);
        }
        
        textPaint.setTextSize(oldSize);
        textPaint.setColor(oldColor);
        
      }
    } catch (NullPointerException e) { e.printStackTrace();}
  }
  
  /**
   * Draws every tick line and label faint, with no speed highlight. Ticks whose value is a
   * multiple of 10 use 1.3 times the faint alpha (128 becomes 166). drawRingToBitmap uses it for
   * the pre-rendered ring.
   */
  private void drawTicksPlain(android.graphics.Canvas canvas) {
    try {
      
      int oldColor = textPaint.getColor();
      float oldSize = textPaint.getTextSize();
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setColor(scaleColor);
      if (maxKmh > 240)
        textPaint.setTextSize(digitSize*0.85f);
      else
        textPaint.setTextSize(digitSize);
      textPaint.setTextAlign(Paint.Align.CENTER);
      
      tickPaint.setColor(scaleColor);
      int tickNo = tickCount;
      int alpha0 = 255;
      textPaint.setAlpha(alpha0);
      
      // draw static ticks
      synchronized (ticksLock) {
        if (antiBurn) {
          textPaint.setAlpha(128);
        }
        
        tickPaint.setColor(faintColor);
        int major = Color.alpha(faintColor);
        // The boosted alpha is set just for the multiple-of-10 tick and put back right after it.
        int newAlpha = (int) (major*1.3);
          
        for (int i = 0; i < tickNo; i++) {
          if (ticks[i].value % 10 == 0)
            tickPaint.setAlpha(newAlpha);

          canvas.drawLine(ticks[i].startX+0, ticks[i].startY+0, ticks[i].endX+0, ticks[i].endY+0, tickPaint);
              
          if (ticks[i].major) {
            canvas.drawLine(ticks[i].minorStartX, ticks[i].minorStartY, ticks[i].minorEndX, ticks[i].minorEndY, tickPaint);
          }
          if (ticks[i].value % 10 == 0)
            tickPaint.setAlpha(major);

          if (ticks[i].label != null && ticks[i].label.length() != 0) {
              canvas.drawText(ticks[i].label, ticks[i].labelX+0, ticks[i].labelY+0, textPaint);
          }
        }
        if (antiBurn) {
          textPaint.setAlpha(255);
        }
        
        textPaint.setTextSize(oldSize);
        textPaint.setColor(oldColor);
      }
    } catch (NullPointerException e) { e.printStackTrace();}
  }

  /**
   * Same faint lines as drawTicksPlain but without labels. drawDialView uses it when the ticks are
   * not pre-rendered, and the labels come separately from drawTickLabels.
   */
  private void drawTickLines(android.graphics.Canvas canvas) {
    try {
      
      int oldColor = textPaint.getColor();
      float oldSize = textPaint.getTextSize();
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setColor(scaleColor);
      if (maxKmh > 240)
        textPaint.setTextSize(digitSize*0.85f);
      else
        textPaint.setTextSize(digitSize);
      textPaint.setTextAlign(Paint.Align.CENTER);
      
      tickPaint.setColor(scaleColor);
      int tickNo = tickCount;
      int alpha0 = 255;
      textPaint.setAlpha(alpha0);
      
      // draw static ticks
      synchronized (ticksLock) {
        if (antiBurn) {
          textPaint.setAlpha(128);
        }
        
        tickPaint.setColor(faintColor);
        
        int major = Color.alpha(faintColor);
        int newAlpha = (int) (major*1.3);
          
        for (int i = 0; i < tickNo; i++) {
          if (ticks[i].value % 10 == 0)
            tickPaint.setAlpha(newAlpha);

          canvas.drawLine(ticks[i].startX+0, ticks[i].startY+0, ticks[i].endX+0, ticks[i].endY+0, tickPaint);
              
          if (ticks[i].major) {
            canvas.drawLine(ticks[i].minorStartX, ticks[i].minorStartY, ticks[i].minorEndX, ticks[i].minorEndY, tickPaint);
          }
          if (ticks[i].value % 10 == 0)
            tickPaint.setAlpha(major);
        }
        if (antiBurn) {
          textPaint.setAlpha(255);
        }
        
        textPaint.setTextSize(oldSize);
        textPaint.setColor(oldColor);
      }
    } catch (NullPointerException e) { e.printStackTrace();}
  }

  /**
   * Draws only the labels in scaleColor, at half alpha under anti-burn, so drawDialView can place
   * them over the needle.
   */
  private void drawTickLabels(android.graphics.Canvas canvas) {
    try {
      
      int oldColor = textPaint.getColor();
      float oldSize = textPaint.getTextSize();
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setColor(scaleColor);
      if (maxKmh > 240)
        textPaint.setTextSize(digitSize*0.85f);
      else
        textPaint.setTextSize(digitSize);
      textPaint.setTextAlign(Paint.Align.CENTER);
      
      tickPaint.setColor(scaleColor);
      int tickNo = tickCount;
      int alpha0 = 255;
      textPaint.setAlpha(alpha0);
      
      // draw static ticks
      synchronized (ticksLock) {
        if (antiBurn) {
          textPaint.setAlpha(128);
        }
        
        tickPaint.setColor(faintColor);
        int newAlpha = (int) (Color.alpha(faintColor)*1.3);
          
        for (int i = 0; i < tickNo; i++) {
          if (ticks[i].label != null && ticks[i].label.length() != 0) {
              canvas.drawText(ticks[i].label, ticks[i].labelX+0, ticks[i].labelY+0, textPaint);
          }
        }
        if (antiBurn) {
          textPaint.setAlpha(255);
        }
        
        textPaint.setTextSize(oldSize);
        textPaint.setColor(oldColor);
      }
    } catch (NullPointerException e) { e.printStackTrace();}
  }

  
  @Override
  protected void drawStatic(android.graphics.Canvas canvas) {
    drawFrame(canvas);
  }
  
  /**
   * Stores the size, reads pixelScale, creates the ring and head-up shadow helpers, then loads the
   * theme and paints. setupPaints reads the measured size, not these arguments. Sets the parent's
   * viewMode to 1 and always returns true.
   */
  public boolean setDimensions(int width, int height, int smallWidth, int smallHeight) {
    viewWidth = width;
    viewHeight = height;
    
    Resources resources = getResources();
    // Must precede loadTheme and setupPaints, since the stroke widths and digit sizes scale with
    // it.
    pixelScale = AppUtils.identity(resources.getDimension(R.dimen.one_pixel_real));

    // The ring glow is sized from the smaller side and the head-up glow from the larger. Both glow
    // radii are 10% of that side.
    ringView = new RadialShadow((int) (Math.min(viewWidth, viewHeight)/2 - borderWidth), (int) (Math.min(viewWidth, viewHeight)*0.1), false, Bitmap.Config.ARGB_8888, proEnabled);
    hudView = new RadialShadow2((int) (Math.max(viewWidth, viewHeight)/2 -borderWidth), (int) (Math.max(viewWidth, viewHeight)*0.1), viewWidth/3, viewHeight, true, true, Bitmap.Config.ARGB_8888);

    loadTheme(resources);
    setupPaints(resources);

    // viewMode is the parent's own field, separate from displayMode.
    this.viewMode = 1;
    return true;
  }
  
  
  /**
   * Recomputes sizing for each measure pass. It reconfigures the ring glow when its radius
   * changes, reloads the theme and paints, renders the head-up glow, and lays out the arc and tile
   * rectangles for portrait or landscape. ringView and hudView must already exist.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    
    // Unspecified or zero sizes leave the previous layout untouched.
    if (parentWidth <= 0 || parentHeight <= 0)
      return;
    
    // The +1 makes the radius differ from the setDimensions value, so the first measure after
    // creation always reconfigures.
    int radius = (int) (Math.min(parentWidth, parentHeight)/2 - borderWidth) + 1;
    if (ringView.radius != radius)
      ringView.configure(radius, (int) (Math.min(parentWidth, parentHeight)*0.1), false);
    
    Resources resources = getResources();
    loadTheme(resources);
    setupPaints(resources);
    
    // Portrait: the square arc at the top and three rows of two tiles below. For 1080x1920 each
    // row is 840/3 = 280 tall, starting at 1081, 1361 and 1641, with the last row stretched to the
    // bottom.
    if (parentHeight > parentWidth) {
      hudView.render((int) (parentWidth/2 - borderWidth ), (int) (parentWidth*0.1), parentWidth/4, (int) (labelRatio*parentWidth*1.1), true, true);
      
      arcRect.set(0,0,parentWidth-1,parentWidth-1);
      
      int regularHeight = (parentHeight - parentWidth)/3;
      int center = parentWidth/2;
      subRects[0].set(0,parentWidth+1,center,parentWidth+1 + regularHeight);
      subRects[1].set(center+1,parentWidth+1,parentWidth,parentWidth+1 + regularHeight);
      subRects[2].set(0,parentWidth+1+regularHeight,center,parentWidth+1 + regularHeight*2);
      subRects[3].set(center+1,parentWidth+1+regularHeight,parentWidth,parentWidth+1 + regularHeight*2);
      subRects[4].set(0,parentWidth+1+regularHeight*2,center,parentHeight);
      subRects[5].set(center+1,parentWidth+1+regularHeight*2,parentWidth,parentHeight);
      
      isTall = true;
    } else {
      hudView.render((int) (Math.max(parentWidth, parentHeight)/2 - borderWidth ), (int) (Math.max(parentWidth, parentHeight)*0.1), parentWidth/4, (int) (labelRatio*Math.min(parentHeight, parentWidth)*1.1), true, true);
      
      arcRect.set(0,0,parentHeight-1,parentHeight-1);
      
      // Landscape: the square arc on the left and four stacked tiles, each a quarter of the
      // height, starting 10 scaled pixels right of the arc.
      int regularHeight = parentHeight/4;
      subRects[0].set((int)(arcRect.width()+10*pixelScale),0,parentWidth,regularHeight);
      subRects[1].set((int)(arcRect.width()+10*pixelScale),regularHeight+1,parentWidth,regularHeight*2);
      subRects[2].set((int)(arcRect.width()+10*pixelScale),regularHeight*2+1,parentWidth,regularHeight*3);
      subRects[3].set((int)(arcRect.width()+10*pixelScale),regularHeight*3+1,parentWidth,parentHeight);
      
      isTall = false;
    }

    // Same 5% that drawHudView uses. The half-stroke inset keeps the stroke inside arcRect.
    ringStrokeWidth = arcRect.width() * 0.05f;
    arcInsetRect.set(arcRect);
    arcInsetRect.inset(ringStrokeWidth/2, ringStrokeWidth/2);
    
    // labelRect spans the arc box down to the inset bottom and holds the average-speed block.
    labelRect.set(arcRect);
    labelRect.bottom = arcInsetRect.bottom;
    labelRect.right -= 2;
    
    computeTextSizes();
  }

  
  /**
   * Measures sample strings at a 100*pixelScale reference and scales by the tile-width ratio to
   * get the clock, digit and label sizes, then turns each label width into a box width. It reads
   * subRects, so it must run after onMeasure fills them.
   */
  private void computeTextSizes() {
      hourFontSize = 100*pixelScale;
      textPaint.setTextSize(hourFontSize);
      // End index 5 measures "88:88" in 24-hour mode. The full "88:88an" is measured when am/pm is
      // shown.
      if (use24hClock)
            textPaint.getTextBounds("88:88pn", 0, 5, textBounds);
      else textPaint.getTextBounds("88:88an", 0, 7, textBounds);
      if (textBounds.height() > subRects[0].height()) {
        textPaint.setTextSize(hourFontSize * ((float)subRects[0].height()/textBounds.height()));
        if (use24hClock)
            textPaint.getTextBounds("88:88pn", 0, 5, textBounds);
      else textPaint.getTextBounds("88:88an", 0, 7, textBounds);
      }
      // Scales the reference size so the sample spans the first tile's width.
      hourFontSize *= (float)subRects[0].width()/textBounds.width();
      
      digitFontSize = 100*pixelScale;
      textPaint.setTextSize(digitFontSize);
      textPaint.getTextBounds("88:88:88", 0, 8, textBounds);

      if (textBounds.height() > subRects[0].height()) {
        textPaint.setTextSize(digitFontSize * ((float)subRects[0].height()/textBounds.height()));
        textPaint.getTextBounds("88:88:88", 0, 8, textBounds);
      }
      
      digitFontSize *= (float)subRects[0].width()/textBounds.width();
      // Portrait tiles are narrower, so the digits shrink a further 5%.
      if (isTall)
        digitFontSize *= 0.95f;
      
      textPaint.setTextSize(digitFontSize);
      smallFontSize = digitFontSize*0.7f;
      // timeWidth is the anchor where right-aligned numbers end in every tile.
      textPaint.getTextBounds("8888.", 0, 5, textBounds);
      timeWidth = textBounds.width(); 
      
      labelFontSize = 100*pixelScale;
      textPaint.setTextSize(labelFontSize);
      textPaint.getTextBounds(timeLabel, 0, timeLabel.length(), textBounds);
      timeLabelWidth = textBounds.width();
      int width = 0;
      int height = 0;
      
      if (timeLabelWidth > width) width = textBounds.width();
      if (textBounds.height() > height) height = textBounds.height();
 
      textPaint.getTextBounds(tripTimeLabel, 0, tripTimeLabel.length(), textBounds);
      tripTimeLabelWidth = textBounds.width();
      if (tripTimeLabelWidth > width) width = textBounds.width();
      if (textBounds.height() > height) height = textBounds.height();
      
      textPaint.getTextBounds(todayTimeLabel, 0, todayTimeLabel.length(), textBounds);
      todayTimeLabelWidth = textBounds.width();
      if (todayTimeLabelWidth > width) width = textBounds.width();
      if (textBounds.height() > height) height = textBounds.height();
      
      textPaint.getTextBounds(tripDistLabel, 0, tripDistLabel.length(), textBounds);
      tripDistLabelWidth = textBounds.width();
      if (tripDistLabelWidth > width) width = textBounds.width();
      if (textBounds.height() > height) height = textBounds.height();

      textPaint.getTextBounds(todayDistLabel, 0, todayDistLabel.length(), textBounds);
      todayDistLabelWidth = textBounds.width();
      if (todayDistLabelWidth > width) width = textBounds.width();
      if (textBounds.height() > height) height = textBounds.height();

      textPaint.getTextBounds(compassLabel, 0, compassLabel.length(), textBounds);
      compassLabelWidth = textBounds.width();
      if (compassLabelWidth > width) width = textBounds.width();
      if (textBounds.height() > height) height = textBounds.height();

      // The widest label fills 67% of a tile. A tile 540 wide with a widest label of 800 at
      // reference gives w1 0.452 and labelFontSize about 45 at pixelScale 1.
      float w1 = subRects[0].width()*0.67f/width;
      labelFontSize *= w1;
      labelHeight = (int) (height * w1);
      // Each black label box is the scaled label width plus 30% of the label size as padding.
      float pad = labelFontSize * 0.3f;
      timeLabelWidth = (int) (w1*timeLabelWidth + pad);
      tripTimeLabelWidth = (int) (w1*tripTimeLabelWidth + pad);
      todayTimeLabelWidth = (int) (w1*todayTimeLabelWidth + pad);
      tripDistLabelWidth = (int) (w1*tripDistLabelWidth + pad);
      todayDistLabelWidth = (int) (w1*todayDistLabelWidth + pad);
      speedLabelWidth = (int) (w1*speedLabelWidth + pad);
      compassLabelWidth = (int) (w1*compassLabelWidth + pad);
      
    }
  
  /**
   * In the dial modes a long press gives haptic feedback when enabled and clears the recorded
   * maximum. In head-up mode it does nothing.
   */
  @Override
  protected void onLongPress() {
    if (displayMode != 1) {
        
      if (hapticEnabled)
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
  
      resetMaxSpeed();
    }
  }

  /**
   * Zeroes the maximum and its texts through setMaxSpeed, sets the public maxSpeedReset flag and
   * redraws. setMaxSpeed returns early while disabled, so the value may stay.
   */
  public void resetMaxSpeed(){
      maxSpeedReset = true;
      setMaxSpeed(0.0f);
      invalidate();
  }

  public boolean maxSpeedReset = false;
  
  private float touchDownX, touchDownY;

  /**
   * Touches inside the dial circle (radius the smaller half-side) are not consumed. Outside it,
   * ACTION_DOWN records the position and returns false, and every other action returns true.
   */
  @Override
  protected boolean handleTouch(MotionEvent e) {
    float x = e.getX();
    float y = e.getY();
    
    boolean result = false;
    int centerX = getMeasuredWidth()/2;
    int centerY = getMeasuredHeight()/2;
    
    float touchRadius = (float) Math.sqrt((centerX-x)*(centerX-x) + (centerY-y)*(centerY-y));
    float viewRadius = Math.min(centerX, centerY);
    
    // Events on the dial face fall through to the caller unhandled.
    if (touchRadius < viewRadius)
      return result;

    // Returning false for the down event is the ToolView handleTouch result; the effect depends on
    // the caller.
    if (e.getAction() == MotionEvent.ACTION_DOWN) {
      touchDownX = x;
      touchDownY = y;

      float downVector = touchDownX - centerX;
      float touchVector = touchDownY - centerY;
    }
    else {
      // An up event clears touchActive when it was set.
      if (e.getAction() != MotionEvent.ACTION_MOVE || !touchActive) {
        if (e.getAction() == MotionEvent.ACTION_UP && touchActive) {
          touchActive = false;
        }
        else if (e.getAction() == MotionEvent.ACTION_MOVE || e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
          float currVector = x - centerX;
          float touchVector = y - centerY;
          float distance = (float) Math.sqrt(currVector*currVector + touchVector*touchVector);
        }
      }
      result = true;
    }
    return result;
  }

  
  /**
   * Indices above 2 are ignored. Redraws only when the stored index changes.
   */
  public void setSpeedUnit(int idx) {
    if (idx <= 2) {
      boolean reset = speedUnitIndex != idx;
      speedUnitIndex = idx;
      if (reset)
        invalidate();
    }
  }

  // speed to current units, rounded
  private int toUnits(float speed) {
    // Rounds half up: 10 m/s gives 36.0, so 36 km/h, and 13.9 m/s gives 50.04, so 50. Negative
    // input rounds toward +infinity at halves; setSpeed takes the absolute value afterwards.
    return (int)Math.floor(speed*speedFactor + 0.5);
  }

  
  /**
   * Unrounded conversion with speedFactor, which reset sets per unit (3.6 for km/h).
   */
  private float toFloatUnits(float speed) {
    return (float) (speed*speedFactor);
  }
  
  /**
   * Takes a sample in metres per second and updates the display speeds, maximum, slow-speed flag,
   * profile fade, flexible scale and limit color, then starts the needle animation in dial mode or
   * redraws directly. Does nothing while disabled.
   */
  public void setSpeed(float instantSpeed) {
    if (disabled)
      return;
    
    // The screenshot detector receives the raw sample, before the indicated-speed scale.
    maxSpeedDetector.onSpeedSample(instantSpeed);
    
    // With indicatedScale 1.05, a 20 m/s sample becomes 21 m/s, so 75.6 and then 76 km/h.
    float realSpeed = indicatedScale*instantSpeed;
    
    prevSpeed = speed;
    // Absolute values keep negative samples from producing negative digits or tick indices.
    speed = Math.abs(toUnits(realSpeed));
    speedDecimal = Math.abs(toFloatUnits(realSpeed));
    // Computed before targetSpeed changes, as one seventh of the remaining distance to the new
    // speed.
    animStep = ((float)speed - displayedSpeed)/7;
    targetSpeed = speed;
    
    // Compares in display units but passes metres per second, since setMaxSpeed converts again.
    if (maxSpeedDisplay < speedDecimal)
      setMaxSpeed(realSpeed);
    
    // slowSpeedLimit is in metres per second and about 10 display units in every unit, see reset.
    if (slowSpeedEnabled) {
      if (realSpeed < slowSpeedLimit)
        slowSpeed = true;
      else
        slowSpeed = false;
    }
    
    // profile name fades out as speed rises, down to fallbackAlpha
    if (realSpeed < lowSpeedLimit)
      profileNameAlpha = (int) (225 - realSpeed*alphaSlope);
    else
      profileNameAlpha = fallbackAlpha;
    
    // automatic scale change
    if (flexiScale)
      updateMaxScale();
    
    // and the current color of needle and scale area
    if (useSpeedLimits) {
      // The animation restarts only when the new limit color differs in RGB from the color
      // currently shown.
      int level = speedColor(speed);
      if (!sameColor(this.currentScaleColor, level)) {
        setScaleColor(level);
      }
    }
    else
      this.targetScaleColor = this.currentScaleColor = normalColor; 
    
    // In needle-dial mode the animation chain handles the redraw. Other modes redraw at once.
    if (displayMode != 1 && subMode == 1) {
      if (speed != displayedSpeed)
        startColorFade();
    }
    else
      invalidate();
  }

  

  /**
   * Records the maximum in metres per second and its rounded and one-decimal texts. Locale.US
   * forces a '.' decimal separator.
   */
  public void setMaxSpeed(float value) {
    if (disabled)
      return;
    
    maxSpeedValue = value;
    
    maxSpeedDisplay = toFloatUnits(value);
    maxSpeedText = String.valueOf(toUnits(value));
    // Example: 33.4 m/s in km/h gives 120.24, so maxSpeedText "120" and the small text "120.2".
    maxSpeedTextSmall = String.format(Locale.US, "%.1f", maxSpeedDisplay);
  }

  
  /**
   * Redraws only on a change between timed-out and live input.
   */
  public void setInputTimeout(boolean value) {
    boolean reset = inputTimeout != value;
    inputTimeout = value;
    if (reset)
      invalidate();
  }


  /**
   * Only a true argument is stored; passing false leaves the field unchanged.
   */
  public void setSpeedTrigger(boolean trigger) {
    boolean reset = speedTrigger != trigger;
    if (trigger) {
        speedTrigger = trigger;
        if (reset)
          invalidate();
    }
  }
  
  /**
   * True when any configured limit reports the speed within its maximum. No limits, or an empty
   * list, gives false.
   */
  private boolean isInRange(int speed) {
    if (speedLimits != null && speedLimits.size() != 0) {
      for (AlertSettings limit : speedLimits) {
        if (limit.isWithinMax(speed))
          return true;
      }
      
    }
    return false;
  }

  /**
   * The first limit whose maximum contains the speed decides: okColor when also within its edge,
   * overColor otherwise. With no match the result is black in head-up mode, which makes
   * setScaleColor fade the arc out, and normalColor elsewhere.
   */
  private int speedColor(int speed) {
    if (this.speedLimits != null && this.speedLimits.size() != 0) {
      for (AlertSettings limit : this.speedLimits) {
        if (limit.isWithinMax(speed)) {
          if (limit.isWithinEdge(speed))
            return this.okColor;
          else
            return this.overColor;
        }
      }
      
    }
    // Black in head-up mode serves as the no-limit marker for setScaleColor.
    return displayMode == 1 ? Color.BLACK: normalColor;
  }

  
  /**
   * Sets the target color and starts the easing. In the arc head-up layout it also sets the alpha
   * target, fading out for black and fading in from 0 when coming from black or the normal color.
   */
  private void setScaleColor(int newColor) {
    targetScaleColor = newColor;

    // Alpha easing matters only in the arc head-up layout, the only reader of scaleAlpha.
    if (displayMode == 1 && minimalHud == 1) {
      if (targetScaleColor == Color.BLACK) {
        scaleAlphaTarget = 0;
      }
      else {
        scaleAlphaTarget = 255;
      }
      
      // Leaving the no-limit state restarts alpha at 0, so the colored arc fades in instead of
      // popping in.
      if (currentScaleColor == Color.BLACK || currentScaleColor == normalColor) {
        scaleAlphaTarget = 255;
        scaleAlpha = 0;
      }
    }
      

    // The runnable eases currentHsv toward this HSV target.
    Color.colorToHSV(newColor, targetHsv);
    startColorAnim();
  }

  /**
   * Posts a chain only when none is running. A running chain keeps going and picks up the new
   * target.
   */
  private synchronized void startColorAnim() {
    if (!colorAnimating.getAndSet(true)) {
      colorHandler.removeCallbacks(colorRunnable);
      colorHandler.postDelayed(colorRunnable, 0);
    }
  }
  
  /**
   * Same guard as startColorAnim. setSpeed uses it to start needle easing when the color does not
   * change.
   */
  private synchronized void startColorFade() {
    if (!colorAnimating.getAndSet(true)) {
      colorHandler.removeCallbacks(colorRunnable);
      colorHandler.postDelayed(colorRunnable, 0);
    }
  }
  
  /**
   * Compares only the RGB channels. Alpha differences count as the same color.
   */
  private boolean sameColor(int color1, int color2) {
    return Color.red(color1) == Color.red(color2) && Color.green(color1) == Color.green(color2) && Color.blue(color1) == Color.blue(color2);
  }

  /**
   * Tick spacing by scale: 150 and below step 1, up to 260 step 2, up to 1000 step 5, above that
   * step 10. For example 240 gives 2 and 300 gives 5.
   */
  private int minorStepFor(int maxScale) {
    return maxScale <= 150 ? 1 : (maxScale <= 260 ? 2 : (maxScale <= 1000 ? 5 : 10));
  }

  /**
   * Label spacing: up to 150 every 10, up to 260 every 20, up to 640 every 50, up to 1000 every
   * 100, else every 200. For example 240 labels every 20 and 700 every 100.
   */
  private int majorStepFor(int maxScale) {
    return maxScale <= 150 ? 10 : (maxScale <= 260 ? 20 : (maxScale <= 640 ? 50 : (maxScale <= 1000 ? 100 : 200)));
  }

  public boolean isMirrored() {
    return !noMirror;
  }
  
  /**
   * Reloads all settings. Active-profile preferences supply night mode, haptics and the screenshot
   * flags; current-profile preferences supply everything else. When the unit, sub-mode, base color
   * or any maximum changes, it stops the color animation and rebuilds theme, paints and ticks, and
   * it speaks a unit change when one is pending.
   */
  @Override
  public void reset() {
    super.reset();

    // The detector runs only when the screenshot feature is enabled and toggled on.
    SharedPreferences prefs = ProfileManager.getActivePrefs(context7);
    if (prefs != null) {
      nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
      hapticEnabled = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);

      maxSpeedShotTaken = prefs.getBoolean("PREF_MAXSPEED_SHOT", false);
      maxSpeedShotEnabled = prefs.getBoolean("PREF_MAXSPEED_SHOT_ENABLED", false);
      maxSpeedDetector.enabled = maxSpeedShotTaken && maxSpeedShotEnabled;
    }

    profileName = ProfileManager.getCurrentProfileName();

    // Later settings come from the current profile, which may differ from the active one read
    // above.
    prefs = ProfileManager.getCurrentPrefs(context7);
    if (prefs != null) {
      int modeChange = subMode;
      // String preferences are parsed with Integer.parseInt, so non-numeric values throw
      // NumberFormatException.
      subMode = Integer.parseInt(prefs.getString("PREF_SPEEDOMETER_SUBVIEW", "0"));
      
      slowSpeedEnabled = prefs.getBoolean("PREF_SLOW_SPEED", false);
      if (!slowSpeedEnabled)
        slowSpeed = false;
    
      flexiScale = prefs.getBoolean("PREF_FLEXI_SCALE", true);
      
      avgMode = Integer.parseInt(prefs.getString("PREF_HUD_AVRSPEED_MODE", "0"));
      antiBurn = prefs.getBoolean("PREF_ANTIBURN", false);
      grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
      
      accentColor = prefs.getInt("PREF_UI_DIGIT_COLOR",  ToolColors.colorWhite);
      nightColorDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);

      // Night colors are always derived from the base values, never from the previous working
      // values, so repeated resets do not darken twice.
      if (nightMode) {
        accentColor = AppUtils.darkenColor(accentColor,  nightColorDim);
        whiteSoft = AppUtils.darkenColor(shadowDark,  nightColorDim);
        whiteFaint = AppUtils.darkenColor(shadowLight,  nightColorDim);

        redDeepNight = AppUtils.darkenColor(redDeep,  nightColorDim);
        redBaseNight = AppUtils.darkenColor(redPure,  nightColorDim);
        redBrightNight = AppUtils.darkenColor(redBright,  nightColorDim);
      } else {
        whiteSoft = shadowDark;
        whiteFaint = shadowLight;

        redDeepNight = redDeep;
        redBaseNight = redPure;
        redBrightNight = redBright;
      }

      use24hClock = prefs.getBoolean("PREF_24_CLOCK", false);
      useSpeedLimits = prefs.getBoolean("PREF_USE_SPEED_LIMITS", true);
      announceUnits = prefs.getBoolean("PREF_ANNONCE_SPEED_UNITS", true);
      
      int oldMaxKmh = maxKmh;
      int oldMaxMph = maxMph;
      int oldMaxKnots = maxKnots;
      
      // When the preference is missing the km/h maximum defaults to 260, unlike the field's
      // initial 240.
      maxKmh = Integer.parseInt(prefs.getString("PREF_MAX_SPEED_KMH", "260"));
      maxMph = Integer.parseInt(prefs.getString("PREF_MAX_SPEED_MPH", "150"));
      maxKnots = Integer.parseInt(prefs.getString("PREF_MAX_SPEED_KNOTS", "130"));
      
      minorStepKmh = minorStepFor(maxKmh);
      minorStepMph = minorStepFor(maxMph);
      minorStepKnots = minorStepFor(maxKnots);
      majorStepKmh = majorStepFor(maxKmh);
      majorStepMph = majorStepFor(maxMph);
      majorStepKnots = majorStepFor(maxKnots);
      
      // Previous unit kept so a change triggers the rebuild and the spoken announcement.
      int oldUnit  = speedUnitMode;
      speedUnitMode = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
      decimalKnots = false;
      
      Resources resources = getResources();
      // Mode 1 is mph, 2 is knots, anything else is km/h; the preference defaults to "1".
      // speedFactor converts metres per second and distFactor converts metres. Each slow limit is
      // about 10 display units: 2.78*3.6 = 10.0 km/h, 4.46*2.236936 = 9.98 mph, 5.15*1.943844 =
      // 10.01 knots.
      switch(speedUnitMode) {
        case 1:
          speedUnit = resources.getString(R.string.speed_units_ml);
          distUnit = resources.getString(R.string.dist_units_miles_f);
          speedFactor = 2.236936; //mph
          distFactor = 0.000621; //miles
          slowSpeedLimit = 4.46f;
    
          break;
          
        case 2:
          speedUnit = resources.getString(R.string.speed_units_knots);
          distUnit = resources.getString(R.string.dist_units_naval);
          speedFactor = 1.943844; //knots
          distFactor = 0.00054; //nautical miles
          slowSpeedLimit = 5.150000f;
    
          if (prefs.getBoolean("PREF_KNOTS_DECIMAL", false))
            decimalKnots = true;
    
          break;
          
        default:
          speedUnit = resources.getString(R.string.speed_units_km);
          distUnit = resources.getString(R.string.dist_units_km);
          speedFactor = 3.6;  //km/h
          distFactor = 0.001; //km
          slowSpeedLimit = 2.78f;
          
          break;
      }
      
      maxLabel = resources.getString(R.string.max_speed_title);
      searchingText = resources.getString(R.string.msg_search_for_reliable_gps);
  
      keepMaxSpeed = prefs.getBoolean("PREF_KEEP_MAX_SPEED", true);
  
      // The head-up color takes its RGB from PREF_HUD_COLOR and its alpha from PREF_HUD_ALPHA.
      int colorrgb = prefs.getInt("PREF_HUD_COLOR", Color.WHITE);
      hudColor = Color.argb(prefs.getInt("PREF_HUD_ALPHA", 255), Color.red(colorrgb), Color.green(colorrgb), Color.blue(colorrgb));
  
      int oldBaseColor = baseUiColor;
      baseUiColor = prefs.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
      
      if (nightMode) {
        baseUiColor = AppUtils.darkenColor(baseUiColor, nightColorDim);
        hudColor = AppUtils.darkenColor(hudColor, nightColorDim);
      }
      // darkenColor here receives 0.1 as its factor.
      backgroundColor = AppUtils.darkenColor(baseUiColor, 0.1f);

      // Stopping the chain first keeps the old animation from running on. setupPaints calls
      // setMaxSpeeds, which rebuilds the ticks for the new unit and maximum.
      if (oldUnit != speedUnitMode || modeChange != subMode || oldBaseColor != baseUiColor || oldMaxKmh != maxKmh || oldMaxMph != maxMph || oldMaxKnots != maxKnots){
        colorHandler.removeCallbacks(colorRunnable);
        colorAnimating.set(false);

        loadTheme(resources);
        setupPaints(resources);
        setViewSubMode(subMode);
      }
      
      // The next setSpeed compares limit colors from the normal color.
      targetScaleColor = normalColor;
      
      if (oldBaseColor != baseUiColor)
        postInvalidate();
      
      // Picks a spoken phrase per unit, using the default-language string when the speech engine
      // reports an English fallback. Units 0 to 2 each have a phrase. It is spoken only when
      // announcements are on and setSpeedAnnounced marked one pending, and it is spoken once.
      if (oldUnit != speedUnitMode) {
        String phrase = null;
        Toast toast = null;

        TtsAnnouncer tts = TtsAnnouncer.getInstance(context7.getApplicationContext());
        switch(speedUnitMode) {
          case 0:
            if (tts != null && tts.isEnglishFallback())
              phrase = resources.getString(R.string.speed_units_set_km_speech_def);
            else 
              phrase = resources.getString(R.string.speed_units_set_km_speech);
            break;

          case 1:
            if (tts != null && tts.isEnglishFallback())
              phrase = resources.getString(R.string.speed_units_set_mph_speech_def);
            else
              phrase = resources.getString(R.string.speed_units_set_mph_speech);
            break;

          case 2:
            if (tts != null && tts.isEnglishFallback())
              phrase = resources.getString(R.string.speed_units_set_knots_speech_def);
            else
              phrase = resources.getString(R.string.speed_units_set_knots_speech);
            break;
        }
      
        if (toast != null)
          toast.show();

        if (tts != null && phrase != null && announceUnits && announcePending) {
          tts.announce(phrase);
          announcePending = false;
        }
      }
    
      noMirror = prefs.getBoolean("PREF_HUD_NOMIRROR", false);
      nonUniformDigits = prefs.getBoolean("PREF_NONUNI_DIGITS", true);
    
      // True selects minimalHud 0, the large-digit view; false selects 1, the arc gauge.
      if (prefs.getBoolean("PREF_MIN_HUD_MODE", true))
        minimalHud = 0;
      else
        minimalHud = 1;
    
      // The percent is made absolute and capped at 30: "5" gives 1.05, "-5" also 1.05, and "50"
      // gives 1.30.
      int iscale = Math.abs(Integer.parseInt(prefs.getString("PREF_INDICATED_SPEED_SCALE", "0")));
      if (iscale == 0)
        indicatedScale = 1;
      else {
        if (iscale > 30)
          iscale = 30;
      
        indicatedScale = 1+((float)iscale)/100.0f;
      }
    }
  }
  
  /**
   * Installs the limit list by reference, refreshes the major flag on every allocated tick,
   * including entries beyond tickCount, and redraws.
   */
  public void setLimits(ArrayList<AlertSettings> mLimits) {
    this.speedLimits = mLimits;
    // The local name shadows the field; it uses the full array length.
    int tickCount = ticks.length;
    for (int i = 0; i < tickCount; i++) {
      if (ticks[i] != null)
        ticks[i].major = isInRange(ticks[i].value);
    }
    invalidate();
  }
  
  /**
   * Stores the display mode. Entering head-up mode rereads the head-up color and alpha from the
   * current profile.
   */
  @Override
  public void setViewMode(int mode) {
    displayMode = mode;
    
    if (displayMode == 1) {
      SharedPreferences prefs = ProfileManager.getCurrentPrefs(context7);
      if (prefs != null) {
        int colorrgb = prefs.getInt("PREF_HUD_COLOR", Color.WHITE);
        hudColor = Color.argb(prefs.getInt("PREF_HUD_ALPHA", 255), Color.red(colorrgb), Color.green(colorrgb), Color.blue(colorrgb));
      }
    }
    
    invalidate();
  }
  
  public int getViewMode() {
    return displayMode;
  }
  
  public boolean isHudMinimal() {
    return displayMode == 1 && minimalHud == 1;
  }

  
  /**
   * The argument is stored in disabled. While it is true, setSpeed and setMaxSpeed return at once.
   */
  @Override
  public void setActive(boolean active) {
    disabled = active;
  }

  /**
   * Picks the scale maximum and steps for the current unit, passes the thresholds to
   * CarrierStatus, resets scaleMax to the configured value (dropping any flexible growth), and
   * rebuilds all ticks. 150 mph with step 1 allocates 152 entries and sets tickCount to 151
   * (values 0 to 150).
   */
  public void setMaxSpeeds(int maxKmh, int maxMph, int maxKnots) {
    
    int viewWidth = getMeasuredWidth();
    int viewHeight = getMeasuredHeight();
    
    this.maxKmh = maxKmh;
    this.maxMph = maxMph;
    this.maxKnots = maxKnots;
    this.minorStepKmh = minorStepFor(this.maxKmh);
    this.minorStepMph = minorStepFor(this.maxMph);
    this.minorStepKnots = minorStepFor(this.maxKnots);
    this.majorStepKmh = majorStepFor(this.maxKmh);
    this.majorStepMph = majorStepFor(this.maxMph);
    this.majorStepKnots = majorStepFor(this.maxKnots);
    // km/h values are the default; the switch replaces them for mph and knots.
    maxScaleSpeed = this.maxKmh;
    int step = minorStepKmh;
    int stepMajor = majorStepKmh;
    
    float radius = Math.min(viewWidth/2, viewHeight/2);

    switch(speedUnitMode) {
      case 1:
        maxScaleSpeed = this.maxMph;
        step = this.minorStepMph;
        stepMajor = majorStepMph;
        break;
      case 2:
        maxScaleSpeed = this.maxKnots;
        step = this.minorStepKnots;
        stepMajor = majorStepKnots;
        break;
      default:
        break;
    }
    
    // Thresholds are passed in display units with the unit mode.
    CarrierStatus.setThresholds(maxScaleSpeed, speedUnitMode);
    
    scaleMax = maxScaleSpeed;
    currentStep = step;
    
    // create all ticks
    synchronized (ticksLock) {
      // Built under ticksLock, so no frame draws a partial scale. buildTicks uses the current
      // textPaint size for label placement.
      allocateTicks(maxScaleSpeed/step + 2);
      buildTicks(radius-this.borderWidth, viewWidth/2, viewHeight/2, step, stepMajor, true, this.textPaint, (int)sweepAngle, (int)startAngle, tickStart, maxScaleSpeed, ticks);
      // Overrides the count that allocateTicks set, to the number of values from 0 to the maximum
      // inclusive.
      tickCount = maxScaleSpeed/step + 1;
    }
  }
  
  /**
   * Grows the scale in steps of 50 when the speed comes within 10 of its end. It shrinks by 50,
   * never below the configured maximum, once the speed is more than 20 under the smaller scale.
   * Any change is animated from the previous scale.
   */
  private void updateMaxScale() {
    int prevScale = scaleMax;
    boolean updated = false;
    
    // Entered near the configured end or while the scale is already enlarged.
    if (maxScaleSpeed - 10 < speed || scaleMax > maxScaleSpeed) {
      // Configured 240 and speed 235: 230 < 235, so the scale becomes 50*(1+4) = 250. Then speed
      // 245 raises it to 300.
      if (scaleMax - 10 < speed) {
        // increasing scale if needle approached the end
        scaleMax = 50*(1+scaleMax/50);
        updated = true;
      }
      else {
        // decreasing scale when speed drops well below it
        int newScale = 50*((scaleMax/50) - 1);
        // The smaller scale is never allowed below the configured maximum.
        if (newScale < maxScaleSpeed)
          newScale = maxScaleSpeed;
        
        // At scale 300 and speed 200 the candidate 250 passes (230 > 200). At 250 and speed 225
        // the candidate clamps to 240 and fails (220 > 225 is false), so the scale holds.
        if (scaleMax > maxScaleSpeed && newScale - 20 > speed) {
          scaleMax = newScale;
          if (scaleMax < maxScaleSpeed)
            scaleMax = maxScaleSpeed;
          updated = true;
        }
      }
    }
    
    // if scale has changed, animate from the previous one
    if (updated) {
      // The old scale is the animation's start value. The runnable steps toward the new scaleMax
      // already stored.
      animateScaleTo(prevScale);
    }
  }

    /**
     * Rebuilds ticks for an arbitrary maximum with steps from minorStepFor and majorStepFor,
     * independent of unit. tickCount is left at the allocated count, scaleMax/step + 2.
     */
    private void rebuildTicks(int scaleMax) {
      int viewWidth = getMeasuredWidth();
      int viewHeight = getMeasuredHeight();
      float radius = Math.min(viewWidth/2, viewHeight/2);

      // currentStep is updated before the rebuild so drawTicks maps speed to the new spacing.
      int step = minorStepFor(scaleMax);
      
      currentStep = step;
      synchronized (ticksLock) {
        // The same lock as the draw methods. The runnable calls this every few tens of
        // milliseconds during a scale change.
        allocateTicks(scaleMax/step + 2);
        buildTicks(radius-this.borderWidth, viewWidth/2, viewHeight/2, step, majorStepFor(scaleMax), true, this.textPaint, (int)sweepAngle, (int)startAngle, tickStart, scaleMax, ticks);
      }
  }


  /**
   * Sets the animation's starting value. If a chain is already running, only this value changes
   * and the running chain continues from it.
   */
  private synchronized void animateScaleTo(int newScale) {
    scaleAnimValue = newScale;
    // getAndSet makes sure only one chain is posted at a time.
    if (!scaleAnimating.getAndSet(true)) {
      scaleHandler.removeCallbacks(scaleRunnable);
      scaleHandler.postDelayed(scaleRunnable, 0);
    }
  }

  
  /**
   * Arms the next unit-change announcement in reset.
   */
  public void setSpeedAnnounced() {
    announcePending  = true;
  }

  /**
   * These setters only store values. The new data appears on the next redraw.
   */
  public void setAverageSpeeds(float average, float movingAverage) {
    avgSpeed = average;
    movingAvgSpeed = movingAverage;
  }

  
  /**
   * Null hides the trip tiles, since the trip painters draw only when a trip is present.
   */
  public void setCurrentTripStatus(TripStatus trip) {
    currentTrip = trip;
  }
  
  public void setTodayTripStatus(TripStatus trip) {
    todayTrip = trip;
  }
  
  public void setCurrentGpsStatus(ViewSettings gpsStatus) {
    this.gpsStatus = gpsStatus;
  }

  public void setBearing(float degree) {
    bearing = degree;
  }

  
  public boolean hasTrip() {
    return currentTrip != null;
  }
  
  public boolean hasTodayTrip() {
    return todayTrip != null;
  }

  public boolean hasGps() {
    return gpsStatus != null;
  }

  
  /**
   * Draws the tile's label header: a translucent bar across the top (portrait adds a vertical line
   * down the right edge), a black box as wide as the label box, and the label left-aligned on it.
   * Leaves textPaint left-aligned.
   */
  private void drawLabelBox(Canvas canvas, Rect drawRect, String label, int boxWidth) {
    textPaint.setTextSize(labelFontSize);
    textPaint.setColor(hudColor);
    textPaint.setAlpha(128);
    
    // Portrait tiles are separated by the right-edge line.
    if (isTall) {
      canvas.drawRect(drawRect.left, drawRect.top, drawRect.right - labelFontSize*0.25f + pixelScale, drawRect.top + labelFontSize*0.85f, textPaint);
      strokePaint.setStrokeWidth(2*pixelScale);
      strokePaint.setColor(hudColor);
      strokePaint.setAlpha(128);
      canvas.drawLine(drawRect.right - labelFontSize*0.25f, drawRect.top + labelFontSize*0.85f, drawRect.right - labelFontSize*0.25f, drawRect.bottom - labelFontSize*0.25f, strokePaint);
      strokePaint.setAlpha(255);
    } else {
      canvas.drawRect(drawRect.left, drawRect.top, drawRect.right, drawRect.top + labelFontSize*0.85f, textPaint);
    }
    
    // The opaque box is boxWidth wide, the scaled label width plus padding from computeTextSizes.
    textPaint.setColor(Color.BLACK);
    textPaint.setAlpha(255);
    canvas.drawRect(drawRect.left, drawRect.top, drawRect.left + boxWidth, drawRect.top + labelFontSize*0.85f, textPaint);
    
    textPaint.setTextAlign(Paint.Align.LEFT);
    textPaint.setColor(hudColor);
    canvas.drawText(label, drawRect.left, drawRect.top + labelFontSize*0.8f, textPaint);
  }
  
  /**
   * Shows the local time in the tile, right-aligned at the width of "88:88". The separator
   * alternates between ':' and '.' every second. 24-hour mode adds small ":ss"; otherwise it adds
   * am or pm.
   */
  private void drawClock(Canvas canvas, Rect drawRect, String label, int boxWidth) {
    long nowTime = System.currentTimeMillis();
    // Adds the default zone's offset at this instant to epoch milliseconds, so the modulo
    // arithmetic below yields local wall-clock fields.
    long utcTime = (nowTime + TimeZone.getDefault().getOffset(nowTime))/1000;
    long hours, minutes, seconds;
    boolean am = true;
    
    seconds = utcTime%60;
    minutes = (utcTime/60)%60;
    hours = (utcTime/3600)%24;
    
    // 12-hour mapping: hour 0 shows 12, 13 shows 1, and 12 stays 12 as pm.
    if (!use24hClock) {
      am = hours < 12;
      if (hours < 1)
        hours = 12;
      else if (hours > 12)
        hours -= 12;
    } 
    
    String timeTxt = "";
    String secondsTxt = "";

    // Even seconds show ':' and odd seconds show '.', so the separator blinks once per second.
    if (seconds % 2 == 0)
        timeTxt = String.format(Locale.US, "%d:%02d", hours, minutes);
    else
        timeTxt = String.format(Locale.US, "%d.%02d", hours, minutes);
    
    textPaint.setColor(hudColor);
    textPaint.setTextSize(digitFontSize);
    textPaint.getTextBounds("88:88", 0, 5, textBounds);
    
    textPaint.setTextAlign(Paint.Align.RIGHT);
    // Centers the "88:88" height in the tile, then moves the baseline a quarter of the margin
    // lower via secondsBelow.
    int borderSize = (drawRect.height() - textBounds.height())/2;
    int baseline = drawRect.bottom - borderSize;
    
    int secondsBelow = borderSize/4;
    
    // The right edge of the time is the width of "88:88", not timeWidth.
    canvas.drawText(timeTxt, drawRect.left + textBounds.width(), baseline + secondsBelow, textPaint);
    if (!use24hClock) {
      textPaint.setTextSize(smallFontSize);
      textPaint.setTextAlign(Paint.Align.LEFT);
      if (am)
        canvas.drawText("am", drawRect.left + textBounds.width() + 4*pixelScale, baseline + secondsBelow - (digitFontSize - smallFontSize*0.95f) + 2*pixelScale, textPaint);
      else 
        canvas.drawText("pm", drawRect.left + textBounds.width() + 2*pixelScale, baseline + secondsBelow - (digitFontSize - smallFontSize*0.95f) + 2*pixelScale, textPaint);
    } else {
      secondsTxt = String.format(Locale.US, ":%02d", seconds);
      textPaint.setTextSize(smallFontSize);
      textPaint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(secondsTxt, drawRect.left+timeWidth, baseline + secondsBelow - (digitFontSize - smallFontSize*1.09f) + 2*pixelScale, textPaint);
    }
    
    drawLabelBox(canvas, drawRect, label, boxWidth);
  }
  
  /**
   * Shows a trip's total time as h:mm with smaller ":ss", right-aligned at timeWidth, when a trip
   * is present.
   */
  private void drawTripTime(Canvas canvas, Rect drawRect, TripStatus trip, String label, int boxWidth) {
    if (trip != null) {
      // getTotalTime is treated as milliseconds and converted to whole seconds.
      long utcTime = trip.getTotalTime()/1000L;
      
      textPaint.setTextSize(digitFontSize);
      textPaint.setColor(hudColor);
      textPaint.setTextAlign(Paint.Align.RIGHT);
      
      long seconds = utcTime%60;
      long minutes = (utcTime/60)%60;
      long hours = (utcTime/3600)%24;
      
      String timeTxt = String.format(Locale.US, "%d:%02d", hours, minutes);
      
      textPaint.getTextBounds("88:88", 0, 5, textBounds);
      
      int borderSize = (drawRect.height() - textBounds.height())/2;
      int baseline = drawRect.bottom - borderSize;
      
      int secondsBelow = borderSize/4;
      
      canvas.drawText(timeTxt, drawRect.left+timeWidth, baseline + secondsBelow, textPaint);
      
      String secondsTxt = String.format(Locale.US, ":%02d", seconds);
      textPaint.setTextSize(smallFontSize);
      textPaint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(secondsTxt, drawRect.left+timeWidth, baseline + secondsBelow - (digitFontSize - smallFontSize*1.09f) + 2*pixelScale, textPaint);
      
      drawLabelBox(canvas, drawRect, label, boxWidth);
    }
  }

  /**
   * Draws the average speed in the bottom-right of drawRect over a black backing box, with the
   * label right-aligned above it. A label containing a space is split at its last space into two
   * lines, for example "MOVING" above "AVERAGE".
   */
  private void drawAverageSpeed(Canvas canvas, RectF drawRect, String label, float avgVal) {
    // -1 means a one-line label, and the backing box is raised half a digit height instead of a
    // full one.
    int labelSplit = label.lastIndexOf(' ');
    
    textPaint.setTextSize(digitFontSize);
    textPaint.getTextBounds("8888", 0, 4, textBounds);
    
    // The box is based on "8888" and extended upward for the label lines.
    if (labelSplit == -1) {
      textBounds.top = (int) (textBounds.top - digitFontSize*0.5f);
    } else 
      textBounds.top = (int) (textBounds.top - digitFontSize);
    
    // The box is moved to the bottom-right of drawRect, measured from its size rather than its
    // offset.
    textBounds.offsetTo((int)(drawRect.width()-textBounds.width()), (int)(drawRect.height()-textBounds.height()));
    
    int oldColor = textPaint.getColor();
    textPaint.setColor(Color.BLACK);
    canvas.drawRect(textBounds, textPaint);
    textPaint.setColor(oldColor);
    
    textPaint.setTextSize(smallFontSize);
    textPaint.setTextAlign(Paint.Align.RIGHT);
    textPaint.setColor(hudColor);
    
    // Truncates to one decimal in display units: 13.27 m/s gives 47.772 km/h, shown as "47" and
    // ".7".
    float valueShown = (int)(avgVal*speedFactor*10)/10.0f;          
    
    String  integerPart = String.format("%d", (int)valueShown);
    
    textPaint.getTextBounds(".8", 0, 2, textBounds);

    int baseLine = (int) (drawRect.bottom);
    
    textPaint.setTextSize(digitFontSize);
    canvas.drawText(integerPart, drawRect.right-textBounds.width(), baseLine, textPaint);
    
    textPaint.setTextSize(smallFontSize);
    textPaint.setTextAlign(Paint.Align.LEFT);
    // The decimal is left-aligned at the same x where the right-aligned integer ends, the width of
    // ".8" inside the right edge.
    canvas.drawText("." + String.valueOf((int)((10*valueShown)%10)), drawRect.right-textBounds.width(), baseLine, textPaint);

    textPaint.setTextSize(labelFontSize);
    textPaint.setTextAlign(Paint.Align.RIGHT);
    
    // Two-line labels put the text after the last space on the lower line and the rest one label
    // height above it.
    if (labelSplit == -1) {
      canvas.drawText(label, drawRect.right, baseLine - digitFontSize*1.125f, textPaint);
    } else {
      canvas.drawText(label, labelSplit+1, label.length(), drawRect.right, baseLine - digitFontSize*1.125f, textPaint);
      canvas.drawText(label, 0, labelSplit, drawRect.right, baseLine - digitFontSize*1.125f - labelFontSize, textPaint);
    }
  }
  
  /**
   * Shows the trip's total distance truncated to one decimal, with the unit text, when a trip is
   * present. 12345 m in km shows "12", ".3" and "km".
   */
  private void drawTripDistance(Canvas canvas, Rect drawRect, TripStatus trip, String label, int boxWidth) {
    if (trip != null) {
      textPaint.setTextSize(digitFontSize);
      textPaint.setTextAlign(Paint.Align.RIGHT);
      textPaint.setColor(hudColor);
      
      // getTotalDistance is in metres, converted by distFactor.
      float valueShown = (int)(trip.getTotalDistance()*distFactor*10)/10.0f;          
      
      String integerPart = String.format("%d", (int)valueShown);
      
      textPaint.getTextBounds("88:88", 0, 5, textBounds);
      
      int borderSize = (drawRect.height() - textBounds.height())/2;
      int baseline = drawRect.bottom - borderSize;
      
      int secondsBelow = borderSize/4;
      canvas.drawText(integerPart, drawRect.left + timeWidth, baseline + secondsBelow, textPaint);
      
      textPaint.setTextSize(smallFontSize);
      textPaint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText("." + String.valueOf((int)((10*valueShown)%10)), drawRect.left+timeWidth, baseline + secondsBelow, textPaint);
      
      textPaint.setTextSize(digitFontSize*0.35f);
      textPaint.setTextAlign(Paint.Align.LEFT);
      // The unit is placed past the decimal, offset by 90% of the small font size.
      canvas.drawText(distUnit, drawRect.left+timeWidth + smallFontSize*0.9f, baseline + secondsBelow, textPaint);

      drawLabelBox(canvas, drawRect, label, boxWidth);
    }
  }

  
  /**
   * Shows the bearing truncated to whole degrees, or "---" while input has timed out, followed by
   * the degree sign.
   */
  private void drawCompassBearing(Canvas canvas, Rect drawRect, String label, int boxWidth) {

    String  integerPart = String.valueOf((int)bearing);
    
    textPaint.setColor(hudColor);
    textPaint.setTextSize(digitFontSize);
    textPaint.setTextAlign(Paint.Align.RIGHT);
    
    int borderSize = (drawRect.height() - textBounds.height())/2;
    int baseline = drawRect.bottom - borderSize;
    
    int secondsBelow = borderSize/4;
    
    // Follows the same timeout rule as the speed digits.
    if (inputTimeout)
      canvas.drawText("---", drawRect.left+timeWidth, baseline + secondsBelow, textPaint);
    else
      canvas.drawText(integerPart, drawRect.left+timeWidth, baseline + secondsBelow, textPaint);
    textPaint.setTextAlign(Paint.Align.LEFT);
    canvas.drawText(this.degreeSign, drawRect.left+timeWidth, baseline + secondsBelow, textPaint);
    
    drawLabelBox(canvas, drawRect, label, boxWidth);
  }
  
  /**
   * Recycles both shadow helpers and clears them. setDimensions must run again before any measure
   * or draw.
   */
  @Override
  public void refresh() {
    if (ringView != null)
      ringView.recycle();
    ringView = null;
    
    if (hudView != null)
      hudView.recycle();
    hudView = null;
  }
  
  /**
   * Stores the flag and calls reset, which reloads colors with or without darkening.
   */
  @Override
  public void setNightMode(boolean enabled) {
    nightMode = enabled;
    reset();
  }
  
  /**
   * Static, so the name is shared by every instance.
   */
  public void setProfileName(String name) {
    profileName = name;
  }
  
  /**
   * On a change, switching to the needle dial pre-renders the ticks into the ring bitmap;
   * switching to any other mode reconfigures the ring and marks the ticks as not drawn.
   */
  private void setViewSubMode(int newSubMode) {
    if (newSubMode != this.subMode) {
      this.subMode = newSubMode;
      if (newSubMode == 1)
        drawRingToBitmap();
      else
        resetRing();
    }
  }
  
  /**
   * Reconfigures the ring glow at its base size and marks the ticks as not pre-rendered, so
   * drawDialView draws tick lines live.
   */
  protected void resetRing() {
    if (ringView != null) {
      Resources resources = getResources();
      pixelScale = AppUtils.identity(resources.getDimension(R.dimen.one_pixel_real));
      ringView.configure((int)(Math.min(viewWidth, viewHeight)/2 - borderWidth), (int) (Math.min(viewWidth, viewHeight)*0.1), false);
      ringDrawn = false;
    }
  }
  
  /**
   * Draws the plain scale onto ringView's canvas. ringDrawn is true only when a canvas was
   * available.
   */
  protected void drawRingToBitmap() {
    if (ringView != null) {
      Canvas canvas = ringView.getCanvas();
      if (canvas != null) {
        drawTicksPlain(canvas);
        ringDrawn = true;
      } else {
        ringDrawn = false;
      }
    }
  }

  /**
   * A width of 10 becomes a 15 px border.
   */
  @Override
  public void setBorderWidth(float width) {
    borderWidth = 1.5f*width;
 }

  /**
   * Passes straight to the parent.
   */
  @Override
  public void layout(int l, int t, int r, int b) {
    super.layout(l, t, r, b);
  }
  
  /**
   * Saves a screenshot of the parent view at each new speed record, taken at the first sample
   * after the peak that is lower than the one before it. It runs only while enabled and
   * ThemeManager.enabled is false.
   */
  private class MaxSpeedDetector {
    // variable for max speed detection
    private float peakSpeed = 0;
    /**
     * savedPeak is the highest peak already captured. Only a peak above it triggers a new
     * screenshot.
     */
    private float savedPeak = 0;
    private float prevSpeed = 0;
    public boolean enabled = false;
    private long lastTime = 0;
    
    /**
     * Samples 10, 20, 25, 24 capture at 24, because it drops below 25 and 25 exceeds savedPeak 0.
     * A later 23 captures nothing, since 24 is not above 25.
     */
    public void onSpeedSample(float speed) {
      // While ThemeManager.enabled is true, even prevSpeed and lastTime stay frozen.
      if (!ThemeManager.enabled) {
        if (enabled) {
          // max speed detection
          if(speed > peakSpeed) {
            peakSpeed = speed;
          } else {
            // Reached only when the sample does not exceed peakSpeed. A drop from the previous
            // sample marks that sample as a local peak.
            if(speed < prevSpeed ) {
              if (prevSpeed > savedPeak) {
                savedPeak = prevSpeed;
                
                // Captures the parent view, so everything on screen around this view is included.
                Bitmap screen = ScreenshotUtils.capture((View) getParent(), null);
                
                // The file is named after the current track, or after the previous sample's time
                // when no track is open.
                String filename = null;
                String name = TrackStore.getCurrentName();
                
                if (name != null)
                  filename = name;
                else
                  filename = ScreenshotUtils.format(lastTime);
                
                // Saved as JPEG at quality 40.
                ImageWriter.save(screen, filename, Bitmap.CompressFormat.JPEG, 40);
              }
            }
          }
        }
        
        // Updated after the check, so the next call compares against this sample and lastTime
        // holds this sample's time.
        prevSpeed = speed;
        lastTime = System.currentTimeMillis();
      }
    }
  } 
  
  
}
