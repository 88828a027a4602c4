/*
 * Draws one dashboard grid cell as a custom view. An empty cell shows a rounded frame with a
 * two-line label. A filled cell shows a radial-gradient disc with the item's icon and a shortened
 * title. While an animation is enabled, it instead draws division frames through the
 * RoundGridItem. setColor, called from the constructor, sets the shared ItemView.clrUI and the
 * border colour and marks the gradient as stale. init must run before drawing, because it turns
 * onePix into the real pixel size and sets up the paints and offsets that every draw path reads.
 */
package com.valnozo.core.board;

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

import com.valnozo.core.R;
import com.valnozo.core.applauncher.IconUtils;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.views.RoundGridItem;
import com.valnozo.lib.Utils;

public class DashItemView extends ItemView {
	
	/**
	 * The division animation runs in two phases: steps 0..20 draw the double cell, and the next 4
	 * steps draw the dividing cell, so a full run covers step values 0..24.
	 */
	public static final int			INNER_DIVISION_STEPS_NUMBER			= 20;
	public static final int			OUTER_DIVISION_STEPS_NUMBER			= 4;
	public static final int			TOTAL_DIVISION_STEPS_NUMBER			= INNER_DIVISION_STEPS_NUMBER + OUTER_DIVISION_STEPS_NUMBER;

	public static final int	DIVISION 	= 0x0001; ///< division in process
	public static final int	STRETCH 	= 0x0002; ///< stretch in process
	public static final int	MOVE	 	= 0x0003; ///< movement in process
	public static final int	VERTICAL_DIVISION		 	= 0x0021; ///< vertical division in process
	public static final int	HORIZONTAL_DIVISION	 	= 0x0011; ///< horizontal division in process
	
	/**
	 * Only the low two bits pick the animation kind, so VERTICAL_DIVISION (0x21) and
	 * HORIZONTAL_DIVISION (0x11) both mask to DIVISION (1).
	 */
	public static final int	ANIM_MASK 	= 0x0003;
	
	public static final int HIDDEN			= 0x0000;///< cell is empty - used as a placeholder
	

	
	static final int 	DEFAULT_TEXT_SIZE 			= 16;
	static final float 	TEXT_PADDING_COEFF 			= 2.5f;
	public static final int DEFAULT_EXTERNAL_RADIUS	= 9;
	static String TAG = "DashItemView";
	
	float onePix = 1.0f;
	float blackBorder = 7;
	float radCorner = 9;  ///< default corner radius, DPI-adjusted is assigned in init()
	protected int bigWidth = 0;  ///< unit frame width
	protected int bigHeight = 0; ///< unit frame height
	protected int padding = 0;
	
	RoundGridItem cell = null;
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	// for item title text
	Paint UITextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	// for empty cell label text
	Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	// for the round item background
	int clrScale;
	int clrBearingText;		// color of bearing text
	int clrDirText;			// color of direction name text
	private int clrText = Color.WHITE;
	
	CellNode mItemData = null;

	
	Typeface mFace;			// text font
	int mTextSize = DEFAULT_TEXT_SIZE;

	float mDeviceScale = 1.0f;		///< device density scale
	float mInDistance = 5 * onePix;			///< default distance between border values, DPI-adjusted is assigned in init()
	float mOffset = 0; 				///< default offset of cell from the container borders
	float extStroke = 0;
	float intStroke = 0;
	
	int[]	colors = new int[2];
	float[]	positions = new float[2];
	
	private int shaderHeight = 0;
	private int shaderWidth	 = 0;
	private boolean colorUpdated = false;
	
	RadialGradient shader = null;
	
	protected boolean mAnimationEnabled		= false;
	protected int 	mAnimationStep			= 0;
    protected ItemAnimation[]				mAnimsList = null;
    private Paint				bitmapPaint = new Paint();
    
    Context mContext;
    
    private final RectF 		rcView = new RectF();
    private final RectF 		rcWork = new RectF();

    private int clrClearUi = Color.WHITE;
	
