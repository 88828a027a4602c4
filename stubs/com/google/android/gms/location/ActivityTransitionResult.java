// Stand-in for Google Play services' activity transition result (not served by Maven Central): the
// events carried in an intent's extras. Nothing here detects activity; it delivers what an intent
// holds. Smallest version for issue 9; issue 8 owns this package.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult {
    static final String EXTRA_TYPES = "activity_transition_types";
    static final String EXTRA_TRANSITIONS = "activity_transition_transitions";
    static final String EXTRA_TIMES = "activity_transition_times";

    private final List<ActivityTransitionEvent> events;

    public ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        this.events = events;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] transitions = intent.getIntArrayExtra(EXTRA_TRANSITIONS);
        long[] times = intent.getLongArrayExtra(EXTRA_TIMES);
        List<ActivityTransitionEvent> events = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            events.add(new ActivityTransitionEvent(types[i], transitions[i], times[i]));
        }
        return new ActivityTransitionResult(events);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return events;
    }
}
