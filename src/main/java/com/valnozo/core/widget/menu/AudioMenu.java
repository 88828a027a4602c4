/*
 * Shows a hex menu of playback buttons, currently play, pause and next, placed on consecutive
 * slots that wrap around six positions. Slot numbers go through two lookup tables to reach a grid
 * row and column, and both setMenuItem overloads write the button text before updating that cell.
 */
package com.valnozo.core.widget.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.valnozo.core.R;

public class AudioMenu extends HexMenu {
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
	/**
	 * Row and column for each slot, paired by index: slot 0 is grid[2][1] and slot 5 is
	 * grid[2][0].
	 */
	private static final int[] menuIdxI = new int[] { 2, 2, 1, 0, 1, 2, 1 };
	private static final int[] menuIdxJ = new int[] { 1, 2, 2, 1, 0, 0, 1 };

	private String mPlay = "PLAY";
	private String mPause = "PAUSE";
	private String mNextTrack = "NEXT";
	private String mPrevTrack = "PREV";
	private String mStop = "STOP";
	private String mFF = "FF";
	private String mRew = "REW";
	private String mBack = "BACK";

	private boolean layoutVertical = true;

	public AudioMenu(Context context) {
		super(context, 3, 6);
		intUpdateMenu();
	}

	private void intUpdateMenu() {

		Resources r = mContext.getResources();
		mPlay = r.getString(R.string.audio_play).toUpperCase();
		mPause = r.getString(R.string.audio_pause).toUpperCase();
		mNextTrack = r.getString(R.string.audio_next).toUpperCase();
		mBack = r.getString(R.string.back_menu);

		reset();

		int itemIndex;

		// With the vertical start 5, play lands on slot 5, pause on (5+1)%6 = 0 and next on 1; a
		// start of 4 gives slots 4, 5 and 0.
		int startIndex = layoutVertical ? 5 : 4;

		itemIndex = startIndex;

		setMenuItem(itemIndex, 0, mPlay, null, OP_PLAY,
				Color.BLUE, null);
		
		setMenuItem((itemIndex + 1) % 6, 0, mPause, null, OP_PAUSE,
				Color.BLUE, null);
		setMenuItem((itemIndex + 2) % 6, 0, mNextTrack, null, OP_NEXT_TRACK,
				Color.BLUE, null);
	}

	public void setMenuItem(int index, int beginIndx, String title,
			String text, int id, int color, Bitmap bitmap) {
		// Only slots 0 to 5 pass this check, and 6 or more is dropped without error; a negative
		// index passes and then fails on the array access.
		if (index < (menuIdxI.length - 1)) {
			buttonTextes[index] = text;
			grid[menuIdxI[index]][menuIdxJ[index]].update(title, text, id,
					color, 0, bitmap);
		}
	}

	public void setMenuItem(int index, int beginIndx, String title,
			String text, int id, int color) {
		if (index < (menuIdxI.length - 1)) {
			buttonTextes[index] = text;
			grid[menuIdxI[index]][menuIdxJ[index]].update(title, text, id,
					color, 0);
		}
	}

}
