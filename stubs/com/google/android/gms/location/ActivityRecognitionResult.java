/* Stand-in for Google Play services' ActivityRecognitionResult: the activities carried in an intent's extras. */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {

    public static final String EXTRA_TYPES = "activity_types";
    public static final String EXTRA_CONFIDENCES = "activity_confidences";

    private final List<DetectedActivity> activities;

    public ActivityRecognitionResult(List<DetectedActivity> activities) {
        this.activities = activities;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        List<DetectedActivity> list = new ArrayList<DetectedActivity>();
        for (int i = 0; i < types.length; i++) {
            list.add(new DetectedActivity(types[i], confidences[i]));
        }
        return new ActivityRecognitionResult(list);
    }

    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = new DetectedActivity(DetectedActivity.UNKNOWN, 0);
        for (DetectedActivity activity : activities) {
            if (activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }

    public int getActivityConfidence(int type) {
        for (DetectedActivity activity : activities) {
            if (activity.getType() == type) {
                return activity.getConfidence();
            }
        }
        return 0;
    }
}
