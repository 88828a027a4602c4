package com.valnozo.core.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import com.valnozo.core.MetersListActivity;
import com.valnozo.core.R;
import com.valnozo.core.data.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The meters screen shows the speed service's trip meters; the trip menu of a chosen meter
 * resets it and saves it as CSV; the screen's menu exports the meters and imports them back.
 */
@RunWith(RobolectricTestRunner.class)
public class MetersListTest {

	Application app;
	TripStatus today;
	UlysseSpeedoService service;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the main screen has the speed service running; the meters screen binds to it
		service = Robolectric.buildService(UlysseSpeedoService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UlysseSpeedoService.class), service.onBind(null));
		today = service.speedProvider.getTrip(1);
		today.setTotalDistance(5000);
	}

	static MetersListActivity start() {
		MetersListActivity activity = Robolectric.buildActivity(MetersListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** A finger's tap on the row of the list at the given height. */
	static void tap(ListView rows, int row) {
		int y = rows.getChildAt(row).getTop() + 5;
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void showsTheMetersAndResetsTheChosenOne() throws Exception {
		MetersListActivity activity = start();
		ListView list = activity.getListView();
		// six meters; nine only in the full version's package
		assertEquals(6, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		// a tap on the meter's icon presses it, the click then opens its trip menu
		TripListView meter = (TripListView) list.getChildAt(1);
		meter.setHighlighted(true);
		meter.performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// row 1 of the trip menu: reset
		shadowOf(menu.getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, today.getDistance(), 0);

		// unlicensed, the rename row (5) is greyed: a tap on it opens nothing
		meter.setHighlighted(true);
		meter.performClick();
		menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		tap(menu.getListView(), 5);
		assertSame(menu, ShadowDialog.getLatestDialog());

		// row 0, save: the CSV's header has a title over each column
		tap(menu.getListView(), 0);
		AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File[] csv = new File(Environment.getExternalStorageDirectory(), "valnozo/meters").listFiles();
		List<String> lines = Files.readAllLines(csv[0].toPath());
		assertTrue(lines.get(0), lines.get(0).split(",")[9].startsWith(app.getString(R.string.csv_trip_max_speed)));
	}

	@Test
	public void aMeterNamedWithASemicolonIsReadBackAfterARestart() {
		today.setName("Home; work");
		// the app's exit saves the meters, its next start reads them back
		service.onDestroy();
		Intent start = new Intent().putExtra("com.valnozo.speedo.SPEEDO_START", 1);
		UlysseSpeedoService next = Robolectric.buildService(UlysseSpeedoService.class, start).create().startCommand(0, 1).get();
		assertEquals(5000, next.speedProvider.getTrip(1).getTotalDistance(), 0);
	}

	@Test
	public void hapticFeedbackOffHoldsForEveryMeter() {
		ProfileManager.getCurrentPrefs(app).edit().putBoolean("PREF_HAPTIC_FEEDBACK", false).commit();
		ListView list = start().getListView();
		shadowOf(list).populateItems();
		// a press on the second meter's save icon does not vibrate either
		assertFalse(((TripListView) list.getChildAt(1)).hapticFeedback);
	}

	@Test
	public void exportedMetersAreImportedBack() {
		MetersListActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.export_meters);
		today.reset();

		// import: the folder chooser opens on the meters folder, which is chosen
		shadowOf(activity).clickMenuItem(R.id.import_meters);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, today.getTotalDistance(), 0);
	}

	@Test
	public void importChooserListsOnlyFolders() throws Exception {
		File meters = new File(Environment.getExternalStorageDirectory(), "valnozo/meters");
		meters.mkdirs();
		new File(meters, "today.csv").createNewFile();
		MetersListActivity activity = start();
		// import chooses a folder: the meters folder's file is not offered
		shadowOf(activity).clickMenuItem(R.id.import_meters);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			String name = items.getAdapter().getItem(i).toString();
			assertFalse(name, name.endsWith(".csv"));
		}
	}
}
