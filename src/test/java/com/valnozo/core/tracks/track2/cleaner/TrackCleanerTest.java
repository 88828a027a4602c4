package com.valnozo.core.tracks.track2.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnozo.track.Track;
import com.valnozo.track.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The cleaner service, sent its settings, moves the tracks its rules name to the trash folder,
 * deletes old trash and announces the change.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackCleanerTest {

	private static final long DAY = 24L * 3600 * 1000;

	private static void record(Context context, String file, String name, long start, double... lats) {
		Track track = new Track();
		track.setName(name);
		track.getStats().setStartTime(start);
		track.writeUtrackFile("valnozo/tracks/", file, context);
		for (int i = 0; i < lats.length; i++) {
			Location l = new Location("gps");
			l.setLatitude(lats[i]);
			l.setLongitude(13.0);
			l.setTime(start + i * 60000L);
			track.appendPoints(new TrackPoint[] { new TrackPoint(l) });
		}
		track.ensureFileExists();
	}

	@Test
	public void movesTracksItsRulesNameAndAnnouncesTheChange() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		record(context, "short", "short", now - 40 * DAY, 52.0, 52.0001);
		record(context, "recent", "recent", now - DAY, 52.0, 52.0001);
		record(context, "renamed", "To the lake", now - 40 * DAY, 52.0, 52.0001);
		record(context, "long", "long", now - 40 * DAY, 52.0, 52.01);
		File tracks = new File(Environment.getExternalStorageDirectory(), "valnozo/tracks");
		File trash = new File(tracks, "trash");
		trash.mkdirs();
		File ancient = new File(trash, "ancient.utrack");
		ancient.createNewFile();
		ancient.setLastModified(now - 20 * DAY);

		final int[] announced = { 0 };
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				announced[0]++;
			}
		}, new IntentFilter("com.valnozo.speedometer.TRACKS_LIST_CHANGED"));

		Intent intent = new Intent(context, Track2CleanerService.class);
		intent.putExtra("PARAMS", "{\"keepDays\":30,\"minDistance\":500,\"minDuration\":0,\"matchName\":true,\"deleteDays\":10}");
		Robolectric.buildService(Track2CleanerService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(new File(trash, "short.utrack").exists());
		assertFalse(new File(tracks, "short.utrack").exists());
		assertTrue(new File(tracks, "recent.utrack").exists());
		assertTrue(new File(tracks, "renamed.utrack").exists());
		assertTrue(new File(tracks, "long.utrack").exists());
		assertFalse(ancient.exists());
		assertEquals(1, announced[0]);
	}
}
