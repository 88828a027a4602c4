/*
 * Builds the alarm menu on a HexMenu: one toggle item for speed limits and one for the alarm
 * sound, each labelled from string resources with ON/OFF text read from the current profile's
 * preferences. Each rebuild, whether from a preference update or an orientation change, erases
 * every item and sets them again, so the menu shows the preferences as they are at that moment.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;

public class AlarmMenu extends HexMenu {
    
    /**
     * Item ids passed to setMenuItem. They are public, mutable static ints, so code handling a
     * tapped item compares against whatever values they hold at that time.
     */
    public static int SOUND_ID = 10;
    public static int SPEED_EDGE_ID = 11;
    
    private String mSpeedLimits = "Speed Limits";
    private String mSound       = "Sound";
    private String mOn          = "ON";
    private String mOff         = "OFF";
    
	private boolean layoutVertical = true;

    public AlarmMenu(Context context) {
        super(context);
    } 

    @Override
    public void onUpdatePreferences() {
        super.onUpdatePreferences();
        intUpdateMenu ();
    }

    public void setOrientation(boolean vertical) {
        layoutVertical = vertical;
        intUpdateMenu ();
    }
    
    private void intUpdateMenu () {
        final Resources r = mContext.getResources();
        
        mSpeedLimits = r.getString(R.string.pref_speed_edge_title);
        mSound       = r.getString(R.string.sound);
        // The ON/OFF text is upper-cased, so it has the same case however the resource string is
        // written.
        mOn          = r.getString(R.string.list_on).toUpperCase();
        mOff         = r.getString(R.string.list_off).toUpperCase();
        
        // erase all menu items
        reset();
        
        boolean bSound = true;
        boolean bSpeedEdge = true;
        
        int startIndex = 2;
        
        // With no profile preferences both flags stay true, so the speed-limit item and the sound
        // item both read OFF.
        SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
        if (pref != null) {
            bSound = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
            bSpeedEdge = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
        }
        
        
        // The ON/OFF text is the inverse of the stored flag: when PREF_USE_SPEED_LIMITS is true
        // the item reads OFF, and when it is false the item reads ON.
        if (bSpeedEdge) {
            setMenuItem (startIndex, 0, mSpeedLimits, mOff,  SPEED_EDGE_ID , Color.BLUE, 0, null);
            // sound item is shown only while speed limits are enabled
            if (bSound)
                setMenuItem (1, 0, mSound,  mOff,  SOUND_ID , Color.BLUE, 0, null);
            else
                setMenuItem (1, 0, mSound,  mOn,   SOUND_ID , Color.BLUE, 0, null);
        }
        else
            setMenuItem (startIndex, 0, mSpeedLimits, mOn,  SPEED_EDGE_ID , Color.BLUE, 0, null);
        
    }
}
