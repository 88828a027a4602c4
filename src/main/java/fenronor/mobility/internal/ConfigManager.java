/*
 * Keeps a cached configuration as groups of ConfigNode lists, keyed by a group key, and saves the
 * raw JSON text in SharedPreferences under a key equal to the preferences name. While enabled, a
 * recurring entry in the PeriodicFlusher's ScheduleStore drives onTick, which asks the server for
 * config through SignedUrlTask using the current version and language. onResult then diffs the
 * reply against the cached groups, marks nodes ADDED, CHANGED or REMOVED, saves the reply, and
 * passes the changes to UserProfileManager. initialize must run before ticks arrive. Subclasses
 * supply group keys, node parsing, server addresses and the config type.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.userprofile.attributes.gender.GenderAttribute;
import fenronor.pd.service.userprofile.config.ConfigStatus;
import fenronor.pd.service.userprofile.config.ConfigType;
import fenronor.pd.service.util.ServerAddresses;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigManager implements PeriodicFlusher.Callback, SignedUrlTask.ResultCallback2
{
	private static char[] encodedChars = {};
	private static long decodeKey = -7946844586583646782L;
	// rolling counters updated alongside the string decoding
	private static int nextSlot = 0;
	private static int lastSlot = 1;
	/**
	 * Tracks whether the schedule entry is registered, so that setEnabled with an unchanged value
	 * does nothing.
	 */
	private boolean enabled = false;
	private UserProfileManager userProfile;
	public String version;
	/**
	 * Maps each group key to an ArrayList of ConfigNode, as built by parseEntries.
	 */
	public HashMap entries;
	private PeriodicFlusher pendingStore;
	private MobilityService service;
	private String prefsName;
	private ServiceDeviceState serviceConfig;

	public ConfigManager(MobilityService service, ServiceDeviceState config, PeriodicFlusher store, String pName, boolean enabled2)
	{
		this.service = service;
		this.serviceConfig = config;
		this.version = decode(19, '\u7dd7', 0).intern();
		this.entries = new HashMap();
		this.pendingStore = store;
		this.prefsName = pName;
		// Runs last because register reads serviceConfig, pendingStore and prefsName, which must
		// already be assigned.
		setEnabled(enabled2);
	}

	protected abstract String getEntryKey(JSONObject json) throws JSONException;

	protected abstract ConfigNode parseEntry(JSONObject json);

	protected abstract ServerAddresses getServerAddresses();

	public abstract ConfigType getConfigType();

	// decodes a string from the shared character table
	private static String decode(int length, char mask, int offset) {
		char[] chars = new char[length];
		int index = 0;
		while (index < length) {
			int slot = lastSlot + 75;
			nextSlot = slot % 128;
			chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ mask);
			index++;
		}
		return new String(chars);
	}

	public final void initialize(UserProfileManager userProfile2) {
		this.userProfile = userProfile2;
		SharedPreferences prefs = this.service.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
		// The whole config JSON sits under one key named after the preferences file itself.
		String temp = prefs.getString(this.prefsName, null);
		if (temp != null)
			try {
				JSONObject json = new JSONObject(temp);
				this.version = json.getString(decode(7, '\0', 19).intern());
				this.entries = parseEntries(json);
			} catch (JSONException e) {
				// If reading the version fails, version keeps its constructor default and entries
				// stay empty.
				LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode(17, '\u8f89', 26).intern(), decode(10, '\0', 43).intern(), decode(19, '\u05b6', 53).intern(), decode(22, '\u84cf', 72).intern());
			}
	}

	private void register() {
		CacheEntry.Builder builder = new CacheEntry.Builder(this.prefsName, this);
		// 3600000 ms is one hour; the first value of each pair is passed through as given.
		builder.conditions.add(new Pair(Long.valueOf(3L), Long.valueOf(3600000L)));
		builder.conditions.add(new Pair(Long.valueOf(2L), Long.valueOf(3600000L)));
		builder.recurring = true;
		builder.persistent = true;
		// Converts hours to milliseconds, for example 24 hours gives 86,400,000 ms.
		builder.intervalMillis = this.serviceConfig.getConfigRefreshHours() * 3600000L;
		ScheduledEntry cacheNote = builder.build();
		// Adds the entry to the store's in-memory list, schedules it, then writes it to the
		// store's preferences with a synchronous commit.
		ScheduleStore store = this.pendingStore.store;
		store.entries.add(cacheNote);
		store.schedule(cacheNote);
		SharedPreferences.Editor editor = store.prefs.edit();
		ScheduleStore.save(editor, cacheNote);
		editor.commit();
	}

	private void unregister() {
		PeriodicFlusher flusher = this.pendingStore;
		String name = this.prefsName;
		CacheEntry note = null;
		Iterator it = flusher.store.entries.iterator();
		// Only the first type-1 entry whose name matches prefsName is removed.
		while (it.hasNext()) {
			CacheEntry candidate = (CacheEntry) it.next();
			if (candidate.getType() == 1L && candidate.name.equals(name)) {
				note = candidate;
				break;
			}
		}
		if (note != null) {
			ScheduleStore store = flusher.store;
			store.entries.remove(note);
			// The entry's preference is keyed by its toString value.
			store.prefs.edit().remove(note.toString()).commit();
		}
	}

	/**
	 * Returns the first node in the group whose name matches, ignoring case. Returns null when the
	 * group key is absent or no name matches.
	 */
	public final ConfigNode findEntry(String entryKey, String name) {
		List entryList = (List) this.entries.get(entryKey);
		if (entryList != null) {
			Iterator it = entryList.iterator();
			while (it.hasNext()) {
				ConfigNode entry = (ConfigNode) it.next();
				if (entry.getName().equalsIgnoreCase(name))
					return entry;
			}
		}
		return null;
	}

	public final void setEnabled(boolean enabled) {
		if (enabled && !this.enabled) {
			this.enabled = enabled;
			register();
		} else if (!enabled && this.enabled) {
			// Unregisters before clearing the flag, and register runs after the flag is set.
			unregister();
			this.enabled = enabled;
		}
	}

	/**
	 * Expects an array of groups, each holding a nested array of nodes. A null json gives an empty
	 * map. On any JSONException it logs and returns only the groups finished so far. A later
	 * duplicate key overwrites an earlier one.
	 */
	private HashMap parseEntries(JSONObject json) {
		int i;
		HashMap parsed = new HashMap();
		if (json != null) {
			try {
				JSONArray entryCollection = json.getJSONArray(decode(6, '\ud817', 94).intern());
				i = 0;
				while (true) {
					if (i >= entryCollection.length()) {
						break;
					}
					int slot = nextSlot + 117;
					lastSlot = slot % 128;
					JSONObject entryJson = entryCollection.getJSONObject(i);
					String entryKey = getEntryKey(entryJson);
					JSONArray nodeCollection = entryJson.getJSONArray(decode(10, '\0', 100).intern());
					ArrayList nodes = new ArrayList();
					for (int j = 0; j < nodeCollection.length(); j++) {
						nodes.add(parseEntry(nodeCollection.getJSONObject(j)));
					}
					parsed.put(entryKey, nodes);
					i++;
				}
			} catch (JSONException e) {
				LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode(17, '\u8f89', 26).intern(), decode(9, '\0', 110).intern(), decode(19, '\u05b6', 53).intern());
			}
		}
		return parsed;
	}

	/**
	 * Diff example: current {A:[x,y]} and new {A:[x,z], B:[w]} give B:[w ADDED] and A from
	 * mergeLists. Input that is empty or malformed parses to no groups, so every cached group is
	 * reported REMOVED.
	 */
	private HashMap updateFromJson(String configStr) {
		JSONObject json = parseJson(configStr);
		Map newEntries = parseEntries(json);
		Map currentEntries = this.entries;
		HashMap changes = new HashMap();
		Iterator entryIterator = newEntries.entrySet().iterator();
		while (entryIterator.hasNext()) {
			Map.Entry newEntry = (Map.Entry) entryIterator.next();
			ArrayList configNodes = (ArrayList) newEntry.getValue();
			ArrayList currentNodes = (ArrayList) currentEntries.get(newEntry.getKey());
			if (currentNodes == null) {
				Iterator it = configNodes.iterator();
				while (it.hasNext()) {
					((ConfigNode) it.next()).setStatus(ConfigStatus.ADDED);
				}
				changes.put((String) newEntry.getKey(), configNodes);
				continue;
			}
			if (!configNodes.equals(currentNodes)) {
				changes.put(newEntry.getKey(), mergeLists(currentNodes, configNodes));
			}
			// Removing matched keys from this.entries itself leaves only the groups missing from
			// the new config.
			currentEntries.remove(newEntry.getKey());
		}
		Iterator missingIterator = currentEntries.entrySet().iterator();
		while (missingIterator.hasNext()) {
			Map.Entry missingEntry = (Map.Entry) missingIterator.next();
			Iterator nodeIterator = ((ArrayList) missingEntry.getValue()).iterator();
			while (nodeIterator.hasNext()) {
				ConfigNode node = (ConfigNode) nodeIterator.next();
				node.setStatus(ConfigStatus.REMOVED);
				// A removed node's value is overwritten with the key of the group it belonged to.
				node.setValue((String) missingEntry.getKey());
			}
		}
		changes.putAll(currentEntries);
		SharedPreferences.Editor editor = this.service.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
		// The raw string is stored even when it failed to parse.
		editor.putString(this.prefsName, configStr);
		editor.commit();
		try {
			this.version = json.getString(decode(7, '\0', 19).intern());
		} catch (JSONException e) {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode(17, '\u8f89', 26).intern(), decode(12, '\0', 119).intern(), decode(19, '\u05b6', 53).intern(), decode(17, '\u5a5d', 131).intern());
		}
		// Parsed a second time instead of reusing newEntries, whose lists were handed into
		// changes.
		this.entries = parseEntries(json);
		this.userProfile.applyConfig(changes, getConfigType());
		return changes;
	}

	private JSONObject parseJson(String str) {
		if (!(!TextUtils.isEmpty(str))) {
			int slot = nextSlot + 115;
			lastSlot = slot % 128;
			return new JSONObject();
		}
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.PARSE_ERROR, decode(28, '\0', 148).intern(), this.prefsName);
			return new JSONObject();
		}
	}

	/**
	 * Mutates first. Example: first [a=1,b=2,c=3] and second [a=1,b=5,d=4] give [b=5 CHANGED, d=4
	 * ADDED, c=3 REMOVED]; a=1 is equal in both lists and is left out.
	 */
	private static ArrayList mergeLists(ArrayList first, ArrayList second) {
		ArrayList result = new ArrayList();
		Iterator secondIterator = second.iterator();
		while (secondIterator.hasNext()) {
			ConfigNode node2ndList = (ConfigNode) secondIterator.next();
			String name = node2ndList.getName();
			if (first.contains(node2ndList)) {
				first.remove(first.indexOf(node2ndList));
			} else {
				boolean found = false;
				Iterator firstIterator = first.iterator();
				while (firstIterator.hasNext()) {
					ConfigNode node1stList = (ConfigNode) firstIterator.next();
					if (node1stList.getName().equalsIgnoreCase(name)) {
						node2ndList.setStatus(ConfigStatus.CHANGED);
						result.add(node2ndList);
						first.remove(node1stList);
						found = true;
						// Breaking right after first.remove keeps the iterator from being used on
						// the changed list.
						break;
					}
				}
				if (!found) {
					node2ndList.setStatus(ConfigStatus.ADDED);
					result.add(node2ndList);
				}
			}
		}
		Iterator remainingIterator = first.iterator();
		while (remainingIterator.hasNext()) {
			((ConfigNode) remainingIterator.next()).setStatus(ConfigStatus.REMOVED);
		}
		result.addAll(first);
		return result;
	}

	/**
	 * Both branches clear the whole preferences file, including the stored config and the saved
	 * language.
	 */
	public final void clear2() {
		this.version = decode(19, '\u7dd7', 0).intern();
		if (this.entries != null) {
			int slot = nextSlot + 7;
			lastSlot = slot % 128;
			this.entries.clear();
			this.service.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit().clear().commit();
			return;
		}
		this.service.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit().clear().commit();
	}

	@Override
	public final void onResult(String result) {
		if (result != null) {
			int slot = lastSlot + 73;
			nextSlot = slot % 128;
			// An empty or null reply leaves the cache untouched, but the gender check below still
			// runs.
			if (result.length() > 0) {
				updateFromJson(result);
			}
		}
		GenderAttribute gender = (GenderAttribute) this.userProfile.attributes.get(decode(6, '\0', 176).intern());
		if (gender.nameData == null) {
			int slot = lastSlot + 83;
			nextSlot = slot % 128;
			// Starts a name-gender request whenever the gender attribute has no nameData.
			new TaskListener(this.service, this.userProfile).requestNameGender();
		}
	}

	@Override
	public final void onTick(long now) {
		// initialize has not run yet, so the tick is logged and no request is sent.
		if (!(this.userProfile != null)) {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, now, decode(68, '\0', 182).intern());
			return;
		}
		String current = this.version;
		SharedPreferences prefs = this.service.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
		String lastLang = prefs.getString(decode(12, '\0', 250).intern(), null);
		String currentLang = this.serviceConfig.getLanguage();
		// One configured language value is swapped for a fixed replacement before it is sent and
		// stored.
		if (currentLang.equalsIgnoreCase(decode(7, '\uc3ce', 262).intern())) {
			int slot = nextSlot + 87;
			lastSlot = slot % 128;
			currentLang = decode(5, '\0', 269).intern();
		}
		if (lastLang != null) {
			int slot = lastSlot + 71;
			nextSlot = slot % 128;
			if (!currentLang.equalsIgnoreCase(lastLang)) {
				// A language change since the last stored one resets the requested version to the
				// initial value, so the full config is fetched again.
				current = decode(19, '\u7dd7', 0).intern();
			}
		}
		// the language is stored while the version is the initial one
		if (current.equals(decode(19, '\u7dd7', 0).intern())) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(decode(12, '\0', 250).intern(), currentLang);
			edit.commit();
		}
		// The reply comes back to onResult through the callback passed as this.
		new SignedUrlTask(this.serviceConfig.getServerUrl(getServerAddresses()), this.serviceConfig.getApiKey(), current, currentLang, this).execute(new Void[0]);
	}

	public final void reregister() {
		if (this.enabled) {
			// Registers again so that a changed refresh interval in serviceConfig takes effect.
			// When disabled, it only logs an error.
			unregister();
			register();
			return;
		}
		LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode(11, '\u643a', 274).intern(), decode(61, '\u9038', 285).intern());
	}
}
