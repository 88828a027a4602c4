/*
 * Builds a two-arrow ring sign once as a path around the origin with outer radius 25; each draw
 * scales, rotates and moves a copy into place and fills it, using the scale last set by setSize.
 */
package com.valnozo.core.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class RecycleSign
{
	Path path = new Path();
	Path pathDraw = new Path();
	Matrix mtx = new Matrix();
	
	Paint  paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	float baseRadius = 25.0f;
	float currRadius = baseRadius;
	float currScale  = 1.0f;
	
	public RecycleSign(int radius)
	{
        RectF rcf = new RectF(-19,-19,19,19);
        path.addArc(rcf, 324, -138);
        
        rcf.set(-25,-25,25,25);
        path.arcTo(rcf, 185, 137);

        path.lineTo(24.500f, -20.250f);
        path.lineTo(24.500f, -5.750f);
        path.lineTo(10.000f, -5.750f);
        path.lineTo(15.372f, -11.122f);
        path.close();

        // A scale of -1 on both axes turns the arrow 180 degrees, giving the second arrow.
        mtx.setScale(-1, -1);
        path.transform(mtx, pathDraw);

        path.addPath(pathDraw);
        
        paint.setStyle(Paint.Style.FILL);
	}
	
	public void setSize(int radius)
	{
		currRadius = radius;
		// A radius of 50 gives scale 2.0.
		currScale = currRadius / baseRadius;
    }
	
	public void draw(Canvas canvas, int cx, int cy, int color, float angle)
	{
		mtx.reset();
		// Scale first so rotation and translation act on the sized shape.
		mtx.setScale(currScale, currScale);
		mtx.postRotate(angle);
		mtx.postTranslate(cx, cy);
		path.transform(mtx, pathDraw);
		
		paint.setColor(color);
		canvas.drawPath(pathDraw, paint);
	}
	
}
