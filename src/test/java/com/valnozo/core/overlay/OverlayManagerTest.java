package com.valnozo.core.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.fab.BaseFAB;
import com.valnozo.core.overlay2.IndicatorView;
import com.valnozo.core.preferences.AppPreferencesActivity;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayManagerTest {

	static final String MAPS = "com.google.android.apps.maps";

	/** The overlay looks at the foreground app at most every 3 s (wall clock). */
	static void foreground(Context c, String pkg) throws InterruptedException {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[] { pkg });
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(info));
		Thread.sleep(3100);
	}

	static List<View> windows(Context c) {
		ShadowWindowManagerImpl wm = Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	static int shown(Context c) {
		int n = 0;
		for (View v : windows(c))
			if (v instanceof DraggableOverlayView && v.getVisibility() == View.VISIBLE)
				n++;
		return n;
	}

	static <T> T window(Context c, Class<T> type) {
		for (View v : windows(c))
			if (type.isInstance(v))
				return type.cast(v);
		return null;
	}

	/** The overlay list screen has stored maps and switched the overlay on. */
	static AppEntry listMaps(Application app) {
		ProfileManager.init(app);
		ProfileManager.reset();
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName(MAPS, "com.google.android.maps.MapsActivity")).nonLocalizedLabel = "Maps";
		SharedPreferences prefs = ProfileManager.getActivePrefs(app);
		AppEntry maps = OverlayManager.createDefaultMapsApp(app);
		SharedPreferences.Editor ed = prefs.edit();
		maps.save(ed, "ovrl_app_0_");
		ed.putInt("PREF_APP_OVERLAY_NUM", 1).putInt("PREF_OVERLAY_MODE", 1).commit();
		// the tools chosen on the settings screen, which keeps them in the current profile
		ProfileManager.getCurrentPrefs(app).edit().putBoolean("PREF_OVERLAYTOOL_TRIP", true)
				.putBoolean("PREF_OVERLAYTOOL_WEATHER", false).commit();
		return maps;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void notificationOverlayActionAndSettingsScreenSwitchTheWindows() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		listMaps(app);
		foreground(app, MAPS);
		// the main screen starts and binds the speed service, which shows the windows over maps
		ActivityController<UlysseSpeedometer> screen = Robolectric.buildActivity(UlysseSpeedometer.class).create();
		Intent started = shadowOf(app).getNextStartedService();
		UlysseSpeedoService service = Robolectric.buildService(UlysseSpeedoService.class, started).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
		screen.start().postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, shown(app));

		service.onIdle();
		PendingIntent overlayAction = shadowOf(service).getLastForegroundNotification().actions[1].actionIntent;
		overlayAction.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shown(app));
		overlayAction.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, shown(app));

		// "Trip" unticked on the settings screen the main screen opens: its window goes when the screen closes
		screen.get().openSettings();
		Intent settings = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		AppPreferencesActivity prefs = Robolectric.buildActivity(AppPreferencesActivity.class, settings).setup().get();
		((CheckBoxPreference) prefs.findPreference("PREF_OVERLAYTOOL_TRIP")).setChecked(false);
		shadowOf(screen.get()).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shown(app));
	}

	@Test
	public void windowsFollowTheListedAppAndTheirPlaceIsSaved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppEntry maps = listMaps(app);
		ComponentName home = new ComponentName("com.example.home", "com.example.home.Launcher");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
		homeFilter.addCategory(Intent.CATEGORY_HOME);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);

		foreground(app, MAPS);
		OverlayManager overlays = new OverlayManager(app);
		overlays.updateOverlays(true);
		assertEquals(3, shown(app)); // speed, compass, trip

		foreground(app, home.getPackageName());
		overlays.updateOverlays(true);
		assertEquals(0, shown(app));

		// test the placement over maps: drag the speed item on the setup panel
		foreground(app, MAPS);
		overlays.setTestedApp(MAPS);
		overlays.updateOverlays(true);
		BaseFAB fab = window(app, BaseFAB.class);
		fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		IndicatorView panel = null;
		for (View v : windows(app))
			if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof IndicatorView)
				panel = (IndicatorView) ((ViewGroup) v).getChildAt(0);
		// the panel has not been laid out, so it shows the landscape places
		int x = maps.landSpeedX + maps.landToolSize / 2, y = maps.landSpeedY + maps.landToolSize / 2;
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 40, y + 60, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 40, y + 60, 0));
		overlays.stopTest();

		AppEntry saved = new AppEntry(0, 0);
		saved.load(ProfileManager.getActivePrefs(app), "ovrl_app_0_");
		assertEquals(maps.landSpeedX + 40, saved.landSpeedX);
		assertEquals(maps.landSpeedY + 60, saved.landSpeedY);
	}

	@Test
	public void speedWindowLetsTouchesThroughOnceItsTouchIsTurnedOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		listMaps(app);
		ProfileManager.getCurrentPrefs(app).edit().putString("PREF_OVERLAYTOUCH_SPEEDOMETER", "1").commit();
		foreground(app, MAPS);
		OverlayManager overlays = new OverlayManager(app);
		overlays.updateOverlays(true);
		// touch turned off on the settings screen while the window is shown over maps
		ProfileManager.getCurrentPrefs(app).edit().putString("PREF_OVERLAYTOUCH_SPEEDOMETER", "0").commit();
		overlays.loadPreferences();
		DraggableOverlayView speed = null;
		for (View v : windows(app))
			if (v instanceof DraggableOverlayView && v.getId() == 0)
				speed = (DraggableOverlayView) v;
		int flags = ((WindowManager.LayoutParams) speed.getLayoutParams()).flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
	}

	@Test
	public void windowsAreRemovedWhenTheOverlayIsDestroyed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		listMaps(app);
		// the user allowed drawing over other apps on the system settings screen
		ShadowSettings.setCanDrawOverlays(true);
		foreground(app, MAPS);
		OverlayManager overlays = new OverlayManager(app);
		overlays.updateOverlays(true);
		assertEquals(3, shown(app));
		overlays.destroy();
		assertEquals(null, window(app, DraggableOverlayView.class));
	}
}
