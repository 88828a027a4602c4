/*
 * Builds a playback menu on a HexMenu grid, with play, pause and next-track items in consecutive
 * slots. Slot numbers are turned into grid cells through the menuIdxI and menuIdxJ tables, and the
 * two setMenuItem overloads here store the button text and update that cell. The labels come from
 * string resources in upper case and are set once, when the menu is constructed.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.valnozo.core.R;

public class AudioMenu extends HexMenu {


	// MENU IDs
	public static int OP_PLAY = 0;
	public static int OP_PAUSE = 1;
	public static int OP_NEXT_TRACK = 2;
	public static int OP_PREV_TRACK = 3;
	public static int OP_STOP = 4;
	public static int OP_FF = 5;
	public static int OP_REW = 6;
	public static int OP_CLOSE = 7;
	public static int OP_EJECT = 8;
	public static int OP_PLAY_PAUSE = 9;
	public static int OP_RECORD = 10;
	
    private String mPlay = "PLAY";
    private String mPause = "PAUSE";
    private String mNextTrack = "NEXT";
    private String mPrevTrack = "PREV";
    private String mStop = "STOP";
    private String mFF = "FF";
    private String mRew = "REW";
    private String mBack = "BACK";
	
    /**
     * Slot n maps to grid[menuIdxI[n]][menuIdxJ[n]]. For example, slot 5 is grid[2][0] and slot 0
     * is grid[2][1].
     */
    private static final int [] menuIdxI = { 2, 2, 1, 0, 1, 2, 1 };
    private static final int [] menuIdxJ = { 1, 2, 2, 1, 0, 0, 1 };
	private boolean layoutVertical = true;
    
	public AudioMenu(Context context) {
        super(context, 3, 6);
        intUpdateMenu();
    } 
    
    private void intUpdateMenu () {
        final Resources r = mContext.getResources();
        
        mPlay = r.getString(R.string.audio_play).toUpperCase();
        mPause   = r.getString(R.string.audio_pause).toUpperCase();
        mNextTrack = r.getString(R.string.audio_next).toUpperCase();
        mBack = r.getString(R.string.back_menu);
        // erase all menu items
        reset();
        
        // The vertical layout uses slots 5, 0 and 1, which are cells [2][0], [2][1] and [2][2].
        // Otherwise the slots are 4, 5 and 0, which are cells [1][0], [2][0] and [2][1]. Slot
        // numbers wrap modulo 6.
        int startIndex = 5;
        if (!layoutVertical) {
        	startIndex = 4;
        }

        setMenuItem (startIndex , 0, mPlay ,   null,  OP_PLAY , Color.BLUE,  null);
        setMenuItem ((startIndex + 1) % 6, 0, mPause,    null,  OP_PAUSE , Color.BLUE,  null);
        setMenuItem ((startIndex + 2) % 6, 0, mNextTrack,   null,  OP_NEXT_TRACK , Color.BLUE,  null);

    }
    
    public void setMenuItem (int index, int beginIndx, final String title, final String text, int id, int color) {
        // Only indexes below 6 are written; larger ones are ignored. So the seventh table entry,
        // grid[1][1], is never set through these overloads.
        if (index < menuIdxI.length - 1) {
        	buttonTextes[index] = text;
        	grid[menuIdxI[index]][menuIdxJ[index]].update(title, text, id, color, 0);
        }
    }
    
    public void setMenuItem (int index, int beginIndx, final String title, final String text, int id, int color, Bitmap bitmap) {
        if (index < menuIdxI.length - 1) {
        	buttonTextes[index] = text;
        	grid[menuIdxI[index]][menuIdxJ[index]].update(title, text, id, color, 0, bitmap);
        }
    }

}
