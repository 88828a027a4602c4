/*
 * Draws an editing surface for laying out indicators: a background bitmap or flat fill, then a
 * grid, then a list of shape indicators on top. Touch input drives it. A press records the
 * indicator under the finger, and moves drag the pressed indicator together with every selected
 * one, reporting each move to BoardListeners. A tap without a drag toggles selection. The drag
 * offset also shifts the background and grid until release. Colors, pixel scale and iconSize are
 * static and shared by all instances; onMeasure updates iconSize and the portrait flag passed to
 * listeners.
 */
package com.valnozo.core.editor;

import com.valnozo.core.R;
import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.lib.ColorUtils;
import com.valnozo.toolcore.events2.ListenerList;
import com.valnozo.toolcore.config.ParkingLot;
import com.valnozo.toolcore.utils.StreamUtils;

import java.util.ArrayList;

public class ScreenEditBoard extends View implements AnimatorListener {
	
	/**
	 * onIndicatorMoved receives the moved indicator and the portrait flag from the last measure.
	 */
	public static interface BoardListener {
		public void onIndicatorMoved(Indicator ind, boolean isVertical);
		public void onBoardReset();
	}

	/**
	 * Upper text-size bound for labels, set in onMeasure to 2% of the rounded diagonal: 1080x1920
	 * gives a diagonal of 2203 and a size of 44.
	 */
	protected static int iconSize = 48;

	static int emptyBackgroundColor = Color.parseColor("#50607D8B");
	static int gridColor 	  = Color.parseColor("#FF607D8B");
	static int gridAlpha 	  = 128;
	static int unselectedColor = Color.BLACK;
	/**
	 * Replaced in initView by the ParkingLot accent color; because the field is static, the last
	 * board built sets it for all boards.
	 */
	static int selectedColor   = Color.parseColor("#FF607D8B");
	/**
	 * Density-scaled width of one pixel, loaded from a dimension in initView.
	 */
	static float onePixel = 1.0f;

	
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected int textColor = Color.BLACK;

	private ArrayList<ShapeIndicator> items = new ArrayList<ShapeIndicator>();
	
	private ParamDialog paramDialog = null;
	
	private Bitmap backgroundBitmap = null;
	
	private boolean portrait = false;

	// grid parameters
	float gridOffsetX = 0, gridOffsetY = 0, gridStepX = 50, gridStepY = 50;

	/**
	 * downX/downY hold the press point, and dragDx/dragDy the total offset from it, used to shift
	 * the background and grid. lastX/lastY hold the previous move point, used for incremental
	 * indicator moves.
	 */
	private float downX = 0, downY = 0, dragDx = 0, dragDy = 0, lastX = 0, lastY = 0;
    protected int touchSlop = 1;
    private boolean dragging = false;
    /**
     * Both hold indicator ids, not list positions, and -1 means none. selectedIndex is the
     * indicator pressed in this gesture; lastClickedIndex is the last one tapped.
     */
    private int selectedIndex = -1, lastClickedIndex = -1;

	private ListenerList<BoardListener> listeners = new ListenerList<BoardListener>();
	
	private final Context context;
	
	/**
	 * Shape 0 draws a circle, 2 a rounded rectangle, and any other value a plain rectangle; x and
	 * y are the center.
	 */
	public static class ShapeIndicator extends Indicator {
		
		public int shape;

		private RectF bounds = new RectF();
		
		protected float strokeWidth = 6;
		
		public boolean selected = false;
		
		public ShapeIndicator(int id, String name, int x, int y, int w, int h, int type) {
			super(id, name, x, y, w, h, type);
			// Integer division: a 45x30 indicator gets radius 15.
			radius = Math.min(w, h)/2;
			shape = type;
		}
		
		public ShapeIndicator(int id, String name, int x, int y, int w, int h, int rx, int ry) {
			super(id, name, x, y, w, h, rx, ry);
			// This constructor sets shape 2 and makes the radius the full smaller side.
			radius = Math.min(w, h);
			shape = 2;
		}
		
		/**
		 * Copies geometry, label and alpha, and takes shape from the other's type; id and selected
		 * are kept. The radius becomes half the smaller side.
		 */
		@Override
		public void copyFrom(Indicator other) {
			x = other.x;
			y = other.y;
			width = other.width;
			height = other.height;
			rx = other.rx;
			ry = other.ry;
			shape = other.type;
			label = other.label;
			alpha = other.alpha;
			radius = Math.min(width,height)/2.0f;
		}
		
