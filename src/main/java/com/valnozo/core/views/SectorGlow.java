/*
 * Renders a glow ring as two layers: a cached bitmap and a ring path. createSector paints a
 * radial-gradient disc into the bitmap, with its centre at (radius, height/2), optionally darkens
 * its top or bottom, and builds a ring path around the origin. draw clips to the bitmap's
 * footprint around (cx, cy), fills the translated ring in the requested colour, and lays the
 * bitmap over it. Allocation failures are caught and leave mBitmap null. draw then shows only the
 * ring, or nothing if the path was never built.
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
import android.graphics.Rect;
import android.graphics.Shader;

import com.valnozo.lib.UlysseDrawable;

public class SectorGlow extends UlysseDrawable{
	
	Bitmap mBitmap = null;
	
	Path pathCircle = null;
	Path pathCircle2 = new Path();
	Matrix mtx = new Matrix();
	/**
	 * The radius is clamped to at least 1. currRadius and currWidth hold the last createSector
	 * values that draw uses for placement.
	 */
	public final int circleRadius, circleWidth;
	public int currRadius, currWidth;
	
	public int rectWidth, rectHeight;
	boolean bottomShade, topShade;

	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * This config is used only when createSector must grow the bitmap; the first allocation uses
	 * bmConfig.
	 */
	private final Bitmap.Config myConfig = Bitmap.Config.ARGB_8888;
	
	Rect rcClip = new Rect();
	Bitmap.Config bmConfig;
	
	public SectorGlow(int _circleRadius, int _circleWidth, int width, int height, boolean bottomShade, boolean topShade, Bitmap.Config bmConfig) {
		circleRadius = _circleRadius < 1 ? 1 : _circleRadius;
		circleWidth = _circleWidth;
		rectWidth = width;
		rectHeight = height;
		this.bottomShade = bottomShade;
		this.topShade = topShade;
		this.bmConfig = bmConfig; 

		// allocate memory for glow
		createBitmapInt();
	}
	
	/**
	 * Errors are swallowed, so callers must check mBitmap for null. If creation succeeds but
	 * drawing the sector throws, a partly drawn bitmap remains.
	 */
	protected void createBitmapInt(){
		try {
			mBitmap = Bitmap.createBitmap(rectWidth, rectHeight, bmConfig);
			createSector(circleRadius, circleWidth, rectWidth, rectHeight, bottomShade, topShade);
		} catch (OutOfMemoryError e) {
			// do nothing
		} catch(Exception e) {
			// do nothing
		}
	}
	
	public void createSector(int radius, int circleWidth, int bitmapWidth, int bitmapHeight, boolean bottomShade, boolean topShade) {
        if(radius < 1) radius = 1;
        currRadius = radius;
        currWidth = circleWidth;
        rectWidth = bitmapWidth; 
        rectHeight = bitmapHeight; 
		
		final int colors[] = {
				Color.argb(0xFF, 0, 0, 0), 
				Color.argb(0x00, 0, 0, 0)
        };
		// The gradient stays opaque black out to the ring's inner edge and then fades to
		// transparent at the radius. With radius 50 and width 10 the stop is 0.8, so it is solid
		// to 40 and clear at 50.
		final float positions[] = { 1.0f - ((float)circleWidth / radius), 1.0f };

		if(mBitmap == null){
			createBitmapInt();
		}
		
		if(mBitmap != null){				
			// reallocate the bitmap if it is too small, otherwise clear it
			if(mBitmap.getWidth() < bitmapWidth || mBitmap.getHeight() < bitmapHeight){
				try {
					mBitmap.recycle();
					mBitmap = null;
					mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, myConfig);
				} catch (OutOfMemoryError e) {
					// do nothing
				}
			}
			else{
				mBitmap.eraseColor(Color.argb(0x00, 0, 0, 0));
			}
				
			if(mBitmap != null){							
				// create shader for gradient filling around circle
				RadialGradient outerShader = new RadialGradient(radius, bitmapHeight/2, radius, colors, positions, Shader.TileMode.CLAMP);
				ringPaint.setShader(outerShader);
				
				// create glowing ring
				if(pathCircle != null) pathCircle.rewind();
				else pathCircle = new Path();
			
				// With the default winding fill, the opposite directions make the inner circle cut
				// a hole, leaving a ring of width circleWidth.
				pathCircle.addCircle(0, 0, radius, Path.Direction.CW);
				pathCircle.addCircle(0, 0, radius - circleWidth, Path.Direction.CCW);
				pathCircle.close();

				// create graphics context
				Canvas canvas = new Canvas(mBitmap); 
				
				int cy = rectHeight/2;
				// fill ring
				canvas.drawCircle(radius, bitmapHeight/2, radius, ringPaint);

				// shade ring if required
				if(bottomShade || topShade){
					Path circlePath = new Path();
					// The clip is 2 pixels larger than the disc so the shading also covers its
					// antialiased rim.
					circlePath.addCircle(radius, bitmapHeight/2, radius+2, Path.Direction.CW);	
					circlePath.close();
					
					// set clip region
					canvas.clipPath(circlePath);
					
					if(bottomShade) {								
						// darken the lower part of the ring
						LinearGradient shade = new LinearGradient(0, cy*1.35f, 0, cy*1.85f, 
								Color.argb(0x00, 0, 0, 0), Color.argb(0xFF, 0, 0, 0), Shader.TileMode.CLAMP);
						ringPaint.setShader(shade);
						
						canvas.drawRect(0, cy, radius, rectHeight, ringPaint);
					}
					
					if(topShade) {								
						// This is the mirror of the bottom shade: black at 15% of the half-height,
						// fading to clear at 65%, over the upper-left quarter.
						LinearGradient shade = new LinearGradient(0, (rectHeight/2)*0.15f, 0, (rectHeight/2)*0.65f, 
								Color.argb(0xFF, 0, 0, 0), Color.argb(0x00, 0, 0, 0), Shader.TileMode.CLAMP);
						ringPaint.setShader(shade);
						
						canvas.drawRect(0, 0, radius, rectHeight/2, ringPaint);
					}
				}
			}
		}
		
		// The shader is cleared so that draw fills the ring with a flat colour set per call.
		ringPaint.setShader(null);
		ringPaint.setStyle(Paint.Style.FILL);
    }
	
	/**
	 * The clip starts at cx - currRadius so the bitmap's disc centre falls on cx. With cx 300,
	 * radius 50 and width 120 it spans x 250..370. The ring is drawn before the bitmap so the glow
	 * sits on top.
	 */
	public void draw(Canvas canvas, int cx, int cy, int color) {
		if(pathCircle != null){
			rcClip.set(
					cx - currRadius, 
					cy - (rectHeight / 2), 
					cx - currRadius + rectWidth, 
					cy - (rectHeight / 2) + rectHeight);
			
			canvas.save();
			canvas.clipRect(rcClip);

			ringPaint.setColor(color);
			drawCircle(canvas, cx, cy);
			if(mBitmap != null) {
				canvas.drawBitmap(mBitmap, cx - currRadius, cy - (rectHeight / 2), null);
			}	
			
			canvas.restore();
		}
	}		

	private void drawCircle(Canvas canvas, int cx, int cy){
		mtx.reset();
		mtx.setTranslate(cx, cy);
		// Transforming into pathCircle2 leaves pathCircle at the origin, ready for the next
		// position.
		pathCircle.transform(mtx, pathCircle2);
		canvas.drawPath(pathCircle2, ringPaint);
	}

	public void draw(Canvas canvas, Point pt, int color) {
		draw(canvas, pt.x, pt.y, color);
	}
	
	@Override
	public void recycle() {
		if(mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
			
			System.gc();
		}
	}
}
