/*
 * Shows GPS receiver state as a round widget, and tapping it opens the location settings.
 * setStatus stores the receiver state and picks a target glow color. It also starts a
 * Handler-driven Runnable that eases the displayed color toward that target in HSV steps and,
 * while the fix is delayed or invalid, moves an expanding ping ring. onMeasure, init and
 * onUpdatePreferences rebuild the ring size, the circular hint path, the colors and the paints
 * from the measured size, resources and preferences. drawBigView then draws the glow in the
 * current color, the ping rings, and then "off", the satellite count or the accuracy. Freezing
 * stops the ping and makes setStatus ignore updates, and pausing only stops the animation loop.
 */
package com.valnozo.core.views;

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
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Класс предназначен для виджета индикации состояния GPS-приемника с 
 * возможностью активации по тапу. 
 */
public class GPSView extends UlysseToolView {
    private static String TAG = "GPSView";

    /**
     * Delay in milliseconds between animation frames posted by doColorChange; like nightColorDim
     * it is static, so it is shared by every instance.
     */
    private static long animPeriod = 70;                  // animation period
    /**
     * Static, so the dimming factor read in onUpdatePreferences by any instance applies to all of
     * them.
     */
    private static float nightColorDim = 1f;

    // Strings to be displayed in the view 
    private String strSats = "sats";
    private String strTap2ActivateGPS = "tap to activate GPS"; 
    
    // --- variables used to draw view ---
    boolean isGrayscale = false;

    // one pixel mask
    float onePix = 1;
    /**
     * Inset, in one-pixel units, taken off half the shorter side to get the glow radius; for a
     * 200x160 view with onePix 1 the radius is 80 - 7 = 73.
     */
    float blackBorder = 7;
    CircleGlowPro circle = null;

    /**
     * Starts as a placeholder circle at the origin; onMeasure rebuilds it around the view center
     * for the "tap to activate" text.
     */
    Path textPath = new Path();
    int textOff = 0;

    int clrNormal = Color.GREEN;	// подсветка нормального приема GPS
    int clrDelay = Color.RED; 	    // подсветка задержки GPS
    int clrTimeout = Color.DKGRAY;  // подсветка тайм-аута GPS
    int clrUnit = Color.WHITE;		// output units color
    int clrDigit = UlysseConstants.DEF_DIGIT_COLOR;		// other output digits
    
    // state variables
    boolean isDelayed = true;		// not enough sattelites or not valid
    /**
     * With these initial values and isEnabled false, a view drawn before the first setStatus shows
     * the "off" text.
     */
    boolean isTimeout = true;
    boolean isInvalud = true;		// not valid
    boolean isEnabled = false;		// gps is enabled
    float accuracy = 0;				// accuracy in meters
    
    String strOff = "off";

    private final float baseSize = 72f;
    private final int valueSizeBase = 24;
    private final int unitSizeBase = 12;
    private final int subvalueSizeBase = 14;

    private float valueTextSize = valueSizeBase;
    private float unitTextSize = unitSizeBase;
    private float subvalueTextSize = unitSizeBase;

    // should we have pro view?
    private boolean proVersion = false;
    
    // paint of the ring around
    Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // paint for displaying digits 
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
    // paint for displaying units string 
    Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
    // paint for displaying status string
    Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // paint for displaying status header
    Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // paint for displaying ping
    Paint pingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Typeface mFace = null;

    Path pathStatus = new Path();
    PathEffect pathEffect = new PathEffect();

    private int headerSizeBase = 12;
    private float headerTextSize = headerSizeBase;

    // base sizes
    private float sizeBase = 120;
    private float baseTextSize = 22;
    private float baseUnitSize = 12;

    protected int bigWidth = 0;
    protected int bigHeight = 0;

    protected int smallWidth = 0;
    protected int smallHeight = 0;
    
    private int usedSats = 0;			// used sattelites
    private int totalSats = 0;			// total sattelites

