package com.valnozo.core;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Tracks list screen opened from the main menu; the list itself is TracksListFragment, placed by
 * the layout.
 */
public class TracksListActivity2 extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracks_list_activity2);
	}
}
