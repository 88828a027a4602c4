/*
 * A base view that sizes itself to the given spec, or to 72 px when the spec is unspecified. It
 * turns raw touches into two callbacks. ACTION_DOWN posts longPressRunnable after the system
 * long-press timeout. If that delay passes, the long-click listener fires. A release before then
 * calls the TouchActionListener instead, even after a move. CANCEL and moves past scrollSlop
 * remove the posted runnable.
 */
package com.valnozo.core.arrow;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.valnozo.util.ToolColors;

public abstract class TouchView extends View {

	public static int defaultColor = ToolColors.mColorOnyx; 
	public static int longPressTimeout;

	public interface TouchActionListener {
		public boolean onTouchAction(View view);
	}

	protected Context appContext;
	/**
	 * Movement threshold in pixels, taken from the scaled scroll-bar size.
	 */
	protected int scrollSlop = 1;
	/**
	 * Set by fireLongPress and cleared on each press, so a release after a long press does not
	 * also send a tap action.
	 */
	boolean longPressFired = false;
	private float downX = 0;
	private float downY = 0;
	private Handler handler = new Handler();
	private TouchActionListener listener;
	private OnLongClickListener longClickListener;

	public TouchView(Context context) {
		super(context);
		appContext = context;
		scrollSlop = ViewConfiguration.get(appContext).getScaledScrollBarSize();
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
	}

	/**
	 * AT_MOST and EXACTLY both take the spec size; UNSPECIFIED gives 72.
	 */
	protected int measureHeight(int measureSpec) {
		int result = 72;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}

		return result;
	}

	protected int measureWidth(int measureSpec) {
		int result = 72;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}

		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int bw = measureWidth(widthMeasureSpec);
		int bh = measureHeight(heightMeasureSpec);

		setMeasuredDimension(bw, bh);
	}

	public void setOnTouchActionListener(TouchActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true when no listener is set.
	 */
	public boolean dispatchTouchAction() {
		if (listener != null)
			return listener.onTouchAction(this);
		else
			return true;
	}

	/**
	 * Keeps the listener in this class only, without handing it to View; only fireLongPress
	 * invokes it.
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {
		longClickListener = listener;
	}

	protected void fireLongPress() {
		longPressFired = true;
		if (longClickListener != null)
			longClickListener.onLongClick(this);
	}

	/**
	 * A hook: returning false makes ACTION_DOWN return false, so the gesture is not claimed. After
	 * a move past slop, its value becomes the return value.
	 */
	protected boolean shouldStartLongPress(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!longPressFired) {
				handler.removeCallbacks(longPressRunnable);
				handleLongPress(false);
			}
			return true;

		case MotionEvent.ACTION_DOWN:
			longPressFired = false;
			if (shouldStartLongPress(e)) {
				handler.removeCallbacks(longPressRunnable);
				handler.postDelayed(longPressRunnable, longPressTimeout);
				downX = e.getX();
				downY = e.getY();
				return true;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPressRunnable);
			return true;

		case MotionEvent.ACTION_MOVE:
			// With slop 10 and a press at (50,50), a move to (58,62) cancels the long press
			// because dy is 12.
			if (Math.abs(downX - e.getX()) > scrollSlop || Math.abs(downY - e.getY()) > scrollSlop) {
				handler.removeCallbacks(longPressRunnable);
				return shouldStartLongPress(e);
			}
			return true;
		}
		return false;
	}

	/**
	 * true comes from the posted runnable and fires the long click; false comes from ACTION_UP and
	 * sends the tap action.
	 */
	private synchronized void handleLongPress(boolean async) {
		if (async) {
			fireLongPress();
		} else {
			dispatchTouchAction();
		}
	}

	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			handleLongPress(true);
		}
	};

	/**
	 * Truncates the float edges to ints for layout.
	 */
	public void setBounds(float left, float top, float right, float bottom) {
		layout((int) left, (int) top, (int) right, (int) bottom);
	}

}
