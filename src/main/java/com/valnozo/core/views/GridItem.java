/*
 * Draws stroked rounded-rectangle outlines for grid cells, either plain or with a partition gap
 * cut across the middle whose notches a 0..1 state coefficient can push inward. Size, corner
 * radius, gap and the inner and outer colours are set first through the constructors, setSize and
 * setColor, and every draw call reads them. All drawing goes through one shared Paint and one
 * scratch RectF that each call overwrites, and each call sets the colour and stroke width again
 * before drawing. The divided outline is built in local coordinates by createDividingCellPath,
 * then translated, or rotated and translated, onto the target rect according to the direction
 * code.
 */
package com.valnozo.core.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class GridItem {

	/**
	 * Defaults to a 2x2 cell with square corners, and the gap stays 0 until setSize is called.
	 */
	public GridItem() {
		currWidth = 2;
		currHeight = 2;
		currCornerRad = 0;
		
		// The constructors set the paint to stroke, so every rect and path drawn here is an
		// outline.
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public GridItem(float width, float height, float extCornerRad) {
		currWidth = width;
		currHeight = height;
		currCornerRad = extCornerRad;
		
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * inDistance becomes currGap, the inset used for the inner cells and for turning padding into
	 * gap width in the divided-cell methods.
	 */
	public void setSize(float width, float height, float extCornerRad, float inDistance) {
		currWidth = width;
		currHeight = height;
		currCornerRad = extCornerRad;
		currGap = inDistance;
	}
	
	/**
	 * in colours the inner cells and out colours the outer outline; neither reaches the paint
	 * until a draw call copies it there.
	 */
	public void setColor(int in, int out) {
		currColorIn = in;
		currColorOut = out;
	}
	
	/**
	 * Centres a currWidth x currHeight rect on pt; for example, pt (50,40) with width 20 and
	 * height 10 gives the rect from 40,35 to 60,45.
	 */
	public void draw(Canvas canvas, PointF pt, float extStroke, float intStroke) {
		currRect.set(pt.x - currWidth/2, pt.y - currHeight/2, pt.x + currWidth/2, pt.y + currHeight/2);
		
		paint.setColor(currColorOut);
		paint.setStrokeWidth(extStroke);
		canvas.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
    }

	/**
	 * Outlines the exact rect between the two corner points and ignores currWidth and currHeight.
	 */
	public void draw(Canvas canvas, PointF ul, PointF lr, float extStroke, float intStroke) {
		currRect.set(ul.x, ul.y, lr.x, lr.y);
		
		paint.setColor(currColorOut);
		paint.setStrokeWidth(extStroke);
		canvas.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
    }

	
	/**
	 * Animates the opening of the partition gap: stateCoeff scales the gap while the notch depth
	 * stays 0. The gap is (2*padding + 2*currGap)*stateCoeff - 2*currGap, so it only appears once
	 * stateCoeff passes currGap/(padding+currGap). With padding 4 and gap 2, coeff 0.25 gives -1
	 * and a plain rect, coeff 0.5 gives a gap of 2, and coeff 1 gives 2*padding.
	 */
	public void drawDoubleCell(Canvas canvas, PointF ul, PointF lr, float extStroke, float intStroke,
							   float stateCoeff, float padding, int direction) {
		if (stateCoeff == 0) {		// вырожденный случай, просто рисуем прямоугольник без перегородок
			draw(canvas, ul, lr, extStroke, intStroke);
		} else {
			// сделаем плавный переход от ровного контура, к контуру с перегородками
			float innerDistance = (2 * padding + currGap * 2)*stateCoeff;
			float outerDistance = innerDistance - currGap*2;
			
			currRect.set(ul.x, ul.y, lr.x, lr.y);
			paint.setColor(currColorOut);
			paint.setStrokeWidth(extStroke);
			if (outerDistance <= 0) {	// если расстояние между перегородками отрицательное, то рисуем просто скругленный прямоугольник
				canvas.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
			} else {
				// рисуем контур с перегородками
				drawDividingOuterContour(canvas, ul, lr, outerDistance, 0, direction);
			}
		}
    }

	/**
	 * Draws the gap at its full width of 2*padding, because currGap cancels out, and uses
	 * stateCoeff to push the notches inward. The depth (extent - 4*currCornerRad)/2*stateCoeff is
	 * truncated to int. With an extent of 100, radius 10 and coeff 0.5 the depth is 15. At coeff 1
	 * it is 30, which brings both notch tips to x = 50, where they meet.
	 */
	public void drawDividingCell(Canvas canvas, PointF ul, PointF lr, float extStroke, float intStroke, float stateCoeff, float padding, int direction) {
		float divDistance;	// расстояние между перегородками
		// Direction 17 builds the path with the rect's width as its width, so the depth is
		// measured along x; otherwise it takes the height, which matches the swapped build used
		// for direction 33.
		if (direction == 17) {
			divDistance = lr.x - ul.x;
		} else {
			divDistance = lr.y - ul.y;
		}
		float innerDistance = 2 * padding + currGap * 2;
		float outerDistance = innerDistance - currGap*2;
		
		currRect.set(ul.x, ul.y, lr.x, lr.y);
		
		paint.setColor(currColorOut);
		paint.setStrokeWidth(extStroke);
	    
		if (outerDistance <= 0) {	// если расстояние между перегородками отрицательное, то рисуем просто скругленный прямоугольник
			canvas.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
		} else {
			// рисуем контур с перегородками
			drawDividingOuterContour(canvas, ul, lr, outerDistance, (int) ((divDistance - 4*currCornerRad)/2*stateCoeff), direction);
		}
    }
	
	/**
	 * For 17 the path is only translated to ul. For 33 it is built with width and height swapped
	 * and rotated 90 degrees about the origin, which maps (x, y) to (-y, x) and puts it at x from
	 * -rectWidth to 0; it is then shifted right by the rect width and on to ul. Any other
	 * direction draws nothing.
	 */
	private void drawDividingOuterContour(Canvas canvas, PointF ul, PointF lr, float divDistance, float divDepth, int direction) {
		
		if (direction == 17) {
			
			Path dividingCellPath = createDividingCellPath(lr.x-ul.x, lr.y-ul.y, divDistance, divDepth);
			
			Matrix mx = new Matrix();
			mx.setTranslate(ul.x, ul.y);
			dividingCellPath.transform(mx);
			
			canvas.drawPath(dividingCellPath, paint);
			
		}
		else if (direction == 33) {
			
			Path dividingCellPath = createDividingCellPath(lr.y-ul.y, lr.x-ul.x, divDistance, divDepth);
			
			Matrix mx = new Matrix();
			mx.postRotate(90, 0, 0);
			mx.postTranslate(lr.x-ul.x, 0);
			mx.postTranslate(ul.x, ul.y);
			dividingCellPath.transform(mx);
			
			canvas.drawPath(dividingCellPath, paint);
		}
	}

	// рисуем 2 маленьких прямоугольничка
	private void drawDividingInnerCells(Canvas canvas, PointF ul, PointF lr, float intStroke, float divDistance, int direction) {
		
		// Each inner cell is inset by currGap from the outer rect, and its corner radius shrinks
		// by the same gap. With height 100, a gap distance of 10 and currGap 5, cellHeight is 40,
		// so the cells cover y 5 to 45 and 55 to 95 and leave exactly the gap between them.
		if (direction == 17) {
			
			float cellWidth = lr.x - ul.x - currGap*2;
			float cellHeight = (lr.y - ul.y - divDistance - currGap*2)/2;
			
			// рисуем верхний прямоугольничек
			currRect.set(ul.x+currGap, ul.y+currGap, ul.x+currGap+cellWidth, ul.y+currGap+cellHeight);
			paint.setColor(currColorIn);
			paint.setStrokeWidth(intStroke);
			canvas.drawRoundRect(currRect, currCornerRad-currGap, currCornerRad-currGap, paint);

			// рисуем нижний прямоугольничек
			currRect.set(lr.x-currGap-cellWidth, lr.y-currGap-cellHeight, lr.x-currGap, lr.y-currGap);
			canvas.drawRoundRect(currRect, currCornerRad-currGap, currCornerRad-currGap, paint);
			
		}
		else if (direction == 33) {
			
			// Same layout turned sideways: the two cells sit left and right, with the gap between
			// them along x.
			float cellWidth = (lr.x - ul.x - divDistance - currGap*2)/2;
			float cellHeight = lr.y - ul.y - currGap*2;
			
			// рисуем левый прямоугольничек
			currRect.set(ul.x+currGap, ul.y+currGap, ul.x+currGap+cellWidth, ul.y+currGap+cellHeight);
			paint.setColor(currColorIn);
			paint.setStrokeWidth(intStroke);
			canvas.drawRoundRect(currRect, currCornerRad-currGap, currCornerRad-currGap, paint);
			
			// рисуем правый прямоугольничек
			currRect.set(lr.x-currGap-cellWidth, lr.y-currGap-cellHeight, lr.x-currGap, lr.y-currGap);
			canvas.drawRoundRect(currRect, currCornerRad-currGap, currCornerRad-currGap, paint);
		}
	}

	// создает путь с состоящий из двух разделенных перегородкой скругленных прямоугольничков
	private Path createDividingCellPath(float width, float height, float divDistance, float divDepth) {
	    // Traced clockwise from (currCornerRad, 0) in local coordinates with the origin at the
	    // top-left. The gap is centred on height/2 and spans divDistance, and the notch on each
	    // side reaches divDepth past the corner rounding. arcTo joins its start to the current
	    // point with a line, so some straight edges come from that joining rather than from an
	    // explicit lineTo.
	    Path dividingCellPath = new Path();
		
		dividingCellPath.setLastPoint(currCornerRad, 0);
		
		dividingCellPath.lineTo(width-currCornerRad, 0);
		dividingCellPath.arcTo(new RectF(width-currCornerRad*2, 0, width, currCornerRad*2), 270, 90);
	    dividingCellPath.lineTo(width, (height)/2 - currCornerRad - divDistance/2);
		// Rounds the outer corner where the right edge turns in toward the gap, ending at (width -
		// r, top of the gap).
		dividingCellPath.arcTo(new RectF(width-currCornerRad*2, (height)/2 - 2*currCornerRad - divDistance/2, width, (height)/2 - divDistance/2), 0, 90);
	    
	    // Skipped when divDepth is 0, because the notch arcs below then start exactly at the
	    // current point.
	    if (divDepth > 0) dividingCellPath.lineTo(width - currCornerRad - divDepth, (height)/2 - divDistance/2);
	    
	    // Two quarter arcs of radius r joined by a straight edge need at least 2r of gap. A
	    // narrower gap gets a single semicircle of diameter divDistance instead, so r 10 and a gap
	    // of 12 give a tip of radius 6.
	    if (divDistance >= 2*currCornerRad) {
		    
		    // левая часть перегородки, кончающаяся закруглением
		    dividingCellPath.arcTo(new RectF(width-currCornerRad*2 - divDepth, (height)/2 - divDistance/2, width - divDepth, (height)/2 - divDistance/2 + currCornerRad*2), 270, -90);
		    dividingCellPath.lineTo(width-currCornerRad*2 - divDepth, (height)/2 + divDistance/2 - currCornerRad);
		    dividingCellPath.arcTo(new RectF(width-currCornerRad*2 - divDepth, (height)/2 + divDistance/2 - currCornerRad*2, width - divDepth, (height)/2 + divDistance/2), 180, -90);
			
	    } else {
		    
		    // левая часть перегородки, кончающаяся полуокружностью
		    dividingCellPath.arcTo(new RectF(width-currCornerRad - divDepth - divDistance/2, (height)/2 - divDistance/2, width-currCornerRad - divDepth + divDistance/2, (height)/2 + divDistance/2), 270, -180);
		    
	    }
	    
	    if (divDepth > 0) dividingCellPath.lineTo(width-currCornerRad, (height)/2 + divDistance/2);
	    
	    // Mirror of the corner above: leaves the gap's bottom edge and rounds back out onto the
	    // right edge.
	    dividingCellPath.arcTo(new RectF(width-currCornerRad*2, (height)/2 + divDistance/2, width, (height)/2 + divDistance/2 + 2*currCornerRad), 270, 90);
	    dividingCellPath.lineTo(width, height-currCornerRad);
		dividingCellPath.arcTo(new RectF(width-currCornerRad*2, height-currCornerRad*2, width, height), 0, 90);
	    dividingCellPath.lineTo(currCornerRad, height);
		dividingCellPath.arcTo(new RectF(0, height-currCornerRad*2, currCornerRad*2, height), 90, 90);
	    // The left side repeats the notch as a mirror image while walking upward.
	    dividingCellPath.lineTo(0, (height)/2 + divDistance/2 + currCornerRad);
		dividingCellPath.arcTo(new RectF(0, (height)/2 + divDistance/2, currCornerRad*2, (height)/2 + divDistance/2 + 2*currCornerRad), 180, 90);
	    
	    if (divDepth > 0) dividingCellPath.lineTo(currCornerRad + divDepth, (height)/2 + divDistance/2);
	    
	    if (divDistance >= 2*currCornerRad) {
		    
		    // правая часть перегородки, кончающаяся закруглением
		    dividingCellPath.arcTo(new RectF(divDepth, (height)/2 + divDistance/2 - currCornerRad*2, currCornerRad*2 + divDepth, (height)/2 + divDistance/2), 90, -90);
		    dividingCellPath.lineTo(currCornerRad*2 + divDepth, (height)/2 - divDistance/2 + currCornerRad);
		    dividingCellPath.arcTo(new RectF(divDepth, (height)/2 - divDistance/2, currCornerRad*2 + divDepth, (height)/2 - divDistance/2 + currCornerRad*2), 0, -90);
		    
	    } else {
		    
		    // правая часть перегородки, кончающаяся полуокружностью
		    dividingCellPath.arcTo(new RectF(currCornerRad + divDepth - divDistance/2, (height)/2 - divDistance/2, currCornerRad + divDepth + divDistance/2, (height)/2 + divDistance/2), 90, -180);
		    
	    }
	    if (divDepth > 0) dividingCellPath.lineTo(currCornerRad, (height)/2 - divDistance/2);
	    
	    dividingCellPath.arcTo(new RectF(0, (height)/2 - divDistance/2 - currCornerRad*2, currCornerRad*2, (height)/2 - divDistance/2), 90, 90);
	    dividingCellPath.lineTo(0, currCornerRad);
		// The last arc ends back at the starting point (currCornerRad, 0).
		dividingCellPath.arcTo(new RectF(0, 0, currCornerRad*2, currCornerRad*2), 180, 90);
	    
	    return dividingCellPath;
	}

	/**
	 * Anti-aliased paint reused by every draw method, each of which sets the colour and stroke
	 * width before drawing.
	 */
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scratch rect that each draw call overwrites.
	 */
	RectF currRect = new RectF();

	public float currWidth = 0;
	public float currHeight = 0;
	public float currCornerRad = 0;
	public float currGap = 0;
	
	public float strokeIn = 1.0f;
	public float strokeOut = 1.0f;
	
	private int currColorIn = 0;
	private int currColorOut = 0;
	float[] hsvBeginIn = {0f, 0f, 0f};
	float[] hsvDeltaIn = {0f, 0f, 0f};

	float[] hsvBeginOut = {0f, 0f, 0f};
	float[] hsvDeltaOut = {0f, 0f, 0f};

	float[] hsvWork = {0f, 0f, 0f};

	int currAlphaIn = 255;
	int currAlphaOut = 255;
	int beginAlphaIn = 255;
	int beginAlphaOut = 255;
	int deltaAlphaIn = 0;
	int deltaAlphaOut = 0;

	private float beginWidth = 0;
	private float beginHeight = 0;
	private float beginCornerRad = 0;

	private float deltaWidth = 0;
	private float deltaHeight = 0;
	private float deltaCornerRad = 0;
	public static final int DIVISION_START_DEPTH = 0;

}
