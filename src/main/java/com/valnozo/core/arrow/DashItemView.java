/*
 * Draws one dash item as a view: with a Cell attached it paints a radial-gradient disc, the cell's
 * thumbnail centred on it and its name cut to fit near the top; with no cell it draws a
 * RoundedBorder dot and two "add" label lines. setItemSize derives every metric from the one-pixel
 * dimension, then reloads colors and paints, so it has to run before the first useful draw.
 * setColor sets the shared darkened defaultColor and marks the cached gradient dirty, so the next
 * face draw rebuilds it. Between startAnimation and stopAnimation, onDraw draws the slot-1 segment
 * instead, with the phase picked by setAnimationStep.
 */
package com.valnozo.core.arrow;

import com.valnozo.core.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.valnozo.core.applauncher.IconUtils;
import com.valnozo.core.applist.Cell;
import com.valnozo.core.views.RoundedBorder;
import com.valnozo.util.AppUtils;

public class DashItemView extends TouchView {
	static String TAG = "DashItemView";

	/**
	 * Only kind is read here: addSegment files a segment by the low two bits of kind, and
	 * drawSegments passes kind on as the renderer color.
	 */
	public class Segment {
		int kind = 0;
		float start = 0.0f;
		float end = 0.0f;
		
		public Segment(int k, float s, float e) {
			kind = k;
			start = s;
			end = e;
		}
	}
	
	Context context;
	
	// metrics
	float scale = 1.0f;
	float gap = 7.0f;
	float cornerRadius = 9.0f;
	protected int itemWidth = 0;
	protected int itemHeight = 0;
	
	/**
	 * Added to inset and to the bar thickness, so a higher level draws further in and thicker.
	 */
	protected int level = 0;

	// renderer
	RoundedBorder renderer = null;

	// paint
	int compassScaleColor;
	int textColor;
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int labelColor = Color.WHITE;
	Cell itemData = null;
	
	// typography
	int textSize = 16;
	Typeface typeface;

	float density = 1.0f;
	float padding = 5.0f * scale;
	float inset = 0;
	float strokeWidth = 0.0f;
	float innerInset = 0.0f;

	/**
	 * Gradient cache: lastWidth, lastHeight and dirty decide whether updateGradient must build a
	 * new RadialGradient.
	 */
	int[] gradientColors = new int[2];
	float[] gradientPositions = new float[2];
	private int lastHeight = 0;
	private int lastWidth = 0;
	private boolean dirty = false;
	RadialGradient gradient = null;	
	
	// animation
	protected boolean animating = false;
	protected int animStep = 0;

	/**
	 * Four slots indexed by segment kind, filled by addSegment.
	 */
	protected Segment[] segments = null;
	
	/**
	 * Metrics here assume scale 1 until setItemSize recomputes them; for example level 2 gives
	 * inset 4. renderer must exist before setColor, because setColor calls loadColors, which
	 * styles it.
	 */
	public DashItemView(Context context, int l, float d, int color) {
		super(context);
		this.context = context;
		renderer = new RoundedBorder();
		this.level = l;
		inset = scale + 1.0f + l;
		strokeWidth = 2.0f * scale;
		innerInset = scale * 1.0f;
		segments = new Segment[4];
		density = d;

		setColor(color);

	}
	
	/**
	 * textSize is cut to an int, so scale 1.5 gives 24. Runs only from setItemSize, so text is
	 * unsized until that call.
	 */
	protected void initPaints(Resources res) {
		textSize = (int) (16.0f * scale);
		typeface = Typeface.create("sans", Typeface.NORMAL);

		textPaint.setTypeface(typeface);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setSubpixelText(true);
		textPaint.setTextScaleX(0.85f);
		textPaint.setStrokeWidth(scale * 5);

		labelPaint.setTypeface(typeface);
		labelPaint.setColor(defaultColor);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(textSize);
		labelPaint.setSubpixelText(true);
		labelPaint.setTextScaleX(0.85f);

		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.FILL);
		ringPaint.setStrokeWidth(2.0f);