		public void drawOn (Canvas canvas, Paint shapePaint, Paint textPaint, float dx, float dy) {
			// The paint's alpha is saved and restored so the indicator's own alpha does not carry
			// into later draws; color and style are left as set here.
			int oldAlpha = shapePaint.getAlpha();
			if (selected) {
				shapePaint.setColor(selectedColor);
			} else {
				shapePaint.setColor(unselectedColor);
			}
			shapePaint.setAlpha(alpha);
			shapePaint.setStyle(Style.FILL);
			float cx = x;
			float cy = y;
			if (shape == 0) {
				canvas.drawCircle(cx, cy, radius, shapePaint);
				
				// draw border
				shapePaint.setStyle(Style.STROKE);
				shapePaint.setStrokeWidth(onePixel * 1.0f);
				// The white ring sits inside the filled disk: radius 24, strokeWidth 6 and
				// onePixel 2 give 24 - 6*2/2 = 18.
				float rad = radius - strokeWidth * onePixel / 2.0f;
				shapePaint.setColor(Color.WHITE);
				canvas.drawCircle(cx, cy, rad, shapePaint);
			} else if (shape != 2) {
				canvas.drawRect(cx-width/2, cy-height/2, cx+width/2, cy+height/2, shapePaint);
			} else {
				bounds.set(cx-width/2, cy-height/2, cx+width/2, cy+height/2);
				canvas.drawRoundRect(bounds, rx, ry, shapePaint);
			}
			shapePaint.setAlpha(oldAlpha);
			
			if (label != null) {
				// Label size comes from StreamUtils.fitTextSize using iconSize and the indicator
				// width. The baseline is lowered by 0.3 of that size so the text sits near the
				// center.
				float textSize = StreamUtils.fitTextSize (label, iconSize, (int)width, textPaint);
				textPaint.setTextSize(textSize);
				textPaint.setColor(Color.WHITE);
				canvas.drawText(label, cx, cy+textSize*0.3f, textPaint);
			}
		}
	}
	
	public ScreenEditBoard(Context context) {
		super(context);
		
		this.context = context;
		
		initView (context);
	}

