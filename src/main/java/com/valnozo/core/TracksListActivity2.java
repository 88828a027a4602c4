package com.valnozo.core;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valnozo.core.map.MapActivity;
import com.valnozo.core.track.cache.TrackStore;

import java.util.ArrayList;

/**
 * The recorded tracks, by name; a track opens on the map. (Written by part 7 as the smallest
 * working tracks list the main screen starts, while the track part's own screen is not built.)
 */
public class TracksListActivity2 extends ListActivity {

	@Override
	protected void onResume() {
		super.onResume();
		TrackStore.reload(this);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < TrackStore.getCount(); i++)
			names.add(TrackStore.getTrack(i).getName());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(this, MapActivity.class).putExtra("track", position));
	}
}