		// Create and set the mask filter as a blur
        maskPaint.setMaskFilter(new BlurMaskFilter(1.5f, BlurMaskFilter.Blur.NORMAL));
	}

	/**
	 * Keeps hue and value but halves saturation for the renderer's colors; pure red (saturation 1,
	 * value 1) becomes about (255,128,128).
	 */
	protected void loadColors(Resources res) {
		compassScaleColor = res.getColor(R.color.compass_scale);
		textColor = res.getColor(R.color.text_color);
		
		float[] hsv_color = new float[3];
		float[] hsv_dark = new float[3];
		
		Color.RGBToHSV(Color.red(this.color), Color.green(this.color), Color.blue(this.color), hsv_color);
		
		hsv_dark[0] = hsv_color[0];
		hsv_dark[1] = hsv_color[1] * 0.5f;
		hsv_dark[2] = hsv_color[2];
		
		int dark_color = Color.HSVToColor(hsv_dark);
		
		renderer.setStyle(dark_color, dark_color);
		
		labelPaint.setColor(defaultColor);
		
	}

	/**
	 * Always returns true. inset, stroke, padding and corner radius are all rebuilt from the new
	 * scale before the colors and paints are refreshed.
	 */
	public boolean setItemSize(int w, int h) {
		itemWidth = w;
		itemHeight = h;

		Resources res = getResources();
		scale = AppUtils.identity(res.getDimension(R.dimen.one_pixel_real));
		inset = scale + 1.0f + level;
		strokeWidth = 2.0f * scale;
		innerInset = scale * 1.0f;
		padding = 5.0f * scale;
		cornerRadius = 9.0f * scale;

		loadColors(res);
		initPaints(res);

		return true;
	}
	
	/**
	 * Rebuilds only when the size changed or setColor set dirty. The disc stays black out to 70%
	 * of baseRadius, then fades to defaultColor at the rim; CLAMP keeps the rim color beyond it.
	 * For w=h=100, inset 4 and scale 1: width 92, r1 46, baseRadius 43, black out to about 30 px.
	 */
	public void updateGradient(int w, int h) {
		
		if ((lastHeight != h) | (lastWidth != w) || dirty) {
			dirty = false;
			
			lastHeight = h;
			lastWidth = w;
			
			gradient = null;
			
			float width = w - inset * 2.0f;
			float height = h - inset * 2.0f;

			float insetDelta = 3.0f * scale;
			float r1 = width / 2;
			float r2 = height / 2;
			float baseRadius = Math.min(r1, r2) - insetDelta;

			gradientColors[0] = Color.BLACK;
			gradientColors[1] = defaultColor;
			gradientPositions[0] = 0.7f;
			gradientPositions[1] = 1.0f;

			gradient = new RadialGradient(w / 2, h / 2, baseRadius, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
			ringPaint.setShader(gradient);
		}
	}

	public void setItemData(Cell data) {

		itemData = data;
	}

	public Cell getItemData() {
		return itemData;
	}

	/**
	 * Ignored unless animating; it only stores the step, and the new step shows at the next
	 * onDraw.
	 */
	public void setAnimationStep(int step) {
		if (animating) {
			animStep = step;
		}
	}

	/**
	 * Kind 0 goes to slot 0; any other kind is placed by its low two bits, so kind 5 (5&3=1) lands
	 * in slot 1. A nonzero kind whose low bits are 0, such as 4, is dropped. A later segment
	 * replaces an earlier one in the same slot.
	 */
	public void addSegment(Segment seg) {
		if (segments != null) {
			if (seg.kind == 0) {
				segments[0] = seg;
			} else if ((seg.kind & (0x03)) == 1) {
				segments[1] = seg;
			} else if ((seg.kind & (0x03)) == 2) {
				segments[2] = seg;
			} else if ((seg.kind & (0x03)) == 3) {
				segments[3] = seg;
			}
		}
	}

	public void startAnimation() {
		animStep = 0;
		animating = true;
	}
	
	public void stopAnimation() {
		animStep = 0;
		animating = false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int w = this.getMeasuredWidth();
		int h = this.getMeasuredHeight();
		
		if (!animating) {
			drawFace(canvas, w, h);
		} else {
			drawSegments(canvas, w, h);
		}
	}

	/**
	 * Needs itemData to be non-null; drawFace only calls it then. A missing thumbnail is replaced
	 * by the app_shortcut icon.
	 */
	protected void drawIconAndLabel(Canvas canvas, float width, float height, int w, int h) {

		float textWidth = width - 2.0f * padding - textSize;
		int x;

		Bitmap img = itemData.thumbnail;
		if (img == null) 
			img = IconUtils.makeIcon(getResources().getDrawable(R.drawable.app_shortcut), context);

		int iw = img.getWidth();
		int ih = img.getHeight();
		float iy = (h - ih) / 2;
		float ix = 0;

		// small icons are enlarged and drawn with the blurred paint
		float msize = Math.min(height, width) * 0.65f;
		// An icon whose longer side times 1.5 is still under msize is stretched to an msize
		// square, without keeping its aspect ratio. With 92-px sides, msize is 59.8, so a 32-px
		// icon (48 < 59.8) becomes 59x59. If the resize runs out of memory, the original bitmap is
		// drawn at the enlarged position.
		if (Math.max(iw, ih) * 1.5 < msize) {
			
			int ustep = (int)msize;
			int uy = (int)msize;
			Matrix m = new Matrix();
			m.postScale((float)ustep / (float)iw, (float) uy / (float)ih);

	        try { 
				img = Bitmap.createBitmap(img, 0, 0, iw, ih, m, true);
			}catch(java.lang.OutOfMemoryError e){
				//cant resize, leave icon as is.
			}
	        
	        iy = (h - uy) / 2;
			ix = (w - ustep) / 2;

			canvas.drawBitmap(img, ix, iy, maskPaint);
		} else {
			ix = (w - iw) / 2;
			canvas.drawBitmap(img, ix, iy, null);
		}

		x = w / 2;
		// When the width argument is no larger than the height argument, this works out to inset +
		// textSize, a baseline near the top.
		float y = width / 2 - Math.min(height / 2, width / 2) + inset + textSize;
		String text = itemData.name;

		if (text != null) {

			float textLen[] = new float[text.length()];
			textPaint.getTextWidths(text, textLen);
			float length = 0;
			int t = 0;

			// Adds glyph widths while they fit in height minus twice the padding; t counts the
			// glyphs that fit.
			for (int c = 0; c < textLen.length; c++) {
				if (textLen[c] + length > height - 2 * padding)
					break;
				else {
					length += textLen[c];
					t++;
				}
			}
			// When the text was cut, one more glyph is dropped to make room for "..". With 7 of 10
			// glyphs fitting, 6 are kept. If no glyph fits, t is 0 and the whole name is drawn.
			if (t > 0 && t < textLen.length) {
				t--;
				text = text.substring(0, t).concat("..");
			}
			
			// Two passes: a black stroked outline with a shadow, then a fill in labelColor. The
			// shadow is cleared in between so the fill pass has none.
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setColor(Color.BLACK);
			textPaint.setShadowLayer(4.0f * scale, 0, 0, Color.BLACK);
			canvas.drawText(text, x, y, textPaint);
			textPaint.setShadowLayer(0, 0, 0, Color.BLACK);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(labelColor);
			canvas.drawText(text, x, y, textPaint);
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so maskPaint exists when initPaints sets
	 * its blur.
	 */
	private Paint maskPaint = new Paint();
	private final RectF bounds = new RectF();
	private final RectF innerBounds = new RectF();
	private int color = Color.WHITE;
	
	protected void drawFace(Canvas canvas, int w, int h) {

		// Nothing is drawn until the view has a measured size.
		if (w == 0 || h == 0)
			return;

		float width = w - inset * 2.0f;
		float height = h - inset * 2.0f;

		float insetDelta = 3.0f * scale;
		bounds.set(inset + insetDelta, inset + insetDelta, w - (inset + insetDelta), h - (inset + insetDelta));

		if (itemData != null) {
			updateGradient(w, h);
			canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2 - insetDelta, ringPaint);
		} else {
			renderer.setDimensions(width, height, cornerRadius, padding);
			renderer.drawDot(canvas, new PointF(inset, inset), new PointF(w - inset, h - inset), strokeWidth, innerInset);
		}

		if (itemData != null) {
			drawIconAndLabel(canvas, height, width, w, h);
		} else {
			// textSize is an int, so textSize / 2 uses integer division. For h=100 and textSize
			// 16: y=38, and the baselines are 46 and 66.
			float x = w / 2;
			float y = h / 2 - textSize * 1.5f / 2;

			Resources res = getResources();
			canvas.drawText(res.getString(R.string.add_label1), x, y + textSize / 2, labelPaint);
			canvas.drawText(res.getString(R.string.add_label2), x, y + textSize * 2.5f / 2 + textSize / 2, labelPaint);
		}
	}


	/**
	 * Only slot 1 is drawn. Steps 0–20 grow the bar; steps 21–24 become shrink parts 1–4. Beyond
	 * step 24 the shrink call rejects its part and nothing is drawn. Always returns true.
	 */
	protected boolean drawSegments(Canvas canvas, int w, int h) {
		if (segments != null && segments[1] != null) {
			if ((segments[1].kind & (0x03)) == 1) {
				if (animStep <= 20)
					drawSegmentGrow(canvas, w, h, animStep, segments[1].kind);
				else
					drawSegmentShrink(canvas, w, h, animStep - 20, segments[1].kind);
			}
		}
		return true;
	}

	/**
	 * The bar is drawn to part/20 of full, so step 10 draws half. Its thickness is level + 1 + the
	 * integer part of scale.
	 */
	protected boolean drawSegmentGrow(Canvas canvas, int w, int h, int part, int color) {
		// First handle invalid arguments
		if ((canvas == null) || w <= 0 || h <= 0 || part < 0 || part > 20)
			return false;

		float width = w - inset * 2.0f;
		float height = h - inset * 2.0f;

		renderer.setDimensions(width, height, cornerRadius, padding);
		renderer.drawBar(canvas, new PointF(inset, inset), new PointF(w - inset, h - inset), strokeWidth, innerInset, part / 20.0f, level + 1 + (int) scale, color);

		return true;
	}

	/**
	 * The slider position is part/4, so part 2 gives 0.5.
	 */
	protected boolean drawSegmentShrink(Canvas canvas, int w, int h, int part, int color) {
		// First handle invalid arguments
		if ((canvas == null) || w <= 0 || h <= 0 || part < 0 || part > 4)
			return false;

		float width = w - inset * 2.0f;
		float height = h - inset * 2.0f;

		renderer.setDimensions(width, height, cornerRadius, padding);
		renderer.drawSlider(canvas, new PointF(inset, inset), new PointF(w - inset, h - inset), strokeWidth, innerInset, part / 4.0f, level + 1 + (int) scale, color);

		return true;
	}

	/**
	 * Gives long-press haptic feedback on each press, then lets TouchView run its tap and
	 * long-press logic.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt){
		int action = evt.getAction();
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			break;
		}
		return super.onTouchEvent(evt);
	}
	
	/**
	 * color must be set before loadColors, which reads it. defaultColor is a static field of
	 * TouchView, so this changes it for every instance.
	 */
	public void setColor(int newColor) {
		defaultColor = AppUtils.darkenColor(newColor, 0.2f);
		color = newColor;
		loadColors(getResources());
		dirty = true;
	}
}