	private void drawBackground(Canvas canvas) {
		// The source rect is the canvas size, so the bitmap is sampled from its top-left, and the
		// destination moves with the drag offset. The plain fill is not offset.
		Rect src = new Rect(0,0,canvas.getWidth(), canvas.getHeight());
		Rect dest = new Rect(src);
		dest.offset((int)dragDx, (int)dragDy);
		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, src, dest, bitmapPaint);
		} else {
			fillPaint.setColor(emptyBackgroundColor);
			fillPaint.setStyle(Style.FILL);
			canvas.drawRect(src, fillPaint);
		}
	}
	
	private void drawIndicators(Canvas canvas) {
		for (ShapeIndicator a : items) {
			a.drawOn(canvas, indicatorPaint, textPaint, dragDx, dragDy);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		drawGrid(canvas);
		// draw indicators above grid
		drawIndicators(canvas);
	}
	
	/**
	 * xi, yi - global from Top
	 */
	private int indicatorAt(float xi, float yi) {
		// Returns the id of the first indicator in list order whose contains() accepts the point,
		// or -1.
		for (ShapeIndicator ii : items) {
			if (ii.contains(xi, yi)) {
				return ii.id;
			}
		}
		return -1;
	}
	
	/**
	 * The portrait parameter shadows the field; callers pass the field's current value.
	 */
	private void fireIndicatorChanged(final Indicator ind, final boolean portrait) {
		listeners.forEach(new ListenerList.Visitor<BoardListener>() {
			@Override
			public void accept(BoardListener listener) {
				listener.onIndicatorMoved(ind, portrait);
			}
		});
	}
	
	private void initView(Context context) {
		// Uses this.context, which the constructor assigns before calling initView.
		selectedColor = ParkingLot.getInstance(this.context).getAccentColor();
		textPaint.setColor(textColor);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize( 48.0f );

		fillPaint.setColor(Color.parseColor("#FF607D8B"));
		fillPaint.setStyle(Style.FILL);

		setDrawingCacheEnabled(false);

		onePixel = context.getResources().getDimension(R.dimen.one_pixel_real);
		// Also hands the pixel size to ColorUtils.
		ColorUtils.setOnePixel(onePixel);
	}

	/**
	 * Resets drag state for a new gesture and remembers which indicator, if any, was pressed.
	 */
	private boolean onTouchDown(MotionEvent event) {
		downX = event.getX();
		downY = event.getY();
		dragDx = 0;
		dragDy = 0;
		dragging = false;
		selectedIndex = indicatorAt(downX, downY);
		
		return true;
	}

	private boolean onTouchMove(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float adx = Math.abs(x - downX);
		float ady = Math.abs(y - downY);
		// Movement past touchSlop on either axis starts a drag. On the first drag event
		// lastX/lastY take the current point, so indicators skip the slop distance. A press at 100
		// then a move to 103 moves them 0, and a move to 110 moves them 7, while dragDx becomes 3
		// and then 10.
		if (adx > touchSlop || ady > touchSlop) {
			if (!dragging) {
				lastX = x;
				lastY = y;
			}
			dragging = true;
			dragDx = x - downX;
			dragDy = y - downY;
			// если в точке старта было нажатие на индикаторе
			if (selectedIndex != -1) {
				// находим нажатый индикатор и перемещаем его по delta
	        	for (Indicator a : items) {
	        		if (a.id == selectedIndex) {
	        			a.moveBy(x - lastX, y - lastY);
	    				fireIndicatorChanged(a, portrait);
	        			break;
	        		}
	        	}
			}
			
			// Selected indicators follow the finger even when the press was on empty space; the
			// pressed one is skipped so it is not moved twice.
			for (ShapeIndicator a : items) {
				if (a.selected && (a.id != selectedIndex)) {
        			a.moveBy(x - lastX, y - lastY);
    				fireIndicatorChanged(a, portrait);
				}
			}
			lastX = x;
			lastY = y;
		}
		// Redraws on every move, even within the slop.
		invalidate();
		return true;
	}

	/**
	 * Tap toggling works like this. A first tap on an indicator records it and selects it. A
	 * second tap on the same one deselects it and clears lastClickedIndex, and the final call with
	 * -1 then clears the first still-selected indicator in the list. Tapping another indicator
	 * selects it without deselecting earlier ones. A gesture that dragged leaves selection
	 * unchanged.
	 */
	private boolean onTouchUp(MotionEvent event) {
		int index = indicatorAt(event.getX(), event.getY());
		if (selectedIndex != -1) {
			if (selectedIndex == index) {
				if (lastClickedIndex == index && !dragging) {
					setIndicatorSelected(lastClickedIndex, false);
					lastClickedIndex = -1;
					
				} else if (!dragging) {
					lastClickedIndex = index;
				}
			}
			selectedIndex = -1;
		}
		// Dropping the offset snaps the background and grid back, while moved indicators keep
		// their new positions.
		dragDx = dragDy = 0;
		invalidate();
		
		if (!dragging) {
			setIndicatorSelected(lastClickedIndex, lastClickedIndex >= 0 ? true : false);
		}

		dragging = false;
		return true;
	}
	
	/**
	 * With a == -1, only the first selected indicator in list order is cleared and b is ignored;
	 * otherwise the indicator with id a gets b.
	 */
	private void setIndicatorSelected(int a, boolean b) {
		for (ShapeIndicator item : items) {
			if (a == -1) {
				if (item.selected) {
					item.selected = false;
					break;
				}
			} else 	if (item.id == a) {
				item.selected = b;
				break;
			}
		}
		invalidate();
	}
	
	/**
	 * r1 and r2 serve as corner radii only for type 2; other types ignore them. The list is locked
	 * here, in clearIndicators and in getList.
	 */
	public void addIndicator(int id, String a, int x, int y, int w, int h, int r1, int r2, int type) {
		ShapeIndicator shape = type != 2 ? new ShapeIndicator (id, a, x, y, w, h, type) :
			new ShapeIndicator (id, a, x, y, w, h, r1, r2);
		synchronized (items) {
		items.add (shape);
		}
	}
	
	public void addListener (BoardListener l) {
		listeners.add (l);
	}
	
	public void clearIndicators() {
		synchronized (items) {
		items.clear();
		}
	}
	
	protected void drawGrid(Canvas canvas) {
		// Alpha is set after color because setColor also replaces the paint's alpha.
		gridPaint.setColor( gridColor );
		gridPaint.setAlpha( gridAlpha );
		
        float startX, startY;
		
		int w = canvas.getWidth(), h = canvas.getHeight();
		
        // Lines start at the offset plus drag and step down. When dragged, a second loop fills
        // upward from one step above. With offset 0, step 50 and dragDy 120, the first loop draws
        // at 120, 170 and onward, and the second at 70 and 20.
        for (startY = gridOffsetY + dragDy; startY < h; startY += gridStepY) {
        	canvas.drawLine(0, startY, w, startY, gridPaint);
        }
        
        if (dragDy != 0) {
        	// рисуем в зеркальном отражении  
            for (startY = gridOffsetY + dragDy - gridStepY; startY > 0; startY -= gridStepY) {
            	canvas.drawLine(0, startY, w, startY, gridPaint);
            }
        }
        
        for (startX = gridOffsetX + dragDx; startX < w; startX += gridStepX) {
        	canvas.drawLine(startX, 0, startX, h, gridPaint);
        }
        
        if (dragDx != 0) {
        	for (startX = gridOffsetX + dragDx - gridStepX; startX > 0; startX -= gridStepX) {
            	canvas.drawLine(startX, 0, startX, h, gridPaint);
            }
        }
	}

	/**
	 * Starts fully transparent and visible, then animates to opaque.
	 */
	public void fadeIn() {
		setAlpha(0);
		setVisibility(View.VISIBLE);
		animate().alpha(1.0f);
	}
	
	/**
	 * Snapshot array taken under the list lock; its elements are the live indicators.
	 */
	public ShapeIndicator[] getList() {
		synchronized (items) {
		return items.toArray(new ShapeIndicator[items.size()]);
		}
	}
	
	/**
	 * Created on first request and reused after that.
	 */
	public ParamDialog getParamDialog() {
		if (paramDialog == null) {
			paramDialog = new ParamDialog(context);
		}
		
		return paramDialog;
	}
	
	public void fadeOut() {
		// The board is the animator listener so that onAnimationEnd can hide it.
		animate().alpha(0.0f).setListener(this);
	}
	
	public boolean isPortrait() {
		return portrait;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// The listener stays set on the view's animator after fadeOut, so an animation ending at
		// full opacity also reports here; the alpha test keeps the view shown in that case.
		if (getAlpha() < 0.01) {
			setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		float mw = getMeasuredWidth();
		float mh = getMeasuredHeight();
		
		float diag = (float)Math.round(Math.sqrt(mw*mw + mh*mh));
		iconSize = (int) (0.02f*diag);
		
		float minDimension = Math.min(mw, mh);
		
		// A square view counts as landscape.
		portrait = mh > mw;
	}
	
    @Override
	public boolean onTouchEvent(MotionEvent event) {
        // Invisible or gone boards let touches pass through.
        if (getVisibility() != View.VISIBLE) return false;

		final int action = event.getAction();
		boolean processed = false;
		switch (action) {
	    case MotionEvent.ACTION_DOWN:
    		processed = onTouchDown (event);
	        break;
	
	    case MotionEvent.ACTION_MOVE:
	    	processed = onTouchMove(event);
	        break;
	
	    case MotionEvent.ACTION_UP:
	    	processed = onTouchUp (event);
	    	break;
	    }
	
	
	    // Actions other than down, move and up, including cancel and pointer events, go to the
	    // default handling.
	    if (!processed) return super.onTouchEvent(event);
	    else return true;
    }
	
	/**
	 * Takes effect at the next redraw; nothing invalidates here.
	 */
	public void setAlphaToAll(int alpha) {
		for (ShapeIndicator indicator : items) {
			indicator.alpha = alpha;
		}
	}
	
	public void setBackgroundBitmap (Bitmap newBitmap) {
		backgroundBitmap = newBitmap;
	}

	
	/**
	 * Copies the other's fields into the indicator with the same id; with no match, nothing
	 * changes.
	 */
	public void setIndicator (Indicator other) {
		int s = items.size();
		for (int i = 0; i < s; i++) {
			if (items.get(i).id == other.id) {
				items.get(i).copyFrom(other);
				break;
			}
		}
	}
	
	public void setIndicatorSize(int w, int h) {
		for (ShapeIndicator indicator : items) {
			indicator.width = w;
			indicator.height = h;
			// Integer half of the smaller side for every shape, including rounded rectangles.
			indicator.radius = Math.min(w, h)/2;
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		// Only this view going GONE, not an ancestor, forces a 10x10 measured size.
		if (changedView == this && visibility == GONE) {
			setMeasuredDimension(10, 10);
		}
	}
}
