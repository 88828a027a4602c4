/*
 * Builds a two-bladed arrow outline once, in a 50-unit box centred on the origin. Each draw
 * scales, rotates and moves a copy of it to the given centre, then fills it; setSize sets the
 * scale against the 25-unit radius.
 */
package com.valnozo.core.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class CompassArrow {
	
	Path arrowPath;
	Path transformedPath;
	Matrix matrix;
	
	Paint paint;
	
	float baseSize = 25.0f;
	float size = 25.0f;
	float scale = 1.0f;
	
	public CompassArrow(int screenSize) {
		arrowPath = new Path();
		transformedPath = new Path();
		matrix = new Matrix();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		RectF r = new RectF(-25f+6f, -25f+6f, 25f-6f, 25f-6f);
		arrowPath.addArc(r, 324f, -138);
		r.set(-25f, -25f, 25f, 25f);
		arrowPath.arcTo(r, 185f, 180f-43f);
		arrowPath.lineTo(24.5f, -25f+4.75f);
		arrowPath.lineTo(24.5f, -25f+19.25f);
		arrowPath.lineTo(10, -25f+19.25f);

		arrowPath.lineTo(15.372f, -25f+13.878f);
		arrowPath.close();
		// Scaling by -1 on both axes turns the blade 180 degrees about the origin, so adding the
		// turned copy gives the opposite blade.
		matrix.setScale(-1f, -1f);
		arrowPath.transform(matrix, transformedPath);
		arrowPath.addPath(transformedPath);
		
		paint.setStyle(Paint.Style.FILL);
	}
	
	public void setSize (int newSize) {
		size = newSize;
		// For example, setSize(50) gives scale 2.0.
		scale = size / baseSize;
	}
	
	public void draw (Canvas canvas, int centerX, int centerY, int color, float angle) {
		matrix.reset();
		matrix.setScale(scale, scale);
		// Rotating about the origin before translating makes the arrow spin in place around its
		// own centre.
		matrix.postRotate(angle);
		matrix.postTranslate(centerX, centerY);
		arrowPath.transform(matrix, transformedPath);
		paint.setColor(color);
		canvas.drawPath(transformedPath, paint);
	}

}
