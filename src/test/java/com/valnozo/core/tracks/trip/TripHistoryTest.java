package com.valnozo.core.tracks.trip;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Trips ended by TripStore are kept in the app's trips database and listed per profile.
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
}
