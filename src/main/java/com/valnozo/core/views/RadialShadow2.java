/*
 * Renders a gradient disc into an offscreen bitmap and draws it with a coloured ring. The disc is
 * opaque black inside and fades to transparent across the ring band, with optional linear shading
 * at the top or bottom. draw positions both so the disc centre lands on the given point. The value
 * passed as diameter is used as the radius.
 */
package com.valnozo.core.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import com.valnozo.util.AbstractHost;

public class RadialShadow2 extends AbstractHost {
    public final int diameter;
    public int radius;
    public int ringWidth;
    public int width;
    public int height;
    public final int padding;
    boolean drawBottomShade, drawTopShade;
    Bitmap bitmap = null;
    Bitmap.Config config;
    Path ringPath = null;
    Path clipPath = new Path();
    Matrix matrix = new Matrix();
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    Rect bounds = new Rect();
    
    public RadialShadow2(int diameter, int ringWidth, int _width, int _height, boolean bottomShade, boolean topShade, Bitmap.Config config) {
        // Clamped to at least 1, so the gradient stop in render never divides by zero; for
        // example, 0 becomes 1.
        this.diameter = diameter < 1 ? 1 : diameter;
        this.padding = ringWidth;
        width = _width;
        height = _height;
        drawBottomShade = bottomShade;
        drawTopShade = topShade;
        this.config = config;
        createBitmap();
    }
    
    /**
     * Allocation failures are swallowed and leave bitmap null; render tries to allocate again.
     */
    protected void createBitmap() {
    	try {
	    	bitmap = Bitmap.createBitmap(width, height, config);
	    	render(diameter, padding, width, height, drawBottomShade, drawTopShade);
    	}
    	catch (OutOfMemoryError err) {
    		
    	}
    	catch (Exception err) {
    		
    	}
    }

    public void render(int _diameter, int _padding, int _width, int _height, boolean bottomShade, boolean topShade) {
        radius = _diameter < 1 ? 1 : _diameter;
        ringWidth = _padding;
        width = _width;
        height = _height;
        int colors[] = { Color.argb(255, 0, 0, 0), Color.argb(0, 0, 0, 0)};
        // For example, radius 100 and padding 10 give stops {0.9, 1}: CLAMP keeps the disc opaque
        // out to 90, then it fades to transparent at 100.
        float positions[] = {1f - ((float)_padding / radius), 1f};
        
        if(bitmap == null) {
        	try {
        		bitmap = Bitmap.createBitmap(width, height, config);
        	}
        	catch (OutOfMemoryError err) {
        	}
        	catch (Exception err) {
        	}
        }
        if (bitmap == null) return;
        
        // A bitmap smaller than needed is replaced, now with ARGB_8888 rather than the
        // constructor's config; a large enough one is reused and cleared to transparent so earlier
        // renders don't show through.
        if (bitmap.getWidth() < width || bitmap.getHeight() < height) {
	       	try {
	       		bitmap.recycle();
	    		bitmap = null;
	    		bitmap = Bitmap.createBitmap(width, height, bitmapConfig);		
	       	}
	       	catch (OutOfMemoryError err) {
	       		// Returning here leaves bitmap null; if no earlier render built ringPath, draw
	       		// paints nothing.
	       		return;
	       	}
        }
        else bitmap.eraseColor(Color.argb(0, 0, 0, 0));
        if (bitmap == null) return;
        
        // The gradient centre (radius, height/2) puts the disc against the bitmap's left edge,
        // centred vertically.
        RadialGradient shader = new RadialGradient(radius, height/2, radius, colors, positions, Shader.TileMode.CLAMP);
        paint.setShader(shader);
                
        if(ringPath != null) ringPath.rewind(); 
        else ringPath = new Path();
        ringPath.addCircle(0, 0, radius, Path.Direction.CW);
        // Opposite winding directions make the inner circle a hole under Path's default nonzero
        // fill, leaving a band padding pixels wide around the origin.
        ringPath.addCircle(0, 0, radius - _padding, Path.Direction.CCW);
        ringPath.close();
        Canvas bmpCanvas = new Canvas(bitmap);
        int h = height / 2;
        bmpCanvas.drawCircle(radius, height/2, radius, paint);

        if (bottomShade || topShade) {
        Path clip = new Path();
        // Clipping to a slightly larger circle keeps both shades within the disc area.
        clip.addCircle(radius, height/2, radius + 2, Path.Direction.CW);
        clip.close();
        bmpCanvas.clipPath(clip);	    
	    if(bottomShade) {
        // With h = height/2, height 200 gives a fade from transparent at y=135 to opaque at y=185,
        // drawn over the lower-left quarter rectangle.
        LinearGradient linGrad1 = new LinearGradient(0, h * 1.35f, 0, h * 1.85f, 
        		Color.argb(0, 0, 0, 0), Color.argb(255, 0, 0, 0), Shader.TileMode.CLAMP);
        paint.setShader(linGrad1);
	   	bmpCanvas.drawRect(0, h, radius, height, paint);
	    }
	    
	    if(topShade) {
        LinearGradient linGrad1 = new LinearGradient(0, (height / 2) * 0.15f, 0, (height / 2) * 0.65f, 
        		Color.argb(255, 0, 0, 0), Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP);
        paint.setShader(linGrad1);
	   	bmpCanvas.drawRect(0, 0, radius, height / 2, paint);
	    }
        }
        // Clearing the shader lets draw paint the ring in a flat colour.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }
    
    /**
     * left and top are the disc centre, not a corner; the clip limits drawing to the bitmap's
     * footprint, and save/restore undoes it.
     */
    public void draw(Canvas canvas, int left, int top, int color)
    {
    	if(ringPath != null) {
	 		bounds.set(left - radius, top - height / 2, left - radius + width, top - height / 2 + height);
	 		canvas.save();
	 		canvas.clipRect(bounds);
	 		
	    	paint.setColor(color);
	    	drawPathAt(canvas, left, top);
	    	if (bitmap != null) 
	    		canvas.drawBitmap(bitmap, left - radius, top - height / 2, null);
	        canvas.restore();    		
    	}
    }
    
    private void drawPathAt(Canvas c, int left, int top) {
        matrix.reset();
        matrix.setTranslate(left, top);
        // The matrix and clipPath fields are reused as scratch on each call, so the ring stays
        // built around the origin.
        ringPath.transform(matrix, clipPath);
    	c.drawPath(clipPath, paint); // dial border
    }
    
    public void recycle() {
    	if (bitmap != null) {
    		// After recycling, draw paints only the ring until render allocates a new bitmap.
    		bitmap.recycle();
    		bitmap = null;
    		System.gc();
    	}
    }

}