    /**
     * Fraction from 0 to 1 of the ring radius that the ping circle has reached, recomputed from
     * pingTime on each frame.
     */
    private float currPing = 0;			// current ping position
    private long pingDuration = 5000;	// ping duration in ms
    private long pingTime = 0;			// last ping start
    private boolean pinging = false;	// are we pinging? 

    /**
     * currColor is what drawBigView paints and trgColor is the goal; hsvCurr and hsvTrg hold their
     * HSV forms for the easing step, and hsvCurr starts at zero rather than from currColor.
     */
    private int currColor = 0;			// current sequency color
    private int trgColor = 0;			// target sequency color
    float[] hsvCurr = new float[]{0,0,0};
    float[] hsvTrg = new float[]{0,0,0};

    private AtomicBoolean animationRuns = new AtomicBoolean();
    private Handler mColorHandler = new Handler();
    /**
     * Each pass halves the HSV distance to the target, so a component going from 0 to 1 reads 0.5,
     * 0.75, 0.875 and so on until the RGB parts of currColor match trgColor. It also advances the
     * ping, reposts itself while either is still active, and always invalidates once more on the
     * stopping pass.
     */
    private Runnable doColorChange = new Runnable() {
            @Override
            public void run() {

                boolean sameColors = isSameColors(currColor, trgColor);
                // Precedence makes this (!pinging && sameColors) || onPause || isFrozen, so
                // pausing or freezing stops the loop even mid-fade or mid-ping.
                if (!pinging && sameColors || onPause || isFrozen) {
                    synchronized (animationRuns) {
                        mColorHandler.removeCallbacks(this);
                        // Clearing the flag is what lets the next beginColorChange post the
                        // runnable again.
                        animationRuns.set(false);
                    }
                } else {
                    if (!sameColors) {
                        hsvCurr[0] += (hsvTrg[0] - hsvCurr[0])/2f;
                        hsvCurr[1] += (hsvTrg[1] - hsvCurr[1])/2f;
                        hsvCurr[2] += (hsvTrg[2] - hsvCurr[2])/2f;
                        currColor = Color.HSVToColor(hsvCurr);
                    }
                    
                    if (pinging) {
                        long time = System.currentTimeMillis();
                        // Ping progress is elapsed time over the duration; 2500 ms into a 5000 ms
                        // ping gives 0.5, and past 1 it restarts from 0 at the current time.
                        currPing = (float) (time - pingTime)/(float) pingDuration;
                        if (currPing > 1) {
                            pingTime = time;
                            currPing = 0;
                        }
                    }
                    
                    // sameColors was taken before this pass's easing step, so a fade that just
                    // converged gets one more pass before stopping.
                    if (sameColors && !pinging) {
                        mColorHandler.removeCallbacks(this);
                        animationRuns.set(false);
                    } else {
                        mColorHandler.postDelayed(this, animPeriod);
                    }		            
                }
                invalidate();
            }
        };

    private boolean onPause = false;

    private int viewRadius = 0;		// radius of the view

    private int mAccUnits = 0;          // accuracy units preferences
    private String strAccUnits = "m"; // current accuracy units string
    private double accCoeff = 1;	    // accuracy units coefficient
    
    private boolean isFrozen = false;
    private boolean nightMode = false;
    Context mContext;

    public GPSView(Context context) {
        super(context);
        
        mContext = context;
        // Decides once, at construction, whether CircleGlowPro is built in its pro form.
        proVersion = Utils.isPro(mContext, "speedometerpro");
        
        textPath.addCircle(0, 0, 10, Path.Direction.CW);
        textPath.close();
    }

    @Override
    protected void generateBigImage() {
    }

    @Override
    protected void generateSmallImage() {
    }

