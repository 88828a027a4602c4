package com.valnozo.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceDataStore;

import com.valnozo.core.preferences.db.DbBoolean;
import com.valnozo.core.preferences.db.DbFloat;
import com.valnozo.core.preferences.db.DbInteger;
import com.valnozo.core.preferences.db.DbLong;
import com.valnozo.core.preferences.db.DbString;
import com.valnozo.core.preferences.db.DbStringSet;
import com.valnozo.core.preferences.db.DbValue;
import com.valnozo.core.preferences.db.PreferencesDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings of one profile in form of SharedPreferences. Values are kept in the PreferencesDbHelper
 * database under the profile id; a value the profile does not hold is read from its parent.
 * Writes always go to this profile.
 */
public class AppPreferences implements SharedPreferences {

	private final PreferencesDbHelper store;
	private final long profileId;
	private AppPreferences parent = null;

	private final Map<String, Object> booleans;
	private final Map<String, Object> integers;
	private final Map<String, Object> longs;
	private final Map<String, Object> floats;
	private final Map<String, Object> strings;
	private final Map<String, Object> stringSets;

	private final List<OnSharedPreferenceChangeListener> listeners = new ArrayList<OnSharedPreferenceChangeListener>();

	public AppPreferences(PreferencesDbHelper store, long profileId) {
		this.store = store;
		this.profileId = profileId;
		booleans = store.getBooleans(profileId);
		integers = store.getIntegers(profileId);
		longs = store.getLongs(profileId);
		floats = store.getFloats(profileId);
		strings = store.getStrings(profileId);
		stringSets = store.getStringSets(profileId);
	}

	/**
	 * New profile filled with a copy of the values the source holds itself.
	 */
	public AppPreferences(PreferencesDbHelper store, long profileId, AppPreferences source) {
		this(store, profileId);
		if (source != null) {
			parent = source.parent;
			importFrom(source, false);
		}
	}

	// ---------------- static accessors ----------------

	public static SharedPreferences getAppPreferences(Context context) {
		return ProfileManager.getCurrentPrefs(context);
	}

	// settings shared by all profiles live in the global profile, the parent of each profile
	public static SharedPreferences getDefaultPrefs(Context context) {
		return ProfileManager.getActivePrefs(context);
	}

	// ---------------- profile operations ----------------

	public long getProfileId() {
		return profileId;
	}

	public void setParent(AppPreferences parent) {
		this.parent = (parent == this) ? null : parent;
	}

	public AppPreferences getParent() {
		return parent;
	}

	/**
	 * Copies every value of the source into this profile.
	 * @param clear - if true the values this profile held are dropped first
	 */
	public void importFrom(SharedPreferences source, boolean clear) {
		if (clear) {
			clearAll();
		}
		Map<String, ?> all = (source instanceof AppPreferences) ? ((AppPreferences) source).getOwn() : source.getAll();
		Editor edit = edit();
		for (Map.Entry<String, ?> e : all.entrySet()) {
			putValue(edit, e.getKey(), e.getValue());
		}
		edit.commit();
	}

	/**
	 * Values the global profile starts with.
	 */
	public void setDefaults() {
		Editor edit = edit();
		edit.putInt("CURR_PREF", 1);
		edit.commit();
	}

	/**
	 * Removes the stored rows of this profile; the values stay in memory.
	 */
	public synchronized void clearKeepingBody() {
		store.beginBatch();
		try {
			for (Object v : booleans.values()) store.deleteBoolean((DbBoolean) v);
			for (Object v : integers.values()) store.deleteInteger((DbInteger) v);
			for (Object v : longs.values()) store.deleteLong((DbLong) v);
			for (Object v : floats.values()) store.deleteFloat((DbFloat) v);
			for (Object v : strings.values()) store.deleteString((DbString) v);
			for (Object v : stringSets.values()) store.deleteStringSet((DbStringSet) v);
		} finally {
			store.commitBatch();
		}
	}

	/**
	 * Removes every value of this profile, stored and in memory.
	 */
	public void clearAll() {
		synchronized (this) {
			clearKeepingBody();
			booleans.clear();
			integers.clear();
			longs.clear();
			floats.clear();
			strings.clear();
			stringSets.clear();
		}
		notifyListeners(null);
	}

