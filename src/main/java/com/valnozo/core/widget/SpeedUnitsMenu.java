/*
 * Fills a six-slot hexagon menu with speed-unit choices and, when alarms are shown, speed-limit
 * and sound toggles. Each item's state comes from the current profile's shared preferences. Every
 * change of orientation, alarm visibility or preferences rebuilds the whole menu through
 * intUpdateMenu. Slot positions are taken modulo 6 around a start slot that depends on
 * orientation.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;

public class SpeedUnitsMenu extends HexMenu {
    public static int UNITS_KM		= 0;
    public static int UNITS_MPH		= 1;
    public static int	UNITS_KNOTS = 2;
    public static int	SOUND_ID = 10;
    public static int	SPEED_EDGE_ID = 11;

    // speed unit strings
    private String mUnitsKm = "km/h";
    private String mUnitsMile = "mph";
    private String mUnitsKnots = "knots";
    private String mBack = "BACK";
    private String mSpeedLimits = "Speed Limits";
    private String mSound = "Sound";
    private String mOn = "ON";
    private String mOff = "OFF";

	private boolean layoutVertical = true;
	
	/**
	 * Whether the speed-limit and sound items are added; setOrientation overwrites it with the
	 * orientation flag.
	 */
	protected boolean isAlarms = false;
	
    public SpeedUnitsMenu(Context context) {
        super(context);
        
        intUpdateMenu();
    }
    
    
    @Override
    public void onUpdatePreferences() {
    	super.onUpdatePreferences();
    	intUpdateMenu();
    }
    
    public void setOrientation(boolean vertical) {
    	layoutVertical = vertical;
    	isAlarms = vertical;
    	intUpdateMenu();
    }

    public void showAlarms(boolean val) {
    	// XOR is true only when the value changes, so repeated calls with the same value skip the
    	// rebuild.
    	boolean update = (isAlarms ^ val);
    	isAlarms = val;
    	if (update)
    		intUpdateMenu();
    }
    
    private void intUpdateMenu() {
        Resources r = mContext.getResources();
        
        mUnitsKm = r.getString(R.string.speed_units_km).toUpperCase();
        mUnitsMile = r.getString(R.string.speed_units_ml).toUpperCase();
        mUnitsKnots = r.getString(R.string.speed_units_knots).toUpperCase();
        
        mBack = r.getString(R.string.back_menu);

    	// Clears the previous items before the slots are set again.
    	reset();
    	
    	// Vertical layout starting at 5 puts km at 5, mph at 0, knots at 1, limits at 4 and sound
    	// at 2. Horizontal layout starting at 4 gives 4, 5, 0, 3 and 1.
    	int startIndex = 5;
    	if (!layoutVertical)
    		startIndex = 4;
    	
        boolean bKm   = false;
        boolean bMile = false;
        boolean bKnots = false;
        
        boolean bSound		 = true;
    	boolean bSpeedEdge   = true;
        
    	final SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext); 

        if (null != pref) {
        	// Units are stored as a string and default to "1" (mph); any value other than 1 or 2
        	// selects km. With no preferences, no unit is marked, and limits and sound count as
        	// enabled.
        	int units = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
            switch (units)
            {
            case 1:
            	bMile = true;
            	break;
            case 2:
            	bKnots = true;
            	break;
            default:
            	bKm = true;
            }
            bSound = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
    		bSpeedEdge = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
        }
        
        // The unit matching the preference gets 1 in the state argument and the others 0.
        setMenuItem(startIndex, 1, mUnitsKm, null, UNITS_KM, Color.BLUE, (bKm ? 1 : 0), null);
        setMenuItem((startIndex + 1) % 6, 0, mUnitsMile, null, UNITS_MPH, Color.BLUE, (bMile ? 1 : 0), null);
        setMenuItem((startIndex + 2) % 6, 0, mUnitsKnots, null, UNITS_KNOTS, Color.BLUE, (bKnots ? 1 : 0), null);
        
        if (isAlarms) {
	        if (bSpeedEdge) {
	            // The second label shows the opposite of the current state (OFF while enabled).
	            // The sound item appears only while speed limits are enabled.
	            setMenuItem((startIndex - 1) % 6, 0, mSpeedLimits, mOff, SPEED_EDGE_ID,     Color.BLUE, 0, null);
	            if (bSound)
	            	setMenuItem((startIndex + 3) % 6, 0, mSound, mOff, SOUND_ID,     Color.BLUE, 0, null);
	            else 
	            	setMenuItem((startIndex + 3) % 6, 0, mSound, mOn, SOUND_ID,     Color.BLUE, 0, null);
	        }
	        else {
	            setMenuItem((startIndex - 1) % 6, 0, mSpeedLimits, mOn,  SPEED_EDGE_ID,    Color.BLUE, 0, null);
	        }
        }
    }
    
}