    @Override
    protected void drawBigView(Canvas canvas) {
        // Geometry comes from the measured size, not from bigWidth/bigHeight passed to init.
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        final int cx = w / 2;
        final int cy = h / 2;

        textPaint.setColor(clrDigit);

        // A 10-pixel stroke at radius min(cx, cy) - 5 pixels puts the outer edge of the black ring
        // on the view edge.
        ringPaint.setStrokeWidth(10 * onePix);
        ringPaint.setColor(Color.BLACK);
        canvas.drawCircle(cx, cy, Math.min(cx, cy) - 5*onePix, ringPaint);

        // ------- draw status ---------------
        statusPaint.setColor(Color.WHITE);
        statusPaint.setStyle(Paint.Style.FILL);
        statusPaint.setPathEffect(pathEffect);
        
        final float b = textPaint.getTextSize();

         // The glow is rebuilt lazily after unbindDrawables clears it, and again whenever its
         // radius no longer matches the measured size.
         if (circle == null) {
             createCircleGlow();
             if (circle != null)
                 circle.createCircle((int)(Math.min(w, h)/2 - blackBorder * onePix), (int)(Math.min(w, h)*0.1), false);
        }
        if (circle != null) {
            if (circle.currRadius != (int)(Math.min(w, h)/2 - blackBorder * onePix))
                circle.createCircle((int)(Math.min(w, h)/2 - blackBorder * onePix), (int)(Math.min(w, h)*0.1), false);
            circle.draw(canvas, cx, cy, currColor);
        }

        // Three rings 3 and 6 raw pixels apart at alpha 255, 128 and 64 give the ping a fading
        // trail, shown only while delayed or timed out.
        if ((isDelayed || isTimeout) && pinging) {
            float pingRad = (int)(Math.min(w, h)/2 - blackBorder * onePix)*currPing;
            pingPaint.setAlpha(255);
            canvas.drawCircle(cx, cy, pingRad, pingPaint);
            pingPaint.setAlpha(128);
            canvas.drawCircle(cx, cy, pingRad - 3, pingPaint);
            pingPaint.setAlpha(64);
            canvas.drawCircle(cx, cy, pingRad - 6, pingPaint);
        }
        
        canvas.drawText("GPS", cx, cy - b*0.7f, headerPaint);
        // Accuracy is scaled to the chosen units and truncated; 12.7 m in feet is 41.67, shown as
        // "41".
        String sAcc = String.valueOf((int) (accuracy * accCoeff));

        // With GPS off, "off" is drawn in red and the hint runs along textPath at a smaller unit
        // size; textPaint's digit color is then restored.
        if (!isEnabled) {
            final int clr = textPaint.getColor();
            textPaint.setColor(Color.RED);
            canvas.drawText(strOff, cx, cy + b/2, textPaint);
            
            unitPaint.setTextSize(10*onePix);
            canvas.drawTextOnPath(strTap2ActivateGPS, textPath, 0, 0, unitPaint);
            unitPaint.setTextSize(12 * onePix);
            textPaint.setColor(clr);
        } else {           
            final int yPos = (int) (cy + b/2);
            // While the fix is delayed or timed out, the total satellite count is shown in the
            // header color instead of the accuracy.
            if (isDelayed || isTimeout) {
                final int clr = textPaint.getColor();
                textPaint.setColor(headerPaint.getColor());
                canvas.drawText(String.valueOf(totalSats), cx, cy + b/2, textPaint);
                textPaint.setColor(clr);
                canvas.drawText(strSats, cx, yPos + b*0.7f, unitPaint);    			
            } else {
                canvas.drawText(sAcc, cx, cy + b/2, textPaint);
                canvas.drawText(strAccUnits, cx, yPos + b*0.7f, unitPaint);
            }
        }        
    }

    @Override
    protected void drawSmallView(Canvas canvas) {
        drawBigView(canvas);
    }

    /**
     * Text sizes scale with kx = shorter side / 120; a 240-pixel view gives kx 2 and a 44-pixel
     * value size. onMeasure then overrides these sizes, and initColors must run first because
     * unitPaint takes clrUnit here.
     */
    protected void initGraphics(Resources r) {
        
        headerTextSize = headerSizeBase * onePix;
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        final float kx = (float) Math.min(w, h)/sizeBase;

        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2.f);
        
        pingPaint.setStyle(Paint.Style.STROKE);
        pingPaint.setStrokeWidth(3.f);
        
