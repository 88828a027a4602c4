/*
 * Presents a Bitmap as a Drawable that draws it unscaled at the canvas origin and reports the
 * bitmap's pixel size as both its intrinsic and its minimum size.
 */
package com.valnozo.core.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class BitmapWrapper extends Drawable {

	private Bitmap bitmap;
	/**
	 * Cached at construction, so a later change to the bitmap's dimensions is not reflected in the
	 * reported size.
	 */
	private int height, width;

    public BitmapWrapper(Bitmap bitmap) {
       this.bitmap = bitmap;
       if (bitmap != null) {
           this.width = this.bitmap.getWidth();
           this.height = this.bitmap.getHeight();	       
       } else {
    	   // A null bitmap reports a size of 0x0 and draws nothing.
    	   width = height = 0;
       }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the bitmap holds.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha and color filter requests are accepted and ignored; draw passes a null Paint.
     */
    @Override
    public void setAlpha(int alpha) {
       // this method is required
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
       // this method is required
    }

    @Override
    public int getIntrinsicWidth() {
       return this.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public int getMinimumWidth() {
        return this.width;
    }

    @Override
    public int getMinimumHeight() {
        return this.height;
    }
}
