/*
 * Renders a hexagon glow sprite. A radial black-to-transparent gradient, optionally with a
 * darkened bottom band, is painted once into an offscreen bitmap clipped to a hexagon. Later draw
 * calls lay a solid colour fill under that bitmap at a given centre. The constructor builds the
 * hexagon outline and the bitmap through createHex, and the draw methods translate the stored
 * hexagon and ring paths to the target centre through a shared Matrix into scratch paths. All
 * drawing shares one Paint, so the methods reset its shader, style or shadow after use, and
 * recycle frees the bitmap.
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
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;

import com.valnozo.lib.UlysseDrawable;
import com.valnozo.lib.util.ApiFeatures;

public class HexGlow extends UlysseDrawable
{
	private static final String  TAG   = "HexGlow";
    /**
     * Parsed once from the SDK version string and used to decide whether clipping is attempted.
     */
    final static int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);
	
	public int currRadius;
	public int currWidth;
	public final int radius;
	public final int width;
	public int frameWidth; 
	
	Bitmap mBitmap = null;
	
	
	final Path pathCircle = new Path();
	final Path pathCircle2 = new Path();
	final Path pathFrame = new Path();
	final Path pathFrame2 = new Path();

	Matrix mtx = new Matrix();

	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private boolean centerGlow = false;
	private boolean vertical = true;
	
	boolean bottomShade = true;

	/**
	 * The radius is clamped to at least 1 before anything is sized from it. The bitmap is 2*radius
	 * square, with the hexagon centred at (radius, radius). If createBitmap runs out of memory,
	 * the error is swallowed and mBitmap stays null until create runs.
	 */
	public HexGlow(int _radius, int _width, boolean bottomShade, Bitmap.Config bmConfig,
					boolean centerGlow, boolean vertical, int frameWidth)
	{
		this.centerGlow = centerGlow;
		this.vertical = vertical;
		this.frameWidth = frameWidth;
		this.bottomShade = bottomShade;
		
		if (_radius < 1) _radius = 1;
		radius = _radius;
		width = _width;
		
		int bitmapWidth = _radius * 2;
		int bitmapHeight = _radius * 2;
		
		try {
			mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);	
			createHex(_radius, _width, bottomShade);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}
	
	private void create() {
		try {
			// The retry bitmap adds radius/16 on each side, so radius 32 gives 68 pixels, while
			// the glow is still drawn within the top-left 2*radius square.
			mBitmap = Bitmap.createBitmap((radius + radius/16)*2, (radius + radius/16)*2, Bitmap.Config.ARGB_8888);
			createHex(radius, width, bottomShade);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}

    /**
     * Appends the hexagon to pathFrame. The ring path and the glow are only built when a bitmap
     * exists.
     */
    public synchronized void createHex(int _radius, int _width, boolean bottomShade)
    {
    	if (_radius < 1) _radius = 1;
    	currRadius = _radius;
    	currWidth = _width;
    	
    	double coeff = 1.0;
        // The vertical case puts corners at the top and bottom, with side corners offset by R sin
        // 60 across and R cos 60 up or down; for R 10 that is about 8.66 and 5. The other case
        // puts corners at the left and right.
        if (vertical) {
        	float hexX = (float) (currRadius * coeff * Math.sin(Math.toRadians(60)));
        	float hexY = (float) (currRadius * coeff * Math.cos(Math.toRadians(60)));

        	pathFrame.moveTo(_radius, (float)(currRadius*coeff + _radius));
        	pathFrame.lineTo(_radius + hexX, _radius + hexY);
        	pathFrame.lineTo(_radius + hexX, -hexY + _radius);
        	pathFrame.lineTo(_radius, (float)(-currRadius*coeff + _radius));
        	pathFrame.lineTo(-hexX + _radius, -hexY + _radius);
        	pathFrame.lineTo(-hexX + _radius, _radius + hexY);
        	pathFrame.close();
        } else {
        	float hexX = (float) (currRadius * coeff * Math.sin(Math.toRadians(30)));
        	float hexY = (float) (currRadius * coeff * Math.cos(Math.toRadians(30)));

        	pathFrame.moveTo((float)(currRadius*coeff + _radius), _radius);
        	pathFrame.lineTo(_radius + hexX, -hexY+ _radius);
        	pathFrame.lineTo(-hexX+ _radius, -hexY+ _radius);
        	pathFrame.lineTo((float)(-currRadius*coeff + _radius), _radius);
        	pathFrame.lineTo(-hexX+ _radius, _radius + hexY);
        	pathFrame.lineTo(_radius + hexX, _radius + hexY);
        	pathFrame.close();
        }
        	
        
    	int[] colors;
    	float[] positions;
    	
    	// Stops are fractions of the radius. With radius 50 and width 10, centerGlow gives 0,
    	// 0.76, 0.8 and 1: a faint 76-alpha centre rises to an opaque band that fades to clear at
    	// the edge. The plain case holds opaque black up to 0.8 and fades to clear at 1, and CLAMP
    	// keeps the inside opaque.
    	if (centerGlow) {
    		colors = new int[4];
    		positions = new float[4];
    		
    		colors[0] = Color.argb(76, 0, 0, 0);
    		colors[1] = Color.argb(255, 0, 0, 0);
    		colors[2] = Color.argb(255, 0, 0, 0);
    		colors[3] = Color.argb(0, 0, 0, 0);
    		
    		positions[0] = 0;
    		positions[1] = 1 - _width*1.2f/_radius;
    		positions[2] = 1 - ((float)_width)/_radius;
    		positions[3] = 1;

    	} else {
    		colors = new int[2];
    		positions = new float[2];

    		colors[0] = Color.argb(255, 0, 0, 0);
    		colors[1] = Color.argb(0, 0, 0, 0);

    		positions[0] = 1 - ((float)_width)/_radius;
    		positions[1] = 1;
    	}
    	if (mBitmap != null) {
	        // clear the bitmap
	        mBitmap.eraseColor(Color.argb(0, 0, 0, 0));
	        
	        RadialGradient outerShader = new RadialGradient(_radius, _radius, _radius, colors, positions, Shader.TileMode.CLAMP);
	        ringPaint.setShader(outerShader);
	
	    	if( pathCircle != null ) pathCircle.rewind();
	    	// The outer and inner circles wind in opposite directions, which leaves the centre
	    	// empty under the default fill rule, so pathCircle is a ring of thickness _width
	    	// around the origin.
	    	pathCircle.addCircle( 0, 0, (float) _radius, Path.Direction.CW );
	    	pathCircle.addCircle( 0, 0, (float) (_radius - _width), Path.Direction.CCW );
	    	pathCircle.close();
	    	
	    	Canvas canvas = new Canvas(mBitmap);
	    	canvas.save();
	    	// Everything drawn until restore stays inside the hexagon.
	    	canvas.clipPath(pathFrame, Region.Op.INTERSECT);
	    	canvas.drawCircle(_radius, _radius, _radius, ringPaint);
	    	
	    	if (bottomShade) {
		    	// The shade ramps from clear at 1.25 radius to opaque at 1.75 radius down the
		    	// bitmap. It is further clipped to a circle slightly larger than the glow, and
		    	// only the lower half is painted.
		    	LinearGradient shade = new LinearGradient(0, _radius*1.25f, 0, _radius*1.75f, Color.argb(0, 0, 0, 0), Color.argb(255, 0, 0, 0), Shader.TileMode.CLAMP);
		    	ringPaint.setShader(shade);
		    	
		    	Path circlePath = new Path();
		    	circlePath.addCircle(_radius, _radius, _radius+2, Path.Direction.CW);
		    	circlePath.close();
		    	canvas.clipPath(circlePath);
	    		
		    	canvas.drawRect(0, _radius, _radius * 2, _radius * 2, ringPaint);
	    	}
	    	canvas.restore();
    	}
    	
    	// back to fill solid color as default
        ringPaint.setShader(null);
        ringPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The colour goes under the bitmap as a full disc for centerGlow, or as the ring otherwise.
     * Alpha is set after that fill because setColor replaces the paint's alpha, so here alpha only
     * scales the bitmap.
     */
    public void draw(Canvas canvas, int cx, int cy, int color, int alpha)
    {	
    	ringPaint.setColor(color);
    	if (centerGlow) {
    		canvas.drawCircle(cx, cy, currRadius, ringPaint);
    	} else {
    		if( pathCircle != null ) 
    		{
    			drawCircle(canvas, cx, cy);
    		}
    	}
    	ringPaint.setAlpha(alpha);
    	
    	if (mBitmap != null) {
    		// Offsetting by currRadius puts the bitmap's centre point (radius, radius) on (cx,
    		// cy).
    		canvas.drawBitmap(mBitmap, cx - currRadius, cy - currRadius, ringPaint);
    	}
    }

    /**
     * The frame stroke is drawn first and the glow bitmap last; the bitmap is drawn without a
     * paint, so at full opacity.
     */
    public void draw(Canvas canvas, int cx, int cy, int color, boolean framed, int frameColor, int frameWidth)
    {	
    	if (framed) {
    		ringPaint.setColor(frameColor);
    		ringPaint.setStyle(Paint.Style.STROKE);
    		ringPaint.setStrokeWidth(frameWidth);
    		mtx.setTranslate(cx - currRadius, cy - currRadius);
    		pathFrame.transform(mtx, pathFrame2);
    		canvas.drawPath(pathFrame2, ringPaint);
    		ringPaint.setStyle(Paint.Style.FILL);
    	}
    	
    	canvas.save();
  		mtx.setTranslate(cx - currRadius, cy - currRadius);
  		pathFrame.transform(mtx, pathFrame2);
  		
        // On API 14 and later the hexagon clip is skipped when the OS adapter reports a
        // hardware-accelerated canvas, so there the colour fill is not limited to the hexagon.
        if (ANDROID_API_LEVEL >= 14) {
            if(!ApiFeatures.getInstance().getOsAdapter().isHardwareAccelerated(canvas))
            	canvas.clipPath(pathFrame2, Region.Op.INTERSECT);
        } else {
        	canvas.clipPath(pathFrame2, Region.Op.INTERSECT);
        }
  		
    	ringPaint.setColor(color);
        if (centerGlow) {
    		canvas.drawCircle(cx, cy, currRadius, ringPaint);
    	} else {
    		if( pathCircle != null ) 
    		{
    			ringPaint.setColor(color);
    			drawCircle(canvas, cx, cy);
    		}
    	}
    	
    	canvas.restore();
    	
    	// Recreates the bitmap if it failed to allocate or was recycled.
    	if (mBitmap == null) {
    		create();
    	}
    	
    	if (mBitmap != null) canvas.drawBitmap(mBitmap, cx - currRadius, cy - currRadius, null);
    }

    /**
     * Translates the origin-centred ring to (cx, cy) into the scratch path and draws it with the
     * paint's current colour and style.
     */
    private void drawCircle( Canvas canvas, int cx, int cy )
    {							
    	mtx.reset();
		mtx.setTranslate( cx, cy );
		pathCircle.transform( mtx, pathCircle2 );
		canvas.drawPath( pathCircle2, ringPaint );
    }

    public void draw(Canvas canvas, Point pt, int color, boolean framed, int frameColor, int frameWidth)
    {	
    	draw(canvas, pt.x, pt.y, color, framed, frameColor, frameWidth);
    }

    /**
     * Draws the optional fill first, then an outline with a soft half-transparent black shadow as
     * wide as the stroke.
     */
    public void drawFrame(Canvas canvas, int cx, int cy, int color, int frameWidth, boolean fill, int fillColor)
    {			
    	mtx.setTranslate(cx - currRadius, cy - currRadius);
  		pathFrame.transform(mtx, pathFrame2);
    	
    	if (fill) {
    		ringPaint.setColor(fillColor);
    		ringPaint.setStyle(Paint.Style.FILL);
    		canvas.drawPath(pathFrame2, ringPaint);
    	}
    	
        ringPaint.setColor(color);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(frameWidth);
        // The shadow layer is removed from the shared paint after the stroke, so later fills from
        // this object do not get it.
        ringPaint.setShadowLayer(frameWidth, 0, 0, Color.argb(128, 0, 0, 0));
    	
    	canvas.drawPath(pathFrame2, ringPaint);
    	ringPaint.clearShadowLayer();
    	
    	ringPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * After this, the framed draw overload rebuilds the bitmap through create, while the alpha
     * overload skips drawing the bitmap.
     */
    @Override
    public void recycle() 
    {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
    }
  
}
