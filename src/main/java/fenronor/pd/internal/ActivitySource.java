/*
 * Wraps activity recognition from Google Play Services as a sensor source. The availability check
 * needs a library class that loads and a granted permission. start builds one
 * ActivityRecognitionListener the first time and gives it the requested interval. If the listener
 * is not yet connected, start connects a GoogleApiClient and registers a broadcast receiver; if it
 * is, start only requests updates again. stop undoes both steps, and the listener's connected flag
 * is the state that start and stop share.
 */
package fenronor.pd.internal;

import fenronor.mobility.internal.*;
import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.sensors.SensorType;

import android.content.Context;
import android.content.IntentFilter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

public final class ActivitySource extends AbstractSensorSource {

    private MobilityService service;
    private ActivityRecognitionListener recognizer;
    private SampleListenerProvider sensorHolder;
    private EventBuffer dataSink;

    public ActivitySource(MobilityService service, SampleListenerProvider sensorHolder, EventBuffer dataSink) {
        this.service = service;
        this.sensorHolder = sensorHolder;
        this.dataSink = dataSink;
    }

    /**
     * Static so that other sources, such as CellSource, can make the same check without an
     * instance.
     */
    public static boolean isSupported(Context context) {
        return isPlayServicesAvailable(context);
    }

    @Override
    public final boolean isAvailable() {
        return isPlayServicesAvailable(service);
    }

    /**
     * Any Throwable from Class.forName, including linkage errors, returns false before the
     * permission is checked.
     */
    private static boolean isPlayServicesAvailable(Context context) {
        try {
            Class.forName(decode("").intern());
        } catch (Throwable ignored) {
            return false;
        }
        return PlatformUtils.hasPermission(context, decode("").intern());
    }

    @Override
    public final boolean start(Matchable request) {
        if (!super.start(request)) return false;

        // The listener is made once and kept across later start and stop calls, so its fields
        // carry over between runs.
        if (recognizer == null) {
            recognizer = new ActivityRecognitionListener(service, (SampleListener) sensorHolder.getListener(), dataSink);
        }

        // The request must be a LongValue; any other Matchable throws ClassCastException here.
        long intervalMillis = ((LongValue) request).value;
        ActivityRecognitionListener rec = recognizer;
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.SENSOR, ActivityRecognitionListener.decodeString(43, '\0', 0x5c).intern() + intervalMillis);
        // Stored before the branch, so the already-connected path passes this same field to
        // requestUpdates.
        rec.intervalMillis = intervalMillis;
        // connected is set to true only below and to false only in stop, so a repeated start while
        // running changes just the interval; it builds no second client and registers the receiver
        // only once.
        if (!rec.connected) {
            rec.apiClient = new GoogleApiClient.Builder(rec.context).addConnectionCallbacks(rec).addOnConnectionFailedListener(rec).addApi(ActivityRecognition.API).build();
            rec.apiClient.connect();
            rec.context.registerReceiver(rec.receiver, new IntentFilter(ActivityRecognitionListener.decodeString(38, '\u30e1', 0x87).intern()));
            // Set as soon as connect() is called, because GoogleApiClient connects asynchronously
            // and the flag does not wait for the connection to finish.
            rec.connected = true;
        } else {
            rec.requestUpdates(rec.intervalMillis);
        }

        return true;
    }


    private static int flag = 1;
    private static long xorKey = 5925467064073203658L;

    private static String decode(String input) {
        char[] chars = input.toCharArray();
        char fac = chars[0];
        char[] res = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            if (((flag + 85) % 2) != 0) {
                res[i - 1] = (char) (chars[i] ^ (fac * i) ^ xorKey);
            } else {
                res[i - 1] = (char) (chars[i] ^ (fac * i) ^ xorKey);
            }
        }
        return new String(res);
    }

    @Override
    public final boolean stop() {
        // When the base class refuses, nothing is torn down and the listener keeps its state.
        if (!super.stop()) return false;

        ActivityRecognitionListener rec = recognizer;
        // Cleared first, so the next start builds and connects a new client.
        rec.connected = false;
        // Android throws IllegalArgumentException for a receiver that is not registered, so stop
        // has to follow a start.
        rec.context.unregisterReceiver(rec.receiver);
        // Expects a MOTION entry in the listener's event buffer that can be cast to MotionData.
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.SENSOR, ActivityRecognitionListener.decodeString(31, '\0', 0x125).intern(), ((MotionData) rec.events.sensorDataByType.get(SensorType.MOTION)).startTime);
        // If the client never finished connecting, neither the update removal nor the disconnect
        // is attempted.
        if (rec.apiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(rec.apiClient, rec.createPendingIntent());
            rec.apiClient.disconnect();
        }

        return true;
    }

    @Override
    public final String getName() {
        return decode("").intern();
    }

}
