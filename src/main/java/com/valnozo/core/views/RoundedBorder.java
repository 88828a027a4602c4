package com.valnozo.core.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class RoundedBorder {
	public float width = 0;
	public float height = 0;
	public float radius = 0;
	public float cornerRadius = 0;
	public float padding = 0;
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	
	private int styleId = 0;
	private int color = 0;

	Paint strokePaint;
	RectF bounds;
	
	float [] offsetA = {0,0,0};
	float [] offsetB = {0,0,0};
	float [] offsetC = {0,0,0};
	float [] offsetD = {0,0,0};
	float [] offsetE = {0,0,0};
	int  alphaA = 255;
	int  alphaB = 255;
	int  alphaC = 255;
	int  alphaD = 255;
	int gapX = 0;
	int gapY = 0;

	private float shadowX=0, shadowY=0, shadowAngle=0, shadowSize = 0, shadowBlur = 0, shadowSpread = 0;

	public RoundedBorder () {
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bounds = new RectF();
		width = 2;
		height = 2;
		radius = 1;
		cornerRadius = 0f;
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Set border dimensions:
	 * frameWidth, frameHeight - outer bounds of the border
	 * cornerRadius - radius of corners
	 * padding - padding of the border.
	 * @param frameWidth
	 * @param frameHeight
	 * @param cornerRadius
	 * @param padding
	 */
	public void setDimensions(float frameWidth, float frameHeight, float cornerRadius, float padding) {
		width = frameWidth;
		height = frameHeight;
		radius = Math.min(width, height)/2;
		this.cornerRadius = cornerRadius;
		this.padding = padding;
	}

	/**
	 * Set border style and segment color
	 * @param styleId
	 * @param segmentColor
	 */
	public void setStyle (int styleId, int segmentColor) {
		this.styleId = styleId;
		this.color = segmentColor;
	}

	/**
	 * Draw a circle in the center of the given rectangle
	 * @param canvas
	 * @param TopLeft
	 * @param BottomRight
	 * @param borderWidth
	 * @param shadow
	 */
	public void drawDot (Canvas canvas, PointF TopLeft, PointF BottomRight, float borderWidth, float shadow) {
		bounds.set(TopLeft.x, TopLeft.y, BottomRight.x, BottomRight.y);

		strokePaint.setColor(color);
		strokePaint.setStrokeWidth(borderWidth);

		float midx = TopLeft.x + (BottomRight.x - TopLeft.x)/2;
		float midy = TopLeft.y + (BottomRight.y - TopLeft.y)/2;

		// Uses the radius from setDimensions, not the size of the given rectangle, which only
		// supplies the center.
		canvas.drawCircle(midx, midy, radius, strokePaint);
	}

	/**
	 * Draw the border with a bar in the middle
	 * @param canvas
	 * @param topLeft - TopLeft Parent Rect coordinates
	 * @param botRight - BottomRight Parent Rect coords
	 * @param borderWidth
	 * @param shadow
	 * @param innerOffset
	 * @param outerOffset
	 * @param orientation
	 */
	public void drawBar (Canvas canvas, PointF topLeft, PointF botRight, float borderWidth, float shadow, float innerOffset, float outerOffset, int orientation) { 
		if(innerOffset == 0) drawDot(canvas, topLeft, botRight, borderWidth, shadow);
		else {
			// Bar length is the outer frame size scaled by innerOffset, less the padding.
			// outerOffset 10, padding 2, innerOffset 0.5 gives (20 + 4) * 0.5 - 4 = 8.
			float offset = 2*outerOffset + 2*padding;
			offset *= innerOffset;
			offset -= 2*padding;
			bounds.set(topLeft.x, topLeft.y, botRight.x, botRight.y);
			strokePaint.setColor(color);
			strokePaint.setStrokeWidth(borderWidth);
			// A non-positive length draws a plain rounded rectangle with no bar.
			if (offset <= 0f) { 
				canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
			} else {
				drawPath(canvas, topLeft, botRight, offset, 0, orientation);
			}      
		}
	}

	/**
	 * Draw the border with a slider gap
	 * @param canvas
	 * @param topLeft
	 * @param botRight
	 * @param borderWidth
	 * @param shadow
	 * @param innerOffset
	 * @param outerOffset
	 * @param orientation
	 */
	public void drawSlider (Canvas canvas, PointF topLeft, PointF botRight, float borderWidth, float shadow, float innerOffset, float outerOffset, int orientation) {
		// Orientation 17 measures the slider track horizontally, any other value vertically.
		float mframeInnerWidth = (orientation == 17) ? (botRight.x - topLeft.x) : (botRight.y - topLeft.y); 
		float frameWidth = 2*outerOffset + 2*padding; 
		// Always 2 * outerOffset, so innerOffset only moves the gap and never changes its length.
		float offset = frameWidth - 2*padding;
		bounds.set(topLeft.x, topLeft.y, botRight.x, botRight.y);

		strokePaint.setColor(color);
		strokePaint.setStrokeWidth(borderWidth);

		if (offset <= 0f) canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
		else {
			// The gap shifts inward by up to half the inner length less four corner radii. Length
			// 100, cornerRadius 5 and innerOffset 1 give a shift of 40.
			drawPath(canvas, topLeft, botRight, offset, (int)((mframeInnerWidth - 4*cornerRadius)/2 *innerOffset), orientation);
		}
	}

	/*******************************************************************************************
	 *  Build a Path for the outer frame and render it using #strokePaint.
	 *  Orientation 17 draws the frame as is, 33 draws it rotated by 90 degrees.
	 * 
	 * @param canvas
	 * @param topLeft
	 * @param botRight
	 * @param barLength
	 * @param gapOffset
	 * @param orientation
	 */
	private void drawPath(Canvas canvas, PointF topLeft, PointF botRight, float barLength, float gapOffset, int orientation) {              
		// Orientations other than 17 and 33 draw nothing.
		if(orientation == 17) {
			Path path = buildFramePath(botRight.x - topLeft.x, botRight.y - topLeft.y, barLength, gapOffset);
			Matrix translation = new Matrix();
			translation.setTranslate(topLeft.x, topLeft.y);
			path.transform(translation);
			canvas.drawPath(path, strokePaint);
		} else 
		if(orientation == 33) {
			// Width and height are swapped before building, because the rotation turns the path's
			// width into the on-screen height.
			Path path = buildFramePath(botRight.y - topLeft.y, botRight.x - topLeft.x, barLength, gapOffset);
			Matrix rotation = new Matrix();
			rotation.postRotate(90, 0f, 0f);
			// After a 90 degree turn about the origin, the path lies at negative x; moving it by
			// the rect width brings it back inside the rectangle.
			rotation.postTranslate(botRight.x - topLeft.x, 0);
			rotation.postTranslate(topLeft.x, topLeft.y);
			path.transform(rotation);
			canvas.drawPath(path, strokePaint);
		}
	}

	/**
	 * The path is built clockwise from the top left, with a waist at mid-height cut by barLength
	 * on both sides.
	 */
	private Path buildFramePath(float frameWidth, float frameHeight, float barLength, float gapOffset) {
		Path framePath = new Path();
		RectF r; 

		framePath.setLastPoint(cornerRadius, 0);
		framePath.lineTo(frameWidth - cornerRadius, 0);

		r = new RectF(frameWidth - 2*cornerRadius, 0, frameWidth, 2*cornerRadius);
		framePath.arcTo(r, 270f, 90);  // Top Right corner clockwise

		framePath.lineTo(frameWidth, frameHeight/2f - cornerRadius - barLength/2);
		r = new RectF(frameWidth - 2*cornerRadius, 

			frameHeight/2f - 2*cornerRadius - barLength/2, 
			frameWidth, frameHeight/2f - barLength/2);
	framePath.arcTo(r, 0f, 90f); // Bottom Right corner of upper part clockwise

	// Lines toward the gap are added only when gapOffset is positive, so a bar with offset 0 keeps
	// its arcs directly on the frame edge.
	if(gapOffset > 0f) framePath.lineTo(frameWidth - cornerRadius - gapOffset, frameHeight/2f - barLength/2);

	// With a bar at least two corner radii long, each side gets two quarter-arc dots joined by a
	// line. A shorter bar is drawn as one half circle of diameter barLength.
	if (barLength >= (2*cornerRadius)) { 
		r = new RectF(frameWidth - 2*cornerRadius - gapOffset,   // Right dot - upper
			frameHeight/2f - barLength/2,
			frameWidth - gapOffset, frameHeight/2f - barLength/2 + 2*cornerRadius);
		framePath.arcTo(r, 270f, -90f);        

		framePath.lineTo(frameWidth - 2*cornerRadius - gapOffset, frameHeight/2f + barLength/2 - cornerRadius);

		r = new RectF(frameWidth - 2*cornerRadius - gapOffset,   // Right dot - lower
			frameHeight/2f + barLength/2 - 2*cornerRadius,
			frameWidth - gapOffset, 
			frameHeight/2f + barLength/2); 
		framePath.arcTo(r, 180f, -90f);        
	} else {
		r = new RectF(frameWidth - cornerRadius - gapOffset - barLength/2, // right big circle
			frameHeight/2f-barLength/2, 
			frameWidth - cornerRadius - gapOffset + barLength/2,
			frameHeight/2f+barLength/2);
		framePath.arcTo(r, 270f, -180f);                
	}

	if(gapOffset > 0f) framePath.lineTo(frameWidth - cornerRadius, frameHeight/2f+barLength/2);		// cut that line for drawSlider

	r = new RectF(frameWidth - 2*cornerRadius, frameHeight/2f+barLength/2,
		frameWidth, 
		frameHeight/2f+barLength/2 +2*cornerRadius);
	framePath.arcTo(r, 270f, 90f); // Top Right corner of lower part clockwise
	framePath.lineTo(frameWidth, frameHeight - cornerRadius);

	r = new RectF(frameWidth - 2*cornerRadius, frameHeight - 2*cornerRadius, frameWidth, frameHeight);
	framePath.arcTo(r, 0f, 90); // Bottom Right corner clockwise

	framePath.lineTo(cornerRadius, frameHeight);
	r = new RectF(0, frameHeight-2*cornerRadius, 2*cornerRadius, frameHeight);
	framePath.arcTo(r, 90, 90); // Bottom left
	framePath.lineTo(0, frameHeight/2f+barLength/2 + cornerRadius);
	r = new RectF(0, frameHeight/2f+barLength/2, 
		2*cornerRadius, frameHeight/2f+barLength/2 +2*cornerRadius);
	framePath.arcTo(r, 180f, 90f); // Top Left corner of lower part clockwise

	if(gapOffset > 0f) framePath.lineTo(cornerRadius + gapOffset, frameHeight/2f+barLength/2);

	if (barLength >= (2*cornerRadius)) { 
	r = new RectF(gapOffset,   // Left dot -lower
		frameHeight/2f+barLength/2 - 2*cornerRadius,
		2*cornerRadius + gapOffset,
		frameHeight/2f+barLength/2);
	framePath.arcTo(r, 90f, -90f);
	framePath.lineTo(2*cornerRadius + gapOffset, frameHeight/2f-barLength/2 + cornerRadius);

	r = new RectF(gapOffset,   // Left dot - upper
		frameHeight/2f-barLength/2,
		2*cornerRadius + gapOffset,
		frameHeight/2f-barLength/2 + 2*cornerRadius);
	framePath.arcTo(r, 0f, -90f);       
	} else {
	r = new RectF(cornerRadius + gapOffset - barLength/2, 
		frameHeight/2f-barLength/2, 
		cornerRadius + gapOffset + barLength/2,
		frameHeight/2f+barLength/2);
	framePath.arcTo(r, 90f, -180f);                         
	}

	if(gapOffset > 0f) framePath.lineTo(cornerRadius, frameHeight/2f-barLength/2);

	r = new RectF(0, frameHeight/2f-barLength/2 - 2*cornerRadius,
		2*cornerRadius,
		frameHeight/2f-barLength/2);
	framePath.arcTo(r, 90f, 90f); // Bottom Left corner of upper part clockwise
	framePath.lineTo(0, cornerRadius);

	r = new RectF(0, 0, 2*cornerRadius, 2*cornerRadius);
	framePath.arcTo(r, 180f, 90); // Upper left

	return framePath;
	}


}
