/*
 * Plain LinearLayout that only records a track id; the id starts at TRACKID_EMPTY (-1) until
 * setTrackId is called, and makeNew builds one for any list type.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.widget.LinearLayout;

public class ListViewBase extends LinearLayout {
	
	public static final int TRACKID_EMPTY = -1;	
	
	protected int mTrackIndex = TRACKID_EMPTY; 

	public ListViewBase(Context context, int listType) {
		super(context);
	}
	
	public static ListViewBase makeNew(Context context, int listType)  {
		return new ListViewBase(context, listType);
	}

	public void addMarkListener(IItemMarkListener l) {
		
	}
	
	public void expand() {
		return;
	}
	
	public void collapse() {
		return;
	}
	
	/**
	 * Any int is accepted; nothing checks it against the list.
	 */
	public void setTrackId(int index) {
		mTrackIndex = index;
	}

	public int getTrackId() {
		return mTrackIndex;
	}

	
	
}
