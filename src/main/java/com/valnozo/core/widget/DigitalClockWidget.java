/*
 * Lays out and paints one labelled readout on an Android Canvas: a clock time, a date with
 * weekday, an elapsed duration, a number with one decimal digit, or free text, chosen by the mode
 * passed at construction. Callers set the size with setScale, then call layoutWidth or layoutBox.
 * Layout measures the label, digits and suffix rectangles from template strings and rescales the
 * text until they fit. Then draw reads the public value fields and paints into those rectangles.
 * Three Paint objects are static and shared by every instance, so their text size is set again
 * before each use.
 */
package com.valnozo.core.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valnozo.util.AppUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * The widget for large double digital text value.
 */
public class DigitalClockWidget {

    /**
     * Shared by all instances, like the two paints below; a widget sets the text size before
     * measuring or drawing because another widget may have changed it.
     */
    private static final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // value description
    private static final Paint suffixPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // suffix
    private static final Paint weekdayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final Object lock = new Object();

    /**
     * Pixel gap shared by all widgets: half of it follows an inline label, and in most layouts a
     * whole one sits above the digits.
     */
    public static int spacing;
    public static String minLabel = "mi";
    /**
     * Shared texts drawn after a 12-hour time in modes 0 and 1.
     */
    public static String pmLabel = "pm";
    public static String amLabel = "am";

    // painter extra colors
    public int textColor = Color.LTGRAY;
    /**
     * Colour of the integer and decimal parts drawn by drawNumber.
     */
    public int valueColor;
    /**
     * Colour of the unit suffix and of the am/pm text.
     */
    public int suffixColor;
    /**
     * Colour of hours, minutes and seconds in mode 1.
     */
    public int timeColor;
    /**
     * Read only by modes 2, 4 and 6.
     */
    public double value;
    /**
     * Shown in mode 7 and also measured to size the digits area, so it must be set before layout
     * in that mode.
     */
    public String text;
    /**
     * Milliseconds shown as a clock time in mode 0 or as a duration in mode 5; negatives are drawn
     * as zero.
     */
    public long timeMillis;
    public boolean use24Hour = true;
    /**
     * Date and time source for mode 1; draw calls get on it, so it must be non-null then.
     */
    public Calendar calendar;

    /**
     * Colours of the day of month and of the weekday and month/year text in mode 1.
     */
    public int dateColor;
    public int weekdayColor;

    private final Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Typeface typeface = null;
    /**
     * Starts at zero; setScale must run before layout, since the layout methods only multiply it
     * by a ratio.
     */
    private float textSize;                    // text size
    /**
     * Font metrics stored as fractions of the text size; only metricBottom is read, to place the
     * weekday baseline.
     */
    protected float metricTop = 0.1f;
    protected float metricAscent = 0.1f;
    protected float metricBottom = 0.1f;
    protected float metricDescent = 0.1f;
    protected float metricLeading = 0.1f;
    private float scale;
    /**
     * setScale multiplies scale by this ratio, the one chosen by the most recent rescale during
     * layout.
     */
    private float scaleRatio = 1.0f;

    public boolean visible = true;

    public String overrideText = null;

    protected int padding = 0;

    public String label = "---";
    public String suffix = "00";

    /**
     * Sizes derived from textSize by applyTextSize.
     */
    private float decimalSize;
    private float suffixSize;
    private float labelSize;
    private float secondsSize;
    /**
     * Width of ".0" at decimalSize; drawNumber ends the integer part this far left of the digits'
     * right edge to leave room for the fraction.
     */
    private int decimalWidth;

    /**
     * True puts the label beside the value with bottoms aligned; false stacks it above the value.
     */
    public boolean inline = true;

    public boolean hidden = false;
    private int mode = 0;

    /**
     * Consulted only when inline is false; LEFT leaves the label at the left edge.
     */
    public Align align = Align.RIGHT;

    /**
     * Reused for temporary measurements, so drawing allocates no Rect.
     */
    private final Rect scratchRect = new Rect();
    /**
     * Layout results, rebuilt from the origin on each layout and then moved by xpos/ypos; in mode
     * 1 the suffix area holds the weekday and month/year.
     */
    public final Rect textBounds = new Rect();
    public final Rect bounds = new Rect();
    public final Rect digitsBounds = new Rect();
    public final Rect suffixBounds = new Rect();

