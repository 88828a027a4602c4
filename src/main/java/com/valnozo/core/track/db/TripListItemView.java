/*
 * Draws one row of the trip list: a header strip with the trip's date and note, and four digital
 * readouts for distance, total time, start time and end time, taken from the record that
 * TrackListManager holds at this view's index. Paints, colors, unit labels and sizes are static
 * and shared by every row. The view created with id 0 refreshes them from preferences and
 * resources, and the other views only apply them to their own readouts. Layout runs in onMeasure
 * when the width changes, through calculateGeometry and layoutTexts, and onDraw then paints the
 * background, header, readouts and any delete or export overlay.
 */
package com.valnozo.core.track.db;

import com.valnozo.core.R;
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
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.BaseItemView;
import com.valnozo.core.widget.DigitalClockWidget;
import com.valnozo.core.widget.ItemStateListener;
import com.valnozo.core.widget.ItemView;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ColorScheme;
import com.valnozo.util.ToolColors;

import java.util.Calendar;

public class TripListItemView extends View implements ItemView {
    
    // token for a refresh of the shared static settings
    public static class RefreshToken {
        public int version = 0;
    }

    protected int            lastIndex = 0;
    protected int            rowTextSize = 72;
    protected float  valueTextSize = 60;
    protected float  captionTextSize = 18;
    protected int            padding = 0;
    protected float  bigTextSize = 39;
    protected float  subtitleTextSize = 28;
    protected float  textScale = 1.0f;
    
    /**
     * Created once under lock by the first constructor and reused by every row, so a setter call
     * on either paint affects the next row drawn as well.
     */
    protected static Paint   fillPaint = null;
    protected static Paint   textPaint = null;
    protected static Object  lock = new Object();
    /**
     * Reset to 0 when a view with id 0 is built and then incremented, so it counts the views
     * created since the last id-0 view.
     */
    protected static int     viewCount = 0;
    
    protected static Typeface titleTypeface;
    protected Context hostContext = null;
    
    protected static int        textColor = Color.WHITE, 
                                noteColor = Color.LTGRAY,
                                unitColor = Color.WHITE,
                                timeStopColor = Color.WHITE,
                                timeMovingColor = Color.LTGRAY,
                                baseColor = ToolColors.colorBlue,
                                accentColor = ToolColors.colorDeepOrange;
    protected static float      onePixel = 1.f,
                                scale = 1.f,
                                strokeWidth = 1;
    protected static int        distanceUnits = 0,
                                speedUnits = 0;
    /**
     * Converts metres per second to the chosen speed unit: 3.6 in the default case, 2.236936 for
     * case 1 and 1.943844 for knots.
     */
    protected static double     speedFactor = 0.f;
    protected static boolean    use24Clock = true;
    protected static int        coordinatesFormat = 0;
    
    protected static String     distanceUnitLabel = "km",
                                speedUnitLabel = "km/h";
    
    /**
     * Multiplies the trip distance, taken as metres, so the default 1e-3 turns 12500 into 12.5 km;
     * loadPreferences swaps it for mile and nautical-mile factors.
     */
    protected static double     distanceFactor = 1e-3d;
    
    protected static String     fromLabel = "FROM",
                                toLabel = "TO",
                                distanceLabel = "DISTANCE",
                                timeLabel = "TIME",
                                locationLabel = "LOC",
                                deleteMessage = "This track marked for delete. For undo, press UNDO button.",
                                exportMessage = "This track marked for export. For undo, press UNDO button.";
    
    protected static LinearGradient  headerGradient = null, 
                                     accentGradient = null;
    
    /**
     * Stay at "---" until setItemIndex finds a record for the index.
     */
    protected String         dateText = "---",
                             noteText = "---";
    float contentHeight;
    
    protected boolean              hapticEnabled = true;
    
    protected static boolean      portrait = true;
    
