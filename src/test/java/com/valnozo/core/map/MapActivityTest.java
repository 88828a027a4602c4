package com.valnozo.core.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.valnozo.core.R;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.track.cache.TrackStore;
import com.valnozo.track.Track;
import com.valnozo.track.TrackPoint;

import org.junit.Test;

import java.time.Duration;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	private static TrackPoint fix(double lat, double lon, double alt, float speed, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setSpeed(speed);
		l.setTime(time);
		return new TrackPoint(l);
	}

	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	private static void press(View button) {
		long t = SystemClock.uptimeMillis();
		float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void trackOpensOnMapWithRouteFiguresZoomAndFit() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Track recording = new Track();
		recording.setName("drive");
		recording.getStats().setStartTime(1000000L);
		recording.writeUtrackFile("valnozo/tracks/", "drive", context);
		recording.appendPoints(new TrackPoint[] { fix(52.0, 13.0, 30, 10f, 1000000L) });
		recording.appendPoints(new TrackPoint[] { fix(52.001, 13.0, 31, 12f, 1010000L) });
		recording.appendPoints(new TrackPoint[] { fix(52.002, 13.001, 32, 14f, 1020000L) });
		recording.ensureFileExists();
		TrackStore.reload(context);

		// the speed service the map binds for its replay, as the host runs it
		UlysseSpeedoService service = Robolectric.setupService(UlysseSpeedoService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, UlysseSpeedoService.class), service.onBind(new Intent(context, UlysseSpeedoService.class)));

		// as the tracks list opens a track
		Intent intent = new Intent(context, MapActivity.class).putExtra("track", 0);
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		final GoogleMap[] map = new GoogleMap[1];
		find(activity.getWindow().getDecorView(), MapView.class).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) { map[0] = m; }
		});
		shadowOf(Looper.getMainLooper()).idle();

		// the route and its ends come from the track's points
		TrackMapView view = (TrackMapView) field(activity.mapFragment, "satelliteView");
		assertEquals(3, view.trackLine.getPoints().size());
		assertEquals(new LatLng(52.0, 13.0), ((Marker) field(view, "trackStartMarker")).getPosition());
		assertEquals(new LatLng(52.002, 13.001), ((Marker) field(view, "trackEndMarker")).getPosition());
		assertNull(field(view, "locationMarker"));
		assertTrue(((TextView) activity.findViewById(R.id.trackDist)).getText().length() > 0);

		// fit shows the track; zoom in zooms
		LatLng center = map[0].getCameraPosition().target;
		assertEquals(52.001, center.latitude, 1e-3);
		float zoom = map[0].getCameraPosition().zoom;
		press(activity.findViewById(4));
		assertEquals(zoom + 1, map[0].getCameraPosition().zoom, 1e-3);
		press(activity.findViewById(6));
		// zoom all brings both ends into the map's view
		LatLngBounds seen = map[0].getProjection().getVisibleRegion().latLngBounds;
		assertTrue(seen.contains(new LatLng(52.0, 13.0)) && seen.contains(new LatLng(52.002, 13.001)));

		// the replay runs through the track's points, 10 s apart, and the map follows it
		activity.findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(new LatLng(52.001, 13.0), ((Marker) field(view, "locationMarker")).getPosition());
	}

	@Test
	public void pauseBeforeTheReplayServiceConnectsStopsThePlayer() {
		Context context = RuntimeEnvironment.getApplication();
		// the speed service is not running, so the map's bind never connects
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, UlysseSpeedoService.class));
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();

		TextView play = activity.findViewById(R.id.play);
		play.performClick();
		play.performClick();
		assertEquals(context.getString(R.string.fa_play), play.getText().toString());
	}

	@Test
	public void replayRewindsAtSixteenTimesAndPlaysAgainFromPastTheStart() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Track recording = new Track();
		recording.setName("loop");
		recording.writeUtrackFile("valnozo/tracks/", "loop", context);
		for (int i = 0; i < 3; i++)
			recording.appendPoints(new TrackPoint[] { fix(52.0 + i * 0.001, 13.0, 30, 10f, 1000000L + i * 10000L) });
		recording.ensureFileExists();
		TrackStore.reload(context);
		UlysseSpeedoService service = Robolectric.setupService(UlysseSpeedoService.class);
		final Location[] last = new Location[1];
		service.addListener(0, new com.valnozo.core.trip.TrackPlayer.PlaybackListener() {
			public void onLocation(Location location) { last[0] = location; }
			public void onEnd() { last[0] = null; }
		});

		// play to the second point, then rewind: 10 s between points take 625 ms at 16x
		service.configureLocation(2, 0);
		service.configureLocation(1, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		service.configureLocation(4, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(52.002, last[0].getLatitude(), 1e-6);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(625));
		assertEquals(52.001, last[0].getLatitude(), 1e-6);

		// past the first point the replay ends; play then ends it again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		service.configureLocation(1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(last[0]);
		// back to the start, stopped, for the next replay
		service.configureLocation(2, 0);
	}

	// a marker or line the map's own code holds
	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
