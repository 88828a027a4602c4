package com.valnozo.core.tracks.track2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.R;
import com.valnozo.core.TracksListActivity;
import com.valnozo.core.TracksListActivity2;
import com.valnozo.core.track.cache.TrackItemView;
import com.valnozo.core.widget.DigitalClockWidget;
import com.valnozo.core.widget.DualViewLayout;
import com.valnozo.track.Track;
import com.valnozo.track.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks screen lists a recorded track; it is selected, exported to GPX with its points,
 * renamed and deleted from the screen's menu. The drawer's tracks list sizes the track's length
 * and duration cells.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksScreenTest {

	private static void clickDialog(int which) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (which >= 0)
			shadowOf(dialog.getListView()).performItemClick(which);
		else
			dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// empty tracks as the app records them, on mounted storage that it may write
	private static void recordTracks(String... names) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (String name : names) {
			Track recording = new Track();
			recording.setName(name);
			recording.writeUtrackFile("valnozo/tracks/", name, app);
			recording.ensureFileExists();
		}
	}

	@Test
	public void listsSelectsExportsRenamesAndDeletesATrack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// a track as the app records it
		Track recording = new Track();
		recording.setName("drive");
		recording.writeUtrackFile("valnozo/tracks/", "drive", app);
		for (int i = 0; i < 3; i++) {
			Location l = new Location("gps");
			l.setLatitude(52.0 + i * 0.001);
			l.setLongitude(13.0);
			l.setTime(1000000L + i * 10000L);
			recording.appendPoints(new TrackPoint[] { new TrackPoint(l) });
		}
		recording.ensureFileExists();
		File tracks = new File(Environment.getExternalStorageDirectory(), "valnozo/tracks");

		// the drawer's tracks list: the row's length and duration cells get a text size
		ListView rows = (ListView) Robolectric.buildActivity(TracksListActivity2.class).setup().get().findViewById(android.R.id.list);
		shadowOf(rows).populateItems();
		View row = ((DualViewLayout) rows.getChildAt(0)).getMainView();
		for (String name : new String[] { "distanceCell", "timeCell" }) {
			Field cell = TrackItemView.class.getDeclaredField(name);
			cell.setAccessible(true);
			assertTrue(name, ((DigitalClockWidget) cell.get(row)).getTextSize() > 0);
		}

		Tracks2Activity activity = Robolectric.buildActivity(Tracks2Activity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals("1", ((TextView) activity.findViewById(R.id.tracks_num)).getText().toString());
		shadowOf(list).populateItems();
		list.getChildAt(0).performClick();

		// export, first format of the dialog: GPX
		shadowOf(activity).clickMenuItem(R.id.export);
		clickDialog(0);
		// the export task writes in the background; wait for the file's closing tag
		File gpx = new File(tracks, "gpx/drive.gpx");
		String content = "";
		for (int i = 0; i < 200 && !content.contains("</gpx>"); i++) {
			Thread.sleep(50);
			if (gpx.exists())
				content = new String(Files.readAllBytes(gpx.toPath()));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content.contains("<gpx version=\"1.1\""));
		assertTrue(content.contains("<trkpt lat=\"52.0020000\" lon=\"13.0000000\">"));

		list.getChildAt(0).performClick();
		shadowOf(activity).clickMenuItem(R.id.edit);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.tripName)).setText("Lake");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Lake", new com.valnozo.lib.track.Track("valnozo/tracks/", "drive.utrack", app, false).getName());

		shadowOf(activity).clickMenuItem(R.id.delete);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(tracks, "drive.utrack").exists());
		assertEquals("0", ((TextView) activity.findViewById(R.id.tracks_num)).getText().toString());
	}

	@Test
	public void twelveHourBeginCellShowsTwelveThirty() {
		// a track row's begin cell, with the 12-hour clock of the default settings
		DigitalClockWidget begin = new DigitalClockWidget("BEGIN", 0, 0);
		begin.use24Hour = false;
		begin.timeMillis = (12 * 60 + 30) * 60000L;
		begin.setScale(40);
		begin.layoutWidth(400, 0, 0);
		final List<String> texts = new ArrayList<String>();
		begin.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		assertTrue(texts.toString(), texts.contains("12:30"));
	}

	@Test
	public void aCancelledDeleteKeepsItsTrackWhenAnotherIsDeleted() throws Exception {
		recordTracks("north", "south");
		Tracks2Activity activity = Robolectric.buildActivity(Tracks2Activity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		shadowOf(list).populateItems();

		// the first track's delete is cancelled, then the second one is deleted
		list.getChildAt(0).performClick();
		shadowOf(activity).clickMenuItem(R.id.delete);
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		list.getChildAt(0).performClick();
		list.getChildAt(1).performClick();
		shadowOf(activity).clickMenuItem(R.id.delete);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", ((TextView) activity.findViewById(R.id.tracks_num)).getText().toString());
	}

	@Test
	public void theTracksListActivityListsARecordedTrack() {
		recordTracks("drive");
		TracksListActivity activity = Robolectric.buildActivity(TracksListActivity.class).setup().get();
		assertEquals(1, activity.getListView().getAdapter().getCount());
	}

	@Test
	public void aSharedTrackIsHandedOnAsAContentUri() {
		recordTracks("drive");
		Tracks2Activity activity = Robolectric.buildActivity(Tracks2Activity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		list.getChildAt(0).performClick();

		// share, first format of the dialog
		shadowOf(activity).clickMenuItem(R.id.export2mail);
		clickDialog(0);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
	}

	@Test
	public void anEmptyCleanerValueIsRefused() {
		Tracks2SettingsActivity settings = Robolectric.buildActivity(Tracks2SettingsActivity.class).setup().get();
		for (String key : new String[] { "PREF_TRACKS_CLEAN_AGE", "PREF_TRACKS_CLEAN_DISTANCE" })
			assertFalse(key, settings.onPreferenceChange(settings.findPreference(key), ""));
	}
}