    public DigitalClockWidget(String label, int _mode) {
        this(label, _mode, Typeface.BOLD);
    }

    public DigitalClockWidget(String label, int _mode, int fontStyle) {
        // typeface is an instance field that starts null, so this block runs for every new widget,
        // and the shared static paints keep the settings of the most recently constructed one.
        if (typeface == null) {
            typeface = Typeface.create("sans", fontStyle);
            mainPaint.setTypeface(typeface);
            mainPaint.setColor(Color.WHITE);
            mainPaint.setStyle(Style.FILL);
            mainPaint.setTextAlign(Align.CENTER);
            mainPaint.setTextSize(textSize);

            weekdayPaint.setStyle(Style.FILL);
            weekdayPaint.setColor(Color.WHITE);
            weekdayPaint.setTextScaleX(1.05f);
            weekdayPaint.setTextAlign(Align.LEFT);
            weekdayPaint.setTypeface(typeface);

            labelPaint.setTypeface(typeface);
            labelPaint.setStyle(Style.FILL);
            labelPaint.setTextSize(labelSize);
            labelPaint.setColor(Color.LTGRAY);
            labelPaint.setTextAlign(Align.LEFT);
            labelPaint.setTextScaleX(0.9f);

            suffixPaint.setStyle(Style.FILL);
            suffixPaint.setTextSize(suffixSize);
            suffixPaint.setColor(suffixColor);
            suffixPaint.setTextAlign(Align.LEFT);
        }

        this.label = label;
        this.mode = _mode;

        // Mode 0 measures this placeholder as its suffix, so layout reserves room for the am/pm
        // text.
        if (mode == 0) {
            suffix = "88"; // time mode
        }
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * Example: scale 40 with scaleRatio 0.8 gives a text size of 32.
     */
    public void setScale(float scale) {
        this.scale = scale;
        applyTextSize(scaleRatio * scale);
    }

    /**
     * For size 100 this yields decimal 80, suffix 54, label 43 and seconds 64. The metrics come
     * from mainPaint at whatever text size it last had, divided by size.
     */
    private void applyTextSize(float size) {
        this.textSize = size;

        decimalSize = size * 0.8f;
        suffixSize = size * 0.54f;

        labelSize = size * 0.43f;
        secondsSize = size * 0.64f;

        Paint.FontMetrics fmetrics = mainPaint.getFontMetrics();
        this.metricTop = fmetrics.top / size;
        this.metricAscent = fmetrics.ascent / size;
        this.metricBottom = fmetrics.bottom / size;
        this.metricDescent = fmetrics.descent / size;
        this.metricLeading = fmetrics.leading / size;
    }

    /**
     * Measures overrideText if set, else label, at labelSize and moves the result to the origin
     * for callers to position; draw still paints label.
     */
    private void measureLabel() {
        textBounds.set(0, 0, 1, 1);
        DigitalClockWidget.labelPaint.setTextSize(labelSize);
        if (overrideText == null) {
            DigitalClockWidget.labelPaint.getTextBounds(label, 0, label.length(), textBounds);
        } else {
            DigitalClockWidget.labelPaint.getTextBounds(overrideText, 0, overrideText.length(), textBounds);
        }
        textBounds.offsetTo(0, 0);
    }

    /**
     * maxHeight 0 turns off the height checks. Mode 1 takes the inline-date layout and every other
     * mode the default one.
     */
    public void layoutWidth(int width, int xpos, int ypos) {
        switch (mode) {
            case 1:
                layoutInline(width, 0, xpos, ypos);
                break;
            default:
                layoutDefault(width, 0, xpos, ypos);
                break;
        }
    }

    /**
     * Like layoutWidth, but also limits the height when maxHeight is positive.
     */
    public void layoutBox(int width, int maxHeight, int xpos, int ypos) {
        switch (mode) {
            case 1:
                layoutInline(width, maxHeight, xpos, ypos);
                break;

            default:
                layoutDefault(width, maxHeight, xpos, ypos);
                break;

        }
    }

    /**
     * Uses the rectangles from the last layout; a mode not listed, such as 3, paints only the
     * label.
     */
    public void draw(Canvas canvas) {
        DigitalClockWidget.labelPaint.setColor(textColor);
        DigitalClockWidget.labelPaint.setTextSize(labelSize);

        canvas.drawText(label, textBounds.left, textBounds.bottom, DigitalClockWidget.labelPaint);

        switch (mode) {
            case 0:
                drawTime(canvas, timeMillis);
                break;
            case 1:
                drawDate(canvas, calendar);
                break;
            case 2:
            case 4:
            case 6:
                drawNumber(canvas, value);
                break;
            case 5:
                drawElapsed(canvas, timeMillis);
                break;
            case 7:
                drawText(canvas, text);
                break;
        }
    }

    /**
     * Unlike layoutDefault this can also enlarge text: when bounds.right differs from width it
     * scales by width/right, so width 300 and right 250 give 1.2. Each rescale is followed by a
     * new measurement.
     */
    private void layoutInline(int width, int maxHeight, int xpos, int ypos) {
        if (textBounds == null || bounds == null || label == null) return;
        measureDigits(width);
        if (bounds.right != width
                || (maxHeight > 0 && bounds.height() > maxHeight)) {

            // Height is fixed first; maxHeight 100 over a height of 125 gives 0.8. If the result
            // is still too wide, a width ratio shrinks it again.
            if (maxHeight > 0 && bounds.height() > maxHeight) {
                scaleRatio = (float) maxHeight / (float) bounds.height();
                applyTextSize(textSize * scaleRatio);
                measureDigits(width);
                if (bounds.right > width) {
                    scaleRatio = (float) width / (float) bounds.right;
                    applyTextSize(textSize * scaleRatio);
                    measureDigits(width);
                }
            } else {
                scaleRatio = (float) width / (float) bounds.right;
                applyTextSize(textSize * scaleRatio);
                measureDigits(width);
            }
        }

        // The rectangles move together to the requested position; a stacked label is recentred
        // over the moved bounds at ypos.
        bounds.offset(xpos, ypos);
        digitsBounds.offset(xpos, ypos);
        suffixBounds.offset(xpos, ypos);
        if (inline) {
            textBounds.offset(xpos, ypos);
        } else {
            textBounds.offsetTo(bounds.centerX() - textBounds.width() / 2, ypos);
        }
    }

    /**
     * Sizes the mode 1 layout: digits from "888888888.8" at textSize, side area from the first
     * five characters of "MAR 2022" at 96% of it, leaving mainPaint at that reduced size.
     */
    public void measureDigits(int width) {
        measureLabel(); // change bounds by side effect
        if (inline) {
            bounds.set(textBounds.right + (spacing / 2), 0, width - spacing,
                    (int) (spacing / 2 + (textSize * 1.05f)));
        } else {
            bounds.set(textBounds.left, 0, width - spacing,
                    (int) (textBounds.bottom + (spacing / 2) + (textSize * 1.05f)));
        }

        mainPaint.setTextSize(textSize);
        mainPaint.getTextBounds("888888888.8", 0, 11, digitsBounds);
        digitsBounds.offsetTo(bounds.left, bounds.top + spacing);

        mainPaint.setTextSize(textSize * 0.96f);
        suffixBounds.set(0, 0, 1, 1);
        mainPaint.getTextBounds("MAR 2022", 0, 5, suffixBounds);
        // The side area starts right of the digits by a fifth of their height (50 pixels high
        // gives a 10 pixel gap) and shares their top.
        suffixBounds.offsetTo(
                (int) (digitsBounds.right + (digitsBounds.height() * 0.2f)),
                digitsBounds.top);

        // Replaces the width - spacing edge set above.
        bounds.right = suffixBounds.right;

        if (inline) {
            // An inline label is lowered so its bottom matches the digits' bottom, and bounds
            // widen left to include it.
            textBounds.offset(0, digitsBounds.bottom - textBounds.height());
            bounds.left = textBounds.left;
        } else {
            // text label is ABOVE value
            if (align == Align.CENTER) {
                textBounds.offset(bounds.width() / 2 - textBounds.width() / 2, 0);
            } else if (align == Align.RIGHT) {
                textBounds.offset(bounds.width() - textBounds.width(), 0);
            }
        }
    }

    /**
     * Only shrinks: height first when limited, then width, remeasuring after each. Width 200
     * against a measured 250 gives scaleRatio 0.8.
     */
    private void layoutDefault(int width, int maxHeight, int xpos, int ypos) {
        measureDefault();
        if (maxHeight > 0 && bounds.height() > maxHeight) {
            scaleRatio = (float) maxHeight / (float) bounds.height();
            applyTextSize(textSize * scaleRatio);
            measureDefault();
        }

        if (bounds.width() > width) {
            scaleRatio = (float) width / (float) bounds.width();
            applyTextSize(textSize * scaleRatio);
            measureDefault();
        }

        // The spare height goes above the digits and suffix, which move down, while the label
        // stays on top.
        if (maxHeight > 0 && bounds.height() < maxHeight && !inline) {
            // just add some space
            int delta = maxHeight - bounds.height();
            bounds.bottom += delta;
            digitsBounds.offset(0, delta);
            suffixBounds.offset(0, delta);
        }

        bounds.offset(xpos, ypos);
        digitsBounds.offset(xpos, ypos);
        suffixBounds.offset(xpos, ypos);
        textBounds.offset(xpos, ypos);
    }

    /**
     * The right edge given to bounds here is replaced by the suffix's right edge below.
     */
    private void measureDefault() {
        measureLabel(); // change bounds by side effect
        if (inline) {
            int x = textBounds.right + (spacing / 2);
            bounds.set(x, 0, x + spacing,
                    (int) (spacing / 2 + (textSize * 1.05f)));
        } else {
            bounds.set(textBounds.left, textBounds.top, textBounds.left + spacing,
                    (int) (textBounds.bottom + (textSize * 1.05f)));
        }

        mainPaint.setTextSize(decimalSize);
        mainPaint.getTextBounds(".0", 0, 2, scratchRect);
        decimalWidth = scratchRect.width();
        mainPaint.setTextSize(textSize);

        // Each template reserves the widest value: mode 0 measures "88:88:", mode 4 seven integer
        // digits, mode 6 three, modes 2 and 5 "8888.1". Mode 7 measures the actual text.
        if (mode == 0) {
            mainPaint.getTextBounds("88:88:88", 0, 6, digitsBounds);
        } else if (mode == 7) {
            mainPaint.getTextBounds(text, 0, text.length(), digitsBounds);
        } else if (mode == 4) {
            mainPaint.getTextBounds("8888888.8", 0, 9, digitsBounds);
        } else if (mode == 6) {
            mainPaint.getTextBounds("888.1", 0, 5, digitsBounds);
        } else {
            mainPaint.getTextBounds("8888.1", 0, 6, digitsBounds);
        }
        // getTextBounds gives a rectangle relative to the baseline, so offsetTo places it; a
        // stacked layout puts the digits one spacing below the label.
        if (inline) {
            digitsBounds.offsetTo(bounds.left, bounds.top);
        } else {
            digitsBounds.offsetTo(bounds.left, textBounds.bottom + spacing);
            bounds.bottom = digitsBounds.bottom;
        }

        // The suffix is bottom-aligned with the digits, a fifth of the digits' height to their
        // right.
        suffixPaint.setTextSize(suffixSize);
        suffixPaint.getTextBounds(suffix, 0, suffix.length(), suffixBounds);
        suffixBounds.offsetTo(
                (int) (digitsBounds.right + (digitsBounds.height() * 0.2f)),
                digitsBounds.bottom - suffixBounds.height());

        bounds.right = suffixBounds.right;

        if (inline) {
            textBounds.offset(0, digitsBounds.bottom - textBounds.height());
            bounds.left = textBounds.left;
            bounds.bottom = digitsBounds.bottom;
        } else {
            // text label is ABOVE value
            if (align == Align.CENTER) {
                textBounds.offset(bounds.width() / 2 - textBounds.width() / 2, 0);
            } else if (align == Align.RIGHT) {
                textBounds.offset(bounds.width() - textBounds.width(), 0);
            }
        }
    }

    /**
     * Numbers are formatted with Locale.US, but the weekday and month names below use the default
     * locale because those format calls pass none.
     */
    private void drawDate(Canvas canvas, Calendar calendar) {
        String dataString;

        float datelabelSize = textSize * 1.2f;

        mainPaint.setTextSize(datelabelSize);

        // Takes the width of "888" at 1.2 times textSize and ends the time that far left of the
        // digits' right edge, leaving room for the day of month. Digits from 0 to 300 and "888" 90
        // wide put the time's right edge at 210.
        mainPaint.getTextBounds("88888", 0, 3, scratchRect);
        scratchRect.offsetTo(digitsBounds.left, digitsBounds.bottom - scratchRect.height());
        scratchRect.right = digitsBounds.width() - scratchRect.width() + digitsBounds.left;

        mainPaint.setTextSize(textSize);
        long seconds = calendar.get(Calendar.SECOND);
        long minutes = calendar.get(Calendar.MINUTE);
        long hours;
        if (use24Hour) {
            hours = calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            hours = calendar.get(Calendar.HOUR);
            // Calendar.HOUR is 0 at twelve o'clock, so it is shown as 12.
            if (hours == 0) hours = 12;
        }
        dataString = String.format(Locale.US, "%d:%02d", hours, minutes);
        mainPaint.setTextAlign(Align.RIGHT);
        mainPaint.setColor(timeColor);
        canvas.drawText(dataString, scratchRect.right, scratchRect.bottom, mainPaint);

        dataString = String.format(Locale.US, ":%02d", seconds);
        mainPaint.setTextSize(secondsSize * 0.7f);
        mainPaint.setTextAlign(Align.LEFT);
        // Seconds start where the time ends and sit higher: with textSize 100 and secondsSize 64
        // their baseline is 40 pixels above the time's.
        canvas.drawText(dataString, scratchRect.right, scratchRect.bottom - (textSize - (secondsSize * 0.75f)) + (textSize * 0.12f), mainPaint);

        if (!use24Hour) {
            boolean am = calendar.get(Calendar.AM_PM) == 0;
            dataString = pmLabel;
            if (am) dataString = amLabel;
            suffixPaint.setTextSize(suffixSize);
            suffixPaint.setColor(suffixColor);
            // Starts at the seconds' x on the digits' baseline, using the left alignment set on
            // suffixPaint in the constructor.
            canvas.drawText(dataString, scratchRect.right, digitsBounds.bottom, suffixPaint);
        }

        mainPaint.setColor(dateColor);
        mainPaint.setTextSize(textSize);
        mainPaint.setTextAlign(Align.RIGHT);
        canvas.drawText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)),
                digitsBounds.right, digitsBounds.bottom, mainPaint);

        // weekday
        float size = datelabelSize > suffixBounds.height() ? suffixBounds.height() : datelabelSize;
        // The weekday and month/year share the side area, sized from the smaller of its height and
        // 1.2 times textSize. mainPaint takes weekdayColor before AppUtils.fitTextSize and keeps
        // it for the month/year line.
        mainPaint.setColor(weekdayColor);
        dataString = String.format("%tA", calendar).toUpperCase();
        float weekdaySize = AppUtils.fitTextSize(dataString, size * 0.45f, suffixBounds.width(), mainPaint);
        weekdayPaint.setTextSize(weekdaySize);
        weekdayPaint.setColor(weekdayColor);
        // The baseline is weekdaySize below the area's top, raised by metricBottom times that
        // size.
        canvas.drawText(dataString, suffixBounds.left, suffixBounds.top + weekdaySize - (weekdaySize * this.metricBottom), weekdayPaint);

        // month/year
        dataString = String.format("%tb %tY", calendar, calendar).toUpperCase();
        mainPaint.setTextAlign(Align.LEFT);
        mainPaint.setTextSize(size * 0.8f);
        canvas.drawText(dataString, suffixBounds.left, suffixBounds.bottom, mainPaint);
    }

    /**
     * AppUtils.getUtcCalendar splits timeMillis into fields; in 12-hour mode AM_PM 0 means
     * morning.
     */
    private void drawTime(final Canvas canvas, long timeMillis) {
        String dataString;

        if (timeMillis < 0) timeMillis = 0;

        mainPaint.setTextSize(textSize);
        // draw time mode
        Calendar cal = AppUtils.getUtcCalendar(timeMillis);
        long seconds = cal.get(Calendar.SECOND);
        long minutes = cal.get(Calendar.MINUTE);
        long hours;
        boolean am = false;

        if (DigitalClockWidget.this.use24Hour) {
            hours = cal.get(Calendar.HOUR_OF_DAY);
        } else {
            hours = cal.get(Calendar.HOUR);
            if (hours == 0) hours = 12;
            am = cal.get(Calendar.AM_PM) == 0;
        }

        drawHms(canvas, seconds, minutes, hours);
        if (!use24Hour) {
            dataString = pmLabel;
            if (am) dataString = amLabel;
            suffixPaint.setTextSize(suffixSize);
            suffixPaint.setColor(suffixColor);
            // Starts at the digits' right edge on their baseline, below the raised seconds.
            canvas.drawText(dataString, digitsBounds.right, digitsBounds.bottom, suffixPaint);
        }
    }

    private void drawText(Canvas canvas, String text1) {
        mainPaint.setTextSize(textSize);
        mainPaint.setTextAlign(Align.LEFT);
        canvas.drawText(text1, digitsBounds.left, digitsBounds.bottom, mainPaint);
    }

    /**
     * Hours do not wrap at 24: 90061000 ms is 90061 s, shown as 25:01:01.
     */
    private void drawElapsed(final Canvas canvas, long timeMillis) {
        if (timeMillis < 0) timeMillis = 0;
        mainPaint.setTextSize(textSize);
        // draw time mode
        long allSeconds = timeMillis / 1000;
        long seconds = allSeconds % 60;
        long minutes = (allSeconds / 60) % 60;
        long hours = (allSeconds / 3600);
        drawHms(canvas, seconds, minutes, hours);
    }

    /**
     * Expects mainPaint at textSize, as both callers set it. Afterwards mainPaint stays at the
     * seconds size with left alignment.
     */
    protected void drawHms(final Canvas canvas, long seconds, long minutes, long hours) {
        String dataString = String.format(Locale.US, "%d:%02d", hours, minutes);
        mainPaint.setTextAlign(Align.RIGHT);
        canvas.drawText(dataString, digitsBounds.right, digitsBounds.bottom, mainPaint);

        dataString = String.format(Locale.US, ":%02d", seconds);
        mainPaint.setTextSize(secondsSize * 0.7f);
        mainPaint.setTextAlign(Align.LEFT);
        canvas.drawText(dataString, digitsBounds.right, digitsBounds.bottom - (textSize - (secondsSize * 0.75f)) + (textSize * 0.12f), mainPaint);

    }

    protected void drawNumber(final Canvas canvas, double value) {
        mainPaint.setTextSize(textSize);
        mainPaint.setTextAlign(Align.RIGHT);
        mainPaint.setColor(valueColor);
        // (int) truncates toward zero, so values between -1 and 0 would lose their sign; they are
        // shown as "-0".
        canvas.drawText(value < 0 && (int) value == 0 ? "-0" : String.format("%d", (int) value),
                digitsBounds.right - decimalWidth, digitsBounds.bottom, mainPaint);

        mainPaint.setTextSize(decimalSize);
        mainPaint.setTextAlign(Align.LEFT);
        // The decimal is truncated, not rounded, and Java's % keeps the sign, hence abs: -3.47
        // gives -34.7 % 10 = -4.7, cast to -4, drawn as ".4", so the whole reads -3.4.
        canvas.drawText("." + String.valueOf(Math.abs((int) (value * 10 % 10))),
                digitsBounds.right - decimalWidth, digitsBounds.bottom, mainPaint);

        suffixPaint.setTextSize(suffixSize);
        suffixPaint.setColor(suffixColor);
        suffixPaint.setTextAlign(Align.LEFT);

        suffixPaint.setTextSize(suffixSize);
        // The unit suffix sits on the suffix area's bottom edge.
        canvas.drawText(suffix, suffixBounds.left, suffixBounds.bottom, suffixPaint);
    }

}
