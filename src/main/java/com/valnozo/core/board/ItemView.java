package com.valnozo.core.board;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.valnozo.lib.UlysseConstants;

/**
 * Base view that turns raw touches into a tap callback or a long-click callback, chosen by a
 * delayed runnable.
 */
public abstract class ItemView extends View {

	protected Context mContext;

	protected int moveSlope = 1;
	/**
	 * Static and overwritten by every constructed view with the system long-press timeout.
	 */
	public static int LONG_PRESS_TIMEOUT = 0;

	private OnTouchActionListener mOnTouchActionListener;
	private View.OnLongClickListener mOnLongClickListener;

	/**
	 * Shared by all item views; changing it in one instance affects every other instance.
	 */
	public static int clrUI = UlysseConstants.DEF_UI_COLOR;
	boolean mLongClickHandled = false;

	
	private float touchX = 0.0f;
	private float touchY = 0.0f;

	public ItemView(Context context) {
		super(context);

		mContext = context;
		
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		
		// A movement beyond the scroll-bar size counts as a drag and cancels the pending long
		// click.
		moveSlope = configuration.getScaledScrollBarSize();
		LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
		
	}

	protected int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Default size if no limits are specified.
		int defaultSize = 72;
		// AT_MOST is treated like EXACTLY, so the view always fills the offered space.
		if (specMode == MeasureSpec.AT_MOST) {
			// Calculate the ideal size of your control
			// within this maximum size.
			// If your control fills the available space
			// return the outer bound.
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			// If your control can fit within these bounds return that value.
			result = specSize;
		} else {
			// if no bounds are specified return a default size (e.g. 72)
			result = defaultSize;
		}
		
		return result;
	}

	protected int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Default size if no limits are specified.
		int defaultSize = 72;
		// Same policy as the height: take the full bound, or 72 when unspecified.
		if (specMode == MeasureSpec.AT_MOST) {
			// Calculate the ideal size of your 
			// control within this maximum size.
			// If your control fills the available space
			// return the outer bound.
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			// If your control can fit within these bounds return that value.
			result = specSize;
		} else {
			// if no bounds are specified return a default size (e.g. 72)
			result = defaultSize;
		}
		
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredHeight = measureHeight(heightMeasureSpec);
		int measuredWidth = measureWidth(widthMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	public void setOnTouchActionListener(OnTouchActionListener l) {
		mOnTouchActionListener = l;
	}

	/**
	 * With no listener set, this reports the event as handled.
	 */
	public boolean dispatchOnTouchActionEvent() {
		if (mOnTouchActionListener != null)
			return mOnTouchActionListener.onTouchAction(this);
		return true; 
	}
	
	@Override
	public void setOnLongClickListener(View.OnLongClickListener l) {
		mOnLongClickListener = l;
	}

	protected void onLongClickDetected() {
		mLongClickHandled = true;
		if (mOnLongClickListener != null)
			mOnLongClickListener.onLongClick(this);
	}

	//======================================================================

	/**
	 * Handle a touch down or a move beyond the slope.
	 * 
	 * @param evt Touch event.
	 * @return True if this class handled the event, false if not.
	 */
	protected boolean onTouchDetected(MotionEvent evt) {
		return true;
	}

	private Handler mLongClickHandler = new Handler();

	private Runnable doLongClick = new Runnable() {
		public void run() {
			onActionUpOrLongClick(true);
		}
	};

	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {

		int action = evt.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			mLongClickHandled = false;
			if (onTouchDetected(evt)) {
				
				mLongClickHandler.removeCallbacks(doLongClick);
				// A long click fires if no up or move past the slope arrives within
				// LONG_PRESS_TIMEOUT.
				mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
				
				touchX = evt.getX();
				touchY = evt.getY();
				
				return true ;
			} else {
				return false;
			}
		case MotionEvent.ACTION_UP:

			// After a long click has fired, the matching up is swallowed so no tap is sent as
			// well.
			if (!mLongClickHandled) {
				
				mLongClickHandler.removeCallbacks(doLongClick);
				
				onActionUpOrLongClick(false);
			}
			break;
			
		case MotionEvent.ACTION_MOVE:

			// The distance is measured from the down point on each axis separately.
			if (Math.abs(touchX - evt.getX()) > moveSlope || Math.abs(touchY - evt.getY()) > moveSlope) {
				mLongClickHandler.removeCallbacks(doLongClick);
				return onTouchDetected(evt);
			}

			break;

		case MotionEvent.ACTION_CANCEL:
			mLongClickHandler.removeCallbacks(doLongClick);
			return false;

		default:
			// Other actions are not consumed.
			return false;
		}
		return true;
	}

	private synchronized void onActionUpOrLongClick(boolean longClick) {

		if (longClick) {
			onLongClickDetected();
		} else {
			dispatchOnTouchActionEvent();
		}
	}

	// float variant of layout(); the coordinates are truncated to int
	public void layout(float l, float t, float r, float b) {
		layout((int)l,(int)t,(int)r,(int)b);
	}
	
	public abstract boolean init(int width, int height);
	
	//======================================================================
	/**
	 * Interface for event on touch listener.
	 */
	public interface OnTouchActionListener {
		/**
		 * Callback event for action on touch up.
		 * 
		 * @param view View where touch up event happened.
		 * @return True if touch up is handled by callback listener.
		 */
		boolean onTouchAction(View view);
	}
	

}
