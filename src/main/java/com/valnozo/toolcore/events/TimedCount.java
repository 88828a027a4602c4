package com.valnozo.toolcore.events;

/**
 * Event carrying a count and a time.
 */

public class TimedCount {
    /**
     * Time supplied by the caller, in milliseconds. Note the constructor takes count first and
     * time second.
     */
    public final long timeMillis;
    public final int count;
        
    public TimedCount(int count, long time) {
        this.timeMillis = time;
        this.count = count;
    }
}
