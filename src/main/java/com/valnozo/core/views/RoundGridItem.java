/*
 * Draws one grid cell on an Android Canvas. The cell is either a circle centred in a point or
 * rectangle, a rounded rectangle, or a rounded rectangle whose two opposite sides are pinched
 * inward at mid-length. Callers set the geometry with setSize and the colours with setColor before
 * drawing. Every draw method then reuses the shared paint and scratch rectangle. drawDoubleCell
 * and drawDividingCell turn intensity and delta into a notch width and depth.
 * drawDividingOuterContour builds that outline with createDividingCellPath in a horizontal frame
 * and rotates it for vertical splits.
 */
package com.valnozo.core.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

public class RoundGridItem {

	/**
	 * One stroke paint serves every draw method. Each method sets its colour and width before
	 * drawing, so these settings carry over from one call to the next.
	 */
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Scratch bounds reused by each draw call, so no rectangle is allocated per frame.
	 */
	RectF currRect = new RectF(); 
	public float currWidth = 0.0f;
	public float currHeight = 0.0f;
	/**
	 * Half the smaller of width and height; it is the radius of the circles drawn by both draw
	 * overloads.
	 */
	public float currRadius = 0.0f;
	/**
	 * Corner radius of the rounded rectangles and the radius of every arc in the dividing path.
	 */
	public float currCornerRad = 0.0f;
	public float currGap = 0.0f;

	public float strokeIn = 1.0f;
	public float strokeOut = 1.0f;
	
	private int currColorIn = 0;
	private int currColorOut = 0;
	
	float hsvBeginIn[] = {0.0f, 0.0f, 0.0f};
	float hsvDeltaIn[] = {0.0f, 0.0f, 0.0f};

	float hsvBeginOut[] = {0.0f, 0.0f, 0.0f};
	float hsvDeltaOut[] = {0.0f, 0.0f, 0.0f};

	float hsvWork[] = {0.0f, 0.0f, 0.0f};

	int currAlphaIn = 0xFF;
	int currAlphaOut = 0xFF;
	
	int beginAlphaIn = 0xFF;
	int beginAlphaOut = 0xFF;
	int deltaAlphaIn = 0;
	int deltaAlphaOut = 0;
	
	private float beginWidth = 0.0f, beginHeight = 0.0f, beginCornerRad = 0.0f;
	private float deltaWidth = 0.0f, deltaHeight = 0.0f, deltaCornerRad = 0.0f;

	public static final int DIVISION_START_DEPTH = 0;

