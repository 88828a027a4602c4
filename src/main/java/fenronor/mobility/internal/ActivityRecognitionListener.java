/*
 * Bridges Google Play services activity recognition to the app's SampleListener. Once apiClient
 * connects, onConnected asks for updates at intervalMillis, which Play services delivers as
 * broadcasts through a PendingIntent limited to this app's package. The receiver field turns each
 * broadcast into nine confidence values stamped with the current time and hands them to the
 * handler. Connection events are logged with the start time of the ACTIVITY_RECOGNITION entry in
 * the shared EventBuffer. The constructor does not set apiClient, so it must be assigned before
 * requestUpdates or any connection callback runs.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.sensors.SensorType;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;

public final class ActivityRecognitionListener
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback {

    /**
     * Table read by decodeString, which reads length entries starting at offset.
     */
    private static char[] stringArray = {};

    /**
     * Multiplied by the character index in decodeString, so each position gets a different key;
     * index 0 gets none.
     */
    private static long stringSeed = 7656076043620325093L;
    private final SampleListener activityHandler;
    public GoogleApiClient apiClient;
    public EventBuffer events;
    public boolean connected = false;
    /**
     * Interval that onConnected passes to requestUpdates; 600000 ms is ten minutes.
     */
    public long intervalMillis = 600000;
    public Context context;
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Recovers the result that Play services packed into the broadcast Intent.
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // One slot for each activity code 0..8, the same codes getActivityName handles.
            int[] odds = new int[9];
            for (int i = 0; i < 9; i++) {
                odds[i] = result.getActivityConfidence(i);
            }
            // The timestamp is taken when the broadcast arrives, not read from the result.
            long ts = System.currentTimeMillis();
            activityHandler.onSamples(ts, odds);
        }
    };

    public ActivityRecognitionListener(Context context, SampleListener handler, EventBuffer events) {
        this.context = context;
        this.activityHandler = handler;
        this.events = events;
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_RECOGNITION, decodeString(34, '\0', 58).intern());
    }

    /**
     * Any code outside 0..8 falls back to the same entry as code 4 (length 7, offset 25).
     */
    public static String getActivityName(int activity) {
        String name;
        switch (activity) {
            case 0:
                name = decodeString(7, '\0', 0).intern();
                break;
            case 1:
                name = decodeString(6, '\0', 7).intern();
                break;
            case 2:
                name = decodeString(7, '\uad49', 13).intern();
                break;
            case 3:
                name = decodeString(5, '\0', 20).intern();
                break;
            case 4:
                name = decodeString(7, '\0', 25).intern();
                break;
            case 5:
                name = decodeString(7, '\0', 32).intern();
                break;
            case 6:
                name = decodeString(5, '\0', 53).intern();
                break;
            case 7:
                name = decodeString(7, '\uf555', 39).intern();
                break;
            case 8:
                name = decodeString(7, '\0', 46).intern();
                break;
            default:
                name = decodeString(7, '\0', 25).intern();
                break;
        }
        return name;
    }

    // Decodes an entry of the string table
    public static String decodeString(int length, char mask, int offset) {
        // Character i is stringArray[offset+i] XOR the low bits of stringSeed*i, then XOR mask;
        // for i = 0 only the mask applies. The table must hold at least offset+length entries.
        char[] s = new char[length];
        for (int i = 0; i < length; ++i) {
            int b = (int) (stringArray[offset + i] ^ (stringSeed * i));
            s[i] = (char) (b ^ mask);
        }
        return new String(s);
    }

    @SuppressLint("MissingPermission")
    public final void requestUpdates(long millis) {
        // An unconnected client cannot register, so the request is only logged and is not retried
        // until onConnected runs again.
        if (this.apiClient.isConnected()) {
            // The cast needs the ACTIVITY_RECOGNITION entry of events to exist and to be a
            // MotionData.
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_RECOGNITION, decodeString(53, '\0', 240).intern(), millis,
                    ((MotionData) events.sensorDataByType.get(SensorType.ACTIVITY_RECOGNITION)).startTime);
            // The status of this request goes to onResult, which ignores it.
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(this.apiClient, millis, createPendingIntent()).setResultCallback(this);
        } else {
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_RECOGNITION, decodeString(67, '\0', 173).intern(),
                    ((MotionData) events.sensorDataByType.get(SensorType.ACTIVITY_RECOGNITION)).startTime);
        }
    }

    public final PendingIntent createPendingIntent() {
        // Request code 1231 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call,
        // and FLAG_MUTABLE lets Play services add the result extras.
        return PendingIntent.getBroadcast(context, 1231, new Intent(decodeString(38, '\u30e1', 135).intern()).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public final void onConnected(Bundle hint) {
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_RECOGNITION, decodeString(20, '\u8186', 324).intern(),
                ((MotionData) events.sensorDataByType.get(SensorType.ACTIVITY_RECOGNITION)).startTime);
        // Each new connection requests updates again, so a change to intervalMillis takes effect
        // at the next connection.
        this.requestUpdates(this.intervalMillis);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        // Reconnects at once; onConnected will then request updates again.
        this.apiClient.connect();
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.ACTIVITY_RECOGNITION, decodeString(20, '\0', 344).intern(),
                ((MotionData) events.sensorDataByType.get(SensorType.ACTIVITY_RECOGNITION)).startTime);
    }

    /**
     * Leaves the client disconnected, so requestUpdates only logs until a later connection
     * succeeds.
     */
    @Override
    public final void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public final void onResult(Result result) {
    }
}
