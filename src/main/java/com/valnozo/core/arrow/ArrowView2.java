/*
 * Draws one touchable control: an arrow shape (types 0 to 4) or a round button (types 5 to 8),
 * with up to two text lines. Each measure or resize rebuilds the shape in a small design space
 * with buildPath(), then scales and centers it with fitPathToSize(). applyResources() sets up
 * paints and, while bitmap caching is on, the glow images for round buttons. loadPreferences()
 * derives fill, highlight, border and frame colors from a stored base color and marks them dirty,
 * so the next onDraw() rebuilds the radial gradient used as the fill shader.
 */
package com.valnozo.core.arrow;

import com.valnozo.core.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.PointerGlow;
import com.valnozo.util.AppGlobals;
import com.valnozo.util.AppUtils;
import com.valnozo.util.ColorScheme;
import com.valnozo.util.ToolColors;

public class ArrowView2 extends TouchView {

	static final int  sdkVersion = Integer.parseInt(Build.VERSION.SDK);

	// drawings for pointers, rendered once
	private PointerGlow horizontalCache = null, verticalCache = null;
	// current settings-dependent colors 
	private int colorMain, colorSecondary, colorTertiary;
	// current settings-dependent frame colors
	private int frameMain, frameSecondary, frameTertiary;

	// Paints to draw text, fill and stroke
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	//current application pixel scale
	private float pixelScale = 1.0f;

	// current arrow color
	private int arrowColor = ToolColors.colorBlue;

	// current arrow frame color
	private int frameColor = Color.CYAN;

	private ColorScheme palette = new ColorScheme();

	private Path arrowPath = new Path();

	private int arrowType = 0;
	/**
	 * An empty string skips that line both when reserving room in fitPathToSize() and when
	 * drawing; a null would throw on length().
	 */
	private String topText = "", bottomText = "";

	/**
	 * Target height in pixels of the scaled shape; fitPathToSize() divides it by the design
	 * height.
	 */
	private int arrowSize = 64;
	private int extraOffset = 0;

	/**
	 * Switched off once the view or its canvas is reported as hardware accelerated; round buttons
	 * then draw plain circles instead of glow bitmaps.
	 */
	private boolean useBitmapCache = true;
	private int cacheThreshold = 0;

	Context context = null;

	float textSize = 18;
	float density = 1.0f;

	float [] hsvRatio = {0,0,0};
	float [] hsvBuffer = {0,0,0};
	float [] frameHsv = {0,0,0};
	
	int [] gradientColors = new int[2];
	float [] gradientPositions = new float[2];
	
	private int lastHeight = 0;
	private int lastWidth = 0;
	private boolean colorsDirty = false;
	
	RadialGradient gradient = null;
	
	private boolean vertical = false;

	public ArrowView2(Context context, int arrowType, String topText, String bottomText,
			int arrowSize, int extraOffset, float density) {
		super(context);

		if(sdkVersion > 13) {
			if(AppGlobals.ActivityTransitions.getInstance().getDelegate().isViewAccelerated(this)) {
				useBitmapCache = false;
			}
		}

		this.arrowType = arrowType;
		this.topText = topText;
		this.bottomText = bottomText;
		this.arrowSize = arrowSize;
		this.extraOffset = extraOffset;
		this.context = context;
		this.density = density;

		computeHueRatios();
	}

	/**
	 * Stores the component-wise ratio of cyan's HSV to the default blue's HSV; cyan is hue 180,
	 * saturation 1, value 1, so each entry is that number over the blue component.
	 */
	public void computeHueRatios() {
		float [] mainHsv = {0,0,0}; // HSV base for main color
		float [] frameMainHsv = {0,0,0}; // HSV base for frame color

		Color.RGBToHSV(Color.red(ToolColors.colorBlue), Color.green(ToolColors.colorBlue), Color.blue(ToolColors.colorBlue), mainHsv);
		Color.RGBToHSV(Color.red(Color.CYAN), Color.green(Color.CYAN), Color.blue(Color.CYAN), frameMainHsv);
		hsvRatio[0] = frameMainHsv[0]/mainHsv[0];
		hsvRatio[1] = frameMainHsv[1]/mainHsv[1];
		hsvRatio[2] = frameMainHsv[2]/mainHsv[2];
	}

	public void setArrowSize(int size) {
		arrowSize = size;
	}

	/**
	 * Resources come first so fitPathToSize() sees the current scaled textSize; always returns
	 * true.
	 */
	public boolean resize(int width, int height) {

		applyResources(context.getResources());

		buildPath();
		fitPathToSize(width, height);

		return true;
	}