    /**
     * Each view owns its four readouts; only their labels, suffixes, scales and colors come from
     * the shared settings.
     */
    private final DigitalClockWidget distanceRow = new DigitalClockWidget("DISTANCE", 6); 
    private final DigitalClockWidget timeRow = new DigitalClockWidget("TIME", 5); 
    private final DigitalClockWidget beginRow = new DigitalClockWidget("BEGIN", 0, 0); 
    private final DigitalClockWidget endRow = new DigitalClockWidget("END", 0, 0); 
    
    private long   viewId; // view identifier
    
    /**
     * Holds the full, untruncated note last applied; onDraw compares the record's display note
     * against it to detect a changed note and lay out again.
     */
    private String  lastNote = "";
    
    protected static ColorScheme colors = new ColorScheme ();
    
    private Rect    timeBounds = new Rect(),
                    noteBounds = new Rect();
    
    private Rect     backgroundBounds = new Rect();
    
    private boolean  highlighted = false;
    
    protected RectF canvasRect = new RectF();
    
    static RefreshToken orientationLock = new RefreshToken();
    static RefreshToken gradientLock = new RefreshToken();
    static RefreshToken  sizeLock = new RefreshToken();
    static RefreshToken stateLock = new RefreshToken();
    static RefreshToken  prefsLock = new RefreshToken();
    
    // selection management
    private BaseItemView itemSelection = new BaseItemView(this);
    
    public TripListItemView (Context context, long id) {
        super (context);
        hostContext = context;
        
        // The null check sits inside the lock, so the paints are built once even if views are
        // created concurrently; the first view also sets up the shared ColorScheme with the
        // current base color.
        synchronized (lock) {
            if (null == fillPaint) {
                fillPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
                textPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
                titleTypeface = Typeface.create ("sans", Typeface.BOLD);
                // init private colors
                colors.setBaseColor(baseColor);
                colors.setMode(7);
                colors.setAdjustment(ToolColors.colorBlue,ToolColors.colorDeepOrange,  1);
            }
        }
        
        viewId = id;
        // Id 0 restarts the count, the same id that makes isNew true for shared refreshes.
        if (id == 0)
            viewCount = 0;
        ++viewCount;
        
        distanceRow.align = Align.CENTER;
        timeRow.align = Align.CENTER;
        
        // Runs the preference, color and size setup before the first measure, so labels and scales
        // are in place when calculateGeometry reads beginRow.label.
        loadPreferences ();
     }
    
    public long getViewId () {
        return viewId;
    }
    
    /**
     * Binds the view to a list position. The date text is built from the record's begin time in
     * UTC as a medium date followed by the full weekday name from %tA. Text layout runs here only
     * once a width is known, because layoutTexts needs viewWidth; before the first measure,
     * onMeasure does it. An index with no record only stores the index and redraws.
     */
    @Override
    public void setItemIndex(int index) {
        itemSelection.setItemIndex(index);
        
        TripRecord tr = TrackListManager.getTrack(index);
        if (null != tr) {
           Calendar date = AppUtils.getUtcCalendar(tr.getBeginTime());
           dateText = DateFormat.getMediumDateFormat(hostContext).format(date.getTime())
                              + ", " + String.format("%tA", date);
           
           setNote(tr.getNote());
           if (viewWidth > 0)
               layoutTexts((int) (viewWidth-2*scale), (int)scale, (int)scale, (int)(scale/2));
           refreshRows();
        }

        invalidate ();
    }
    
    /**
     * Notes longer than 25 characters are cut to 22 plus "...", so a 30-character note shows as 25
     * characters; lastNote keeps the full text for the change check in onDraw.
     */
    private void setNote(String note) {
        noteText = new String(note);
        lastNote = new String(note);
        if (noteText.length() > 25)
            noteText = noteText.substring(0, 22)+"...";
    }

    /**
     * Copies the record's values into the readouts, scaling distance by distanceFactor (12500 ×
     * 1e-3 = 12.5). When the index has no record, the readouts keep their previous values.
     */
    protected void refreshRows () {
            TripRecord tripRecord = TrackListManager.getTrack(itemSelection.getItemIndex());
            if (null != tripRecord) {
                distanceRow.value = (double)tripRecord.getTripDist()*distanceFactor;
                
                timeRow.timeMillis = tripRecord.getTotalTime();
                beginRow.timeMillis = tripRecord.getBeginTime();
                endRow.timeMillis = tripRecord.getEndTime();
            }
    }
    