        if (mFace == null) {
            mFace = Typeface.create("sans", Typeface.BOLD);
        }

        textPaint.setTypeface(mFace);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(baseTextSize * kx);

        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setTextSize(baseUnitSize * kx);
        unitPaint.setColor(clrUnit);
        unitPaint.setTextAlign(Paint.Align.CENTER);

        headerPaint.setTypeface(mFace);
        headerPaint.setStyle(Paint.Style.FILL);
        headerPaint.setTextSize(headerTextSize);
        // Only the header color depends on night mode here, which is why onUpdatePreferences
        // re-runs this method when night mode changes.
        if (nightMode)
            headerPaint.setColor(Utils.reduceColorVal(Color.GRAY, nightColorDim));
        else
            headerPaint.setColor(Color.GRAY);
        headerPaint.setTextAlign(Paint.Align.CENTER);
        headerPaint.setTextScaleX(0.85f);
        
        int cx = w/2;
        int cy = h/2;
        pathStatus.rewind();
        pathStatus.addCircle(cx, cy, Math.min(cx, cy)*0.9f, Path.Direction.CW);
        pathStatus.close();
        // Stamps the 8x8 square from makePathDash every 12 pixels along a path.
        pathEffect = new PathDashPathEffect(makePathDash(), 12, 0, PathDashPathEffect.Style.TRANSLATE);

