package com.fenronor.jedai.core.internal;

import android.os.SystemClock;

import com.fenronor.jedai.common.activity.ActivityEvent;
import com.google.android.gms.location.DetectedActivity;

/**
 * Turns the activity transitions Google detects into the SDK's activity records.
 */
public class ActivityTransitionProcessor {

    public final HandlerHolder handlerHolder;
    private final JedAICore core;

    public ActivityTransitionProcessor(HandlerHolder handlerHolder, JedAICore core) {
        this.handlerHolder = handlerHolder;
        this.core = core;
    }

    /**
     * Maps a Google activity type (DetectedActivity) to the SDK's {@link ActivityEvent} type.
     */
    public static int mapActivityType(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return ActivityEvent.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return ActivityEvent.CYCLING;
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
                return ActivityEvent.WALKING;
            case DetectedActivity.STILL:
                return ActivityEvent.STATIONARY;
            case DetectedActivity.RUNNING:
                return ActivityEvent.RUNNING;
            default:
                return ActivityEvent.UNDEFINED;
        }
    }

    public void process(int type, boolean isEnter, long elapsedRealTimeNanos) {
        long timestamp = System.currentTimeMillis()
                - (SystemClock.elapsedRealtimeNanos() - elapsedRealTimeNanos) / 1000000L;
        core.onActivityTransition(mapActivityType(type), isEnter, timestamp);
    }
}