	/**
	 * Before init runs, onePix is still 1.0, so the offsets and strokes set here are provisional;
	 * init recomputes them from the device resource.
	 */
	public DashItemView(Context context, int padding, float scale, int col) {
		super(context);
		
		mContext = context;
		
		// The cell must exist before setColor below, because setColor calls initColors, which
		// writes the border colour into cell.
		cell = new RoundGridItem();
        this.padding = padding;
		mOffset = onePix + 1 + padding;
		extStroke = 2* onePix; 
		intStroke = 1 * onePix; 

        mAnimsList = new ItemAnimation[4];
		mDeviceScale = scale;
		setColor(col);
	}
	
	/**
	 * Only init calls this, so the typeface, text size and blur take effect only once init has
	 * run.
	 */
	protected void initGraphics(Resources r) {

		mTextSize = (int)((float)DEFAULT_TEXT_SIZE * onePix);
		mFace = Typeface.create("sans", Typeface.NORMAL);
		
		textPaint.setTypeface(mFace);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(mTextSize);
		textPaint.setSubpixelText(true);
		textPaint.setTextScaleX(0.85f);
		// This stroke width is used only while drawIcon draws the black FILL_AND_STROKE outline
		// pass under the title.
		textPaint.setStrokeWidth(5.0f * onePix);
		
		UITextPaint.setTypeface(mFace);
		UITextPaint.setColor(clrUI);
		UITextPaint.setStyle(Paint.Style.FILL);
		UITextPaint.setTextAlign(Paint.Align.CENTER);
		UITextPaint.setTextSize(mTextSize);
		UITextPaint.setSubpixelText(true);
		UITextPaint.setTextScaleX(0.85f);

		panelPaint.setColor(Color.WHITE);
		panelPaint.setStyle(Paint.Style.FILL);
		panelPaint.setStrokeWidth(2.0f);
		
		// The blur is applied only to icons that drawIcon scales up; icons at native size are
		// drawn without a paint.
		bitmapPaint.setMaskFilter(new BlurMaskFilter(1.5f, BlurMaskFilter.Blur.NORMAL));
	}
	
	/**
	 * The border colour keeps the hue and value of the unreduced colour and halves its saturation.
	 * For example, HSV (200, 0.8, 0.9) becomes (200, 0.4, 0.9).
	 */
	protected void initColors(Resources r) {
		clrScale = r.getColor(R.color.compass_scale);
		clrBearingText = r.getColor(R.color.text_color);

		float[] hsvUI = {0.0f, 0.0f, 0.0f};
		float[] hsvBorder = {0.0f, 0.0f, 0.0f};
		Color.RGBToHSV(Color.red(clrClearUi), Color.green(clrClearUi), Color.blue(clrClearUi), hsvUI);
		
		hsvBorder[0] = hsvUI[0];
		hsvBorder[1] = hsvUI[1] * 0.5f;
		hsvBorder[2] = hsvUI[2]; 
		
		int clrBorder = Color.HSVToColor(hsvBorder);			
		cell.setColor(clrBorder, clrBorder);				
		UITextPaint.setColor(clrUI);
	}
	
	public boolean init(int width, int height) {
		bigWidth = width;
		bigHeight = height;
		
		Resources r = this.getResources();
		// Every size below is a multiple of onePix, so they all scale with the density-based pixel
		// value read here. For example, a onePix of 2 gives mInDistance 10 and radCorner 18.
		onePix = Utils.getOnePixel(r.getDimension(R.dimen.one_pixel_real));
		mOffset = onePix + 1.0f + padding ;
		extStroke = 2* onePix; 
		intStroke = 1 * onePix; 
		mInDistance = 5.0f * onePix;				// initial internal distance before scaling
		radCorner = (float)DEFAULT_EXTERNAL_RADIUS * onePix;  // initial corner radius before scaling 

		initColors(r);		
		initGraphics(r);
		
		return true;
	}

	
	/**
	 * The gradient is rebuilt only when the view size changes or setColor has set colorUpdated;
	 * otherwise panelPaint keeps its current shader.
	 */
	public void createBackShader(int width, int height) {
		
		if(shaderHeight != height || shaderWidth != width || colorUpdated) {

			colorUpdated = false;
			
			shaderHeight = height;
			shaderWidth = width;
			
			shader = null;
			
			float cellWidth = width - 2 * mOffset;
			float cellHeight = height - 2 * mOffset;
						
			float inOff = 3f * onePix;
			// For a 100x100 view with onePix 1 and padding 2, mOffset is 4. The cell is then 92
			// wide, and the radius is 46 - 3 = 43.
			float radius = Math.min(cellWidth/2.0f, cellHeight/2.0f) - inOff; 
			
			colors[0] = Color.BLACK;
			colors[1] = clrUI;
			
			// Black fills the centre out to 70% of the radius, then blends to clrUI at the rim.
			// CLAMP keeps clrUI beyond the radius.
			positions[0] = 0.7f;
			positions[1] = 1.0f;
			
			shader = new RadialGradient(width/2, height/2, radius, colors, positions, Shader.TileMode.CLAMP);
			panelPaint.setShader(shader);
		}
	}
	
