/*
 * Represents an activity start or end event, adding the detected activity and a confidence level
 * to the base event's timestamp and location. The activity constants are distinct single bits, so
 * several can be OR-ed into a mask such as EventConfig's activity types, while one event holds one
 * value. The confidence constants are plain ordered levels from 0 to 2, not bits.
 */
package com.fenronor.jedai.common.activity;

import com.fenronor.jedai.common.JedAIEvent;
import com.fenronor.jedai.common.poi.Point;

/**
 * ActivityEvent class which holds basic activity event data
 */
public class ActivityEvent extends JedAIEvent {
    public static final int UNDEFINED = 0x01;
    public static final int STATIONARY = 0x02;
    public static final int IN_VEHICLE = 0x04;
    public static final int CYCLING = 0x08;
    public static final int WALKING = 0x10;
    public static final int RUNNING = 0x20;
    public static final int SLEEPING = 0x40;
    public static final int CONFIDENCE_NONE = 0;
    public static final int CONFIDENCE_LOW = 1;
    public static final int CONFIDENCE_HIGH = 2;


    private final boolean mIsStart;

    private final int mActivity;

    private final int mConfidence;

    public ActivityEvent(long timestamp, Point location, boolean isStart, int confidence, int activity) {
        // The base event type is derived from isStart: true gives ACTIVITY_START_EVENT_TYPE (0x10)
        // and false gives ACTIVITY_END_EVENT_TYPE (0x20), and mIsStart keeps the same fact as a
        // boolean.
        super(timestamp, location, isStart ? ACTIVITY_START_EVENT_TYPE : ACTIVITY_END_EVENT_TYPE);
        mConfidence = confidence;
        mActivity = activity;
        mIsStart = isStart;
    }

    public int getActivityType() {
        return mActivity;
    }

    public int getConfidence() {
        return mConfidence;
    }

    public boolean isStart() {
        return mIsStart;
    }

    @Override
    public String toString() {
        return activityToString(mActivity);
    }

    /**
     * Matches exact single values only, so UNDEFINED, a combined mask such as WALKING | RUNNING
     * (0x30) and any unknown value all fall through to "UNDEFINED".
     */
    public static String activityToString(int type) {
        switch (type) {
            case ActivityEvent.CYCLING:
                return "CYCLING";
            case ActivityEvent.IN_VEHICLE:
                return "IN_VEHICLE";
            case ActivityEvent.RUNNING:
                return "RUNNING";
            case ActivityEvent.SLEEPING:
                return "SLEEPING";
            case ActivityEvent.STATIONARY:
                return "STATIONARY";
            case ActivityEvent.WALKING:
                return "WALKING";
        }
        return "UNDEFINED";
    }
}
