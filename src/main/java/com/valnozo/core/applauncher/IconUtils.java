/*
 * Turns drawables into launcher icon bitmaps of one fixed size and holds text measurements for
 * icon labels. makeIcon reads its sizes once, from the first Context it is given, through
 * initSizes. It then fits the drawable into the icon box and draws it centred on a new bitmap two
 * pixels wider and taller than that box. All drawing goes through one static Canvas and static
 * scratch Rects, so makeIcon holds the Canvas lock for the whole call. LabelMetrics derives a
 * label width, line height and power-of-two texture size from the screen density.
 */
package com.valnozo.core.applauncher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;

/**
 * Various utilities shared amongst the Launcher's classes.
 */
public final class IconUtils {

    /**
     * -1 means the sizes have not been read yet; makeIcon calls initSizes while this is still -1.
     */
    private static int iconWidth = -1;
    private static int iconHeight = -1;
    /**
     * The buffer is the icon size plus 2, so a drawable at full size has a one-pixel margin on
     * each side.
     */
    private static int bufferWidth = -1;
    private static int bufferHeight = -1;

    private static final Paint paint = new Paint();
    private static final Paint blurPaint = new Paint();
    private static final Paint dimPaint = new Paint();
    private static final Rect tmpBounds = new Rect();
    /**
     * Holds the drawable's own bounds while makeIcon draws it with temporary ones.
     */
    private static final Rect savedBounds = new Rect();

    private static final Canvas canvas = new Canvas();