    public void setItemData(CellNode itemData) {
    	mItemData = itemData;
    }
    
    public CellNode getItemData() {
    	return mItemData;
    }
    
	/**
	 * Steps are ignored unless startItemAnimation has enabled the animation, so a stale timer
	 * cannot move a stopped cell.
	 */
	public void setAnimationStep(int step) {
    	if (mAnimationEnabled)
    		this.mAnimationStep = step;
	}
	
    /**
     * Each animation kind has a fixed slot: 0 hidden, 1 division, 2 stretch, 3 move. A new
     * animation replaces the previous one of its kind. A nonzero type whose low bits are 0 matches
     * no branch and is not stored.
     */
    public void addItemAnimation(ItemAnimation anim) {

    	if(mAnimsList != null) {
    		// HIDDEN is tested first because its value of 0 would also mask to 0.
    		if(anim.animType == HIDDEN)
    		{
    			mAnimsList[0] = anim;
    		} else if((anim.animType & ANIM_MASK) == DIVISION) {
    			mAnimsList[1] = anim;
    		}
    		else if((anim.animType & ANIM_MASK) == STRETCH)
    		{
    			mAnimsList[2] = anim;
    		}
    		else if((anim.animType & ANIM_MASK) == MOVE)
    		{
    			mAnimsList[3] = anim;
    		}
    		
    	}
    }
    
    public void clearItemAnimation() {
    	if(mAnimsList != null) { 
	    	mAnimsList[0] = null;
	    	mAnimsList[1] = null;
	    	mAnimsList[2] = null;
	    	mAnimsList[3] = null;
	    	mAnimationStep = 0;
	    	mAnimationEnabled = false; 
    	}
    }
    
    public void startItemAnimation() {
    	mAnimationStep = 0;
    	mAnimationEnabled = true;
    }
    
    public void stopItemAnimation() {
    	mAnimationStep = 0;
    	mAnimationEnabled = false;
    }

    public boolean isAnimationActive() {
    	return mAnimationEnabled;
    }

	@Override
	protected void onDraw(Canvas canvas) {
		
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		if (!mAnimationEnabled) {
			// normal view with no animation
			drawFullCell(canvas, w, h);
		}else {
			// view with animation
			drawAnimatedCell(canvas, w, h);						
		}
	}
	
	/**
	 * Draws the item's bitmap, or a default shortcut icon built when iconBitmap is null, centred
	 * in the view. The title is drawn near the top.
	 */
	protected void drawIcon(Canvas canvas, float cellHeight, float cellWidth, int w, int h) {
		float availableHeight = cellHeight - 2.0f * mInDistance - mTextSize;
		Bitmap bitmap = mItemData.iconBitmap;
		if (bitmap == null) {
			bitmap = IconUtils
					.makeIcon(getResources().getDrawable(R.drawable.app_shortcut), mContext);
		}
		int iW = bitmap.getWidth();
		int iH = bitmap.getHeight();
		// draw icon
		float bmpY;
		Bitmap scaledBitmap;
		bmpY = (float)(h - iH) / 2; 
		
		// Icons are scaled up only when 1.5 times their larger side is below 65% of the smaller
		// cell side. In a 92-pixel cell the limit is 59.8, so a 32-pixel icon (48) is enlarged to
		// 59x59, while a 48-pixel icon (72) stays native.
		float minSize = Math.min(cellWidth, cellHeight) * 0.65f;
		
		// small icons are scaled up to fill the cell
		if((double)Math.max(iW, iH) * 1.5 < minSize) {
			int sH = (int)(minSize);
			int sW = (int)(minSize); 

			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			
			float scaleWidth = ((float) sW) / iW;
			float scaleHeight = ((float) sH) / iH;
			
			matrix.postScale(scaleWidth, scaleHeight);
			
			// recreate the new Bitmap
			scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, iW, iH, matrix, true);

			bmpY = (float)(h - sH) / 2;
			canvas.drawBitmap(scaledBitmap, (w - sW) / 2, bmpY, bitmapPaint);
		}
		else
			canvas.drawBitmap(bitmap, (w - iW) / 2, bmpY, null);

