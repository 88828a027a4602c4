/*
 * Turns raw sensor angles into one of four Surface rotations and tells registered listeners when
 * that rotation changes. The first reading decides a static screenOffset of 0 or -90, and
 * adjustAngle applies it to every later reading. rotationMode picks the algorithm: 0 re-reads the
 * display's rotation, 1 flips between ROTATION_0 and ROTATION_180, 2 between ROTATION_90 and
 * ROTATION_270, and 3 stops tracking so getOrientation can report lockedOrientation. Results leave
 * the class as codes 0 to 3 from toOrientationCode.
 */
package com.valnozo.core.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

@SuppressWarnings("deprecation")
@SuppressLint("InlinedApi")
public class OrientationProcessor extends OrientationEventListener {
	
	private static String tag = "OrientationProcessor";
	
	// offset of the screen orientation from logical device orientation sensor reading
	static int screenOffset = 0;
	
	// previous calculated orientationAngle
	protected int lastAngle = -1;
	
	// time of actual orientation performed
	protected long[] lastChangeTimes = {0,0,0,0,0,0};
	
	// angles for activating an orientation
	protected int[] quadrantAngles = { 60, 150, 240, 330 };
	
	// reverse quadrant angles 
	protected int[] reverseQuadrantAngles = { 300, 210, 120,  30 };
		
	// Portrait orientation boundaries angles
	protected int[] portraitRangeAngles = { 120, 300 };
	// Landscape orientation boundaries angles
	protected int[] landscapeRangeAngles = { 240, 150 };
	// Reverse Portrait orientation boundaries angles
	protected int[] reverseRangeAngles = { 210,  30 };
	// Mirror Portrait orientation boundaries angles
	protected int[] mirrorRangeAngles = { 330, 150 };

	// currently used orientation
	protected int currentOrientation = -1;
	
	// if this orientation is not -1 use it as locked orientation 
	protected int lockedOrientation = -1;
	
	// rotation mode - different algorithm of orientation changes
	private int rotationMode = 0;
	
	boolean initialized = false;
	
	protected boolean active = false;
	
	/** Last time data was received (in milliseconds). */
	protected long lastEventTime = 0;
		
	/** Listeners registered to this processor. */
	protected ListenerList<OrientationListener> listeners = new ListenerList<OrientationListener>();
	
	protected Context context;
	
	/**
	 * currentOrientation starts from the display's present rotation via getNaturalOrientation,
	 * which reads screenOffset before any sensor reading of this instance can set it.
	 */
	public OrientationProcessor(Context context) {
		super(context);
		this.context = context;
		currentOrientation = toSurfaceIndex(getNaturalOrientation(this.context));
    }
	
	/**
	 * Shifts the sensor angle by screenOffset and wraps into 0..359; e.g. 30 with offset -90 gives
	 * -60, then 300.
	 */
	private static int adjustAngle(int angle) {
		int orient = angle + screenOffset; 
		if (orient > 359) orient -= 360;
		if (orient < 0)   orient += 360;
		return orient;
	}
	
	/**
	 * Values above 3 are clamped to 3; values below 0 reach the switch default and leave
	 * currentOrientation unchanged.
	 */
	public void setRotationMode(int mode) {
		if (mode > 3) rotationMode = 3;
		else rotationMode = mode;
	}
	
	/**
	 * Takes an ActivityInfo screen orientation; any value other than landscape, reverse landscape
	 * or reverse portrait is stored as ROTATION_0.
	 */
	public void setLockedOrientation(int value) {
		lockedOrientation = toSurfaceIndex(value);
	}
	
