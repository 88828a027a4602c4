package com.valnozo.core.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;

import com.valnozo.core.R;
import com.valnozo.core.data.AlertSettings;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.speedometer.UlysseSpeedometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesActivityTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mainScreenFollowsChangedUnits() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Profiles.fresh(context);
		// the address panel set (by taps) to show coordinates
		ProfileManager.getCurrentPrefs(context).edit().putInt("PREF_ADDRESS_VIEW_MODE", 2).commit();
		// the speed service the main screen binds, as the host runs it
		UlysseSpeedoService service = Robolectric.setupService(UlysseSpeedoService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, UlysseSpeedoService.class), service.onBind(new Intent(context, UlysseSpeedoService.class)));
		UlysseSpeedometer main = Robolectric.buildActivity(UlysseSpeedometer.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drawnText(main).contains("mph|"));
		main.openSettings();
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		AppPreferencesActivity screen = Robolectric.buildActivity(AppPreferencesActivity.class, settings).setup().get();
		// opening the screen keeps the check boxes that are on by default on
		assertTrue(ProfileManager.getCurrentPrefs(context).getBoolean("PREF_USE_SPEED_LIMITS", false));
		assertTrue(screen.findPreference("pref_limits_list_screen") != null);
		((ListPreference) screen.findPreference("PREF_SPEED_UNITS")).setValue("0");
		((ListPreference) screen.findPreference("PREF_COORDINATES_FORMAT")).setValue("4");
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drawnText(main).contains("km/h|"));
		assertFalse(drawnText(main).contains("mph|"));
		assertTrue(drawnText(main).contains("Easting|"));
	}

	// the texts the screen draws
	private static String drawnText(Activity activity) {
		final StringBuilder texts = new StringBuilder();
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.append(text).append('|');
			}
		});
		return texts.toString();
	}

	@Test
	public void limitsAreAddedEditedAndRemoved() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Profiles.fresh(context);
		SharedPreferences prefs = ProfileManager.getSelectedPrefs(context);

		LimitsList list = Robolectric.buildActivity(LimitsList.class).setup().get();
		int count = list.getListView().getAdapter().getCount();
		list.findViewById(R.id.btnAdd).performClick();
		assertEquals(count + 1, edges(prefs).size());
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(LimitEdit.class.getName(), edit.getComponent().getClassName());

		LimitEdit editor = Robolectric.buildActivity(LimitEdit.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.editEdge)).setText("15");
		editor.findViewById(R.id.btnSave).performClick();
		assertTrue(edges(prefs).contains(15));

		list = Robolectric.buildActivity(LimitsList.class).setup().get();
		ListView rows = list.getListView();
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.remove_icon).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, edges(prefs).size());
		assertFalse(edges(prefs).contains(15));
	}

	@Test
	public void secondAddedLimitIsTheOneOpenedForEditing() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Profiles.fresh(context);
		// the default km/h edges run from 30 to 120: the first add takes 20, the second 40
		LimitsList list = Robolectric.buildActivity(LimitsList.class).setup().get();
		list.findViewById(R.id.btnAdd).performClick();
		shadowOf(list).getNextStartedActivity();
		list.findViewById(R.id.btnAdd).performClick();
		LimitEdit editor = Robolectric.buildActivity(LimitEdit.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("40", ((EditText) editor.findViewById(R.id.editEdge)).getText().toString());
	}

	// edges of the km/h limits stored in the profile
	private static ArrayList<Integer> edges(SharedPreferences prefs) {
		ArrayList<Integer> edges = new ArrayList<Integer>();
		for (int i = 0; i < 10; i++) {
			AlertSettings s = new AlertSettings(0);
			if (s.load(prefs, "limit_km_" + i + "_"))
				edges.add(s.edge);
		}
		return edges;
	}
}