		// show the text 
		float textX;
		float textY;
		textX = (float)w / 2;
		// For a square cell this reduces to mOffset + mTextSize. With an offset of 4 and a text
		// size of 16, the baseline is at y = 20.
		textY = cellHeight / 2.0f - Math.min(cellWidth/2.0f, cellHeight/2.0f) + mOffset + mTextSize; 
		
		{
			String nm = mItemData.title;

			// calculate if the text width will fit within the board
			float[] tW = new float[nm.length()];
			textPaint.getTextWidths(nm, tW);
			int i = 0; 
			float sumWidth = 0.0f;
			// After the loop, i is the index of the first character that pushes the width past the
			// limit, or the title length if everything fits. With 10-pixel characters and a limit
			// of 82, the loop breaks at i = 8.
			for(; i < tW.length; i++) {
				sumWidth += tW[i];
				if(sumWidth > (cellWidth - 2.0f * mInDistance))
					break;
			}
			
			// The title keeps i - 1 characters plus "..", so the example above shows 7 characters
			// and "..". When i is 0 (the first character alone is too wide), the title stays
			// whole.
			if(i > 0 && i < tW.length) {
				nm = nm.substring(0, i - 1);
				nm = nm.concat("..");
			}
			
			// Two passes draw the title: a black stroked and shadowed outline first, then the fill
			// in clrText. The shadow is cleared before the second pass so it does not blur the
			// fill.
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setColor(Color.BLACK);
			textPaint.setShadowLayer(4.0f * onePix, 0.0f, 0.0f, Color.BLACK);
			canvas.drawText(nm, textX, textY, textPaint);
			
			textPaint.setShadowLayer(0, 0, 0, Color.BLACK);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(clrText);
			canvas.drawText(nm, textX, textY, textPaint);
		}
	}
	
	protected void drawFullCell(Canvas canvas, int w, int h) {
		
		// A view that has not been measured yet draws nothing.
		if (w == 0 || h == 0)
			return;
		
		float cellWidth = w - 2.0f * mOffset;
		float cellHeight = h - 2.0f * mOffset;

		float inOff = 3f * onePix;
		rcView.set(mOffset + inOff, mOffset + inOff, w - (mOffset + inOff), h - (mOffset + inOff));
			        
		if (mItemData == null)								// item is empty
		{
			cell.setSize(cellWidth, cellHeight, radCorner, mInDistance);
			cell.draw(canvas, new PointF(mOffset, mOffset), new PointF(w - mOffset, h - mOffset), extStroke, intStroke); 
		}
		else
		{
			createBackShader(w, h);
			// The disc radius is half the smaller side minus the inset; for a 100x100 view that is
			// 50 - 3 = 47.
			canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2 - inOff, panelPaint);
		}
		    
		if(mItemData != null) {
			drawIcon(canvas, cellHeight, cellWidth, w, h);
		}
		    
		if(mItemData == null) {
			float textX = (float)w / 2;
			// The two label lines are centred around the middle. With h = 100 and a text size of
			// 16, textY is 38, giving baselines at 46 and 66.
			float textY = (float)h / 2 - (float)mTextSize * 1.5f / 2.0f;
			Resources r = getResources();
			// two lines comes here
			canvas.drawText(r.getString(R.string.add_label1), textX, textY + mTextSize / 2, UITextPaint);
			canvas.drawText(r.getString(R.string.add_label2), textX, textY + (float)mTextSize * 2.5f / 2.0f + mTextSize / 2, UITextPaint);			
		}		
	}
	
	protected boolean drawAnimatedCell(Canvas canvas, int w, int h) {

		// Only a division animation in slot 1 is drawn. Without one, an animating cell draws
		// nothing.
		if (mAnimsList == null || mAnimsList[1] == null || (mAnimsList[1].animType & ANIM_MASK) != DIVISION)
			return true;
			
		// Steps 0..20 run the first phase with a fraction of step/20. Steps 21..24 become 1..4 of
		// the second phase; step 22, for example, gives a fraction of 2/4 = 0.5. Any later step is
		// rejected by drawDividingCell, so nothing is drawn.
		if(mAnimationStep <= INNER_DIVISION_STEPS_NUMBER)
		{
			drawDoubleCell(canvas, w, h, mAnimationStep, mAnimsList[1].animType);
		}
		else
		{
			drawDividingCell(canvas, w, h, mAnimationStep - INNER_DIVISION_STEPS_NUMBER, mAnimsList[1].animType);
		} 
		return true;
	}
	
	protected boolean drawDoubleCell(Canvas canvas, int w, int h, int step, int mask)	// canvas and its width and height of cell
	{
		// check if the conditions met
		if(canvas == null || w <= 0 || h <= 0 || step < 0 || step > INNER_DIVISION_STEPS_NUMBER)
			return false;
	
		float cellWidth = w - 2.0f * mOffset;
		float cellHeight = h - 2.0f * mOffset;
		
		cell.setSize(cellWidth, cellHeight, radCorner, mInDistance);
		
		int maxSteps = INNER_DIVISION_STEPS_NUMBER;
		// This passes the same edge distance as mOffset, truncated to an int, as the height
		// argument to the RoundGridItem draw calls.
		int height = padding + 1 + (int)onePix;
		
		cell.drawDoubleCell(canvas, new PointF(mOffset, mOffset), new PointF(w - mOffset, h - mOffset), extStroke, intStroke, (float)step / maxSteps, height, mask);
		
		return true;
	}
	
	protected boolean drawDividingCell(Canvas canvas, int w, int h, int step, int mask)	// canvas and its width and height of cell
	{
		// check if the conditions met
		if(canvas == null || w <= 0 || h <= 0 || step < 0 || step > OUTER_DIVISION_STEPS_NUMBER)
			return false;
	
		float cellWidth = w - 2.0f * mOffset;
		float cellHeight = h - 2.0f * mOffset;
		
		cell.setSize(cellWidth, cellHeight, radCorner, mInDistance);
		
		int maxSteps = OUTER_DIVISION_STEPS_NUMBER;
		int height = padding + 1 + (int)onePix;
		cell.drawDividingCell(canvas, new PointF(mOffset, mOffset), new PointF(w - mOffset, h - mOffset), extStroke, intStroke, (float)step / maxSteps, height, mask);
		
		return true;
	}
	
	/**
	 * This is an inner, non-static class, so creating one needs an enclosing DashItemView. Its
	 * animType selects the slot in addItemAnimation.
	 */
	public class ItemAnimation {
		int animType = HIDDEN;
		float animStartVal = 0.0f;
		float animEndVal = 0.0f;
		
		public ItemAnimation(int animType, float aStart, float aEnd) {
			this.animType= animType;
			this.animStartVal = aStart;
			this.animEndVal = aEnd;
		}
	}
	
	
	public void updatePreferences() {
	}
	
    /**
     * The haptic pulse fires on every touch-down; ItemView then does the tap and long-press
     * detection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if(ev.getAction() == MotionEvent.ACTION_DOWN)
    		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    	return super.onTouchEvent(ev);
    }
    
	public void setColor(int col) {
		
		// clrUI is a static field of ItemView, so this changes the UI colour for every ItemView,
		// not just this one.
		clrUI = Utils.reduceColorVal(col, 0.2f);
		
		// The unreduced colour is kept for initColors, which derives the border from it, while the
		// gradient and labels use the reduced clrUI.
		clrClearUi = col;
		
		Resources r = getResources();
		initColors(r);
		colorUpdated = true;
	}
	

}