    static {
        // Every paint drawn on this canvas has DITHER_FLAG cleared and FILTER_BITMAP_FLAG set, so
        // bitmaps that are scaled into the icon box are filtered.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
                                                      Paint.FILTER_BITMAP_FLAG));
    }
    
    static int[] debugColors = new int[]{
    	Color.RED, Color.GREEN, Color.BLUE};
	static int colorIndex = 0;

    /**
     * Returns a Bitmap representing the specified Drawable, drawn centered
     * into a buffer sized after the dimension android.R.dimen.app_icon_size.
     *
     * @param icon The icon to draw.
     *
     * @return A new bitmap holding the icon.
     */
    public static Bitmap makeIcon(Drawable icon, Context context) {
    	// The shared Canvas is the lock for the static sizes, paints and Rects, and the lock is
    	// held until the bitmap is returned.
    	synchronized (IconUtils.canvas) { // we share the statics :-(

            if (iconWidth == -1) {
                initSizes(context);
            }

            int width = iconWidth;
            int height = iconHeight;

            // A PaintDrawable gets the target size as its intrinsic size, so the checks below
            // leave the box at full size.
            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    // A bitmap with no density gets the display density, so its intrinsic size is
                    // reported in screen pixels.
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }

            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();

            if (sourceWidth > 0 && sourceWidth > 0) {
                // There are intrinsic sizes.
                if (width < sourceWidth || height < sourceHeight) {
                    // It's too big, scale it down.
                    final float ratio = (float) sourceWidth / sourceHeight;
                    // Shrinking keeps the aspect ratio: a 96x64 source in a 48x48 box gives ratio
                    // 1.5 and height 48/1.5 = 32, so 48x32. A square source matches neither branch
                    // and stays at 48x48.
                    if (sourceWidth > sourceHeight) {
                        height = (int) (width / ratio);
                    } else if (sourceHeight > sourceWidth) {
                        width = (int) (height * ratio);
                    }
                } else if (sourceWidth < width && sourceHeight < height) {
                    // It's small, use the size they gave us.
                    width = sourceWidth;
                    // A source smaller in both dimensions is drawn at its own size, for example
                    // 32x32 in a 48x48 box, and is not enlarged.
                    height = sourceHeight;
                }
            }

            // no intrinsic size --> use default size

            final int textureWidth = bufferWidth;
            final int textureHeight = bufferHeight;

            final Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight,
                                                      Bitmap.Config.ARGB_8888);
            final Canvas canvas = IconUtils.canvas;
            canvas.setBitmap(bitmap);

            final int left = (textureWidth-width) / 2;
            // Integer centring: with a 50-pixel buffer and a 48-pixel icon, left and top are both
            // 1.
            final int top = (textureHeight-height) / 2;

            savedBounds.set(icon.getBounds());
            icon.setBounds(left, top, left + width, top + height);
            icon.draw(canvas);
            // Restoring the saved bounds leaves the caller's drawable as it was before the call.
            icon.setBounds(savedBounds);

            return bitmap;
        }
    }

    private static void initSizes(Context context) {
        final Resources resources = context.getResources();
        float density = resources.getDisplayMetrics().density;

        iconHeight = iconWidth = (int) resources.getDimension(android.R.dimen.app_icon_size);
        // Width and height are both taken from the one square app_icon_size dimension.
        bufferWidth = bufferHeight = iconWidth + 2;

        // The blur radius grows with density, for example 10 px at density 2.
        blurPaint.setMaskFilter(new BlurMaskFilter(5 * density, BlurMaskFilter.Blur.NORMAL));

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0.2f);
        dimPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        // Saturation 0.2 and alpha 0x88 give a faded, part-transparent paint.
        dimPaint.setAlpha(0x88);
    }

    // Rounds up to a power of two; exact powers of two are returned unchanged.
    static int roundUpPowerOfTwo(int i) {
        // Halving first and doubling at the end makes exact powers of two come back unchanged. For
        // example, 100 gives n = 50, which fills to 63 and becomes 64; 64 differs from 100, so 128
        // is returned. For 64, n = 32 fills to 63 and becomes 64, which equals i, so 64 is
        // returned.
        int n = i >> 1;
        int mask = 0x8000000;
        // Finds the highest set bit of n, starting from bit 27.
        while (mask != 0 && (n & mask) == 0) {
            mask >>= 1;
        }
        while (mask != 0) {
            // Sets every bit below the highest one, so n becomes 2^k - 1.
            n |= mask;
            mask >>= 1;
        }
        n++;
        return n != i ? n << 1 : n;
    }

    static class LabelMetrics {
        private final float maxTextWidth;

        private final RectF labelBounds = new RectF();
        private final TextPaint textPaint;

        private final int densityDpi;
        private final int labelWidth;
        private final int lineHeight;
        private final int paddingTop;
        private final int ascent;
        private final int textureSize;

        LabelMetrics(Context context) {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final float density = metrics.density;
            densityDpi = metrics.densityDpi; 

            labelBounds.left = 0.0f;
            labelBounds.top = 0.0f;
            labelBounds.right = 120.0f;

            // The label box is 120 px wide, and 2 * density is taken off each side: at density 2
            // the text may be 112 px wide.
            maxTextWidth = labelBounds.width() - 2 * density - 2 * density;

            textPaint = new TextPaint();
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(13.0f * density);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setAntiAlias(true);

            // TextPaint.ascent() is negative, so it is negated to give the height above the
            // baseline.
            final float ascent = -textPaint.ascent();
            final float descent = textPaint.descent();
            // labelBounds.top is 0, so paddingTop is 0 and the other values are rounded text
            // metrics.
            paddingTop = (int) (labelBounds.top + 0.5f);
            this.ascent = (int) (labelBounds.top + ascent + 0.5f);
            lineHeight = (int) (labelBounds.top + ascent + descent + 0.5f);
            labelWidth = (int) (labelBounds.width() + 0.5f);
            // The texture fits two lines: a lineHeight of 34 gives 68, which rounds up to 128.
            textureSize = roundUpPowerOfTwo((int) (lineHeight * 2 + 0.5f));

            // The offset is (120 - 120) / 2 = 0, so the bounds stay where they are.
            labelBounds.offsetTo((labelWidth - labelBounds.width()) / 2.0f, 0.0f);
        }
    } 

}
