/*
 * Draws one round media control onto a caller's canvas: a glyph from a shared icon typeface for
 * kinds 0 to 3, or a bold text label for kind 4, inside a stroked ring. setBounds must run before
 * drawing, because it derives the radius, text size and stroke width from the bounds and re-fits
 * any label. setLabel also re-fits the label. drawButton then paints an optional filled
 * background, the glyph or label, the ring, and a dark overlay while pressed, all through one
 * Paint whose style and colour each step resets.
 */
package com.valnozo.core.views;

import com.valnozo.core.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valnozo.toolcore.util.Fonts;

public class MediaButton {

    /**
     * Loaded once and shared by every button; if loading fails the paint keeps its default
     * typeface.
     */
    protected static Typeface faTypeface  = null;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Radius at which scale is 1; setBounds divides the real radius by it, so a 28 px radius gives
     * scale 0.5.
     */
    private float referenceRadius = 56.0f;

    float radius = 25.0f;
    float scale = 1.0f;
    float pressScale = 1.0f;

    /**
     * Label text size after shrinking to fit; only written when the label is too wide at size 72.
     */
    private int fittedTextSize = 32;

    private int state = 1;  // 0 - pause, 1 - play

    float iconSize = 19.0f;
    float scaledActiveOffset = 18.0f;
    float scaledInactiveOffset = -18.0f;

    private Typeface typeface = null;
    private float textSize = 18.0f;
    private String icon = "";
    private final int kind;
    private final Rect bounds = new Rect();

    private float strokeWidth = 4.0f;
    private String label = null;
    private final Rect labelBounds = new Rect();

    private boolean pressed = false;

    public MediaButton(Context context, int r, int kind) {
        this.kind = kind;

        // Any failure while loading the shared typeface is swallowed, so the button can still be
        // built and drawn.
        try {
            synchronized (this) {
                if (faTypeface == null) {
                    faTypeface = Fonts.FontLoader.getTypeface(context);
                }

                if (faTypeface != null) {
                    paint.setTypeface(faTypeface);
                }
            }
        } catch (Exception e) {
        }

        // Kinds 0 to 3 pick a glyph string from resources; any other kind leaves icon empty.
        switch (this.kind) {
            case 0:
                icon = context.getResources().getString(R.string.fa_play);
                break;

            case 1:
                icon = context.getResources().getString(R.string.fa_fast_forward);
                break;

            case 2:
                icon = context.getResources().getString(R.string.fa_fast_backward);
                break;

            case 3:
                icon = context.getResources().getString(R.string.fa_ellipsis_v);
                break;

            default:
                break;
        }

        paint.setStyle(Paint.Style.FILL);

        // Kind 4 draws text labels, so it replaces the icon typeface with bold sans, centred and
        // narrowed to 90% width.
        if (this.kind == 4) {
            if (typeface == null) {
                typeface =  Typeface.create("sans", Typeface.BOLD);
            }
            paint.setTypeface(typeface);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextScaleX(0.9f);


        }
    }

    public void setState(int newState) {
        state = newState;
    }

    public void draw(Canvas canvas, int hue, int textColor) {
        drawButton(canvas, hue, textColor, false, 0);
    }

    /**
     * Draw button one of two modes.
     * Selected button draws with filled background.
     * @param canvas
     * @param hue - color to stroke round ring
     * @param textColor - color of icon
     * @param selected - flag which shows will bacground be filled
     * @param selectColor - color of the filled background if button is selected
     */
    public void drawButton(Canvas canvas, int hue, int textColor, boolean selected, int selectColor) {
        int cx = bounds.centerX();
        int cy = bounds.centerY();

        float stroke = strokeWidth;

        // Reset to FILL because the previous call leaves the shared paint in STROKE or FILL style.
        paint.setStyle(Paint.Style.FILL);
        if (selected) {
            paint.setColor(selectColor);
            // The background fills the circle inscribed in the bounds, out to the full radius,
            // under the ring.
            int r = Math.min(bounds.width(), bounds.height())/2;
            canvas.drawCircle(cx, cy, r, paint);
        }

        paint.setColor(textColor);
        float dd;

        if (kind == 4) {
            // The text size here is whatever updateLabelBounds last set: 72, or the fitted size
            // when the label was too wide. The baseline drops by half the label height to centre
            // it vertically.
            if (label != null)
            canvas.drawText(label, cx, cy + labelBounds.height()/2, paint);
        }
        else {
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);

            if (this.kind == 0) {
                // The play glyph is nudged right by an eighth of the text size, e.g. 3.75 px at a
                // text size of 30.
                dd = textSize/8;
            }
            else {
                dd = 0.0f;
            }

            // The baseline sits textSize/2.7 below the centre so the glyph appears vertically
            // centred.
            canvas.drawText(icon, cx+dd, cy + textSize/2.7f, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(hue);

        // The ring radius is pulled in by the stroke width so the stroke stays inside the bounds;
        // with radius 40 and stroke 5.71 it is drawn at 34.29.
        canvas.drawCircle(cx, cy, radius-stroke, paint);

        if (pressed) {
            // Half-transparent black over the full circle darkens the whole button while it is
            // pressed.
            paint.setColor(Color.argb(128, 0, 0, 0));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    public void setBounds(Rect newBounds) {
        bounds.set(newBounds);

        // Example: 100x80 bounds give radius 40, scale 40/56 ≈ 0.714, text size 30 and stroke
        // width ≈ 5.71.
        radius = Math.min(bounds.width(), bounds.height())/2f;

        scale = radius/referenceRadius;

        textSize = radius * 0.75f;
        scaledActiveOffset = 18.0f * scale;
        scaledInactiveOffset = -18.0f * scale;

        strokeWidth = radius/7;

        // Re-fit the label, because both its allowed width and its centre depend on the new
        // bounds.
        updateLabelBounds();
    }

    public void setLabel(String label) {
        this.label = label;

        updateLabelBounds();
    }

    private void updateLabelBounds() {

        if (label != null) {
            labelBounds.set(0, 0, 1, 1);


            float defaultTextSize = 72;
            paint.setTextSize(defaultTextSize);

            paint.getTextBounds(label, 0, label.length(), labelBounds);

            // Labels wider than 70% of the diameter are shrunk proportionally. With radius 40 the
            // limit is 56 px, so a label 112 px wide at size 72 gets size 36 and is measured
            // again.
            if (radius * 2 * 0.7f < labelBounds.width()) {
                float scale = 2 * radius * 0.7f / labelBounds.width();
                fittedTextSize = (int) (scale * defaultTextSize);

                paint.setTextSize(fittedTextSize);

                labelBounds.set(0, 0, 1, 1);
                paint.getTextBounds(label, 0, label.length(), labelBounds);
            }

            // Moves the measured rect so it is centred on the button; drawButton uses only its
            // height.
            labelBounds.offsetTo(bounds.centerX() - labelBounds.width()/2, bounds.centerY() - labelBounds.height()/2);
        }

    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