    private void updateOrientation (Context context) {
        // Only the id-0 view reads the display metrics. portrait stays true when the width does
        // not exceed the height, which includes a square display.
        if (isNew(orientationLock)) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            if (dm.widthPixels > dm.heightPixels) {
                portrait = false;
            } else {
                portrait = true;
            }
        }
    }

    /**
     * Returns true only for the first view, which refreshes the shared static settings.
     */
    synchronized boolean isNew (RefreshToken token) {
        // The result depends solely on viewId, so every view with another id skips the shared
        // refresh blocks.
        if (viewId == 0) {
            return true;
        }
        
        return false;
    }

    /**
     * Gradients run from the top down to the measured height minus 2*scale and fade the base or
     * accent color into black; only the id-0 view rebuilds them. drawBackground clears the fill
     * shader before each draw. Every view copies the shared unit color into its own readouts'
     * suffixes.
     */
    protected void updateColors (Resources res) {
        if (isNew(gradientLock)) {
            colors.setBaseColor(baseColor);
            
            headerGradient = null;
            headerGradient = new LinearGradient(0, 0, 0, getMeasuredHeight()-2*scale, baseColor, Color.BLACK, Shader.TileMode.CLAMP);
            fillPaint.setShader(headerGradient);
            
            accentGradient = null;
            accentGradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - 2*scale, colors.getAccentColor(), Color.BLACK, Shader.TileMode.CLAMP);
            
            unitColor = res.getColor(R.color.unit_color);
            timeStopColor = res.getColor(R.color.time_stop);
            timeMovingColor = res.getColor(R.color.time_moving);
        }
        
        distanceRow.suffixColor = unitColor;
        
        beginRow.suffixColor = unitColor;
        endRow.suffixColor = unitColor;
        timeRow.suffixColor = unitColor;
    }
    
    
    protected void updateSizes (Resources res) {
        if (isNew(sizeLock)) {
            // pixel size and the scale derived from it
            onePixel = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real)); 
            scale = 7f * onePixel;
            strokeWidth = scale / 1.5f;
            valueTextSize = 60;
            bigTextSize = 39;
            subtitleTextSize = 28;
            captionTextSize = 18;
            
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeWidth(2);
            
            if (titleTypeface == null) 
                titleTypeface = Typeface.create ("sans", Typeface.BOLD);
            
            textPaint.setTypeface(titleTypeface);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.LTGRAY);
            textPaint.setTextAlign(Align.CENTER);
            textPaint.setTextScaleX(0.9f);
            
            // spacing is a static on DigitalClockWidget, so this one assignment applies to every
            // readout in every row.
            DigitalClockWidget.spacing = (int)scale;
        }
        
        // scale the digits in every row
        
        distanceRow.setScale(rowTextSize);
        timeRow.setScale(rowTextSize);
        
        beginRow.setScale(valueTextSize);
        endRow.setScale(valueTextSize);
        
        // Labels, suffixes and the 24-hour choice are copied from the shared statics on every
        // call, so each view picks up the strings the id-0 view loaded in loadPreferences.
        distanceRow.suffix = distanceUnitLabel;
        distanceRow.label = distanceLabel;
        distanceRow.inline = false;
        
        beginRow.label = fromLabel;
        beginRow.use24Hour = use24Clock;

        endRow.label = toLabel;
        endRow.use24Hour = use24Clock;
        
        timeRow.label = timeLabel;
        timeRow.inline = false;
    }

    /**
     * Measures the date at size 39 and the note at subtitleTextSize. If both widths plus 2*padding
     * exceed availableWidth, text sizes are scaled by availableWidth/(textWidth+2.2*padding). For
     * example, width 600, date 400, note 300 and padding 7 give textWidth 714 and textScale
     * 600/729.4 ≈ 0.82, so bigTextSize ≈ 32. Boxes are placed relative to (0,0) and then shifted
     * by x and y.
     */
    protected void layoutTexts (int availableWidth, int x, int y, int padding) {
        
        timeBounds.set(0, 0, 1, 1);
        textPaint.setTextSize (39);
        // A null text is measured with a placeholder of digits, so the box still gets a size.
        String dateToDraw = (null != dateText) ? dateText : "888888888888888888888888";
        textPaint.getTextBounds(dateToDraw, 0, dateToDraw.length(), timeBounds);
        timeBounds.offsetTo(0, 0);
        
        noteBounds.set(0, 0, 1, 1);
        String noteToDraw = (null != noteText) ? noteText : "888888888888888888888888";
        textPaint.setTextSize (subtitleTextSize);
        textPaint.getTextBounds(noteToDraw, 0, noteToDraw.length(), noteBounds);
        noteBounds.offsetTo(0, 0);
        
        // try to fit text and adjust font sizes
        float textWidth = (float)timeBounds.width() + 2*padding + noteBounds.width();
        if (availableWidth < textWidth) {
            textScale = availableWidth  / (textWidth + 2.2f*padding);
            bigTextSize = 39 * textScale;
            subtitleTextSize = 28 * textScale;
            textPaint.setTextSize(bigTextSize);
            textPaint.getTextBounds(dateToDraw, 0, dateToDraw.length(), timeBounds);
        } else {
            textScale = 1;
            bigTextSize = 39;
            subtitleTextSize = 28;
        }

        timeBounds.offsetTo(padding, padding);
        textPaint.setTextSize(subtitleTextSize);
        // The note box width comes from a fixed 25-character sample rather than the note itself,
        // the same length setNote allows. This keeps the box the same size whatever the note; it
        // starts 2*padding after the date and matches the date's height.
        textPaint.getTextBounds("888888888888888888888888888888888", 0, 25, noteBounds);
        noteBounds.offsetTo(timeBounds.right + 2*padding, timeBounds.top);
        noteBounds.bottom = noteBounds.top + timeBounds.height();
        
        // The header background spans the whole available width and ends padding below the date
        // box.
        backgroundBounds.set(0, 0, availableWidth, timeBounds.bottom +padding); 
        backgroundBounds.offset(x, y);
        
        timeBounds.offset(x, y);
        noteBounds.offset(x, y);
    }
    
    /**
     * Paints the header strip in baseColor at alpha 255 for the marked record and 128 otherwise.
     * It then draws the date at timeBounds' left or right edge, depending on align, and finishes
     * with the note.
     */
    protected void drawDate (Canvas canvas, Align align) {

        textPaint.setTextSize(bigTextSize);
        
        textPaint.setTextAlign(align);
        
        textPaint.setColor(baseColor);
        int alpha = (highlighted) ? 255 : 128;
        textPaint.setAlpha(alpha);
        canvas.drawRect(backgroundBounds, textPaint);
        
        // setColor also resets alpha, so with textColor as opaque white the date is drawn fully
        // opaque even on an unmarked row.
        textPaint.setColor(textColor);
        if (align == Align.RIGHT) {
            if (null == dateText)
                canvas.drawText("---", timeBounds.right, timeBounds.bottom, textPaint);
            else
                canvas.drawText(dateText, timeBounds.right, timeBounds.bottom, textPaint);
        } else {
            if (null == dateText)
                canvas.drawText("---", timeBounds.left, timeBounds.bottom, textPaint);
            else
                canvas.drawText(dateText, timeBounds.left, timeBounds.bottom, textPaint);
        }
        
        drawNote(canvas);
    }
    
    /**
     * Covers the whole view with a translucent color and centres the message, fitted to 90% of the
     * width at 1.15 times bigTextSize with a black glow. The shadow is removed afterwards because
     * textPaint is shared by every row.
     */
    protected void drawMessage (Canvas canvas, String msg, int bgColor) {
        textPaint.setColor(bgColor);
        canvas.drawRect(0, 0, viewWidth, viewHeight, textPaint);
        textPaint.setColor(textColor);
        textPaint.setShadowLayer(bigTextSize/4.0f, 0, 0, Color.BLACK);
        textPaint.setTextSize(bigTextSize*1.15f);
        textPaint.setTextAlign(Align.CENTER);
        AppUtils.drawFittedText(canvas, viewWidth/2, viewHeight/2, (int) (0.9*viewWidth), msg, textPaint);
        textPaint.setShadowLayer(0, 0, 0, Color.BLACK);
    }
    
    protected void drawNote (Canvas canvas) {
        textPaint.setTextSize (subtitleTextSize);
        textPaint.setTextAlign(Align.LEFT);
        
        textPaint.setColor(noteColor);
        
        if (null == noteText)
            canvas.drawText("---", noteBounds.left, noteBounds.bottom, textPaint);
        else
            canvas.drawText(noteText, noteBounds.left, noteBounds.bottom, textPaint);
    }

    /**
     * Set only in onMeasure and 0 until then; drawing and text layout use them as the row size.
     */
    int viewWidth = 0, viewHeight = 0;
    
    /**
     * Nothing is drawn when the index has no record. A note changed since the last layout is
     * applied and laid out before anything is painted.
     */
    @Override
    protected void onDraw (Canvas canvas) {
        
        TripRecord mTrack = TrackListManager.getTrack(itemSelection.getItemIndex());
        
        if (null != mTrack) {
            highlighted = mTrack.isMarked();
            
            if (!mTrack.getDisplayNote().contentEquals(lastNote)) {
                setNote(mTrack.getDisplayNote());
                layoutTexts((int) (viewWidth-2*scale), (int)scale, (int)scale, (int)(scale/2));
            }
            
            drawBackground(canvas);
            drawDate (canvas, Align.LEFT);
            
            textPaint.setColor(Color.LTGRAY);
            textPaint.setTextAlign(Align.RIGHT);
            
            if (null != mTrack) {
                int bigTextColor = textColor;
                int smallTextColor = noteColor;

                refreshRows();
                
                long beginTime = mTrack.getBeginTime();
                long endTime = mTrack.getEndTime();

                // A begin or end time of zero or less counts as the current time. When start and
                // end fall on different UTC days, time and weekday colors swap; for example, 23:00
                // to 01:00 the next day shows the times in noteColor.
                Calendar beginCal = AppUtils.getUtcCalendar((beginTime > 0) ? beginTime : System.currentTimeMillis());
                Calendar endCal = AppUtils.getUtcCalendar((endTime > 0) ? endTime : System.currentTimeMillis());
                if ((beginCal.get(Calendar.YEAR) != endCal.get(Calendar.YEAR)) || beginCal.get(Calendar.DAY_OF_YEAR) != endCal.get(Calendar.DAY_OF_YEAR)) {
                    bigTextColor = noteColor;
                    smallTextColor = textColor;
                }

                distanceRow.timeColor = bigTextColor;
                beginRow.timeColor = bigTextColor;
                endRow.timeColor = bigTextColor;
                timeRow.timeColor = bigTextColor;
                
                distanceRow.valueColor = textColor;
                beginRow.valueColor = textColor;
                endRow.valueColor = textColor;
                timeRow.valueColor = textColor;
                
                distanceRow.weekdayColor = smallTextColor;
                beginRow.weekdayColor = smallTextColor;
                endRow.weekdayColor = smallTextColor;
                timeRow.weekdayColor = smallTextColor;

                distanceRow.draw(canvas);
                beginRow.draw(canvas);
                endRow.draw(canvas);
                timeRow.draw(canvas);
                
                // Delete takes precedence, so a record flagged for both delete and export shows
                // only the delete overlay.
                if (mTrack.deleted) { // mark as deleted
                    drawMessage(canvas, deleteMessage, Color.argb(160, 0, 0, 0));
                } else if (mTrack.exporting) { // mark as exported
                    // The export overlay is baseColor at alpha 190, darkened by half.
                    drawMessage(canvas, exportMessage, AppUtils.darkenColor(Color.argb(190, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)), 0.5f));
                }
            }
            
        }
    }
    
    /**
     * Fills the view black, then strokes a frame in baseColor at the same alpha rule as drawDate.
     * The frame has two top corner arcs, a top edge between them and two side edges down to the
     * bottom, with no bottom edge. The gradient shader set in updateColors is cleared first so the
     * fill is plain.
     */
    protected void drawBackground (Canvas canvas) {
        int color = baseColor;
        
        int alpha = (highlighted) ? 255 : 128;
        
        fillPaint.setShader(null);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, viewWidth, viewHeight, fillPaint);
        
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setAlpha(alpha);

        RectF r = new RectF();
        r.set(strokeWidth, strokeWidth, 2*scale, 2*scale);
        
        // corner at left-top angle
        canvas.drawArc(r, 180, 90, false, fillPaint);
        // corner at right-top angle
        r.offsetTo(viewWidth - 2*scale, strokeWidth);
        canvas.drawArc(r, 270, 90, false, fillPaint);
        
        // Straight edges start where the arcs end: the corner size plus half the stroke width.
        float cornerWidth = scale + strokeWidth/2f;
        
        canvas.drawLine(cornerWidth, strokeWidth, viewWidth-cornerWidth, strokeWidth, fillPaint);
        
        canvas.drawLine(strokeWidth, cornerWidth, strokeWidth, viewHeight, fillPaint);
        canvas.drawLine(viewWidth-strokeWidth, cornerWidth, viewWidth - strokeWidth, viewHeight, fillPaint);
    }
    
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("TripListView2", "onMeasure for mTrackId: "+itemSelection.getItemIndex());
   
        // Geometry is recomputed only when a nonzero width differs from the last one, so repeated
        // measures at the same width reuse viewHeight. A zero width keeps the previous size, which
        // is 0x0 before any real measure.
        int newWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        if (newWidth != 0 && newWidth != viewWidth) {
            viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            updateOrientation(hostContext);
            viewHeight = calculateGeometry(viewWidth);
            updateColors(getResources ());
        }
        
        setMeasuredDimension(viewWidth, viewHeight);
   }
    
    /**
     * Returns the row height for a width. After a 2*scale margin the width is split into thirds:
     * the distance and time boxes take the first two, and the begin and end readouts stack below
     * the header in a right column 0.9 of a third wide. For example, width 614 with scale 14
     * leaves 586, so hStep ≈ 195.3 and colLeft ≈ 175.8. The height is endRow's bottom plus
     * 2*scale.
     */
    protected int calculateGeometry (int width) {
        Log.d("TripListView2", "calculateGeometry for mTrackId: "+itemSelection.getItemIndex()+", width: "+width);
        if (width <= 0) return 0;
        // common
        width -= 2*scale;
        
        layoutTexts(width, (int)scale, (int)scale, (int)(scale/2));
        
        // Both readouts get the longer of the two labels as override text, so they reserve the
        // same label text; on a tie the end label is used.
        if (beginRow.label.length() > endRow.label.length()) {
            beginRow.overrideText = beginRow.label;
            endRow.overrideText = beginRow.label;
        } else {
            beginRow.overrideText = endRow.label;
            endRow.overrideText = endRow.label;
        }
        
        float hStep = width/3f;
        float colLeft = hStep*0.9f;
        Log.d("TripListView2", "hStep: "+hStep);
        //-----------------------------------------------
        int plateTop = (int)(backgroundBounds.bottom + scale), plateLeft = (int)(width-colLeft+scale);
        int lineTop = plateTop;
        //-----------------------------------------------

        beginRow.layoutWidth((int)(colLeft-scale/2), plateLeft, plateTop);
        endRow.layoutWidth((int)(colLeft-scale/2), plateLeft, (int)(beginRow.bounds.bottom+scale));

        Log.d("TripListView2", "beginView.basicTextSize: "+beginRow.getTextSize());
        
        // The distance and time boxes are given the height of the begin–end stack and the same
        // top, so both columns span the same vertical range.
        int height = endRow.bounds.bottom - beginRow.bounds.top;
        
        //---------------------------------------------------------------
        
        distanceRow.layoutBox ((int)(hStep-scale/2), height, (int)scale, lineTop);
        timeRow.layoutBox((int)(hStep-scale/2), height, (int)(hStep+scale), lineTop);
        contentHeight = (int) (endRow.bounds.bottom + 2*scale);
        return (int) contentHeight;
    }

    /**
     * The id-0 view reads the current profile preferences and resource strings into the shared
     * statics; every view then runs updateColors and updateSizes. The coordinate and unit
     * preferences are stored as strings and parsed, so a non-numeric value throws
     * NumberFormatException.
     */
    public void loadPreferences () {
        Resources res = getResources();

        // -----------------------------------------
        // only the first instance refresh settings
        // -----------------------------------------
        if (isNew(prefsLock)) {
            SharedPreferences settings = ProfileManager.getCurrentPrefs(hostContext);
            if (null != settings) {
                hapticEnabled = settings.getBoolean("PREF_HAPTIC_FEEDBACK", true);
            }
            
            settings = ProfileManager.getCurrentPrefs(hostContext);
            if (null != settings) {
                // fill coordinates formats
                coordinatesFormat = Integer.parseInt(settings.getString("PREF_COORDINATES_FORMAT", "0"));
                // select distance global units
                String units = settings.getString("PREF_DISTANCE_UNITS", "1");
                distanceUnits = Integer.parseInt(units);
                // Cases 1 and 2 both use the miles-per-metre factor and differ only in label, case
                // 3 uses nautical miles, and any other value falls back to kilometres.
                switch (distanceUnits) {
                    case 1: 
                        distanceUnitLabel = res.getString(R.string.dist_units_miles_f);
                        distanceFactor = 6.21e-4d;
                        break;
                    case 2: 
                        distanceUnitLabel = res.getString(R.string.dist_units_miles_y);
                        distanceFactor = 6.21e-4d;
                        break;
                    case 3: 
                        distanceUnitLabel = res.getString(R.string.dist_units_naval);
                        distanceFactor = 5.4e-4d;
                        break;
                    default:
                        distanceUnitLabel = res.getString(R.string.dist_units_km);
                        distanceFactor = 1e-3d;
                        break;
                }
                // determine speed global units for selection
                speedUnits = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
                switch (speedUnits) {
                    case 1: 
                        speedUnitLabel = res.getString(R.string.speed_units_ml);
                        speedFactor = 2.236936d;
                        break;
                    case 2: 
                        speedUnitLabel = res.getString(R.string.speed_units_knots);
                        speedFactor = 1.943844d;
                        break;
                    default:
                        speedUnitLabel = res.getString(R.string.speed_units_km);
                        speedFactor = 3.6d;
                        break;
                }
                
                // load colors
                baseColor = AppUtils.darkenColor(settings.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue), 0.2f);
                colors.setBaseColor(baseColor);
                
                use24Clock = settings.getBoolean("PREF_24_CLOCK", false);
            }
            // Labels and overlay messages are loaded from resources even when no preferences are
            // available.
            fromLabel = res.getString(R.string.trip_from);
            toLabel = res.getString(R.string.trip_to);
            distanceLabel = res.getString(R.string.trip_dist_long);
            timeLabel = res.getString(R.string.trip_location_time);
            locationLabel = res.getString(R.string.trip_location_loc);
            
            deleteMessage = res.getString(R.string.trip_track_delete_track);
            exportMessage = res.getString(R.string.trip_track_export_track);
        }
        // update colors no matter who starts
        updateColors(res);
        // update sizes and fonts regardless of object who is first
        updateSizes (res);
    }
    

    // -----------------------------------------------------------------------------------------------
    // Selection support
    //      
    
    @Override
    public void setSelected(boolean newValue) {
        super.setSelected(newValue);
        invalidate();
    }
    
    @Override
    public void addListener(ItemStateListener listener) {
        itemSelection.addListener(listener);
    }

    public int getItemIndex() {
        return itemSelection.getItemIndex();
    }

    @Override
    public View getView() {
        return this;
    }
}
