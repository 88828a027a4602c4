/*
 * Pre-renders a black shading into a square ARGB bitmap: a radial gradient disc that is darkest
 * near its rim, with an optional darkening of its lower part. draw fills a coloured disc (soft
 * edge) or a ring path (hard edge) at a point and then lays the bitmap over it, centred there.
 * configure recomputes the gradient stops and re-renders the bitmap. recycle frees the bitmap, and
 * draw tries to allocate it again; if OutOfMemoryError is caught, the bitmap stays null and
 * drawing skips it.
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
import android.graphics.Shader;

import com.valnozo.util.AbstractHost;

/**
 * 
 * The radial shadow for nicer arcs
 *
 */
public class RadialShadow extends AbstractHost {
	
	Bitmap shadowBitmap = null;
    Path ringPath = null;
    Path transformedPath = new Path();
    Matrix matrix = new Matrix();
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    public int size = 1;
    public int thickness = 1;
    
    public int radius;
	public int ringWidth;
	
	boolean softEdge = true;
	boolean fadeBottom = true;
	
	int[] colors = null;
	float[] positions = null;
    
    public RadialShadow(int ss, int rs, boolean edge, Bitmap.Config conf, boolean _softEdge) {
    	softEdge = _softEdge;
    	fadeBottom = edge;
    	
    	if (ss < 1) ss = 1;
    	size = ss;
    	thickness = rs;
    	
    	try {
	    	// The bitmap side is (size + size/16)*2, so a size of 93 gives 196, leaving a margin
	    	// around the 2*size circle.
	    	int bmSize = (size + size/16)*2;
	    	shadowBitmap = Bitmap.createBitmap(bmSize, bmSize, Bitmap.Config.ARGB_8888);
	    	configure(ss, rs, edge);
    	}
    	catch (OutOfMemoryError oome) {
    		// try to free some memory
    		System.gc();
    	}
    }
    
    private void allocateBitmap() {
    	try {
	    	int bmSize = (size + size/16)*2;
	    	shadowBitmap = Bitmap.createBitmap(bmSize, bmSize, Bitmap.Config.ARGB_8888);
	    	configure(size, thickness, fadeBottom);
    	}
    	catch (OutOfMemoryError oome) {
    		// try to free some memory
    		System.gc();
    	}
    }
    
    public synchronized void configure(int ss, int rs, boolean edge) {
    	if (ss < 1) ss = 1;
    	size = ss;
    	thickness = rs;
    	radius = ss;
    	ringWidth = rs;
    	fadeBottom = edge;
    	
    	if (softEdge) {
	    	colors = new int[4];
	    	positions = new float[4];
	    	colors[0] = Color.argb(76, 0, 0, 0);
	    	colors[1] = Color.argb(255, 0, 0, 0);
    		colors[2] = Color.argb(255, 0, 0, 0);
	    	colors[3] = Color.argb(0, 0, 0, 0);
	    	positions[0] = 0.f;
	    	// With ss 93 and rs 30, the stops are 0.613 and 0.677: black at about 30% alpha at the
	    	// centre, fully opaque by 0.613, opaque until 0.677, then fading to transparent at the
	    	// rim.
	    	positions[1] = 1.f - rs*1.2f/(float)ss;
	    	positions[2] = 1.f - rs/(float)ss;
	    	positions[3] = 1.f;
    	}
    	else {
	    	colors = new int[2];
	    	positions = new float[2];
	    	colors[0] = Color.argb(255, 0, 0, 0);
	    	colors[1] = Color.argb(0, 0, 0, 0);
	    	// The hard-edge variant is opaque up to 1 - rs/ss and fades to transparent at the rim.
	    	positions[0] = 1.f - rs/(float)ss;
	    	positions[1] = 1.f;
    	}

        if (shadowBitmap != null) {
        	renderShadow();
        }
        // The shader is cleared after rendering so that draw fills with a plain colour.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }
    
    private void renderShadow() {
    	// clear bitmap
    	shadowBitmap.eraseColor(Color.argb(0, 0, 0, 0));
    	// create background gradient
    	float ds = size;
    	
    	
    	RadialGradient rg = new RadialGradient(size, size, ds,  colors, positions, Shader.TileMode.CLAMP);
    	
    	paint.setShader(rg);
    	
    	if (ringPath != null)
    		ringPath.rewind();
    	else
    		ringPath = new Path();
    	
    	// Two circles in opposite directions make an annulus under the default winding fill; it is
    	// centred at the origin and drawRing translates it.
    	ringPath.addCircle(0, 0, size, Path.Direction.CW);
    	ringPath.addCircle(0, 0, size-thickness, Path.Direction.CCW);
    	ringPath.close();
    	
    	Canvas canvas = new Canvas(shadowBitmap);
    	
    	canvas.drawCircle(size, size, size,  paint);
    	
    	
    	// fade bottom
    	if (fadeBottom) {
	    	// Transparent at 1.25*size and opaque by 1.75*size, clamped so the area below is solid
	    	// black; it is clipped to a circle 2 px wider than the disc.
	    	LinearGradient grad = new LinearGradient(0, size*1.25f, 0, size*1.75f, Color.argb(0, 0, 0, 0), Color.argb(255, 0, 0, 0), Shader.TileMode.CLAMP);
	    	
	    	paint.setShader(grad);
			Path clip = new Path();
			clip.addCircle(size, size, size + 2, Path.Direction.CW);
			clip.close();
	    	canvas.clipPath(clip);
	    	canvas.drawRect(0, size, 2*size, 2*size, paint);
    	}
    }
    
    public void draw(Canvas c, int x, int y, int color) {
    	
    	// The colour is painted first and the shadow bitmap goes over it; the bitmap's centre
    	// (size, size) lands on (x, y) when radius equals size.
    	paint.setColor(color);
    	if (softEdge) {
    		c.drawCircle(x, y, radius, paint);
        }
    	else {
	    	if (ringPath != null) {
	    		paint.setColor(color);
	    		drawRing(c, x, y);
	    	}
    	}
    	if (shadowBitmap == null) {
    			allocateBitmap();
    	}
    	if (shadowBitmap != null)
    		c.drawBitmap(shadowBitmap, x-radius, y-radius, null);
    }
    
    private void drawRing(Canvas c, int x, int y) {
    	matrix.reset();
    	matrix.setTranslate(x, y);
    	ringPath.transform(matrix,  transformedPath);
    	c.drawPath(transformedPath, paint);
    }
    
    /**
     * Safe to call twice: the second call finds the bitmap null and does nothing.
     */
    public void recycle() {
    	if (shadowBitmap!= null) {
    		shadowBitmap.recycle();
    		shadowBitmap = null;
    		System.gc();
    	}
    }
    
    public Canvas getCanvas() {
    	// Returns a new Canvas on each call, or null while no bitmap exists.
    	return (shadowBitmap == null) ? null : new Canvas(shadowBitmap);
    }
    
}
