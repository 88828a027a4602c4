package com.fenronor.jedai.common;

import androidx.annotation.Nullable;

import com.fenronor.jedai.common.poi.Point;

/**
 * JedAIEvent
 * <p>
 * Base class for all event types
 */
public abstract class JedAIEvent {

    /**
     * Raised upon activity start -  getType will return this constant
     */
    public static final long ACTIVITY_START_EVENT_TYPE = 0x10;

    /**
     * Raised upon activity stop -  getType will return this constant
     */
    public static final long ACTIVITY_END_EVENT_TYPE = 0x20;

    /**
     * Raised upon geofence enter event - {@link JedAIEvent#getType()} will return this constant
     */
    public static final long GEOFENCE_ENTER_EVENT_TYPE = 0x04;

    /**
     * Raised upon geofence exit event - {@link JedAIEvent#getType()} will return this constant
     */
    public static final long GEOFENCE_EXIT_EVENT_TYPE = 0x08;

    /**
     * Raised upon visit start -  getType will return this constant
     */
    public static final long VISIT_START_EVENT_TYPE = 0x01;

    /**
     * Raised upon visit stop -  getType will return this constant
     */
    public static final long VISIT_END_EVENT_TYPE = 0x02;

    /**
     * Event timestamp
     */
    private long mEventTimestamp;

    /**
     * Event location
     */
    private Point mLocation;

    /**
     * Event type (i.e. {@link #VISIT_START_EVENT_TYPE}, {@link #VISIT_END_EVENT_TYPE})
     */
    private long mEventType;


    /**
     * The event type is stored as passed; subclasses pick one of the single-bit constants below.
     */
    protected JedAIEvent(long timestamp,
                      Point location,
                      long eventType) {
        this.mEventTimestamp = timestamp;
        this.mLocation = location;
        this.mEventType = eventType;
    }

    /**
     * The location may be null, since the constructor stores it without a check.
     */
    @Nullable
    public Point getLocation() {
        return mLocation;
    }

    public long getTimestamp() {
        return mEventTimestamp;
    }

    /**
     * Each type constant is a distinct bit (0x01 to 0x20), so types can be OR-ed into the mask for
     * EventConfig.
     */
    public long getType() {
        return mEventType;
    }
}
