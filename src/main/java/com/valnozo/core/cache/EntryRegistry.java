/*
 * Keeps an ordered list of named entries, each with tag and value lists that line up by position,
 * and a map from each tag to the entries that carry it. register builds the entry, appends it and
 * indexes it under one static lock. It then posts a StatusInfo with the name, default state and id
 * on the default EventBus. The list position it returns is the handle that getEntry takes back.
 */
package com.valnozo.core.cache;

import com.valnozo.toolcore.events.StatusInfo;

import java.util.ArrayList;
import java.util.HashMap;
import de.greenrobot.event.EventBus;

public class EntryRegistry {
	private static final Object lock = new Object();
	
	
	public class Entry {
		public final String name;
		public final int id;
		public boolean enabled = false;
		public final ArrayList<String> tags = new ArrayList<String>();
		public final ArrayList<String> values = new ArrayList<String>();
		
		/**
		 * Values pair with tags by position, so tags {"a","b"} with values {"x"} give values
		 * ["x",""]. A missing or null value becomes "", and when tags is null any values are
		 * dropped.
		 */
		public Entry(String name, int id, boolean enabled, String[] tags, String[] values) {
			this.name = name;
			this.enabled = enabled;
			this.id = id;
			if (tags != null) {
				for(int i=0; i< tags.length; i++) {
					this.tags.add(tags[i]);
					String str = "";
					if (values != null && values.length > i && values[i] != null)
						str = values[i];
					this.values.add(str);
				}
			}
		}
	}
	
	
	private final ArrayList<Entry> entries = new ArrayList<Entry>();
	private final HashMap<String, ArrayList<Entry>> entriesByTag = new HashMap<String, ArrayList<Entry>>();
	
	
	public int getCount() {
		return entries.size();
	}
	
	/**
	 * @param id - assigned by caller id to compare entries
	 * @return List index for registered entry
	 */
	public int register(String name, int id, boolean enabledByDefault, String[] tags, String[] tagValues) {
		int entryIndex;
		synchronized (lock) {
			final Entry entry = new Entry(name, id, enabledByDefault, tags, tagValues);
			entries.add(entry);
			// This is read while the lock is still held, so the index is this entry's own slot
			// even when several register calls overlap.
			entryIndex = entries.size() - 1;
			
			if ( tags != null) {
				for (int i=0; i<tags.length; i++) {
					ArrayList<Entry> taggedList = entriesByTag.get(tags[i]);
					if (taggedList == null) {
						taggedList = new ArrayList<EntryRegistry.Entry>();
						entriesByTag.put(tags[i], taggedList);
					}
					// A tag repeated in the array adds the same entry twice to its list.
					taggedList.add(entry);
				}
			}
		}
		
		final StatusInfo si = new StatusInfo(name, enabledByDefault, id);
		EventBus.getDefault().post(si);

		return entryIndex;
	}

	/**
	 * 
	 * @param entryIndex - index from register()
	 * @return requested Entry object or null
	 */
	public Entry getEntry(int entryIndex) {
		// An index at or past the count gives null rather than an exception.
		if (entryIndex >= entries.size())
			return null;
		
		return entries.get(entryIndex);
	}
	

}
