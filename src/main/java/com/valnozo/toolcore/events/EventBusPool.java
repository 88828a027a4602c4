/*
 * Hands out one shared EventBus per channel name, creating it on first request and returning the
 * same bus for every later request with an equal name. The pool itself is a lazily built
 * singleton, and getBus is synchronized so two threads asking for a new channel at once cannot
 * both add an entry.
 */
package com.valnozo.toolcore.events;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class EventBusPool {
	
	private static class Entry {
		public final String channel;
		public final EventBus bus;
		
		public Entry(String channel) {
			this.channel = channel;
			this.bus = EventBus.builder().sendNoSubscriberEvent(false).build();
		}
	}
	
	private static volatile EventBusPool instance;

	public static String EVENT_BUS_POOL_CHANNEL = "EventBusPool";
	
	// main bus channels
	public static String GPS_LOC_CHANNEL = "GPS_LOC";
	public static String NET_LOC_CHANNEL = "NET_LOC";
	public static String ORIENTATION_CHANNEL = "ORIENTATION";
	public static String SENSORS_CHANNEL = "SENSORS";
	public static String PROGRESS_CHANNEL = "PROGRESS";
	
	private ArrayList<Entry> entries;
	
	private EventBusPool() {
		this.entries = new ArrayList<Entry>();
	}
    
    public static EventBusPool getInstance() {
        EventBusPool localInstance = instance;
        if (localInstance == null) {
            synchronized (EventBusPool.class) {
                localInstance = instance;
                if (localInstance == null) {
                	instance = localInstance = new EventBusPool();
                }
            }
        }
        return localInstance;
    }
    
    /**
     * Linear scan over entries; names are compared by content, so separately built equal strings
     * map to the same bus.
     */
    public synchronized EventBus getBus(String channel) {
    	for (Entry e : entries)  {
    		if (e.channel.contentEquals(channel)) {
    			return e.bus;
    		}
    	}

    	Entry newEntry = new Entry(channel);
    	entries.add(newEntry);
    	return newEntry.bus;
    }
}
