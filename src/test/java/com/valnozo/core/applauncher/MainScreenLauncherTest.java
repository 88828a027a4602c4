package com.valnozo.core.applauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.speedometer.UlysseSpeedometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenLauncherTest {

	@Test
	public void launcherActionAndSpeedAppPickStartFromTheMainScreen() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppLauncherTest.installApp(AppLauncherTest.MUSIC, "Music");
		ActivityController<UlysseSpeedometer> screen = Robolectric.buildActivity(UlysseSpeedometer.class).create();
		Intent started = shadowOf(app).getNextStartedService();
		UlysseSpeedoService service = Robolectric.buildService(UlysseSpeedoService.class, started).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
		screen.start().postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		UlysseSpeedometer a = screen.get();

		// hex menu item 9: the launcher on its navi page
		a.launchAppLauncher(9);
		Intent launcher = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AppLauncherActivity.class.getName(), launcher.getComponent().getClassName());
		assertEquals(2, ProfileManager.getCurrentPrefs(a).getInt("PREF_DASHBOARD_MODE", -1));

		a.pickApplication();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent(Intent.ACTION_MAIN).setComponent(AppLauncherTest.MUSIC));
		AppCacheStore stored = new AppCacheStore(a, new AppIconLoader(a), a.getPackageManager(), "speed_apps.xml", "speed_apps_cache.xml");
		stored.load();
		assertEquals("Music", stored.getItems().get(0).name);
	}
}
