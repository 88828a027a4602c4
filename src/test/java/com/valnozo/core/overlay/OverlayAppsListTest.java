package com.valnozo.core.overlay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OverlayAppsListTest {

	static final ComponentName NAV = new ComponentName("com.example.nav", "com.example.nav.Main");

	static OverlayAppsListActivity start() {
		OverlayAppsListActivity a = Robolectric.buildActivity(OverlayAppsListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Fresh profiles, Maps and a navigator installed, and the speedometer service to bind to. */
	static Application mapsNavigatorAndService() {
		Application app = RuntimeEnvironment.getApplication();
		ProfileManager.init(app);
		ProfileManager.reset();
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName(OverlayManagerTest.MAPS, "com.google.android.maps.MapsActivity")).nonLocalizedLabel = "Maps";
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(NAV).nonLocalizedLabel = "Navigator";
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(NAV, filter);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UlysseSpeedoService.class),
				Robolectric.buildService(UlysseSpeedoService.class).create().get().onBind(null));
		return app;
	}

	/** Clicks the icon of a row, then OK in the dialog it opens. */
	static void rowIconThenOk(Activity a, int row, int iconId) {
		ListView list = a.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		list.getChildAt(row).findViewById(iconId).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void appsAreAddedTestedResetAndRemoved() {
		Application app = mapsNavigatorAndService();
		SharedPreferences prefs = ProfileManager.getActivePrefs(app);

		OverlayAppsListActivity a = start();
		a.findViewById(R.id.btnAdd).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent(Intent.ACTION_MAIN).setComponent(NAV));
		assertEquals(2, prefs.getInt("PREF_APP_OVERLAY_NUM", 0));
		assertEquals(NAV.getPackageName(), prefs.getString("ovrl_app_1_pkg", null));

		// a dragged place is put back by reset
		int home = prefs.getInt("ovrl_app_1_landSpeedX", -1);
		prefs.edit().putInt("ovrl_app_1_landSpeedX", home + 50).commit();
		a = start();
		rowIconThenOk(a, 1, R.id.reset_icon);
		assertEquals(home, prefs.getInt("ovrl_app_1_landSpeedX", -1));

		// tapping a row tests the overlay over that app
		ListView list = a.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(NAV, shadowOf(a).getNextStartedActivity().getComponent());
		assertEquals(NAV.getPackageName(), prefs.getString("PREF_OVERLAY_TESTED_APP", null));

		rowIconThenOk(a, 1, R.id.remove_icon);
		assertEquals(1, prefs.getInt("PREF_APP_OVERLAY_NUM", 0));
		assertEquals(OverlayManagerTest.MAPS, prefs.getString("ovrl_app_0_pkg", null));
	}

	@Test
	public void appAddedOnTheProfileListStaysAfterResume() {
		Application app = mapsNavigatorAndService();

		ActivityController<com.valnozo.core.overlay.preferences.OverlayAppsListActivity> screen =
				Robolectric.buildActivity(com.valnozo.core.overlay.preferences.OverlayAppsListActivity.class).setup();
		screen.get().findViewById(R.id.btnAdd).performClick();
		Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, new Intent(Intent.ACTION_MAIN).setComponent(NAV));
		screen.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.get().findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(NAV.getPackageName(), ProfileManager.getCurrentPrefs(app).getString("ovrl_app_1_pkg", null));
	}
}