	@Override
	public void onOrientationChanged(int angle) {
		if (angle == ORIENTATION_UNKNOWN) return;
		
		// on the first reading, detect whether the sensor angle is offset from the screen rotation
		if (!initialized) {
			// Each branch checks whether the first angle lies away from the current rotation's
			// expected sector and sets -90 only for one sub-range; e.g. at ROTATION_0 a reading of
			// 270 sets -90, while 100 leaves 0. It runs once because initialized is then true.
			if (currentOrientation == Surface.ROTATION_0 && angle > 45 && angle < 315) {
				if (angle > 225 && angle < 315) {
					screenOffset = -90;
				}
			} else if (currentOrientation == Surface.ROTATION_270 && (angle > 315 || angle < 225)) {
				if (angle > 315 || angle < 45) {
					screenOffset = -90;
				}
			} else if (currentOrientation == Surface.ROTATION_90 && (angle > 135 || angle < 45)) {
				if (angle > 135 && angle < 225) {
					screenOffset = -90;
				}
			} else if (currentOrientation == Surface.ROTATION_180 && (angle > 225 || angle < 135)) { 
				if (angle > 45 && angle < 135) {
					screenOffset = -90;
				}
			}
			initialized = true;
		}
		
		angle = adjustAngle(angle);
		
		// The first reading only records lastAngle, since a direction needs a previous angle; mode
		// 3 skips tracking but still updates lastAngle.
		if (lastAngle != -1 && rotationMode != 3) {
			
			// The difference is taken on raw 0..359 values, so 350 followed by 10 gives -340 and
			// counts as counter-clockwise.
			boolean rotateCCW = (angle - lastAngle < 0);
			
			int oldOrientation = currentOrientation;
			
			switch (rotationMode) {
			// default mode - switch event on surface rotation
			case 0:
				currentOrientation = toSurfaceIndex(getNaturalOrientation(context));
				break;
			// switch between ROTATION_0 and ROTATION_180
			case 1:
				// Bounds differ by direction: counter-clockwise uses 150..240 and clockwise
				// 120..300 for ROTATION_180. E.g. 130 gives ROTATION_0 when turning
				// counter-clockwise but ROTATION_180 when turning clockwise; exactly 150 or 240
				// counter-clockwise changes nothing.
				if (rotateCCW) {
					if (angle >= 150 && angle <= 240) {
						if (angle < 240 && angle > 150) currentOrientation = Surface.ROTATION_180;
    				}  else if (angle > 240 || angle < 150) {
    					currentOrientation = Surface.ROTATION_0;
    				}
				} 
				else {
					if (angle >= 120 && angle <= 300) {
	    				if (angle < 300 && angle > 120) currentOrientation = Surface.ROTATION_180;
	    			} else if (angle >  300 || angle < 120) { 
	    				currentOrientation = Surface.ROTATION_0;
	    			}
				}
				
				break;
				
			// 180 degree step rotation mode - switch only between landscape and reverse landscape modes
			case 2:
				// Both directions test the same ranges: 31..149 gives ROTATION_90 and 211..329
				// gives ROTATION_270; angles near 0 and 180 keep the previous rotation.
				if (rotateCCW) {
					if (angle < 150 && angle > 30) {
						currentOrientation = Surface.ROTATION_90;
						Log.d(tag, "CCW, orient:"+angle+", LANDSCAPE");
					} else if (angle > 210 && angle < 330) {
						currentOrientation = Surface.ROTATION_270;
						Log.d(tag, "CCW, orient:"+angle+", REV_LANDSCAPE");
					}
				} else {
					if (angle > 30 && angle < 150) {
						currentOrientation = Surface.ROTATION_90;
						Log.d(tag, "CW, orient:"+angle+", LANDSCAPE");
					} else if (angle > 210 && angle < 330) {
						currentOrientation = Surface.ROTATION_270;
						Log.d(tag, "CW, orient:"+angle+", REV_LANDSCAPE");
					}					
				}
				
				break;
				
			default:
				break;
			}
			
			// Listeners hear only real changes, and the rotation is converted once before the
			// loop.
			if (oldOrientation != currentOrientation) {
				List<OrientationListener> listeners = this.listeners.getItems();			
				
				if (listeners.size() != 0) {
					int orientation = toOrientationCode(currentOrientation);
					for(OrientationListener listener: listeners) {
						listener.onOrientation( orientation );
					}
				}
			}
		}
		lastAngle = angle;
	}
	
