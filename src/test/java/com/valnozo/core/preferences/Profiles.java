package com.valnozo.core.preferences;

import android.content.Context;

import com.valnozo.core.preferences.db.PreferencesDbHelper;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Starts the profile store afresh on the test's own database: ProfileManager and its database
 * helper are process singletons, and each Robolectric test has a new application.
 */
public class Profiles {

	public static void fresh(Context context) throws Exception {
		set(PreferencesDbHelper.class, "instance", null);
		set(ProfileManager.class, "initialized", false);
		((List<?>) get(ProfileManager.class, "profiles")).clear();
		List<?> entries = (List<?>) get(ProfileManager.class, "profileEntries");
		if (entries != null) entries.clear();
		ProfileManager.init(context);
	}

	private static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
