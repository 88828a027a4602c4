package com.valnozo.toolcore.poi;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.os.Environment;
import android.os.Looper;

import com.valnozo.toolcore.events.LocationEvent;
import com.valnozo.toolcore.parking.ParkingLot;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Parking lots stored in valnozo/poi.json are found near the current fix, nearest first.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiServiceTest {

	@Before
	public void forgetEarlierService() throws Exception {
		// the service is a process singleton, and static state outlives a Robolectric test
		Field instance = PoiService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field users = PoiService.class.getDeclaredField("users");
		users.setAccessible(true);
		((AtomicInteger) users.get(null)).set(0);
	}

	@Test
	public void lotsNearThePlaceAreListedNearestFirst() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "valnozo");
		dir.mkdirs();
		FileWriter out = new FileWriter(new File(dir, "poi.json"));
		out.write("[{\"latE6\":\"52520000\",\"lonE6\":\"13402000\",\"name\":\"Far\"},"
				+ "{\"latE6\":\"52520500\",\"lonE6\":\"13400000\",\"name\":\"Near\"},"
				+ "{\"latE6\":\"52600000\",\"lonE6\":\"13400000\",\"name\":\"Other town\"}]");
		out.close();

		PoiService.getInstance(RuntimeEnvironment.getApplication());
		final List<Integer> added = new ArrayList<Integer>();
		PoiService.addItem(100, new PoiService.Listener() {
			public void onAdded(int source) { added.add(source); }
			public void onRemoved(int source) { }
		});
		Location here = new Location("gps");
		here.setLatitude(52.52);
		here.setLongitude(13.4);
		// a fix as GpsLocationProvider posts it; the service searches on its next tick
		EventBus.getDefault().post(new LocationEvent(here));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

		assertEquals(1, added.size());
		List<PoiItem> lots = new ArrayList<PoiItem>(PoiService.getItems(100));
		assertEquals(2, lots.size());
		assertEquals("Near", ((ParkingLot) lots.get(0)).getName());
		assertEquals("Far", ((ParkingLot) lots.get(1)).getName());
	}
}
