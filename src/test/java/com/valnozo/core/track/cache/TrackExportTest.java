package com.valnozo.core.track.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.valnozo.core.BaseTrackExportActivity;
import com.valnozo.core.R;
import com.valnozo.core.TracksListActivity2;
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
import java.nio.file.Files;

/**
 * A recorded track shows in the tracks list, where it is renamed; marked for export it is saved as
 * GPX from the export screen, with its points and the speed the screen asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackExportTest {

	@Test
	public void exportScreenSavesTheSelectedTrackAsGpx() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Track recording = new Track();
		recording.setName("drive");
		recording.writeUtrackFile("valnozo/tracks/", "drive", app);
		for (int i = 0; i < 2; i++) {
			Location l = new Location("gps");
			l.setLatitude(52.0 + i * 0.001);
			l.setLongitude(13.0);
			l.setSpeed(12.5f);
			l.setTime(1000000L + i * 10000L);
			recording.appendPoints(new TrackPoint[] { new TrackPoint(l) });
		}
		recording.ensureFileExists();
		// the tracks list shows it; the list marks it for export
		TracksListActivity2 list = Robolectric.buildActivity(TracksListActivity2.class).setup().get();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		assertEquals(1, rows.getAdapter().getCount());

		// a tap on the row shows its buttons; rename: the new name is in the file at once
		shadowOf(rows).populateItems();
		rows.getChildAt(0).performClick();
		shadowOf(rows).populateItems();
		TrackView row = (TrackView) ((DualViewLayout) rows.getChildAt(0)).getHiddenView();
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.renameRect.centerX(), row.renameRect.centerY(), 0));
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.tripName)).setText("Lake");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lake", new Track("valnozo/tracks/", "drive.utrack", app, false).getName());
		TrackStore.setSelected(0, true);

		BaseTrackExportActivity activity = Robolectric.buildActivity(BaseTrackExportActivity.class).setup().get();
		activity.findViewById(R.id.addSpeed).performClick();
		activity.findViewById(R.id.toSD).performClick();

		// the export runs in the background; wait for the file's closing tag
		File gpx = new File(Environment.getExternalStorageDirectory(), "valnozo/tracks/gpx/drive.gpx");
		String content = "";
		for (int i = 0; i < 200 && !content.contains("</gpx>"); i++) {
			Thread.sleep(50);
			if (gpx.exists())
				content = new String(Files.readAllBytes(gpx.toPath()));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content, content.contains("<trkpt lat=\"52.0010000\" lon=\"13.0000000\">"));
		assertTrue(content, content.contains("<speed>12.50</speed>"));
	}
}
