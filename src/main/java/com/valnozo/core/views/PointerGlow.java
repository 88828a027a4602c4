/*
 * Renders a hexagon-shaped glow marker: a cached bitmap holds a black radial gradient clipped to a
 * hexagon, optionally darkened toward the bottom, and drawAt paints a colored ring or disk under
 * it at a given position. buildShape fills the hexagon path, the ring path and the bitmap; drawAt
 * translates those paths to the target point and draws the bitmap on top. If allocating the bitmap
 * fails, drawing goes on without it, and drawAt tries to allocate it again on each call.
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
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;

import com.valnozo.util.AbstractHost;
import com.valnozo.util.AppGlobals;

public class PointerGlow extends AbstractHost {
	/**
	 * Parsed from the legacy SDK string field to choose the clipping path in drawAt.
	 */
	static final int SDK_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	Bitmap glowBitmap = null;
	final Path ringPath = new Path();
	final Path transformedRing = new Path();

	/**
	 * Hexagon outline in bitmap coordinates, centered at (radius, radius).
	 */
	final Path hexPath = new Path();
	final Path transformedHex = new Path();

	Matrix matrix = new Matrix();
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public int radius;
	public int ringWidth;

	public final int size;
	public final int initialRingWidth;
	private boolean softEdge = false;
	private boolean pointyTop = true;
	boolean shadow = true;
	public int level;

	/**
	 * Ctor
	 * 
	 * @param radius
	 *            of the shape size
	 * @param ring
	 *            initial ringWidth
	 * @param shadow
	 *            when set the lower part gets darkened by a vertical gradient
	 * @param bitmapFormat
	 *            color configuration for the bitmap
	 * @param softEdge
	 *            when set the whole circle is filled and the glow has a soft
	 *            edge
	 * @param pointyTop
	 *            orientation of the hexagon
	 * @param level
	 *            stored level value
	 */
	public PointerGlow(int radius, int ring, boolean shadow,
			Bitmap.Config bitmapFormat, boolean softEdge, boolean pointyTop, int level) {
		this.softEdge = softEdge;
		this.pointyTop = pointyTop;
		this.level = level;
		this.shadow = shadow;
		// A radius below 1 is raised to 1 so the bitmap is never zero-sized.
		size = radius < 1 ? 1 : radius;
		initialRingWidth = ring;
		// On OutOfMemoryError the bitmap stays null and the paths stay empty; drawAt later calls
		// rebuildBitmap.
		try {
			glowBitmap = Bitmap.createBitmap(size * 2, size * 2,
					Bitmap.Config.ARGB_8888);
			buildShape(size, ring, shadow);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}

	/**
	 * Allocates a bitmap with a sixteenth more margin per side, for example 170 px for size 80
	 * instead of 160, then redraws the glow.
	 */
	private void rebuildBitmap(){
		try {
			glowBitmap = Bitmap.createBitmap(
					(size + size / 16) * 2,
					(size + size / 16) * 2,
					Bitmap.Config.ARGB_8888);
			buildShape(
					size,
					initialRingWidth,
					shadow);
		}
		catch(OutOfMemoryError er)
		{
			System.gc();
		}
	}

	synchronized public void buildShape(int radius, int ring, boolean shadow) {
		if (radius < 1)
			radius = 1;
		this.radius = radius;
		ringWidth = ring;
		// For radius 20 the pointy hexagon has xd about 17.32 and zd 10, giving vertices (20,40),
		// (37.32,30), (37.32,10), (20,0), (2.68,10) and (2.68,30); the flat variant swaps the
		// roles so the points sit left and right.
		if (pointyTop) {
			float xd = (float) (((double) radius * 1.0) * Math.sin(Math.toRadians(60d)));
			float zd = (float) (((double) radius * 1.0) * Math.cos(Math.toRadians(60d)));

			// initialize shape
			hexPath.moveTo(radius, (float) (((double) radius * 1.0) + radius));
			hexPath.lineTo(radius + xd, radius + zd);
			hexPath.lineTo(radius + xd, -zd + radius);
			hexPath.lineTo(radius, (float) (-((double) radius * 1.0) + radius));
			hexPath.lineTo(-xd + radius, -zd + radius);
			hexPath.lineTo(-xd + radius, radius + zd);
			hexPath.close();
		} else {
			float xd = (float) (((double) radius * 1.0) * Math.sin(Math.toRadians(30d)));
			float zd = (float) (((double) radius * 1.0) * Math.cos(Math.toRadians(30d)));

			// initialize shape
			hexPath.moveTo((float) (((double) radius * 1.0) + radius), radius);
			hexPath.lineTo(radius + xd, -zd + radius);
			hexPath.lineTo(-xd + radius, -zd + radius);
			hexPath.lineTo((float) (-((double) radius * 1.0) + radius), radius);
			hexPath.lineTo(-xd + radius, radius + zd);
			hexPath.lineTo(radius + xd, radius + zd);
			hexPath.close();
		}

		// radial gradient of the glow
		int[] colors;
		float[] stops;
		// With softEdge, radius 20 and ring 4 give stops 0, 0.76, 0.8 and 1: a translucent center,
		// opaque black from 76 to 80 percent, then a fade to clear at the edge.
		if (softEdge) {
			colors = new int[4];
			stops = new float[4];
			colors[0] = Color.argb(76, 0, 0, 0);
			colors[1] = Color.argb(255, 0, 0, 0);
			colors[2] = Color.argb(255, 0, 0, 0);
			colors[3] = Color.argb(0, 0, 0, 0);

			stops[0] = 0.0f;
			stops[1] = 1.0f - 1.2f * ring / radius;
			stops[2] = 1.0f - 1.0f * ring / radius;
			stops[3] = 1.0f;

		} else {
			colors = new int[2];
			stops = new float[2];
			colors[0] = Color.argb(255, 0, 0, 0);
			colors[1] = Color.argb(0, 0, 0, 0);

			// Without softEdge the gradient is opaque black up to 1 minus ring over radius and
			// then fades to transparent at the rim.
			stops[0] = 1.0f - 1.0f * ring / radius;
			stops[1] = 1.0f;
		}
		if (glowBitmap != null) {
			glowBitmap.eraseColor(Color.argb(0, 0, 0, 0));
			RadialGradient g = new RadialGradient(radius, radius, radius,
					colors, stops, Shader.TileMode.CLAMP);
			paint.setShader(g);
			if (ringPath != null)
				ringPath.rewind();
			// The outer circle runs clockwise and the inner counterclockwise, so the default
			// winding fill leaves the center empty and only a ring of width ring is painted; it is
			// built around the origin for later translation.
			ringPath.addCircle(0, 0, radius, Path.Direction.CW);
			ringPath.addCircle(0, 0, radius - ring, Path.Direction.CCW);
			ringPath.close();
			Canvas c = new Canvas(glowBitmap);
			c.save();
			c.clipPath(hexPath, Region.Op.INTERSECT);
			c.drawCircle(radius, radius, radius, paint);
			// The lower shadow fades from clear at 1.25 radius to black at 1.75 radius, limited to
			// a circle 2 px larger than the glow.
			if (shadow) {
				LinearGradient lg = new LinearGradient(0, radius * 1.25f, 0,
						radius * 1.75f, Color.argb(0, 0, 0, 0),
						Color.argb(255, 0, 0, 0), Shader.TileMode.CLAMP);
				paint.setShader(lg);
				Path path = new Path();
				path.addCircle(radius, radius, radius + 2, Path.Direction.CW);
				path.close();
				c.clipPath(path);
				c.drawRect(0, radius, radius * 2, radius * 2, paint);
			}
			c.restore();

		}
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);

	}

	/**
	 * Draw the shape into given canvas
	 * 
	 * @param c
	 * @param px
	 *            - position
	 * @param py
	 * @param color
	 *            - fill color for the middle of the object
	 * @param stroke
	 *            - draw border when set
	 * @param strokeColor
	 * @param strokeWidth
	 */
	public void drawAt(Canvas c, int px, int py, int color, boolean stroke,
			int strokeColor, int strokeWidth) {
		// The outline is drawn before the clip is set up so the stroke is not cut by the hexagon.
		if (stroke) {
			paint.setColor(strokeColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			matrix.setTranslate(px - radius, py - radius);
			hexPath.transform(matrix, transformedHex);
			c.drawPath(transformedHex, paint);
			paint.setStyle(Paint.Style.FILL);
		}
        c.save();
        matrix.setTranslate(px-radius, py- radius);
        hexPath.transform(matrix, transformedHex);
        
        // Hexagon clipping is applied only below API 14 or on a canvas that is not hardware
        // accelerated; otherwise the fill is not clipped to the hexagon.
        if(SDK_LEVEL < 14 || !AppGlobals.ActivityTransitions.getInstance().getDelegate().isHardwareAccelerated(c))
        	c.clipPath(transformedHex,Region.Op.INTERSECT);
        
        
        paint.setColor(color);
        if (softEdge)
			c.drawCircle(px, py, radius, paint);
		else {
			if (ringPath != null) {
				paint.setColor(color);
				drawTransformedRing(c, px, py);
			}
		}
        c.restore();
		// A bitmap lost to a failed allocation or to recycle is recreated here on the next draw.
		if (glowBitmap == null)
			rebuildBitmap();
		if (glowBitmap != null) {
			c.drawBitmap(glowBitmap, px - radius, py - radius, null);
		}
	}

	/**
	 * ringPath is centered at the origin, so translating by the target point centers the ring
	 * there.
	 */
	private void drawTransformedRing(Canvas c, int px, int py) {
		matrix.reset();
		matrix.setTranslate(px, py);
		ringPath.transform(matrix, transformedRing);
		c.drawPath(transformedRing, paint);

	}

	/**
	 * After this, drawAt allocates a fresh bitmap on its next call.
	 */
	public void recycle() {
		if (glowBitmap != null) {
			glowBitmap.recycle();
			glowBitmap = null;
			System.gc();
		}
	}
}
