/*
 * Puts a tool view inside its own system overlay window and lets the user drag that window, then
 * saves where it ended up for the tool type and the orientation. Touches count only while the view
 * is VISIBLE. When isHidden is set they drive a drag; otherwise a press can report the tool as
 * selected. A press records the grip offset and posts showRunnable; a move past touchSlop cancels
 * it and moves the window; a release rebuilds the params, updates the window, saves the placement
 * and notifies the listener. Most changes rebuild the shared layoutParams through
 * getNormalLayoutParams, then set flags, position and size.
 */
package com.valnozo.core.overlay;

import com.valnozo.core.R;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.views.TouchButtonManager;

public class DraggableOverlayView extends ViewGroup 
{

	static private int screenWidth = 800;
	static private int screenHeight = 480;
	private static final boolean SDK_AT_LEAST_18 = Build.VERSION.SDK_INT >= 18;
	private static final boolean SDK_BELOW_18 = Build.VERSION.SDK_INT < 18;
	/**
	 * Both getNormalLayoutParams and getSetupLayoutParams replace this field as well as returning
	 * the new object. Callers that then set flags, x or y are therefore changing the same instance
	 * that updateWindowLayout pushes to the window.
	 */
	protected WindowManager.LayoutParams layoutParams;
	private int toolType = 0;
	private Context context = null;
	private int statusBarHeight = 0;
	private int topInset = 0;
	BaseOverlayView toolView = null;
	BaseOverlayView setupView = null;
	View contentView = null;

	protected int backgroundAlpha = 128;
	protected int backgroundColor = 0xff000000;
	private int minSize = 0;

	private float downX = 0, downY = 0;
	/**
	 * Finger position relative to the window's top-left corner at press time. It is subtracted
	 * from each move so the window keeps the same grip point. For example, a press at (300, 500)
	 * with the window at (250, 400) gives (50, 100).
	 */
	private float offsetX = 0, offsetY = 0;

	protected int touchSlop = 1;
	/**
	 * Current window origin in screen pixels. isPointInside tests raw touch points against these,
	 * so they must follow every x and y pushed to the window.
	 */
	private int windowX = 0, windowY = 0;
	private Handler handler = new Handler();

	/**
	 * Posted on a press for longPressTimeout milliseconds and removed by a move past touchSlop or
	 * by a release. So onShown runs only when the finger stays still for a long press.
	 */
	private Runnable showRunnable = new Runnable() {
		public void run() {
			runDelayed(true);
		}

	};
	protected int anchorMode = 0;
	private boolean isTouching = false;
	/**
	 * Set by showSetup and cleared on release or by restoreNormal. While it is set, a new press
	 * inside the window does not call showSetup again.
	 */
	private boolean isSetupLocked = false;
	private boolean isHidden = false;
	private String setupHint = "";
	private String moveHint = "";
	private String overlayId = null;
	private boolean isTouchEnabled = false;
	private int touchMode = 0;

	public static int longPressTimeout;

	public DraggableOverlayView(Context context) 
	{
		super(context);
		this.context = context;
		ViewConfiguration vc = ViewConfiguration.get(context);
		longPressTimeout = vc.getLongPressTimeout();

		setupHint = getResources().getString(R.string.app_overlay_setup);
		moveHint = getResources().getString(R.string.app_overlay_setup_move);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		statusBarHeight = getStatusBarHeight();
		topInset = statusBarHeight;
	}

	public void setToolType(int type)
	{
		toolType = type;
	}

