package com.valnozo.core.tracks.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valnozo.core.R;
import com.valnozo.core.TracksTripsStatsActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.TwoStateRowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Trips ended by TripStore are kept in the app's trips database and listed per profile, on the
 * trips page of the tracks, trips and statistics screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TripHistoryTest {

	private static Location fix(double lat, long time) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(13.0);
		l.setTime(time);
		return l;
	}

	@Test
	public void endedTripsAreStoredAndListedPerProfile() {
		Context context = RuntimeEnvironment.getApplication();
		TripStore.init(context, false);

		// a trip of profile 1 long enough to keep, then a too short one of profile 2
		TripStore.beginNewTrip(1, "drive");
		TripStore.updateCurrentTrack(fix(52.0, 1000000L), 0);
		TripStore.updateCurrentTrack(fix(52.01, 1600000L), 1112);
		TripStore.beginNewTrip(2, "hop");
		TripStore.updateCurrentTrack(fix(52.01, 1700000L), 5);
		TripStore.beginNewTrip(2, "next");

		assertEquals(1, TripStore.refreshTrips(1, 0));
		DbTrip trip = TripStore.getTrip(0);
		assertEquals("drive", trip.getTrack());
		assertEquals(1112, trip.getTripDistance(), 0.1);
		assertEquals(0, TripStore.refreshTrips(2, 0));

		// what the database holds, read by a new helper
		assertEquals(1, new TripDBHelper(context).getAllTrips().size());
	}

	// the trips page of a newly opened screen, its rows laid out
	private static ListView tripRows() {
		TracksTripsStatsActivity activity = Robolectric.buildActivity(TracksTripsStatsActivity.class).setup().get();
		ListView list = ((ListFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getListView();
		shadowOf(list).populateItems();
		// the opening row grows in its layout transition
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return list;
	}

	@Test
	public void aTapWhereNoDeleteButtonIsDrawnKeepsTheTrip() {
		TripStore.init(RuntimeEnvironment.getApplication(), false);
		long profile = ProfileManager.getCurrentProfileId();
		TripStore.beginNewTrip(profile, "drive");
		TripStore.updateCurrentTrack(fix(52.0, 1000000L), 0);
		TripStore.updateCurrentTrack(fix(52.01, 1600000L), 1112);
		TripStore.beginNewTrip(profile, "next");

		// the trip is selected, then the screen is opened again: its row is open, the trip reloaded
		// unselected, so the row's buttons are not drawn
		tripRows().getChildAt(0).performClick();
		ListView list = tripRows();
		TwoStateRowView row = (TwoStateRowView) list.getChildAt(0);
		View control = row.getHiddenView();

		// a tap where the DEL button of a selected trip is
		float x = control.getWidth() * (0.5f + 1.3f / 14);
		float y = row.getTop() + control.getTop() + control.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		assertFalse(TripStore.getTrip(0).deleted);
	}
}