	public int getOrientation() {	
		int orientation;
		
		// The locked value applies only in mode 3 and only once set; otherwise the tracked
		// rotation is reported.
		if (rotationMode == 3 && lockedOrientation != -1) {
			orientation = toOrientationCode(lockedOrientation);
		} else {
			orientation = toOrientationCode(currentOrientation);
		}
		return orientation;
	}
	
	
	// convert screen orientation code to surface index value 
	private static int toSurfaceIndex(int orientation) {
	    // Reverse landscape maps to ROTATION_90 and landscape to ROTATION_270; portrait and any
	    // other value fall to ROTATION_0.
	    switch (orientation) {
	    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
	    	return Surface.ROTATION_270;
	    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
	    	return Surface.ROTATION_90;
	    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
	    	return Surface.ROTATION_180;
	    default:
	    	return Surface.ROTATION_0;
        }
	}
	
	// convert surface index value to orientation code 
	private static int toOrientationCode(int index) {
	    // Maps ROTATION_90 to 0, ROTATION_270 to 2, ROTATION_180 to 3, and ROTATION_0 or any other
	    // value to 1.
	    switch (index) {
	    case Surface.ROTATION_90:
	    	return 0;
	    case Surface.ROTATION_180:
	    	return 3;
	    case Surface.ROTATION_270:
	    	return 2;
	    default:
	    	return 1;
        }
	}
	
	
    /**
     * Returns the screen orientation code derived from the display rotation
     * and the display size.
     *
     * @param context
     * @return one of {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT},
     * {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE},
     * {@link ActivityInfo#SCREEN_ORIENTATION_REVERSE_PORTRAIT} or
     * {@link ActivityInfo#SCREEN_ORIENTATION_REVERSE_LANDSCAPE}
     */
    @SuppressLint("NewApi")
    public static int getNaturalOrientation(Context context) {
    	
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int naturalOrientation;
        // Groups as (rotation 0 or 180 and taller than wide) or (rotation 90 or 270 and wider than
        // tall), which holds when the display's natural shape is portrait; rotation then maps
        // straight across, e.g. ROTATION_90 at 1920 by 1080 gives landscape.
        if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) &&
        		(height > width) ||
        		((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))
        		&& (width > height)) {
        	
            switch (rotation) {
            	case Surface.ROTATION_0:
	            	naturalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	            	break;
            	case Surface.ROTATION_90:
	            	naturalOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	            	break;
                case Surface.ROTATION_180:
	            	naturalOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	            	break;
                case Surface.ROTATION_270:
                	naturalOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            	break;
                default:
                    Log.e(tag, "Unknown screen orientation. Defaulting to " + "portrait.");
                    naturalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        else {
            // For a natural landscape shape the mapping shifts a quarter turn and flips with
            // screenOffset, e.g. ROTATION_0 at 1280 by 800 gives landscape with offset 0 but
            // reverse landscape with offset -90.
            switch (rotation) {
                case Surface.ROTATION_0:
                	naturalOrientation = screenOffset == 0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                	break;
                case Surface.ROTATION_90:
                	naturalOrientation = screenOffset == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                	break;
                case Surface.ROTATION_180:
                	naturalOrientation = screenOffset == 0 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                	break;
                case Surface.ROTATION_270:
                	naturalOrientation = screenOffset == 0 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                	break;
                default:
                    Log.e(tag, "Unknown screen orientation. Defaulting to " + "landscape.");
                    naturalOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }        	
        }
    	
    	return naturalOrientation;
    }


    
	/**
	 * Listeners added here are called from onOrientationChanged only when the rotation changes,
	 * with the code from toOrientationCode.
	 */
	public void addListener(OrientationListener listener) {
		listeners.add(listener);
	}


	public void removeListener(OrientationListener listener) {
		listeners.remove(listener);
	}


	public interface OrientationListener {
		public void onOrientation(int newDirection);
	}


}
