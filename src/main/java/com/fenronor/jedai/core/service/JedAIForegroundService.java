/*
 * Runs a started, non-bindable Android service that either moves itself to the foreground with a
 * notification from JedAIApiWrapperThreadSafe or stops itself. The static dispatch methods build
 * an intent carrying one of two action strings and start the service, using startForegroundService
 * from Android 8.0 (API 26) upward. onStartCommand then matches the action and calls
 * startForeground only when a notification is available. Log messages and action names come from
 * decode. Every method updates the shared static counters flowCounter and flowMarker modulo 128,
 * and several use their parity to pick branches.
 */
package com.fenronor.jedai.core.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe;
import com.fenronor.jedai.core.logger.JedAILogger;

/**
 * <p><b>Purpose:</b> Service that runs in the foreground with the notification supplied by
 *    {@link JedAIApiWrapperThreadSafe}.</p>
 */
public class JedAIForegroundService extends Service {
    /**
     * Together with flowMarker, this holds a value kept in 0..127 by the modulo-128 updates, and
     * its parity chooses between branches across methods.
     */
    private static int flowCounter;
    /**
     * Key mixed into every decoded character; it is set once by initDecodeKey during class
     * initialization.
     */
    private static long decodeKey;
    private static final JedAILogger logger;
    private static int flowMarker;

    static {
        flowMarker = 1;
        // Runs in the static initializer so the key is set before any later call reaches decode.
        initDecodeKey();
        logger = JedAILogger.getLogger(JedAIForegroundService.class);
        // flowCounter is still at its default 0 here, so next is 81 and flowMarker becomes 81.
        int next = flowCounter + 81;
        flowMarker = next % 128;
        int parity = next % 2;
    }

    // Sends the first action to the service; API 26+ needs a foreground start.
    public static void dispatchFirstAction(Context context) {
        Intent serviceIntent = new Intent(context, JedAIForegroundService.class);
        serviceIntent.setAction(decode("").intern());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(serviceIntent);
            int next = flowCounter + 43;
            flowMarker = next % 128;
            int parity = next % 2;
            return;
        }
        int next = flowMarker + 65;
        flowCounter = next % 128;
        int parity = next % 2;
        // From API 26 a service started this way must call startForeground soon after.
        // onStartCommand does that only when the action matches and a notification exists, and
        // otherwise stops itself.
        context.startForegroundService(serviceIntent);
        int step = flowCounter + 107;
        flowMarker = step % 128;
        if (step % 2 == 0) {
            ((JedAIForegroundService) null).superHashCode();
        }
    }

    // Sends the second action to the service; API 26+ needs a foreground start.
    public static void dispatchSecondAction(Context context) {
        Intent serviceIntent = new Intent(context, JedAIForegroundService.class);
        serviceIntent.setAction(decode("").intern());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(serviceIntent);
            int next = flowCounter + 31;
            flowMarker = next % 128;
            int parity = next % 2;
            return;
        }
        int next = flowCounter + 117;
        flowMarker = next % 128;
        if (next % 2 == 0) {
            context.startForegroundService(serviceIntent);
            ((JedAIForegroundService) null).superHashCode();
        } else {
            context.startForegroundService(serviceIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so callers reach the service only through started intents.
        throw new UnsupportedOperationException(decode("").intern());
    }

    @Override
    public void onCreate() {
        int next = flowMarker + 7;
        flowCounter = next % 128;
        int parity = next % 2;
        super.onCreate();
        logger.info(decode("").intern());
        int step = flowCounter + 103;
        flowMarker = step % 128;
        if (step % 2 != 0) {
            return;
        }
        ((JedAIForegroundService) null).superHashCode();
    }

    @Override
    public void onDestroy() {
        // Both branches log and then call super.onDestroy; the parity of flowCounter + 55 only
        // selects which branch runs.
        int next = flowCounter + 55;
        flowMarker = next % 128;
        if (next % 2 != 0) {
            logger.info(decode("").intern());
            super.onDestroy();
        } else {
            logger.info(decode("").intern());
            super.onDestroy();
            ((JedAIForegroundService) null).superHashCode();
        }
        int step = flowMarker + 71;
        flowCounter = step % 128;
        if (step % 2 == 0) {
            return;
        }
        int quotient = 88 / 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int next = flowMarker + 107;
        flowCounter = next % 128;
        int parity = next % 2;

        // startId is logged so each start request can be matched with the stopSelf(startId) calls
        // below.
        logger.info(decode("").intern(), new Object[]{startId});
        // A null intent is what the system passes when it recreates the service after
        // START_STICKY; with nothing to act on, the service stops for this startId.
        if (intent == null) {
            this.stopSelf(startId);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            this.stopSelf(startId);
            return START_NOT_STICKY;
        }
        logger.info(decode("").intern(), action, startId);
        // Any match result other than 0 stops the service.
        int actionIndex;
        // The hash is checked first and equals confirms it, so a different string with the same
        // hash still gets -1.
        int actionHash = action.hashCode();
        if (actionHash != -1584635947) {
            if (actionHash != -743853521 || !action.equals(decode("").intern())) {
                actionIndex = -1;
            } else {
                // For the second action, the parity of flowMarker + 39 decides the result: even
                // gives 1 and stops the service, odd gives 0 and continues to the foreground step.
                int step = flowMarker + 39;
                flowCounter = step % 128;
                if (step % 2 == 0) {
                    actionIndex = 1;
                } else {
                    actionIndex = 0;
                }
            }
        } else if (!action.equals(decode("").intern())) {
            actionIndex = -1;
        } else {
            actionIndex = 0;
        }

        if (actionIndex != 0) {
            // Unlike the other exits, stopSelf without an id stops the service even if newer start
            // requests are pending.
            this.stopSelf();
            return START_NOT_STICKY;
        }

        // startForeground cannot be called without a notification, so the service stops instead.
        Notification notification = JedAIApiWrapperThreadSafe.getNotification();
        if (notification == null) {
            logger.info(decode("").intern());
            this.stopSelf(startId);
            return START_NOT_STICKY;
        }
        logger.info(decode("").intern());
        // The service goes to the foreground under a fixed notification id, and START_STICKY asks
        // the system to recreate it if it is killed.
        this.startForeground(261210366, notification);
        return START_STICKY;
    }

    private static String decode(String encoded) {
        char[] source = null;
        int next = flowCounter + 47;
        flowMarker = next % 128;
        int parity = next % 2;
        if (encoded != null) {
            int step = flowCounter + 37;
            flowMarker = step % 128;
            if (step % 2 == 0) {
                source = encoded.toCharArray();
                ((JedAIForegroundService) null).superHashCode();
            } else {
                source = encoded.toCharArray();
            }
        }

        // The first character is the key and the rest is payload. Each later character at index i
        // is XORed with i times the key and with decodeKey, and the result is stored at i - 1, so
        // the output is one character shorter than the input.
        char key = source[0];
        char[] decoded = new char[source.length - 1];
        int index = 1;
        while (index < source.length) {
            int step = flowCounter + 17;
            flowMarker = step % 128;
            if (step % 2 == 0) {
                decoded[index << 1] = (char) (int) ((source[index] & index + key) / decodeKey);
                index += 62;
                continue;
            }
            // Casting to char keeps only the low 16 bits of the long XOR result.
            decoded[index - 1] = (char) (int) (source[index] ^ index * key ^ decodeKey);
            index++;
        }

        return new String(decoded);
    }

    static void initDecodeKey() {
        decodeKey = -3792952747220552883L;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
