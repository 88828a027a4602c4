/*
 * Lets the user drag an overlay for one package to a new screen position and saves it. On the
 * first measure pass the group creates a HexMenu and a touch button view, and both are measured
 * and laid out to fill it. beginSetupSession stores the package and size. The touch handlers then
 * share touchX/touchY, the touchDX/touchDY grab offset and insideGlobal: down records the offset,
 * each move past moveSlope updates posX/posY, and up writes the final position through
 * OverlayUtils.setAppOverlayParams before notifying the listener.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valnozo.core.views.TouchButton;
import com.valnozo.core.widget.HexMenu;

public class OverlaySetupView extends ViewGroup implements HexMenu.OnActionListener {

	public interface IOnOverlayChanged {
		/**
		 * Called from processOnOverlayChanged after each release, once the position has been
		 * committed to preferences; alpha is always 255 and radius is the larger of the session
		 * width and height.
		 */
		void OnOverlayChanged(String pkgName, int x, int y, int radius, int alpha);
	}
	
	public static int LONG_PRESS_TIMEOUT;

    private static final int ID_HEX_MENU		= 100;
    private static final int ID_TOUCH_BUTTON	= 101;
    
    private Context mContext = null;

    // Views
    private HexMenu mHexMenu = null;
    private View mTouchButtonView = null;
    /**
     * Cached from the incoming specs in onMeasure and reused by onLayout to give both children the
     * whole area.
     */
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    
	public boolean hexMenuVisible = false;
	
    View mSetupView = null;
    View mGuardView = null;
    
    private float touchX = 0;
    private float touchY = 0;
    /**
     * Offset of the finger from this view's top-left on screen, taken at down, so posX/posY track
     * the view origin rather than the finger; e.g. a view at (100, 200) and a down at (130, 250)
     * give (30, 50), so a finger at (180, 300) yields (150, 250).
     */
    private float touchDX = 0;
    private float touchDY = 0;

	private int posX = 0;             // XPosition of the widget
	private int posY = 0;             // YPosition of the widget

	private int	ovrlWidth = 140;
	private int	ovrlHeight = 140;
	private int	ovrlRadius = 0;

    /**
     * Pixels a move must exceed on either axis, measured from the down point, before it counts as
     * a drag.
     */
    protected int moveSlope = 1;
    private int hexCellRadius = 0;
    
  	private String pkgSetup = null;
   	
    private boolean insideGlobal = false;
	public OverlaySetupView(Context context) {
		super(context);
		
        mContext = context;
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	// Re-initialises the hex menu with the current cell radius while keeping its existing
    	// origin, so a new session's size takes effect on the next layout.
    	if (mHexMenu != null)
    		mHexMenu.init(hexCellRadius, mHexMenu.getOriginX(), mHexMenu.getOriginY());
    	if (mHexMenu != null) {
    		mHexMenu.layout(0, 0, measuredWidth, measuredHeight);
    	}
    	if (mTouchButtonView != null) {
    		mTouchButtonView.layout(0, 0, measuredWidth, measuredHeight);
    	}
    }    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        // Children are built here, on the first measure, so they exist before onLayout runs; later
        // passes reuse them.
        if (mHexMenu == null)
        	createHexMenu(measuredWidth, measuredHeight);
        
        if (mTouchButtonView == null)
        	createTouchButton(measuredWidth, measuredHeight);
        
        mHexMenu.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), 
        				 MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        mTouchButtonView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), 
				 				 MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));        
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    private void createHexMenu(int w, int h) {
    	mHexMenu = new HexMenu(mContext);
       	if (mHexMenu != null) {
       		mHexMenu.setId(ID_HEX_MENU);
    		addView(mHexMenu, new ViewGroup.LayoutParams(
    				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
       		mHexMenu.setVisibility(View.INVISIBLE);
       		
       		mHexMenu.onUpdatePreferences();      		
    		mHexMenu.setOnActionListener(this);
    	}
    	System.gc();
    }
    
    private void createTouchButton(int w, int h) {
    	mTouchButtonView = TouchButton.get().createView(mContext.getApplicationContext());
   	if (mTouchButtonView != null) {
       		mTouchButtonView.setId(ID_TOUCH_BUTTON);
    		addView(mTouchButtonView, new ViewGroup.LayoutParams(
    				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    		TouchButton.get().onUpdatePreferences();
       	}
       	System.gc();
    }
    
    
	public void hideHexMenu(){
		hexMenuVisible = false;
    	if (mHexMenu != null) {
    		mHexMenu.hide();
    	}
	}
	
	/**
	 * Unlike hideHexMenu this does not check for null, so the menu must already exist from a
	 * measure pass.
	 */
	private void showHexMenu() {
			mHexMenu.setVisibility(View.VISIBLE);
    		mHexMenu.show();
			hexMenuVisible = true;
	}
	
	public void setSetup(View v) {
		mSetupView = v;
        addView(v, new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        v.setVisibility(View.INVISIBLE);
	}

    /**
     * Hook for subclasses; returning false on a move destroys the touch button instead of moving,
     * and on up its result is ignored.
     */
    protected boolean onTouchDetected(MotionEvent event) {
    	return true;
    }

   /**
    * The larger of width and height becomes both the overlay radius and the hex cell radius, e.g.
    * 140 by 100 gives 140.
    */
   public void beginSetupSession(String pkgName, int x, int y, int width, int height, int alpha) {
    	pkgSetup = pkgName;
    	posX = x;
	    posY = y;
	    ovrlWidth = width;
	    ovrlHeight = height;
	    hexCellRadius = ovrlRadius = Math.max(ovrlWidth, ovrlHeight);
	    exitPos(posX, posY, ovrlRadius);
    }
    
    private void exitPos(int x, int y, int sz) {
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

   		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A down event on this view starts a gesture, so insideGlobal is set here and the
			// drag start is recorded.
			insideGlobal = true;
			if (onTouchEvent_Down(event, insideGlobal))
				return true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (onTouchEvent_Move(event, insideGlobal))
				return true;
			break;
		case MotionEvent.ACTION_UP:
			if (onTouchEvent_Up(event, insideGlobal))
				return true;
			break;
        }
		return false;
    }

    
    /**
     * Only reached from ACTION_DOWN after insideGlobal is set, so the branch is taken; returning
     * true claims the gesture so later moves and the up come to this view.
     */
    private boolean onTouchEvent_Down(MotionEvent event, boolean inside) {
		boolean res = false;
		if (inside) {
			touchX = event.getRawX();
			touchY = event.getRawY();
			int[] location = new int[2];
			getLocationOnScreen(location);
			touchDX = touchX - location[0];
			touchDY = touchY - location[1];
			res = true;
		}
    	return res;
    }
    
    private boolean onTouchEvent_Move(MotionEvent event, boolean inside) {
		boolean res = false;
        // touchX/touchY are not updated while moving, so the threshold is measured from the down
        // point; with moveSlope 1 and a down at x 50, a move to 51 is ignored and 52 counts, and a
        // smaller move returns false and is not consumed.
        if ((Math.abs(touchX - event.getRawX()) > moveSlope)
				  || (Math.abs(touchY - event.getRawY()) > moveSlope)) {
        
			if (onTouchDetected(event)) {
				int width = getWidth();
				int height = getHeight();
				
				posX = (int)(event.getRawX() - touchDX);
				posY = (int)(event.getRawY() - touchDY);
			} else {
				TouchButton.get().destroyTouchButton(0);
			}
			res = true;
        }
		return res;
    }
    
    /**
     * Up is handled whether or not the gesture started here: it clears insideGlobal, destroys the
     * touch button and recomputes the final position from the raw coordinates and the grab offset.
     */
    private boolean onTouchEvent_Up(MotionEvent event, boolean inside) {
		insideGlobal = false;
		touchX = event.getX();
		touchY = event.getY();
		TouchButton.get().destroyTouchButton(0);
		onTouchDetected(event);
		posX = (int)(event.getRawX() - touchDX);
		posY = (int)(event.getRawY() - touchDY);
		int radius = Math.max(ovrlWidth, ovrlHeight);
		
		// Preferences are committed before the listener runs, so a listener reading them sees the
		// new position.
		OverlayUtils.setAppOverlayParams(mContext, pkgSetup, posX, posY, radius, 255);
		processOnOverlayChanged(pkgSetup, posX, posY, radius, 255);

    	return true;
    }

    private IOnOverlayChanged onOverlayChangedListener = null;
    
    public void setOnOverlayChangedListener (IOnOverlayChanged listener) {
    	onOverlayChangedListener = listener;
    }

    private void processOnOverlayChanged(String pkgName, int x, int y, int radius, int alpha) {
    	if (onOverlayChangedListener != null)
    		onOverlayChangedListener.OnOverlayChanged(pkgName, x, y, radius, alpha);
    }
	
    @Override
    public boolean onAction(HexMenu view, int direction, int id, int cell){
		return false;
	}
}
