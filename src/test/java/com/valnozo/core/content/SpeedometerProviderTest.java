package com.valnozo.core.content;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valnozo.core.database.LocationColumns;
import com.valnozo.core.database.MetersColumns;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The declared provider keeps meters, profiles and locations that clients insert and query.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedometerProviderTest {

	@Test
	public void answersInsertsAndQueriesForMetersProfilesAndLocations() {
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver resolver = context.getContentResolver();

		ContentValues meter = new ContentValues();
		meter.put("name", "Today");
		meter.put("total_dist", 1234.5);
		Uri meterUri = resolver.insert(MetersColumns.CONTENT_URI, meter);
		Cursor c = resolver.query(meterUri, null, null, null, null);
		c.moveToFirst();
		assertEquals("Today", c.getString(c.getColumnIndexOrThrow("name")));
		assertEquals(1234.5, c.getDouble(c.getColumnIndexOrThrow("total_dist")), 0);
		c.close();

		ProfileProviderUtils profiles = ProfileProviderUtils.Factory.get(context);
		profiles.insertProfile(new Profile("City"));
		profiles.insertProfile(new Profile("Highway"));
		assertEquals(2, profiles.getAllProfiles().size());
		assertEquals("Highway", profiles.getAllProfiles().get(1).getName());

		ContentValues location = new ContentValues();
		location.put("latitude", 52000000);
		location.put("longitude", 13000000);
		resolver.insert(LocationColumns.CONTENT_URI, location);
		c = resolver.query(LocationColumns.CONTENT_URI, null, "latitude > ?", new String[] { "51000000" }, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void keepsTheTrackIdAndTheNoteOfAMeterApart() {
		TripStatus meter = new TripStatus();
		meter.setTrackId(7);
		meter.setNote("Commute");
		TripMeterProviderUtils meters = TripMeterProviderUtils.Factory.get(RuntimeEnvironment.getApplication());
		SpeedometerProviderUtils speedo = SpeedometerProviderUtils.Factory.get(RuntimeEnvironment.getApplication());
		meters.insertMeter(meter);
		speedo.insertMeter(meter);
		List<TripStatus> read = meters.getAllMeters();
		read.addAll(speedo.getAllMeters());
		assertEquals(4, read.size());
		for (TripStatus r : read) {
			assertEquals(7, r.getTrackId());
			assertEquals("Commute", r.getNote());
		}
	}
}