	public RoundGridItem(){
		currWidth = 2.0f;
		currHeight = 2.0f;
		currRadius = 1.0f;
		currCornerRad = 0.0f;
		paint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * The third argument is the corner radius, not the circle radius. The circle radius is
	 * derived, so 40 by 30 gives 15.
	 */
	public RoundGridItem(float width, float height, float radius){
		currWidth = width;
		currHeight = height;
		currRadius = Math.min(width, height) / 2;
		currCornerRad = radius;
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public void setSize(float width, float height, float radius, float gap){
		currWidth = width;
		currHeight = height;
		currRadius = Math.min(width, height) / 2;
		currCornerRad = radius;
		currGap = gap;
	}
	
	public void setColor(int in, int out){
		currColorIn = in;
		currColorOut = out;
	}

	/**
	 * The circle is centred on pt with radius currRadius; only the outer colour and stroke are
	 * applied.
	 */
	public void draw(Canvas canvas, PointF pt, float strokeOut, float strokeIn){
		currRect.set(pt.x - currWidth / 2, pt.y - currHeight / 2, pt.x + currWidth / 2, pt.y + currHeight / 2);
		
		paint.setColor(currColorOut);
		paint.setStrokeWidth(strokeOut);		
        canvas.drawCircle(pt.x, pt.y, currRadius, paint);
	}

	/**
	 * The circle is centred in the ul–lr box, but its size comes from setSize rather than the box.
	 * For example, ul (10,20) and lr (50,60) centre it at (30,40).
	 */
	public void draw(Canvas canvas, PointF ul, PointF lr, float strokeOutArg, float strokeInArg){
		currRect.set(ul.x, ul.y, lr.x, lr.y);
		
		paint.setColor(currColorOut);
		paint.setStrokeWidth(strokeOutArg);		
	    canvas.drawCircle(ul.x + (lr.x - ul.x)/2, ul.y + (lr.y - ul.y)/2, currRadius, paint);
	}
	
	public void drawDoubleCell(Canvas canvas, PointF ul, PointF lr, float strokeOut, float strokeIn, 
			float intensity, float delta, int direction){

		// At zero intensity a plain circle is drawn instead of a rounded outline.
		if(intensity == 0.0f){
			draw(canvas, ul, lr, strokeOut, strokeIn);
			return;
		}
		
		// The notch width works out to 2*delta*intensity + 2*gap*(intensity-1). With delta 10, gap
		// 4 and intensity 0.5 it is 14 - 8 = 6, and at intensity 1 it is exactly 2*delta.
		float divWidth = (2*delta + 2*currGap) * intensity;
		float divInWidth = divWidth - 2*currGap;
		
		currRect.set(ul.x, ul.y, lr.x, lr.y);
		
		paint.setColor(currColorOut);
		paint.setStrokeWidth(strokeOut);		
		
		// While the gap term outweighs the delta term the width is zero or negative, so an unsplit
		// rounded rectangle is drawn.
		if(divInWidth <= 0){
			canvas.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
		}
		else {
			// A depth of 0 means only the opening along the side grows; the notch is not pushed
			// further inward.
			drawDividingOuterContour(canvas, ul, lr, divInWidth, 0.0f, direction);
		}
	}
	
	public void drawDividingCell(Canvas canvas, PointF ul, PointF lr, float strokeOut, float strokeIn, 
			float intensity, float delta, int direction){
		
		float divDistance = 0.0f;

		if(direction == View.FOCUS_LEFT)
			divDistance = lr.x - ul.x;
		else
			divDistance = lr.y - ul.y;
		
		// The gap cancels out, so the notch width is always 2*delta here, and intensity drives
		// only the depth.
		float divWidth = 2*delta + 2*currGap;
		float divInWidth = divWidth - 2*currGap;
		
		currRect.set(ul.x, ul.y, lr.x, lr.y);
		
		paint.setColor(currColorOut);
		paint.setStrokeWidth(strokeOut);		
		
		if(divInWidth <= 0){
			canvas.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
		}
		else {
			// The depth is (span - 4*corner)/2 * intensity, cast to int. With width 100, corner 10
			// and intensity 1 the depth is 30. The left notch arcs then reach x=2r+depth=50 and
			// the right ones reach w-2r-depth=50, so the two sides meet in the middle.
			drawDividingOuterContour(canvas, ul, lr, divInWidth, (int)((divDistance - 4*currCornerRad)/2 * intensity), direction);
		}
	}
	
	/**
	 * divDistance is the notch width, not the cell size. Only FOCUS_LEFT and FOCUS_UP draw
	 * anything; any other direction draws nothing.
	 */
	private void drawDividingOuterContour(Canvas canvas, PointF ul, PointF lr, 
			float divDistance, float divDepth, int direction){
		if(direction == View.FOCUS_LEFT){
			Path dividingCellPath = createDividingCellPath(lr.x - ul.x, lr.y - ul.y, divDistance, divDepth);
			Matrix mx = new Matrix();
			mx.setTranslate(ul.x, ul.y);
			dividingCellPath.transform(mx);
			canvas.drawPath(dividingCellPath, paint);
		}
		else if(direction == View.FOCUS_UP){
			// build the path horizontally, then rotate it into the vertical orientation
			Path dividingCellPath = createDividingCellPath(lr.y - ul.y, lr.x - ul.x, divDistance, divDepth);
			Matrix mx = new Matrix();
			// Rotating 90° about the origin maps (x,y) to (-y,x). The path was built with w = cell
			// height and h = cell width, so it lands at x in [-width,0]. Translating by the width
			// moves it to [0,width], and the last step moves it to ul.
			mx.postRotate(90, 0, 0);
			mx.postTranslate(lr.x - ul.x, 0);
			mx.postTranslate(ul.x, ul.y);
			dividingCellPath.transform(mx);
			canvas.drawPath(dividingCellPath, paint);
		}
	}
	
	/**
	 * Two inner rounded cells are inset by the gap on either side of the split, and their corner
	 * radius is reduced by the gap. For FOCUS_LEFT with height 100, divDistance 20 and gap 5, each
	 * is 35 high: one spans ul.y+5..+40 and the other lr.y-40..-5, which leaves a 20-pixel band.
	 */
	private void drawDividingInnerCells(Canvas canvas, PointF ul, PointF lr, float strokeInArg, float divDistance, int direction){
		if(direction == View.FOCUS_LEFT){
			float sizeX = (lr.x - ul.x - 2*currGap);
			float sizeY = (lr.y - ul.y - divDistance - 2*currGap) / 2;
			
			currRect.set(ul.x + currGap, ul.y + currGap, ul.x + currGap + sizeX, ul.y + currGap + sizeY);
			paint.setColor(currColorIn);
			paint.setStrokeWidth(strokeInArg);
			canvas.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad - currGap, paint);

			currRect.set(lr.x - currGap - sizeX, lr.y - currGap - sizeY, lr.x - currGap, lr.y - currGap);
			canvas.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad - currGap, paint);
		}
		else if(direction == View.FOCUS_UP){
			float sizeX = (lr.x - ul.x - divDistance - 2*currGap) / 2;
			float sizeY = (lr.y - ul.y - 2*currGap);
			
			currRect.set(ul.x + currGap, ul.y + currGap, ul.x + currGap + sizeX, ul.y + currGap + sizeY);
			paint.setColor(currColorIn);
			paint.setStrokeWidth(strokeInArg);
			canvas.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad - currGap, paint);

			currRect.set(lr.x - currGap - sizeX, lr.y - currGap - sizeY, lr.x - currGap, lr.y - currGap);
			canvas.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad - currGap, paint);
		}
	}
	
	
	
	/**
	 * The contour runs clockwise in a local (0,0)–(w,h) frame. It starts after the top-left corner
	 * and runs along the top edge and down the right side. A notch centred on h/2 cuts into the
	 * right side, then the path continues along the bottom and back up the left side through a
	 * mirrored notch. Each notch is divDistance wide and reaches divDepth past the corner radius.
	 * Because arcTo joins each arc to the current point with a line, the path is one connected
	 * outline that returns to its start.
	 */
	private Path createDividingCellPath(float w, float h, float divDistance, float divDepth){
		Path dividingCellPath = new Path();
		
		// On a fresh path this sets the starting point without drawing anything.
		dividingCellPath.setLastPoint(currCornerRad, 0);
		dividingCellPath.lineTo(w - currCornerRad, 0);
		dividingCellPath.arcTo(new RectF(w - 2*currCornerRad, 0, w, 2*currCornerRad), 270, 90);
		dividingCellPath.lineTo(w, h/2 - currCornerRad - divDistance/2);
		dividingCellPath.arcTo(
				new RectF(w - 2*currCornerRad, h/2 - 2*currCornerRad - divDistance/2, w, h/2 - divDistance/2), 
				0, 90);

		// This straight run exists only when there is depth; otherwise the next arc starts where
		// the previous one ended.
		if(divDepth > 0) dividingCellPath.lineTo(w - currCornerRad - divDepth, h/2 - divDistance/2);
		
		// An opening of at least two corner radii gets two quarter arcs joined by a straight
		// segment. A narrower opening gets one half circle of diameter divDistance whose negative
		// sweep bends inward. For example, corner 10 and opening 12 give a radius-6 half circle
		// centred at x = w-10-depth.
		if(divDistance >= 2*currCornerRad){
			dividingCellPath.arcTo(
					new RectF(w - 2*currCornerRad - divDepth, h/2 - divDistance/2, 
							w - divDepth, 
							h/2 - divDistance/2 + 2*currCornerRad), 
					270, -90);
			
			dividingCellPath.lineTo(w - 2*currCornerRad - divDepth, h/2 + divDistance/2 - currCornerRad);

			dividingCellPath.arcTo(
					new RectF(w - 2*currCornerRad - divDepth, h/2 + divDistance/2 - 2*currCornerRad, 
							w - divDepth, 
							h/2 + divDistance/2), 
					180, -90);
		}
		else{
			dividingCellPath.arcTo(
					new RectF(w - currCornerRad - divDepth - divDistance/2, h/2 - divDistance/2, 
							w - currCornerRad - divDepth + divDistance/2, 
							h/2 + divDistance/2), 
					270, -180);
		}
		
		if(divDepth > 0) dividingCellPath.lineTo(w - currCornerRad, h/2 + divDistance/2);

		// This quarter arc turns the notch's lower lip back onto the outer right edge.
		dividingCellPath.arcTo(new RectF(w - 2*currCornerRad, h/2 + divDistance/2, 
				w, 
				h/2 + divDistance/2 + 2*currCornerRad), 
				270, 90);
		dividingCellPath.lineTo(w, h - currCornerRad);
		dividingCellPath.arcTo(new RectF(w - 2*currCornerRad, h - 2*currCornerRad, w, h), 0, 90);
		dividingCellPath.lineTo(currCornerRad, h);
		dividingCellPath.arcTo(new RectF(0, h - 2*currCornerRad, 2*currCornerRad, h), 90, 90);
		dividingCellPath.lineTo(0, h/2 + divDistance/2 + currCornerRad);
		dividingCellPath.arcTo(new RectF(0, h/2 + divDistance/2, 
				2*currCornerRad, 
				h/2 + divDistance/2 + 2*currCornerRad), 
				180, 90);

		// The left side mirrors the right-hand notch, using the same depth rule and the same two
		// arc variants.
		if(divDepth > 0) dividingCellPath.lineTo(currCornerRad + divDepth, h/2 + divDistance/2);
		
		if(divDistance >= 2*currCornerRad){
			dividingCellPath.arcTo(new RectF(divDepth, h/2 + divDistance/2 - 2*currCornerRad, 
					2*currCornerRad + divDepth, 
					h/2 + divDistance/2), 
					90, -90);
			
			dividingCellPath.lineTo(2*currCornerRad + divDepth, h/2 - divDistance/2 + currCornerRad);
			dividingCellPath.arcTo(new RectF(divDepth, h/2 - divDistance/2, 
					2*currCornerRad + divDepth, 
					h/2 - divDistance/2 + 2*currCornerRad), 
					0, -90);
		}
		else{
			dividingCellPath.arcTo(
					new RectF(currCornerRad + divDepth - divDistance/2, h/2 - divDistance/2, 
							currCornerRad + divDepth + divDistance/2, 
							h/2 + divDistance/2), 
					90, -180);
		}
		
		if(divDepth > 0) dividingCellPath.lineTo(currCornerRad, h/2 - divDistance/2);

		dividingCellPath.arcTo(new RectF(0, h/2 - divDistance/2 - 2*currCornerRad, 
				2*currCornerRad, 
				h/2 - divDistance/2), 
				90, 90);
		dividingCellPath.lineTo(0, currCornerRad);
		dividingCellPath.arcTo(new RectF(0, 0, 2*currCornerRad, 2*currCornerRad), 180, 90);

		return dividingCellPath;
	}
}
