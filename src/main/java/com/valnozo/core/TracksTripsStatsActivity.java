package com.valnozo.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.valnozo.core.tracks.trip.TripStore;

/**
 * Pages of tracks, saved trips and odometer statistics. Export of the marked tracks opens the
 * export screen.
 */
public class TracksTripsStatsActivity extends FragmentActivity {

	/**
	 * The fragment of each page, by class name.
	 */
	static final String[] PAGES = { "com.valnozo.core.TracksListFragment",
		"com.valnozo.core.TripsListFragment", "com.valnozo.core.OdometersStatsFragment" };

	ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The trips page reads the trip store, which needs its database first.
		TripStore.init(this, false);

		setContentView(R.layout.tracks_trips_stats_activity);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new PagesAdapter(getSupportFragmentManager(), this));
	}

	public void exportTracks() {
		startActivityForResult(new Intent(this, BaseTrackExportActivity.class), 0);
	}

	static class PagesAdapter extends FragmentPagerAdapter {

		private final Context context;

		PagesAdapter(FragmentManager fm, Context context) {
			super(fm);
			this.context = context;
		}

		@Override
		public Fragment getItem(int index) {
			return Fragment.instantiate(context, PAGES[index]);
		}

		@Override
		public int getCount() {
			return PAGES.length;
		}
	}
}
