package com.valnozo.core.applauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valnozo.core.R;
import com.valnozo.core.applist.Cell;
import com.valnozo.core.arrow.DashItemView;
import com.valnozo.core.preferences.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {

	static final ComponentName MUSIC = new ComponentName("com.example.music", "com.example.music.Player");

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		ProfileManager.init(app);
		ProfileManager.reset();
		installApp(MUSIC, "Music");
	}

	static void installApp(ComponentName cn, String label) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ActivityInfo info = pm.addActivityIfNotPresent(cn);
		info.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(cn, filter);
	}

	static AppLauncherActivity start() {
		return Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
	}

	/** The tile showing the cell named name, or the empty add tile for null. */
	static DashItemView tile(Activity a, String name) {
		ViewGroup ws = (ViewGroup) a.findViewById(android.R.id.content);
		ws = (ViewGroup) ws.getChildAt(0);
		for (int i = 0; i < ws.getChildCount(); i++) {
			View v = ws.getChildAt(i);
			if (v instanceof DashItemView) {
				Cell c = ((DashItemView) v).getItemData();
				if (name == null ? c == null : c != null && name.equals(c.name))
					return (DashItemView) v;
			}
		}
		return null;
	}

	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void longPress(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Taps the add tile and picks the given row of the add dialog. */
	static void addMenu(Activity a, int row) {
		tap(tile(a, null));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(row);
	}

	/** Adds an app tile through the add dialog and the system app picker. */
	static void addApp(Activity a, ComponentName cn) {
		addMenu(a, 0);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent(Intent.ACTION_MAIN).setComponent(cn));
	}

	@Test
	public void addedAppLaunchesAndStaysAfterRestartUntilRemoved() {
		AppLauncherActivity a = start();
		addApp(a, MUSIC);

		tap(tile(a, "Music"));
		assertEquals(MUSIC, shadowOf(a).getNextStartedActivity().getComponent());

		addMenu(a, 2);
		AlertDialog folderDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) folderDialog.findViewById(R.id.folder_name)).setText("Trips");
		folderDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		a = start();
		assertNotNull(tile(a, "Trips"));
		tap(tile(a, "Trips"));
		assertNull(tile(a, "Music"));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		longPress(tile(a, "Music"));
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		assertNull(tile(a, "Music"));

		a = start();
		assertNull(tile(a, "Music"));
		assertNotNull(tile(a, "Trips"));
	}

	@Test
	public void uninstalledAppLeavesTheGrid() {
		AppLauncherActivity a = start();
		addApp(a, MUSIC);
		assertNotNull(tile(a, "Music"));

		// a package without a launcher activity changes first; the loaders go on
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.service")));
		shadowOf(a.getPackageManager()).removePackage(MUSIC.getPackageName());
		packageBroadcast(a, new Intent(Intent.ACTION_PACKAGE_REMOVED));
		assertNull(tile(a, "Music"));
		assertNull(tile(start(), "Music"));
	}

	@Test
	public void uninstalledAppLeavesTheGridWithAllItsTiles() {
		ComponentName radio = new ComponentName(MUSIC.getPackageName(), "com.example.music.Radio");
		installApp(radio, "Radio");
		AppLauncherActivity a = start();
		addApp(a, MUSIC);
		addApp(a, radio);

		shadowOf(a.getPackageManager()).removePackage(MUSIC.getPackageName());
		packageBroadcast(a, new Intent(Intent.ACTION_PACKAGE_REMOVED));
		assertNull(tile(a, "Music"));
		assertNull(tile(a, "Radio"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tileWithADamagedIconFileStaysAfterRestart() throws Exception {
		AppLauncherActivity a = start();
		addApp(a, MUSIC);
		// the tile's saved icon is cut short
		Files.write(new File(a.getFilesDir(), "com.example.music.com.example.music.Player.png").toPath(), new byte[] { 1, 2, 3 });
		assertNotNull(tile(start(), "Music"));
	}

	@Test
	public void reinstalledAppUpdatesItsTile() {
		AppLauncherActivity a = start();
		addApp(a, MUSIC);

		shadowOf(a.getPackageManager()).addActivityIfNotPresent(MUSIC).nonLocalizedLabel = "Music 2";
		packageBroadcast(a, new Intent(Intent.ACTION_PACKAGE_ADDED).putExtra(Intent.EXTRA_REPLACING, true));
		assertNotNull(tile(a, "Music 2"));
		assertNotNull(tile(start(), "Music 2"));
	}

	/** Sends a package broadcast for MUSIC and runs the loaders' thread and the screen's. */
	static void packageBroadcast(Activity a, Intent intent) {
		a.sendBroadcast(intent.setData(Uri.parse("package:" + MUSIC.getPackageName())));
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Looper l : ShadowLooper.getAllLoopers())
				if (l != Looper.getMainLooper())
					shadowOf(l).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
