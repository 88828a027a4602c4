package com.valnozo.core.parking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ParkingActivityTest {

	@Test
	public void listsStoredPlacesNearTheFix() throws Exception {
		// one place about 223 m north of the fix, one 20 km away (outside the search radius)
		assertEquals(1, placesListedNearTheFix("poi.json", "[{\"latE6\":\"52522000\",\"lonE6\":\"13405000\",\"name\":\"Lot A\"},"
				+ "{\"latE6\":\"52700000\",\"lonE6\":\"13405000\",\"name\":\"Lot B\"}]"));
	}

	@Test
	public void listsSavedPlacesWhenPoiJsonIsMissing() throws Exception {
		// only the parkings.poi cache that PoiCache.save writes, no poi.json
		assertEquals(1, placesListedNearTheFix("parkings.poi",
				"[{\"type\":100,\"name\":\"Lot A\",\"latE6\":52522000,\"lonE6\":13405000}]"));
	}

	/** The rows the parking screen lists for a fix in Berlin, with places stored in the given file. */
	private int placesListedNearTheFix(String fileName, String places) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "valnozo");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, fileName));
		w.write(places);
		w.close();

		Context context = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.405);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);

		ParkingActivity activity = Robolectric.buildActivity(ParkingActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		return list.getAdapter().getCount();
	}
}
