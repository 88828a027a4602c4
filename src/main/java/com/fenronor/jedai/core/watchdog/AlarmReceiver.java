/*
 * On each alarm broadcast, logs the intent's action at finer level, then posts two tasks to the
 * shared thread-safe wrapper's handler: a pending-work task first, then a reschedule task. Both go
 * through the same handler, so they run later in posting order on that handler's thread rather
 * than inside onReceive. The static initializer fills the character table that decode reads, and
 * it runs before the logger field is set.
 */
package com.fenronor.jedai.core.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe;
import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe.PendingWorkTask;
import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe.RescheduleTask;
import com.fenronor.jedai.core.logger.JedAILogger;

/**
 * Receives alarm broadcasts and posts the wrapper's periodic tasks.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Filled once by initEncodedChars from the static block; decode copies a slice of it starting
     * at params[0].
     */
    private static char[] encodedChars;

    static {
        initEncodedChars();
    }

    private static final JedAILogger logger = JedAILogger.getLogger(AlarmReceiver.class);

    /**
     * Rebuilds an obfuscated string from encodedChars.
     * params holds offset, length, shift and rotation.
     */
    private static String decode(String mask, int[] params, boolean reverse) {
        try {
            byte[] maskBytes = mask != null ? mask.getBytes("ISO-8859-1") : null;
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = new char[length];
            System.arraycopy(encodedChars, offset, source, 0, length);
            char[] chars;
            // With a mask, each output char is twice the source char minus the previous output
            // char, plus one where the mask byte is 1. For example, source {5, 8} with mask {1, 0}
            // gives 10+1-0 = 11, then 16-11 = 5.
            if (maskBytes != null) {
                chars = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    if (maskBytes[i] == 1) {
                        chars[i] = (char) ((source[i] << 1) + 1 - previous);
                    } else {
                        chars[i] = (char) ((source[i] << 1) - previous);
                    }
                    previous = chars[i];
                }
            } else {
                chars = source;
            }
            // Moves the first rotation chars to the end: length 5, rotation 2 turns "abcde" into
            // "cdeab"; rest goes negative if rotation exceeds length.
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                int rest = length - rotation;
                System.arraycopy(copy, 0, chars, rest, rotation);
                System.arraycopy(copy, rotation, chars, 0, rest);
            }
            char[] result;
            // Without reversal, result is the same array as chars, so the shift below edits it in
            // place.
            if (!reverse) {
                result = chars;
            } else {
                result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = chars[length - i - 1];
                }
            }
            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    // params[2] holds the same value as shift, so every char drops by shift.
                    result[i] -= params[2];
                }
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or null action is logged as an empty string.
        String action = intent != null ? intent.getAction() : null;
        logger.finer(decode(null, new int[]{}, true).intern(), action != null ? action : "");
        JedAIApiWrapperThreadSafe wrapper = JedAIApiWrapperThreadSafe.getInstance();
        wrapper.handler.post(new PendingWorkTask(wrapper));
        // getInstance is called again for the second post; both tasks go to that instance's
        // handler field.
        wrapper = JedAIApiWrapperThreadSafe.getInstance();
        wrapper.handler.post(new RescheduleTask(wrapper));
    }

    static void initEncodedChars() {
        encodedChars = new char[]{};
    }

    /**
     * The cast to T erases to Throwable, so checked exceptions pass through undeclared; returning
     * RuntimeException lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