	protected void applyResources(Resources res) {

		pixelScale = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));

		textSize = 18 * pixelScale;
		Typeface mFontTypeface = null;

		mFontTypeface = Typeface.create("sans", Typeface.NORMAL);

		textPaint.setTypeface(mFontTypeface);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setSubpixelText(true);
		textPaint.setTextScaleX(0.85f);

		strokePaint.setColor(frameColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeWidth(4*pixelScale);

		fillPaint.setColor(arrowColor);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setStyle(Paint.Style.FILL);

		// Glow bitmaps depend on the measured size, so none exist before a measure above 10 px
		// each way; old ones are recycled first. A 100 by 80 view gives radius 40 and a second
		// argument of 12.
		if(useBitmapCache) {
			int mWidth = getMeasuredWidth();
			int mHeight = getMeasuredHeight();

			if(mWidth > 10 && mHeight > 10) {
				int radius = Math.min(mWidth, mHeight)/2;
				if(cacheThreshold < radius) {
					if(horizontalCache != null) horizontalCache.recycle();
					horizontalCache = new PointerGlow(radius, (int)(0.3*radius), false, Bitmap.Config.ARGB_8888, false, true, (int)(2*pixelScale));
					if(verticalCache != null) verticalCache.recycle();
					verticalCache = new PointerGlow(radius, (int)(0.3*radius), false, Bitmap.Config.ARGB_8888, false, false, (int)(2*pixelScale));
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		buildPath();
		fitPathToSize(w, h);

		applyResources(getResources());
	}

	// scales the arrow path and centers it in the room left above the text lines
	protected void fitPathToSize(int width, int height) {

		int arrowRoom = height;

		if(topText.length() > 0) {
			arrowRoom -= 2.5f * textSize;
		}

		if(bottomText.length() > 0) {
			arrowRoom -= 1.5f * textSize;
		}

		// Example: type 0, arrowSize 64, view 100 by 120, top text only, textSize 18: scale 64/86
		// ≈ 0.744, arrowRoom 120 − 45 = 75, so the path shifts by about (24.0, 5.5).
		float scale = (float)arrowSize/(float)getArrowHeight();
		Matrix matrix = new Matrix();

		matrix.postScale(scale, scale);
		matrix.postTranslate((width - scale*getArrowWidth())/2, (arrowRoom - scale*getArrowHeight())/2);

		// The transform applies on top of the current path, so each fit must follow a fresh
		// buildPath() or the scaling compounds.
		arrowPath.transform(matrix);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int mWidth = getMeasuredWidth();
		int mHeight = getMeasuredHeight();

		int cx = mWidth/2 , cy = mHeight/2;

		if(useBitmapCache) {
			if(sdkVersion > 13) {
				if(AppGlobals.ActivityTransitions.getInstance().getDelegate().isCanvasAccelerated(canvas)) {
					useBitmapCache = false;
				}
			}
		}

		// Runs before any fill, because fillPaint's shader is replaced here when size or colors
		// changed.
		updateGradient(mWidth, mHeight);

		if(arrowType != 5 && arrowType != 6 && arrowType != 7 && arrowType != 8) {
			canvas.drawPath(arrowPath, fillPaint);
			// Three passes form the outline: gradient fill, a 5 px black stroke, then a 1 px
			// stroke in the arrow color over it.
			strokePaint.setColor(Color.BLACK);
			strokePaint.setStrokeWidth(5*pixelScale);
			canvas.drawPath(arrowPath, strokePaint);
			strokePaint.setColor(arrowColor);
			strokePaint.setStrokeWidth(1*pixelScale);
			canvas.drawPath(arrowPath, strokePaint);
		}
		else {
			if(useBitmapCache) {
				// draw buttons
				int argb = getCurrColor();
				// The vertical flag picks which prebuilt glow image is drawn, passed the type's
				// color.
				if(vertical) {
					verticalCache.drawAt(canvas, cx, cy, argb, false, 0, 0);
				}
				else {
					horizontalCache.drawAt(canvas, cx, cy, argb, false, 0, 0);
				}
			}
			else {
				// A 100 by 80 view at pixelScale 1 gets radius 36; the 9 px black ring is then
				// overlaid by a 2 px ring in the frame color.
				int radius = (int) (Math.min(mWidth, mHeight)/2 - 4*pixelScale);
				canvas.drawCircle(cx, cy, radius, fillPaint);

				strokePaint.setColor(Color.BLACK);
				strokePaint.setStrokeWidth(9*pixelScale);
				canvas.drawCircle(cx, cy, radius, strokePaint);

				int argb = getCurrFrameColor();
				strokePaint.setColor(argb);
				strokePaint.setStrokeWidth(2*pixelScale);
				canvas.drawCircle(cx, cy, radius, strokePaint);
			}
		}

		cx = mWidth/2;

		int cy1 , cy2 ;

		if(arrowType != 5 && arrowType != 6 && arrowType != 7 && arrowType != 8) {
			// Arrow types put text under the shape: with height 120 and textSize 18 the baselines
			// fall at 84 and 111.
			cy1 = mHeight - (int)(1.5f*textSize) - (int)(0.5f * textSize);
			cy2 = mHeight - (int)(0.5f * textSize);
		}
		else {
			// Round buttons put the top text a third of a text height below center, inside the
			// circle: 66 for height 120 and textSize 18.
			cy = mHeight/2;
			cy1 = cy + (int)(textSize / 3.0f);
			cy2 = mHeight - (int)(0.5f * textSize);
		}

		if(topText.length() > 0) {
			canvas.drawText(topText, cx, cy1, textPaint);
		}
		if(bottomText.length() > 0) {
			canvas.drawText(bottomText, cx, cy2, textPaint);
		}
	}

	public int getArrowType() {
		return arrowType;
	}

	private void buildPath() {

		if(arrowPath == null) arrowPath = new Path();

		switch(arrowType) {
		case 0:
			buildArrowPath();
			break;
		case 1:
			buildDownPath();
			break;
		case 2:
			buildLeftPath();
			break;
		case 3:
			buildRightPath();
			break;
		case 4:
			buildCrossPath();
			break;
		case 5: 
		case 6: 
		case 7:
		case 8:
			buildCirclePath();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Feedback fires on the initial press only; the event still goes on to TouchView.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {

			this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		}
		
		return super.onTouchEvent(event);
	}

	private void buildCirclePath() {

		arrowPath.reset();

		int relativeRadius = 37;
		int extra = 0;

		arrowPath.addCircle(relativeRadius + extra, relativeRadius + extra, relativeRadius, Path.Direction.CW);
		arrowPath.close();
	}

	private void buildArrowPath() {

		arrowPath.reset();

		int extra = 0;

		// Up arrow in a 70 by 86 box: head from (0,35) to the tip (35,0) to (70,35), shaft from x
		// 17 to 53 down to y 86.
		arrowPath.setLastPoint(0 + extra, 35);
		arrowPath.lineTo(35, 0 + extra);
		arrowPath.lineTo(70 + extra, 35);

		arrowPath.lineTo(53, 35);

		arrowPath.lineTo(53, 86 + extra);
		arrowPath.lineTo(17, 86 + extra);
		arrowPath.lineTo(17, 35);

		arrowPath.close();
	}


	private void buildDownPath() {

		buildArrowPath();

		Matrix matrix = new Matrix();

		// rotate the up arrow by 180 degrees about the point (35, 43)
		matrix.postRotate(180, 35, 43);

		arrowPath.transform(matrix);
	}

	private void buildLeftPath() {

		buildArrowPath();

		Matrix matrix = new Matrix();

		// rotate the up arrow by 90 degrees counterclockwise about the point (35, 43)
		matrix.postRotate(-90, 35, 43);
		// Rotating about (35,43) maps the box to x −8..78, y 8..78; this shift brings it to 0..86
		// by 0..70, matching getArrowWidth() and getArrowHeight() for left and right.
		matrix.postTranslate(8, -8);

		arrowPath.transform(matrix);
	}

	private void buildRightPath() {

		buildArrowPath();

		Matrix matrix = new Matrix();

		// rotate the up arrow by 90 degrees clockwise about the point (35, 43)
		matrix.postRotate(90, 35, 43);
		matrix.postTranslate(8, -8);

		arrowPath.transform(matrix);
	}

	private void buildCrossPath() {
		arrowPath.reset();
		// Diagonal arrow with its head in the top-left corner, bounded by 74 by 74.
		arrowPath.setLastPoint(0, 0);
		arrowPath.lineTo(50, 0);
		arrowPath.lineTo(38, 12);
		arrowPath.lineTo(74, 48);
		arrowPath.lineTo(48, 74);
		arrowPath.lineTo(12, 38);
		arrowPath.lineTo(0, 50);

		arrowPath.close();
	}

	private int getArrowHeight() {
		int height = 0;

		// invert arrow sizes because of width and height meaning in that place
		switch(arrowType) {
		case 0:
		case 1:
			height = 70 + 16;
			break;
		case 2:
		case 3:
			height = 70;
			break;
		case 4:
			height = 74;
			break;
		}

		return height;
	}

	private int getArrowWidth() {
		int width = 0;

		// invert arrow sizes because of width and height meaning in that place
		switch(arrowType) {
		case 0:
		case 1:
			width = 70;
			break;
		case 2:
		case 3:
			width = 70 + 16;
			break;
		case 4:
			width = 74;
			break;
		}

		return width;
	}

	public void loadPreferences() {
		SharedPreferences pref = ProfileManager.getCurrentPrefs(context);
		if(pref == null) return;

		// Base color falls back to the default blue; the arrow color is a darkened copy and seeds
		// the palette.
		int vColor = pref.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);

		float v = 0.2f;
		arrowColor = AppUtils.darkenColor(vColor, v);

		Color.RGBToHSV(Color.red(vColor), Color.green(vColor), Color.blue(vColor), this.hsvBuffer);

		// frameHsv is copied from hsvBuffer before shadeColor() below overwrites that shared
		// buffer.
		this.frameHsv[0] = hsvBuffer[0]; 
		this.frameHsv[1] = hsvBuffer[1]*0.5f; 
		this.frameHsv[2] = hsvBuffer[2]; 

		frameColor = Color.WHITE;

		palette.setBaseColor(arrowColor);
		colorMain = arrowColor;
		// Highlight and border come from the palette built on the arrow color; colorMain equals
		// arrowColor.
		colorSecondary = palette.highlightColor;
		colorTertiary = palette.borderColor;

		frameMain = shadeColor(colorMain);
		frameSecondary = shadeColor(colorSecondary); 
		frameTertiary = shadeColor(colorTertiary); 

		// Forces updateGradient() to rebuild the shader on the next draw even if the size is
		// unchanged.
		colorsDirty = true;
	}

	/**
	 * Keeps hue and value and cuts saturation to 80 %, e.g. 0.9 becomes 0.72.
	 */
	private int shadeColor(int inColor) {

		Color.RGBToHSV(Color.red(inColor), Color.green(inColor), Color.blue(inColor), this.hsvBuffer);

		hsvBuffer[1] = 0.8f*hsvBuffer[1];

		return Color.HSVToColor(hsvBuffer);
	}

	/**
	 * Type 5 and all arrow types use arrowColor; 6, 7 and 8 use border, highlight and main.
	 */
	private int getCurrColor() {
		int currentColor = 0;

		// determine color based on arrow type
		switch(arrowType) {
		case 6:
			currentColor = colorTertiary;
			break;
		case 7:
			currentColor = colorSecondary;
			break;
		case 8:
			currentColor = colorMain;
			break;
		default:
			currentColor = arrowColor;
			break;
		}
		return currentColor;
	}

	private int getCurrFrameColor() {
		int currentColor = 0;

		// determine color based on arrow type
		switch(arrowType) {
		case 6:
			currentColor = frameTertiary;
			break;
		case 7:
			currentColor = frameSecondary;
			break;
		case 8:
			currentColor = frameMain;
			break;
		default:
			currentColor = frameColor;
			break;
		}

		return currentColor;
	}

	/**
	 * Rebuilt only on a size change or after colors change. For 100 by 80 at pixelScale 1, radius
	 * = min(49, 39) − 3 = 36 around (50, 40).
	 */
	public void updateGradient(int w, int h) {

		if(lastHeight != h || lastWidth != w || colorsDirty) {
			colorsDirty = false;
			lastHeight = h;
			lastWidth  = w;
			gradient = null;

			float width = w - 2*pixelScale;
			float height = h - 2*pixelScale;
			float delta = 3*pixelScale;
			float radius = Math.min(width/2, height/2) - delta;

			gradientColors[0] = Color.BLACK;
			gradientColors[1] = getCurrColor();

			// Black fills the inner half of the radius, then fades to the type's color at the rim;
			// CLAMP keeps the rim color beyond it.
			gradientPositions[0] = 0.5f; 
			gradientPositions[1] = 1.0f;

			gradient = new RadialGradient(w/2, h/2, radius, gradientColors, gradientPositions, Shader.TileMode.CLAMP);

			fillPaint.setShader(gradient);
		}
	}

	/**
	 * Only type, top text and colors refresh here; the path follows the new type at the next
	 * measure or resize.
	 */
	public void setArrowAndText(int arrowType, String topText) {
		this.arrowType = arrowType;
		this.topText = topText;

		colorsDirty = true;
		invalidate();
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}
}
