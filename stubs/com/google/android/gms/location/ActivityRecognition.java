/* Stand-in for Google Play services' activity recognition: accepts requests and delivers nothing by itself. */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class ActivityRecognition {

    public static final Api API = new Api("ActivityRecognition.API");

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    public static class ActivityRecognitionApi {

        public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
                PendingIntent callbackIntent) {
            return new PendingResult<Status>(new Status(0));
        }

        public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            return new PendingResult<Status>(new Status(0));
        }
    }
}
