package com.valnozo.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import com.valnozo.core.trip.GpxFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A recorded track is appended to a .utrack file on the fly, read back in review mode and exported.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackFileTest {

	private static TrackPoint fix(double lat, double lon, double alt, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setSpeed(10f);
		l.setTime(time);
		return new TrackPoint(l);
	}

	@Test
	public void recordedTrackIsReadBackFromUtrackFileAndExported() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		// as the app's TrackStore.recordPoint starts a track and appends each fix
		Track recording = new Track();
		recording.setName("drive");
		recording.getStats().setStartTime(1000000L);
		assertTrue(recording.writeUtrackFile("valnozo/tracks/", "drive", context));
		recording.appendPoints(new TrackPoint[] { fix(52.0, 13.0, 30, 1000000L) });
		recording.appendPoints(new TrackPoint[] { fix(52.001, 13.0, 31, 1010000L) });
		recording.appendPoints(new TrackPoint[] { fix(52.002, 13.0, 32, 1020000L) });
		// the points wait in the buffer until the file is made sure of
		recording.ensureFileExists();

		Track review = new Track("valnozo/tracks", "drive.utrack", context, true);
		assertEquals("drive", review.getName());
		assertEquals(3, review.size());
		assertEquals(52.002, review.getLast().getLatitude(), 1e-9);
		assertEquals(1020000L, review.getLast().getTime());
		// 2 steps of 0.001° latitude, about 111 m each
		assertEquals(222.6, review.getStats().getDistance(), 1.0);
		assertEquals(20000L, review.getStats().getDuration(), 0);

		// shared as GPX the way core/track/cache/TrackStore.shareGpx exports each selected track
		String path = review.exportTo(new GpxFormat(context, true, false, false), context, "valnozo/tracks/gpx/tmp");
		assertEquals("valnozo/tracks/gpx/tmp/drive.gpx", path);
		String gpx = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), path).toPath()));
		assertEquals(3, gpx.split("<trkpt ").length - 1);
		assertTrue(gpx, gpx.contains("<trkpt lat=\"52.0020000\" lon=\"13.0000000\"><ele>32.0</ele>"));
		assertTrue(gpx.trim().endsWith("</gpx>"));
	}

	@Test
	public void trackRenamedWhileRecordingKeepsItsFileAndPoints() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Track recording = new Track();
		recording.setName("drive");
		assertTrue(recording.writeUtrackFile("valnozo/tracks/", "drive", context));
		recording.appendPoints(new TrackPoint[] { fix(52.0, 13.0, 30, 1000000L) });
		recording.appendPoints(new TrackPoint[] { fix(52.001, 13.0, 31, 1010000L) });
		// renamed in the tracks list (TrackView's rename dialog) while it records on
		recording.setName("Lake");
		recording.saveToDefault(context);
		recording.appendPoints(new TrackPoint[] { fix(52.002, 13.0, 32, 1020000L) });
		recording.ensureFileExists();

		Track review = new Track("valnozo/tracks", "drive.utrack", context, true);
		assertEquals("Lake", review.getName());
		assertEquals(3, review.size());
		assertEquals(52.002, review.getLast().getLatitude(), 1e-9);
	}

	@Test
	public void olderTrackRecorderFileIsReadBack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		// as core/tracks/track/TrackStore records with the lib-generation track
		com.valnozo.lib.track.Track recording = new com.valnozo.lib.track.Track();
		recording.setName("");
		assertTrue(recording.writeFileHeader("valnozo/tracks/", "old", context));
		for (TrackPoint p : new TrackPoint[] { fix(52.0, 13.0, 30, 1000000L), fix(52.001, 13.0, 31, 1010000L) })
			recording.storePoints(new com.valnozo.lib.track.TrackPoint[] { new com.valnozo.lib.track.TrackPoint(p) });
		recording.flashTrack();

		com.valnozo.lib.track.Track review = new com.valnozo.lib.track.Track("valnozo/tracks/", "old.utrack", context, true);
		assertTrue(review.loadOK);
		assertEquals("old", review.getName());
		assertEquals(2, review.size());
		assertEquals(52.001, review.getLast().getLatitude(), 1e-9);
		assertEquals(111.3, review.getStat().getDistance(), 1.0);
	}
}
