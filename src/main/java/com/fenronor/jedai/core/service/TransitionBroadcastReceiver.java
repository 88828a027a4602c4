/*
 * Receives activity transition broadcasts from Google Play services and hands each detected
 * transition to an injected ActivityTransitionProcessor on that processor's handler thread.
 * onReceive drops intents with no extractable result, and drops everything while the wrapper's
 * core is unset. Otherwise it notifies the core and posts a PendingWorkTask to the wrapper's
 * handler, then loops over the events. Each event becomes a TransitionTask carrying the raw
 * activity type, an enter flag and the event's timestamp. Log text comes from decode, which runs
 * blocks built from pairs of ints through BlockTransformer with a copy of keyTable.
 */
package com.fenronor.jedai.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenronor.jedai.common.activity.ActivityEvent;
import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe;
import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe.PendingWorkTask;
import com.fenronor.jedai.core.internal.ActivityTransitionProcessor;
import com.fenronor.jedai.core.internal.BlockTransformer;
import com.fenronor.jedai.core.internal.HandlerHolder;
import com.fenronor.jedai.core.internal.TransitionTask;
import com.fenronor.jedai.core.logger.JedAILogger;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import javax.inject.Inject;

/**
 * <p><b>Purpose:</b> Receiver for the Activity Transitions detected by Google. Each
 *    detected transition is passed to the processor.</p>
 */
public class TransitionBroadcastReceiver extends BroadcastReceiver {
    private static int flowCounter;
    private static int[] keyTable;
    private static final JedAILogger logger;
    private static int flowMarker;
    /**
     * Must be injected before any result arrives, since onReceive reads its handlerHolder for
     * every event.
     */
    @Inject
    public ActivityTransitionProcessor transitionHandler;

    static {
        flowMarker = 1;
        initKeyTable();
        logger = JedAILogger.getLogger(TransitionBroadcastReceiver.class);
        int next = flowCounter + 113;
        flowMarker = next % 128;
        int parity = next % 2;
    }

    /**
     * Each pair of ints yields four chars: the high and low 16 bits of encoded[index], then those
     * of encoded[index + 1]. After transformation they fill decoded from offset index * 2, so for
     * index 2 the block fills chars 4 to 7. encoded needs an even length, and length must not
     * exceed twice encoded.length.
     */
    private static String decode(int[] encoded, int length) {
        char[] block = new char[4];
        char[] decoded = new char[encoded.length << 1];
        // Working on a copy keeps keyTable unchanged for later calls if transform alters the key
        // array it is given.
        int[] keys = (int[]) keyTable.clone();

        int index = 0;
        while (index < encoded.length) {
            int step = flowCounter + 1;
            flowMarker = step % 128;
            int parity = step % 2;

            block[0] = (char) (encoded[index] >> 16);
            block[1] = (char) encoded[index];
            int nextIndex = index + 1;
            block[2] = (char) (encoded[nextIndex] >> 16);
            block[3] = (char) encoded[nextIndex];
            BlockTransformer.transform(block, keys, false);
            int offset = index << 1;
            decoded[offset] = block[0];
            decoded[offset + 1] = block[1];
            decoded[offset + 2] = block[2];
            decoded[offset + 3] = block[3];
            index += 2;

            int afterStep = flowCounter + 87;
            flowMarker = afterStep % 128;
        }

        // Only the first length chars are kept, dropping any chars of the final block that lie
        // beyond that count.
        return new String(decoded, 0, length);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            int next = flowCounter + 105;
            flowMarker = next % 128;
            int parity = next % 2;
            return;
        }
        if (!ActivityTransitionResult.hasResult(intent)) {
            return;
        }
        ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
        if (result == null) {
            return;
        }
        // Broadcasts that arrive before the wrapper's core exists are dropped without any
        // processing.
        if (JedAIApiWrapperThreadSafe.getInstance().core == null) {
            return;
        }
        JedAIApiWrapperThreadSafe.getInstance().core.handleTransitionReceiver(this);
        JedAIApiWrapperThreadSafe instance = JedAIApiWrapperThreadSafe.getInstance();
        // The pending-work task is posted once per broadcast, however many events the broadcast
        // holds.
        instance.handler.post(new PendingWorkTask(instance));

        for (ActivityTransitionEvent event : result.getTransitionEvents()) {
            int activityType = event.getActivityType();
            int transitionType = event.getTransitionType();
            int evenStep = 0;
            boolean isEnter;
            // In the Play services API, transition type 0 means ENTER, so every other value is
            // treated as an exit.
            if (transitionType != 0) {
                isEnter = false;
            } else {
                int next = flowMarker + 77;
                flowCounter = next % 128;
                int parity = next % 2;
                isEnter = true;
            }

            // The timestamp uses the elapsed-realtime clock in nanoseconds and is passed on
            // unchanged to the processor.
            long elapsedRealTimeNanos = event.getElapsedRealTimeNanos();
            // The activity type is mapped only to build the log text; the task below still
            // receives the raw type.
            logger.fine(decode(new int[]{}, 79).intern(),
                    ActivityEvent.activityToString(ActivityTransitionProcessor.mapActivityType(activityType)),
                    Boolean.valueOf(isEnter), Long.valueOf(elapsedRealTimeNanos));
            ActivityTransitionProcessor processor = this.transitionHandler;
            HandlerHolder holder = processor.handlerHolder;
            Runnable task = new TransitionTask(processor, activityType, isEnter, elapsedRealTimeNanos);
            // Run at once when already on the processor's thread, else post to it.
            if (Looper.myLooper() == holder.handler.getLooper()) {
                int next = flowMarker + 1;
                flowCounter = next % 128;
                if (next % 2 == 0) {
                    evenStep = 1;
                }
                if (evenStep != 1) {
                    task.run();
                    ((TransitionBroadcastReceiver) null).superHashCode();
                    continue;
                }
                task.run();
                continue;
            }
            // Posting keeps all processor work on its handler's thread, and tasks from one
            // broadcast run there in loop order.
            holder.handler.post(task);
        }
    }

    static void initKeyTable() {
        keyTable = new int[]{};
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
