package com.valnozo.core.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfilePreferenceTest {

	private static void answer(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (text != null)
			((TextView) dialog.findViewById(R.id.tripName)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ProfilePreference screen, int position, int id) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void addRenameSwitchDeleteEachKeepingItsSettings() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Profiles.fresh(context);
		// the name the main menu's profile list shows for the first profile
		String main = context.getString(R.string.profile_default_name);
		ProfileManager.getCurrentPrefs(context).edit().putString("PREF_SPEED_UNITS", "1").commit();

		ProfilePreference screen = Robolectric.buildActivity(ProfilePreference.class).setup().get();
		screen.findViewById(R.id.add_profile).performClick();
		answer("Work");
		assertArrayEquals(new String[] {main, "Work"}, ProfileManager.getProfileNames(context));

		row(screen, 1, R.id.edit_icon).performClick();
		answer("Office");
		assertArrayEquals(new String[] {main, "Office"}, ProfileManager.getProfileNames(context));

		// the new profile started as a copy of the current one; then each keeps its own value
		ProfileManager.setCurrentProfile("Office", context);
		assertEquals("1", ProfileManager.getCurrentPrefs(context).getString("PREF_SPEED_UNITS", "0"));
		ProfileManager.getCurrentPrefs(context).edit().putString("PREF_SPEED_UNITS", "2").commit();
		ProfileManager.setCurrentProfile(main, context);
		assertEquals("1", ProfileManager.getCurrentPrefs(context).getString("PREF_SPEED_UNITS", "0"));
		ProfileManager.setCurrentProfile("Office", context);
		assertEquals("2", ProfileManager.getCurrentPrefs(context).getString("PREF_SPEED_UNITS", "0"));
		assertEquals("Office", ProfileManager.getCurrentProfileName());

		// kept in the database: a restart reads the same profiles, values and choice back
		ProfileManager.reset();
		assertEquals("Office", ProfileManager.getCurrentProfileName());
		assertEquals("2", ProfileManager.getCurrentPrefs(context).getString("PREF_SPEED_UNITS", "0"));

		row(screen, 1, R.id.remove_icon).performClick();
		answer(null);
		assertArrayEquals(new String[] {main}, ProfileManager.getProfileNames(context));
		assertEquals("1", ProfileManager.getCurrentPrefs(context).getString("PREF_SPEED_UNITS", "0"));
	}

	@Test
	public void deletingAnEarlierProfileKeepsTheCurrentOne() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Profiles.fresh(context);
		ProfilePreference screen = Robolectric.buildActivity(ProfilePreference.class).setup().get();
		screen.findViewById(R.id.add_profile).performClick();
		answer("Work");
		screen.findViewById(R.id.add_profile).performClick();
		answer("Home");
		ProfileManager.setCurrentProfile("Home", context);
		ProfileManager.getCurrentPrefs(context).edit().putString("PREF_SPEED_UNITS", "2").commit();

		row(screen, 1, R.id.remove_icon).performClick();
		answer(null);
		assertEquals("2", ProfileManager.getCurrentPrefs(context).getString("PREF_SPEED_UNITS", "0"));
		ProfileManager.reset();
		assertEquals("Home", ProfileManager.getCurrentProfileName());
	}
}