	private int getStatusBarHeight() { 
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		} 
		return result;
	} 

	public void setToolView(BaseOverlayView v)
	{
		toolView = v;
		toolView.setRingColor(backgroundColor, backgroundAlpha);

		// These flags replace the ones from getNormalLayoutParams and drop FLAG_NOT_TOUCHABLE, so
		// the tool can receive touches.
		layoutParams = getNormalLayoutParams();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // Create non-focused
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				;
				layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // Set window type
				addView(v, layoutParams);
	}

	public void setSetupView(BaseOverlayView v)
	{
		setupView = v;
		setupView.setRingColor(backgroundColor, backgroundAlpha);

		layoutParams = getSetupLayoutParams();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				;

		// The setup view is added GONE, and onLayout lays out only toolView, so this group gives
		// the setup view no bounds.
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

		addView(v, layoutParams);
		v.setVisibility(View.GONE);
	}


	public void setColors(int backgroundColor, int lineColor)
	{
		// The second argument is stored as backgroundAlpha and passed as the second setRingColor
		// argument, the same pair that setToolView and setSetupView pass.
		backgroundAlpha = lineColor;
		this.backgroundColor = backgroundColor ;
		if (toolView!= null)
			toolView.setRingColor(backgroundColor, lineColor);
		if (setupView != null)
			setupView.setRingColor(backgroundColor, lineColor);
	}

	public void forceRedraw()
	{
		// Toggling GONE then VISIBLE around a zero offset forces a new layout and redraw. The view
		// ends VISIBLE whatever its earlier state, even after setHiddenState(true).
		setVisibility(View.GONE);
		offsetLeftAndRight(0);
		setVisibility(View.VISIBLE);
	}

	public void setMinSize(int minSize)
	{
		this.minSize = minSize;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (toolView != null)
			toolView.layout(l, t, r, b);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A zero size from the spec falls back to minSize, so with minSize 80 a 0x0 spec measures
		// 80x80. The tool view is then forced to exactly this size.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (width == 0)
			width = minSize;
		if (height == 0)
			height = minSize;
		setMeasuredDimension(width, height);
		if (toolView != null)
			toolView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	/**
	 * Hook that lets a subclass refuse a drag. Returning false stops the long-press runnable from
	 * being posted. A move past touchSlop then removes button 0 from TouchButtonManager instead of
	 * moving the window.
	 */
	protected boolean canStartDrag(MotionEvent event)
	{
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean result = false;
		if (getVisibility() != View.VISIBLE)
			return result;

		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (isPointInside(this, (int)event.getRawX(), (int)event.getRawY())) {
				isTouching = true;
				// While hidden, a press inside the window enters setup mode unless it is already
				// locked. While shown with touch enabled, a press inside only reports the tool to
				// the listener.
				if (isHidden) {
					if (!isSetupLocked) {
						toolView.setText(moveHint);
						showSetup();
					}
				} else if (isTouchEnabled){
					notifyToolClicked();
				}
			} else {
				isTouching = false;
			} 
			if (isHidden) {
				if (onTouchDown(event, isTouching)) { result = true; }
			} 
			break;
		case MotionEvent.ACTION_MOVE:
			if (isHidden) {
				if (onTouchMove(event, isTouching)) { result = true; }
			} 
			break;
		case MotionEvent.ACTION_UP:
			if (isHidden) {
				if (onTouchUp(event, isTouching)) { result = true; }
			} 
			break;
		// Outside events arrive through FLAG_WATCH_OUTSIDE_TOUCH. If the raw point still lies
		// within the window bounds, it is treated as the start of a drag: setup mode is entered
		// and the press is recorded, though the event is still returned as not consumed.
		case MotionEvent.ACTION_OUTSIDE:
			isTouching = false;
			if (isHidden) {
				if (action == MotionEvent.ACTION_OUTSIDE && isPointInside(this, (int)event.getRawX(), (int)event.getRawY())) {
					toolView.setText(moveHint);
					showSetup();
					isTouching = true;
					onTouchDown(event, isTouching);
				} 
			} 
			break;
		}
		return result;
	}

	private boolean onTouchDown(MotionEvent event, boolean isTouching)
	{
		boolean result = false;
		if (isTouching) {
			downX = event.getRawX();
			downY = event.getRawY();
			offsetX = downX - windowX;
			offsetY = downY - windowY;
			if (canStartDrag(event)) {
				handler.removeCallbacks(showRunnable);
				handler.postDelayed(showRunnable, longPressTimeout);
			}
			result = true;
		}
		return result;
	}

	private boolean onTouchMove(MotionEvent event, boolean isTouching)
	{
		boolean result = false;
		if (isTouching) {
			// With touchSlop 1, a move from x 300 to 301 stays a press, while a move to 302 starts
			// a drag.
			if (Math.abs(downX - event.getRawX()) > touchSlop ||
					Math.abs(downY - event.getRawY()) > touchSlop) {
				// Ok, move is out of touch slop, let's do post touch move
				handler.removeCallbacks(showRunnable);
				if (canStartDrag(event)) {
					int w = getWidth();
					int h = getHeight();

					// These flags leave out FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE, so the
					// window keeps receiving the move events during the drag.
					layoutParams = getNormalLayoutParams();
					layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							;
					layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // Set window type
					// The new origin is the finger position minus the grip offset. Continuing the
					// example, a move to (320, 530) with offset (50, 100) puts the window at (270,
					// 430). windowX and windowY follow, so later hit tests match the window.
					layoutParams.x = windowX = (int)(event.getRawX() - offsetX);
					layoutParams.y = windowY = (int)(event.getRawY() - offsetY);
					layoutParams.width = w;
					layoutParams.height = h;

					((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE))
					.updateViewLayout(this, layoutParams);

				} else {
					TouchButtonManager.getInstance().removeButton(0);
				}
				result = true;
			}
		}
		return result;
	}

	private void updateWindowLayout()
	{
		try{
			// From API 18 the window is updated in place; below that it is removed and added again
			// with the new params. Any exception leaves the window as it was and is not passed on.
			if (SDK_AT_LEAST_18) {
				WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				windowManager.updateViewLayout(this, layoutParams);
			} else {
				WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				windowManager.removeView(this);
				windowManager.addView(this, layoutParams);
			}
		}
		catch (SecurityException se) {

		}
		catch (WindowManager.BadTokenException be) {

		}
		catch (Exception e) {

		}
	}

	private boolean onTouchUp(MotionEvent event, boolean isTouching)
	{
		boolean result = false;
		// This clears the field, not the parameter, so the next gesture starts from a clean state.
		// The pending long-press runnable and TouchButtonManager button 0 are dropped before the
		// window is rebuilt.
		this.isTouching = false;
		handler.removeCallbacks(showRunnable);
		TouchButtonManager.getInstance().removeButton(0);
		runDelayed(false);
		canStartDrag(event);

		isSetupLocked = false;

		// restore normal flags
		layoutParams = getNormalLayoutParams();
		// Touchable, non-focusable params at the final windowX and windowY with the current size,
		// so the window stays where the drag ended.
		layoutParams.flags = 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // Create non-focused
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL // Create non-modal
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				;
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // Set window type

		layoutParams.x = windowX;
		layoutParams.y = windowY;
		layoutParams.width = getWidth();
		layoutParams.height = getHeight();

		updateWindowLayout();

		if (SDK_BELOW_18)
			toolView.setText(setupHint);

		// save determined location
		int size = Math.max(layoutParams.width, layoutParams.height);
		// toolType chooses the store: 0 speed, 1 compass, 2 trip, 3 altitude, 4 park, 5 weather.
		// Any other value saves nothing, but the listener is still notified. overlayId is used as
		// the app key, and the orientation is read from OverlayManager at save time.
		if (toolType == 0)
			OverlayPreferences.saveSpeedPlacement(context, overlayId, layoutParams.x, layoutParams.y, size, OverlayManager.isPortraitDisplay(context));
		if (toolType == 1)
			OverlayPreferences.saveCompassPlacement(context, overlayId, layoutParams.x, layoutParams.y, size, OverlayManager.isPortraitDisplay(context));
		if (toolType == 2)
			OverlayPreferences.saveTripPlacement(context, overlayId, layoutParams.x, layoutParams.y, size, OverlayManager.isPortraitDisplay(context));
		if (toolType == 3)
			OverlayPreferences.saveAltitudePlacement(context, overlayId, layoutParams.x, layoutParams.y, size, OverlayManager.isPortraitDisplay(context));
		if (toolType == 4)
			OverlayPreferences.saveParkPlacement(context, overlayId, layoutParams.x, layoutParams.y, size, OverlayManager.isPortraitDisplay(context));
		if (toolType == 5)
			OverlayPreferences.saveWeatherPlacement(context, overlayId, layoutParams.x, layoutParams.y, size, OverlayManager.isPortraitDisplay(context));
		notifyChanged(overlayId, toolType, layoutParams.x, layoutParams.y);
		result = true;
		return result;
	}

	private synchronized void runDelayed(boolean enable)
	{
		if (enable) {
			onShown();
		} 
	}

	protected void onShown()
	{		
	}

	/**
	 * Top-left gravity makes x and y offsets from the screen's top-left corner, which windowX,
	 * windowY and isPointInside rely on.
	 */
	public int getGravity()
	{
		return Gravity.LEFT|Gravity.TOP;
	}

	@SuppressWarnings("deprecation")
	public WindowManager.LayoutParams getSetupLayoutParams()
	{
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT
				);
		layoutParams.gravity = getGravity();
		return layoutParams;
	}

	@SuppressWarnings("deprecation")
	public WindowManager.LayoutParams getNormalLayoutParams()
	{
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT
				);
		layoutParams.gravity = getGravity();
		return layoutParams;
	}

	public void showSetup()
	{
		isSetupLocked = true;

		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // Set window type
		updateWindowLayout();
	}

	public void restoreNormal()
	{
		isSetupLocked = false;

		isSetupLocked = false;
		// restore normal flags
		layoutParams = getNormalLayoutParams();
		layoutParams.flags = 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // Create non-focused
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL // Create non-modal
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				;
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // Set window type

		layoutParams.x = windowX;
		layoutParams.y = windowY;
		layoutParams.width = getWidth();
		layoutParams.height = getHeight();
		updateWindowLayout();
	}

	/**
	 * Every bound is exclusive. With windowX 100 and width 60, x from 101 to 159 is inside, while
	 * 100 and 160 are not.
	 */
	protected boolean isPointInside(View v, int x, int y)
	{
		return x > windowX && x < windowX + v.getWidth() &&
				y > windowY && y < windowY + v.getHeight();
	}

	public void setHiddenState(boolean hide, String id)
	{
		// State changes when hide differs from isHidden, or when both ids are non-null and their
		// contents differ. A null id on either side with an unchanged hide is ignored. For
		// example, hidden with id "a", a call with (true, "b") stores "b" and sets GONE again.
		if (isHidden != hide || (id != null && overlayId != null && (id == null || overlayId == null || !overlayId.contentEquals(id)))) {
			isHidden = hide;
			overlayId = id;
			if (hide) {
				// Showing sets INVISIBLE rather than VISIBLE, so touches stay ignored until
				// something else makes the view visible.
				setVisibility(GONE);
			} else {
				setVisibility(INVISIBLE);
			}
		}
	}


	public void setTouchMode(int mode)
	{
		if (toolView != null)
			toolView.setTouchMode(mode);
		isTouchEnabled = (mode != 0); 
		touchMode = mode;
		if (!isHidden) {
			// restore normal flags
			layoutParams = getNormalLayoutParams();
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // Set window type
			// When touch is disabled, restoreNormal below replaces these params with its own
			// pass-through set and updates the window. The lines after it then apply position and
			// size to those params and update the window again.
			layoutParams.flags = getFlags(isHidden, isTouchEnabled);
			if (!isTouchEnabled) {
				restoreNormal();
			}
			layoutParams.x = windowX;
			layoutParams.y = windowY;
			layoutParams.width = getWidth();
			layoutParams.height = getHeight();
			updateWindowLayout();
			invalidate();
		}
	}
	
	
	public interface OverlayChangeListener
	{
		public void onOverlayChanged(String overlayId, int ringId, int x, int y);
		public void onToolSelected(int ringId);
	}
	
	private OverlayChangeListener changeListener = null;
	
	public void setOnOverlayChangedListener(OverlayChangeListener listener)
	{
		changeListener = listener;
	}
	
	private void notifyChanged(String id, int ringId, int x, int y)
	{
		if (changeListener != null) {
			changeListener.onOverlayChanged(id, ringId, x, y);
		}
	}
	
	private void notifyToolClicked()
	{
		if (changeListener != null) {
			changeListener.onToolSelected(toolType);
		}
	}


	/**
	 * Places the window at (x, y) as a size-by-size square and records the origin for hit tests.
	 * alpha is only stored here, not passed on to the ring views.
	 */
	public void setBounds(int x, int y, int size, int alpha)
	{
		backgroundAlpha = alpha;
		layoutParams = getNormalLayoutParams();
		layoutParams.flags = getFlags(isHidden, isTouchEnabled);
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // Set window type
		layoutParams.x = x;
		windowX = x;
		layoutParams.y = windowY = y;
		layoutParams.width = size;
		layoutParams.height = size;
		updateWindowLayout();
	}
	
	
	// the hidden state is always taken from the view itself
	protected int getFlags(boolean isHidden, boolean isTouchEnabled)
	{
		// Hidden windows watch outside touches so a drag can start from them. Shown windows are
		// touchable only while touch is enabled.
		int flags = this.isHidden ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				: (isTouchEnabled ?
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // Create non-focused
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						: WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // Create non-focused
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				);
		return flags;
	}
}