	/**
	 * Store for preference screens, so what they show and change is this profile's.
	 */
	public PreferenceDataStore getDataStore() {
		return new PreferenceDataStore() {
			@Override public void putString(String key, String value) { edit().putString(key, value).commit(); }
			@Override public void putStringSet(String key, Set<String> values) { edit().putStringSet(key, values).commit(); }
			@Override public void putInt(String key, int value) { edit().putInt(key, value).commit(); }
			@Override public void putLong(String key, long value) { edit().putLong(key, value).commit(); }
			@Override public void putFloat(String key, float value) { edit().putFloat(key, value).commit(); }
			@Override public void putBoolean(String key, boolean value) { edit().putBoolean(key, value).commit(); }
			@Override public String getString(String key, String defValue) { return AppPreferences.this.getString(key, defValue); }
			@Override public Set<String> getStringSet(String key, Set<String> defValues) { return AppPreferences.this.getStringSet(key, defValues); }
			@Override public int getInt(String key, int defValue) { return AppPreferences.this.getInt(key, defValue); }
			@Override public long getLong(String key, long defValue) { return AppPreferences.this.getLong(key, defValue); }
			@Override public float getFloat(String key, float defValue) { return AppPreferences.this.getFloat(key, defValue); }
			@Override public boolean getBoolean(String key, boolean defValue) { return AppPreferences.this.getBoolean(key, defValue); }
		};
	}

	// values held by this profile itself, without the parent's
	synchronized Map<String, Object> getOwn() {
		Map<String, Object> all = new HashMap<String, Object>();
		for (Object v : booleans.values()) all.put(((DbValue) v).getName(), ((DbBoolean) v).getValue());
		for (Object v : integers.values()) all.put(((DbValue) v).getName(), ((DbInteger) v).getValue());
		for (Object v : longs.values()) all.put(((DbValue) v).getName(), ((DbLong) v).getValue());
		for (Object v : floats.values()) all.put(((DbValue) v).getName(), ((DbFloat) v).getValue());
		for (Object v : strings.values()) all.put(((DbValue) v).getName(), ((DbString) v).getValue());
		for (Object v : stringSets.values()) all.put(((DbValue) v).getName(), new HashSet<String>(((DbStringSet) v).getValues()));
		return all;
	}