        strOff = r.getString(R.string.gps_off);
        strTap2ActivateGPS = r.getString(R.string.gps_activate);
        strSats = r.getString(R.string.gps_sats);
    }

    private static Path makePathDash() {
        // Builds a square 8 pixels wide, centered vertically on the path line from y = -4 to 4.
        Path p = new Path();
        
        p.moveTo(0, -4);
        p.lineTo(8, -4);
        p.lineTo(8, 4);
        p.lineTo(0, 4);
        
        return p;
    }
    
    /**
     * Night dimming is applied before the grayscale conversion, and in grayscale mode the delay
     * color becomes 0, which is fully transparent black.
     */
    protected void initColors(Resources r) {
        // подсветка нормального приема GPS
        clrUnit = r.getColor(R.color.unit_color);
        clrNormal = Color.GREEN;
        // подсветка запаздывания GPS
        clrDelay = Color.RED;
        // подсветка тайм-аута
        clrTimeout = Color.DKGRAY;
        
        if (nightMode) {
            clrUnit = Utils.reduceColorVal(clrUnit, nightColorDim);	// reduce color for night mode
            clrNormal = Utils.reduceColorVal(clrNormal, nightColorDim);	// reduce color for night mode
            clrDelay = Utils.reduceColorVal(clrDelay, nightColorDim);	// reduce color for night mode
            clrTimeout = Utils.reduceColorVal(clrTimeout, nightColorDim);	// reduce color for night mode
            pingPaint.setColor(Utils.reduceColorVal(Color.DKGRAY, nightColorDim));	// reduce color for night mode
        } else
            pingPaint.setColor(Color.DKGRAY);
        
        if (isGrayscale) {
            clrNormal = Utils.rgb2Gray(clrNormal);
            clrDelay = 0;
            clrTimeout = Utils.rgb2Gray(clrTimeout);
            clrUnit = Utils.rgb2Gray(clrUnit);
            clrDigit = Utils.rgb2Gray(clrDigit);
        }
        
        // set units color 
        unitPaint.setColor(clrUnit);
    }
    
    @Override
    public boolean init(int widthBig, int heightBig, int widthSmall, int heightSmall) {
        bigWidth = widthBig;
        bigHeight = heightBig;
        smallWidth = widthSmall;
        smallHeight = heightSmall;

        Resources r = getResources();
        onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));

        createCircleGlow();
        
        initColors(r);
        initGraphics(r);

        viewType = 1;
        
        return true;
    }

    private void createCircleGlow() {
        // Radius is half the shorter big dimension minus the border, and the glow width is 15
        // percent of that dimension.
        circle = new CircleGlowPro((int)(Math.min(bigWidth, bigHeight)/2 - blackBorder * onePix), 
                (int)(Math.min(bigWidth, bigHeight)*0.15), false, Bitmap.Config.ARGB_8888, proVersion);
    }
    
    @Override
    protected void onLongClickDetected() {
    }

    @Override
    protected boolean onTouchDetected(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Touch is measured from the center. In a 200x200 view, a touch at (150, 100) is 50
            // from the center, inside viewRadius 93, so it is consumed. viewRadius stays 0 until
            // onMeasure, so no touch is consumed before then.
            final float tx = event.getX() - getMeasuredWidth()/2;
            final float ty = event.getY() - getMeasuredHeight()/2;
            float touchRadius = (float) Math.sqrt(tx*tx + ty*ty);
            if (touchRadius < viewRadius) {
                if (!isEnabled) {
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    mContext.startActivity(intent);
                } else
                    dispatchOnToolMenu(tx, ty);
                return true;
            }
        }
        return false;
    }

    @Override
    public void activateView(boolean activate) {
    }

    @Override
    public boolean prepareAuxButton(UlysseImageButton button) {
        return false;
    }

    /**
     * Enabled with a clean fix selects clrNormal and stops the ping. Delayed or invalid selects
     * clrDelay, or clrTimeout if also timed out, and starts the ping. Disabled selects dark gray
     * and leaves the ping state unchanged. A timeout alone with no delay or invalid flag keeps the
     * normal color.
     */
    public void setStatus(boolean enabled, boolean delay, boolean timeout, boolean invalid, float accuracy, int totalSats, int usedSats) {
        if (!isFrozen) {
            this.isEnabled = enabled;
            this.isDelayed = delay;
            this.isTimeout = timeout;
            this.isInvalud= invalid;

            this.usedSats = usedSats;
            this.totalSats = totalSats;
            this.accuracy = accuracy;
            
            int clr = clrNormal;
            if (isEnabled) {
                if (isDelayed || isInvalud) {
                    clr = clrDelay;
                    if (isTimeout)
                        clr = clrTimeout;
                    setPing(true);
                } else
                    setPing(false);
            } else
                clr = Color.rgb(50, 50, 50);
                
            if (!isSameColors(currColor, clr))
                setScaleColor(clr);    
               
            invalidate();
        }
    }

    private void setPing(boolean val) {
        // Only a false-to-true change resets the ping clock and kicks the animation; turning it
        // off just clears the flag, and the runnable stops on its next pass once colors match.
        if (pinging != val && !pinging) {
            pinging = val;
            currPing = 0;
            pingTime = System.currentTimeMillis();
            beginColorChange();
        }
        pinging = val;
    }
    
    private void setScaleColor(int color) {
        trgColor = color;
        // Storing the HSV form here gives doColorChange a fixed goal to ease toward.
        Color.colorToHSV(color, hsvTrg);
        beginColorChange();
    }

    private synchronized void beginColorChange() {
        // getAndSet keeps a single posted chain of doColorChange; the removeCallbacks drops any
        // stale post before the new one.
        if (!animationRuns.getAndSet(true)) {
            mColorHandler.removeCallbacks(doColorChange);
            mColorHandler.postDelayed(doColorChange, 0);
        }
    }

   @Override
   public void setPause(boolean val) {
      // Only a flag: the loop stops on its next pass, and clearing the pause does not restart it
      // until a new color change or ping start.
      onPause = val;
   }

    private boolean isSameColors(int clr1, int clr2) {
        // Alpha is ignored, so colors differing only in transparency count as the same.
        return Color.red(clr1) == Color.red(clr2) 
        && Color.green(clr1) == Color.green(clr2) 
        && Color.blue(clr1) == Color.blue(clr2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthS = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightS = View.MeasureSpec.getSize(heightMeasureSpec);

        // Specs of 10 pixels or less are skipped, leaving the previous geometry in place.
        if (widthS>10 && heightS>10) {
            viewRadius = (int) (Math.min(widthS, heightS)/2 - blackBorder * onePix);
            if (circle != null && circle.currRadius != viewRadius)
                circle.createCircle(viewRadius, (int)(Math.min(widthS, heightS)*0.1), false);
            
            // circular path for the "tap to activate" text
            textPath.rewind();
            int x = widthS/2;
            int y = heightS/2;
            // The circle is inset 10 pixels. The rotation about the origin plus the shift by the
            // width maps (x, y) to (width - y, x), so for a square view the circle stays centered
            // and only its start point, where the hint text begins, turns 90 degrees.
            textPath.addCircle(x, y, Math.min(x, y)-10*onePix, Path.Direction.CW);
            textPath.close();
            Matrix mtx = new Matrix();
            mtx.setRotate(90);
            mtx.postTranslate(widthS, 0);
            textPath.transform(mtx);

            Resources r = getResources();
            initColors(r);
            initGraphics(r);
            // Sizes scale from a 72-pixel base radius times 1.5; viewRadius 96 gives cff 2, so
            // value text 48, unit 24 and header 24 pixels.
            final float cff = (float)viewRadius/(float)baseSize * 1.5f;
            
            valueTextSize = valueSizeBase*cff;
            unitTextSize = unitSizeBase*cff;
            headerTextSize = headerSizeBase*cff;
            subvalueTextSize = subvalueSizeBase*cff;

            textPaint.setTextSize(valueTextSize);
            unitPaint.setTextSize(unitTextSize);
            headerPaint.setTextSize(headerTextSize);
        }
    }

    @Override
    public void onUpdatePreferences() {
        super.onUpdatePreferences();
        
        final boolean oldNight = nightMode;
        SharedPreferences pref = ProfileManager.getGlobalSharedPreferences(mContext);
        if (pref != null) {
            // Night mode comes from the global preferences, while the colors and units below come
            // from the current profile.
            nightMode = pref.getBoolean("PREF_NIGHT_MODE", false);
        }

        pref = ProfileManager.getCurrentSharedPreferences(mContext);
        if (pref != null) {
            clrDigit = pref.getInt("PREF_UI_DIGIT_COLOR",  UlysseConstants.DEF_DIGIT_COLOR);
            nightColorDim = pref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
            if (nightMode)
                clrDigit = Utils.reduceColorVal(clrDigit, nightColorDim);	// reduce color for night mode
            
            isGrayscale = pref.getBoolean("PREF_GRAYSCALE", false);
            
            initColors(getResources());

            final int oldDistUnits = mAccUnits;
            // The stored string must parse as an integer, or parseInt throws. The default "1" and
            // the value 2 both select feet at 3.281 per meter, and 0 or any other value selects
            // meters.
            mAccUnits = Integer.parseInt(pref.getString("PREF_DISTANCE_UNITS", "1"));
            switch (mAccUnits) {
                case 1:
                case 2:
                    strAccUnits = getResources().getString(R.string.accuracy_units_feet);
                    accCoeff = 3.281;
                    break;
                case 0:
                default:
                    strAccUnits = getResources().getString(R.string.accuracy_units_meters);
                    accCoeff = 1;
                    break;
            }
            
            // initGraphics runs again only when the units or night mode changed, refreshing the
            // header color and reloading the resource strings.
            if (oldDistUnits != mAccUnits || oldNight != nightMode)
                initGraphics(getResources());
        }
    }

    @Override
    public void freezeView(boolean state) {
        // While frozen, setStatus ignores new data and the animation loop stops on its next pass.
        isFrozen = state;
        if (isFrozen)
            setPing(false);
    }

    @Override
    public void unbindDrawables() {
        // After this, drawBigView rebuilds the glow on its next draw.
        if (circle != null)
            circle.recycle();
        circle = null;
    }

    @Override
    public void setNightMode(boolean nightmode) {
        // If global preferences are available, the night mode value read from them in
        // onUpdatePreferences replaces this argument.
        nightMode = nightmode;
        onUpdatePreferences();
    }
}
