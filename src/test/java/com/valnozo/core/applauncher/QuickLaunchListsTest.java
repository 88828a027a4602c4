package com.valnozo.core.applauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.valnozo.core.applist.Cell;
import com.valnozo.core.applist.ShortcutCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The main screen's speed and media lists, stored as SpeedometerBaseActivity keeps them: a picked
 * app is added to its store and saved, read back by a new store, and launched from there.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLaunchListsTest {

	static final ComponentName RADIO = new ComponentName("com.example.radio", "com.example.radio.Tuner");

	static AppCacheStore store(Activity a, String list) {
		return new AppCacheStore(a, new AppIconLoader(a), a.getPackageManager(), list + ".xml", list + "_cache.xml");
	}

	/** As SpeedometerBaseActivity.resolveLauncherItem makes a cell from the picker's result. */
	static ShortcutCell picked(Activity a, ComponentName cn) {
		Intent data = new Intent(Intent.ACTION_MAIN).setComponent(cn);
		PackageManager pm = a.getPackageManager();
		return new ShortcutCell(pm, pm.resolveActivity(data, PackageManager.MATCH_DEFAULT_ONLY), null, data);
	}

	@Test
	public void speedAndMediaAppsAreStoredAndLaunch() {
		AppLauncherTest.installApp(AppLauncherTest.MUSIC, "Music");
		AppLauncherTest.installApp(RADIO, "Radio");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();

		AppCacheStore speed = store(a, "speed_apps");
		speed.load();
		speed.addItem(picked(a, RADIO), -1L);
		speed.save();
		AppCacheStore media = store(a, "media_apps");
		media.load();
		media.addItem(picked(a, AppLauncherTest.MUSIC), -1L);
		media.save();

		AppCacheStore again = store(a, "media_apps");
		again.load();
		List<Cell> cells = again.getItems();
		assertEquals(1, cells.size());
		assertEquals("Music", cells.get(0).name);
		cells.get(0).onActivate(a, new View(a));
		assertEquals(AppLauncherTest.MUSIC, shadowOf(a).getNextStartedActivity().getComponent());

		again = store(a, "speed_apps");
		again.load();
		assertEquals("Radio", again.getItems().get(0).name);
	}
}