	@SuppressWarnings("unchecked")
	private static void putValue(Editor edit, String key, Object value) {
		if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) edit.putInt(key, (Integer) value);
		else if (value instanceof Long) edit.putLong(key, (Long) value);
		else if (value instanceof Float) edit.putFloat(key, (Float) value);
		else if (value instanceof String) edit.putString(key, (String) value);
		else if (value instanceof Set) edit.putStringSet(key, (Set<String>) value);
	}

	// ---------------- SharedPreferences ----------------

	@Override
	public Map<String, ?> getAll() {
		Map<String, Object> all = new HashMap<String, Object>();
		if (parent != null) {
			all.putAll(parent.getAll());
		}
		all.putAll(getOwn());
		return all;
	}

	@Override
	public synchronized String getString(String key, String defValue) {
		DbString v = (DbString) strings.get(key);
		if (v != null) return v.getValue();
		return parent != null ? parent.getString(key, defValue) : defValue;
	}

	@Override
	public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
		DbStringSet v = (DbStringSet) stringSets.get(key);
		if (v != null) return v.getValues();
		return parent != null ? parent.getStringSet(key, defValues) : defValues;
	}

	@Override
	public synchronized int getInt(String key, int defValue) {
		DbInteger v = (DbInteger) integers.get(key);
		if (v != null) return v.getValue();
		return parent != null ? parent.getInt(key, defValue) : defValue;
	}

	@Override
	public synchronized long getLong(String key, long defValue) {
		DbLong v = (DbLong) longs.get(key);
		if (v != null) return v.getValue();
		return parent != null ? parent.getLong(key, defValue) : defValue;
	}

	@Override
	public synchronized float getFloat(String key, float defValue) {
		DbFloat v = (DbFloat) floats.get(key);
		if (v != null) return v.getValue();
		return parent != null ? parent.getFloat(key, defValue) : defValue;
	}

	@Override
	public synchronized boolean getBoolean(String key, boolean defValue) {
		DbBoolean v = (DbBoolean) booleans.get(key);
		if (v != null) return v.getValue();
		return parent != null ? parent.getBoolean(key, defValue) : defValue;
	}

	@Override
	public synchronized boolean contains(String key) {
		return booleans.containsKey(key) || integers.containsKey(key) || longs.containsKey(key)
				|| floats.containsKey(key) || strings.containsKey(key) || stringSets.containsKey(key)
				|| (parent != null && parent.contains(key));
	}

	@Override
	public Editor edit() {
		return new AppEditor();
	}

	@Override
	public synchronized void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	@Override
	public synchronized void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners(String key) {
		List<OnSharedPreferenceChangeListener> copy;
		synchronized (this) {
			copy = new ArrayList<OnSharedPreferenceChangeListener>(listeners);
		}
		for (OnSharedPreferenceChangeListener l : copy) {
			l.onSharedPreferenceChanged(this, key);
		}
	}

	// drops the key from every type table of this profile
	private void removeOwn(String key) {
		DbValue v;
		if ((v = (DbValue) booleans.remove(key)) != null) store.deleteBoolean((DbBoolean) v);
		if ((v = (DbValue) integers.remove(key)) != null) store.deleteInteger((DbInteger) v);
		if ((v = (DbValue) longs.remove(key)) != null) store.deleteLong((DbLong) v);
		if ((v = (DbValue) floats.remove(key)) != null) store.deleteFloat((DbFloat) v);
		if ((v = (DbValue) strings.remove(key)) != null) store.deleteString((DbString) v);
		if ((v = (DbValue) stringSets.remove(key)) != null) store.deleteStringSet((DbStringSet) v);
	}

	private class AppEditor implements Editor {
		// key -> new value; REMOVED marks a removal
		private final Map<String, Object> changes = new HashMap<String, Object>();
		private boolean clear = false;
		private final Object REMOVED = new Object();

		@Override
		public Editor putString(String key, String value) {
			changes.put(key, value == null ? REMOVED : value);
			return this;
		}

		@Override
		public Editor putStringSet(String key, Set<String> values) {
			changes.put(key, values == null ? REMOVED : new HashSet<String>(values));
			return this;
		}

		@Override
		public Editor putInt(String key, int value) {
			changes.put(key, value);
			return this;
		}

		@Override
		public Editor putLong(String key, long value) {
			changes.put(key, value);
			return this;
		}

		@Override
		public Editor putFloat(String key, float value) {
			changes.put(key, value);
			return this;
		}

		@Override
		public Editor putBoolean(String key, boolean value) {
			changes.put(key, value);
			return this;
		}

		@Override
		public Editor remove(String key) {
			changes.put(key, REMOVED);
			return this;
		}

		@Override
		public Editor clear() {
			clear = true;
			return this;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean commit() {
			if (clear) {
				clearAll();
			}
			synchronized (AppPreferences.this) {
				store.beginBatch();
				try {
					for (Map.Entry<String, Object> e : changes.entrySet()) {
						String key = e.getKey();
						Object value = e.getValue();
						removeOwn(key);
						if (value instanceof Boolean) {
							DbBoolean v = new DbBoolean(key, (Boolean) value, profileId);
							store.saveBoolean(v);
							booleans.put(key, v);
						} else if (value instanceof Integer) {
							DbInteger v = new DbInteger(key, (Integer) value, profileId);
							store.saveInteger(v);
							integers.put(key, v);
						} else if (value instanceof Long) {
							DbLong v = new DbLong(key, (Long) value, profileId);
							store.saveLong(v);
							longs.put(key, v);
						} else if (value instanceof Float) {
							DbFloat v = new DbFloat(key, (Float) value, profileId);
							store.saveFloat(v);
							floats.put(key, v);
						} else if (value instanceof String) {
							DbString v = new DbString(key, (String) value, profileId);
							store.saveString(v);
							strings.put(key, v);
						} else if (value instanceof Set) {
							DbStringSet v = new DbStringSet(key, (Set<String>) value, profileId);
							store.saveStringSet(v);
							stringSets.put(key, v);
						}
					}
				} finally {
					store.commitBatch();
				}
			}
			ArrayList<String> keys = new ArrayList<String>(changes.keySet());
			changes.clear();
			clear = false;
			for (String key : keys) {
				notifyListeners(key);
			}
			return true;
		}

		@Override
		public void apply() {
			commit();
		}
	}
}
