/* Stand-in for Google Play services' ActivityTransitionResult: the transitions carried in an intent's extras. */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult {

    public static final String EXTRA_ACTIVITY_TYPES = "transition_activities";
    public static final String EXTRA_TRANSITION_TYPES = "transition_types";
    public static final String EXTRA_TIMES = "transition_times";

    private final List<ActivityTransitionEvent> events;

    public ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        this.events = events;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPES);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] activities = intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES);
        int[] transitions = intent.getIntArrayExtra(EXTRA_TRANSITION_TYPES);
        long[] times = intent.getLongArrayExtra(EXTRA_TIMES);
        List<ActivityTransitionEvent> list = new ArrayList<ActivityTransitionEvent>();
        for (int i = 0; i < activities.length; i++) {
            list.add(new ActivityTransitionEvent(activities[i], transitions[i], times[i]));
        }
        return new ActivityTransitionResult(list);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return events;
    }
}
