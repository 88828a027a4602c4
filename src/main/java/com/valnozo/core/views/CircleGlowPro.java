/*
 * Prerenders a black radial-gradient ring, optionally with a shade over its lower half, into an
 * ARGB bitmap, then stamps that bitmap over a solid circle or annulus in a given colour. The
 * constructor allocates the bitmap and calls createCircle. createCircle sets the gradient stops
 * and renders them through initBitmapImage. ringPaint is shared: initBitmapImage gives it shaders
 * for rendering, and createCircle clears the shader afterwards so the draw methods fill with a
 * flat colour. recycle frees the bitmap, and the four-argument draw rebuilds it on demand through
 * create().
 */
package com.valnozo.core.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.valnozo.lib.UlysseDrawable;

/**
 * Class for circle drawing with glow and transparent center
 * 
 */
public class CircleGlowPro extends UlysseDrawable {

    @SuppressWarnings("unused")
    private static final String  TAG         = "CircleGlowPro";

    Bitmap                       mBitmap     = null;
    Path                         pathCircle  = null;
    Path                         pathCircle2 = new Path();
    Matrix                       mtx         = new Matrix();

    /** for ring drawing */
    Paint                        ringPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);

    // configure radius
    public int                   radius      = 1;
    public int                   width       = 1;
    public int                   currRadius;
    public int                   currWidth;
    boolean                      centerGlow  = true;
    boolean                      bottomShade = true;

    int                          colors[]    = null;
    float                        positions[] = null;

    /**
     * Create ring with given raduis and width
     * <ul>
     * <li>if bottomShade is true - create shade for lower part</li>
     * </ul>
     * 
     * @param _radius
     * @param _width
     * @param bottomShade
     */
    public CircleGlowPro(int _radius, int _width, boolean bottomShade, Bitmap.Config config, boolean center) {
        centerGlow = center;
        this.bottomShade = bottomShade;
        if (_radius < 1) _radius = 1;
        radius = _radius;
        width = _width;
        try {
            // The bitmap is a sixteenth of the radius larger than the circle on each axis, e.g.
            // radius 160 gives 340x340. If allocation throws OutOfMemoryError, mBitmap stays null
            // and a later draw call retries through create().
            mBitmap = Bitmap.createBitmap((_radius + _radius / 16) * 2, (_radius + _radius / 16) * 2, Bitmap.Config.ARGB_8888);
            createCircle(_radius, _width, bottomShade);
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    private void create() {

        try {
            // Rebuilds with the stored radius, width and shade flag after recycle has released the
            // bitmap.
            mBitmap = Bitmap.createBitmap((radius + radius / 16) * 2, (radius + radius / 16) * 2, Bitmap.Config.ARGB_8888);
            createCircle(radius, width, bottomShade);
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    /**
     * Create circle image
     * 
     * @param _radius - radius
     * @param _width - width
     * @param bottomShade - generate shade or not
     */
    public synchronized void createCircle(int _radius, int _width, boolean bottomShade) {
        if (_radius < 1) _radius = 1;
        radius = _radius;
        width = _width;
        currRadius = _radius;
        currWidth = _width;
        this.bottomShade = bottomShade;
        
        // Stops run from the centre (0) to the outer radius (1).
        if (centerGlow) {
            colors = new int[4];
            positions = new float[4];
            colors[0] = Color.argb(76, 0, 0, 0);
            colors[1] = Color.argb(255, 0, 0, 0);
            colors[2] = Color.argb(255, 0, 0, 0);
            colors[3] = Color.argb(0, 0, 0, 0);

            positions[0] = 0.00f;
            // For radius 100 and width 20, stops fall at 0.76 and 0.8. The black goes from alpha
            // 76 at the centre to opaque at r = 76, stays opaque to the ring's inner edge at r =
            // 80, then fades to transparent at r = 100.
            positions[1] = 1.f - 1.2f * (float) _width / (float) _radius;
            positions[2] = 1.f - (float) _width / (float) _radius;
            positions[3] = 1f;
        } else {
            colors = new int[4];
            positions = new float[4];
            colors[0] = Color.argb(0, 0, 0, 0);
            colors[1] = Color.argb(0, 0, 0, 0);
            colors[2] = Color.argb(255, 0, 0, 0);
            colors[3] = Color.argb(0, 0, 0, 0);
    
            positions[0] = 0.00f;
            // Both inner stops are equal, so the disc is transparent up to the ring's inner edge,
            // jumps to opaque there, then fades out at the rim.
            positions[1] = 1.f - (float) _width / (float) _radius;
            positions[2] = 1.f - (float) _width / (float) _radius;
            positions[3] = 1f;
        }

        if (mBitmap != null) {
            initBitmapImage();
        }

        // Clearing the shader matters because initBitmapImage leaves a gradient shader on
        // ringPaint. Without this, the draw methods would paint that gradient instead of the
        // requested colour.
        ringPaint.setShader(null);
        ringPaint.setStyle(Paint.Style.FILL);
    }

    private void initBitmapImage() {
        // Clearing first keeps an earlier rendering from showing through when createCircle runs
        // again.
        mBitmap.eraseColor(Color.argb(0, 0, 0, 0));

        // The gradient centre is (radius, radius), not the bitmap's centre, so the extra margin
        // lies only to the right and below. draw places the bitmap at (cx - currRadius, cy -
        // currRadius) so this centre lands on (cx, cy).
        RadialGradient outerShader = new RadialGradient(radius, radius, (float) radius, colors, positions, Shader.TileMode.CLAMP);
        ringPaint.setShader(outerShader);

        if (pathCircle != null)
            pathCircle.rewind();
        else pathCircle = new Path();

        // The outer circle is drawn clockwise and the inner one counter-clockwise about the
        // origin, so the default non-zero fill leaves the inner disc empty. The result is an
        // annulus of thickness width, which drawCircle translates to the draw centre.
        pathCircle.addCircle(0, 0, radius, Path.Direction.CW);
        pathCircle.addCircle(0, 0, radius - width, Path.Direction.CCW);
        pathCircle.close();

        Canvas canvas = new Canvas(mBitmap);
        canvas.drawCircle(radius, radius, radius, ringPaint);
        if (bottomShade) {
            // The shade is transparent above y = 1.25r and clamps to opaque black below 1.75r. The
            // clip to radius r + 2 keeps it inside the disc while the rectangle covers the lower
            // half.
            LinearGradient shade = new LinearGradient(0, 1.25f * radius, 0, 1.75f * radius, Color.argb(0, 0, 0, 0), Color.argb(255, 0,
                            0, 0), Shader.TileMode.CLAMP);
            ringPaint.setShader(shade);
            Path circlePath = new Path();
            circlePath.addCircle(radius, radius, radius + 2, Path.Direction.CW);
            circlePath.close();
            canvas.clipPath(circlePath);
            canvas.drawRect(0, radius, radius * 2, radius * 2, ringPaint);
        }

    }

    /**
     * Drawing big image
     * 
     * @param canvas - canvas to draw on
     * @param cx - x of the center
     * @param cy - y of the center
     * @param clr - circle color
     */
    public void draw(Canvas canvas, int cx, int cy, int clr, int alpha) {
        // The base shape uses the alpha inside clr. The alpha argument is applied afterwards, so
        // it affects only the bitmap stamp. It stays on ringPaint until the next setColor replaces
        // it, e.g. 128 draws the ring image at half opacity.
        ringPaint.setColor(clr);
        // With centerGlow a full solid disc sits under the bitmap. Otherwise only the annulus is
        // filled, and pathCircle is null until initBitmapImage has run.
        if (centerGlow)
            canvas.drawCircle(cx, cy, currRadius, ringPaint);
        else if (pathCircle != null)
            drawCircle(canvas, cx, cy);

        ringPaint.setAlpha(alpha);
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, (cx - currRadius), (cy - currRadius), ringPaint);
    }

    /**
     * Drawing big image
     * 
     * @param canvas - canvas to draw on
     * @param cx - x of the center
     * @param cy - y of the center
     * @param clr - circle color
     */
    public void draw(Canvas canvas, int cx, int cy, int clr) {
        ringPaint.setColor(clr);
        if (centerGlow)
            canvas.drawCircle(cx, cy, currRadius, ringPaint);
        else if (pathCircle != null) {
        	ringPaint.setColor(clr);
            drawCircle(canvas, cx, cy);
        }

        // Rebuilds the bitmap here after recycle; the five-argument draw does not, and simply
        // skips the stamp.
        if (mBitmap == null)
            create();

        // A null paint stamps the bitmap at full opacity.
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, (cx - currRadius), (cy - currRadius), null);
    }
    
    
    private void drawCircle(Canvas canvas, int cx, int cy) {
        // draw hole
        mtx.reset();
        // The translated copy goes into the reused pathCircle2, so pathCircle stays centred on the
        // origin for later calls.
        mtx.setTranslate(cx, cy);
        pathCircle.transform(mtx, pathCircle2);
        canvas.drawPath(pathCircle2, ringPaint);
    }


    /**
     * Drawing big image
     * 
     * @param canvas - canvas to draw on
     * @param center - position of the center
     * @param clr - circle color
     */
    public void draw(Canvas canvas, Point center, int clr) {
        // Delegates to the four-argument draw, which rebuilds a recycled bitmap.
        draw(canvas, center.x, center.y, clr);
    }


    /**
     * After this call getCanvas returns null until a four-argument draw recreates the image.
     */
    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
            System.gc();
        }
    }

    public Canvas getCanvas() {
        if (mBitmap == null) return null;

        // Drawing on this canvas changes the prerendered image used by later draws, until
        // createCircle erases and re-renders it.
        return new Canvas(mBitmap);
    }
}
