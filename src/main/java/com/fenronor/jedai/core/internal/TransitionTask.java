package com.fenronor.jedai.core.internal;

import android.os.Looper;

/**
 * Hands one detected activity transition to the processor on the SDK's worker thread.
 */
public class TransitionTask implements Runnable {

    /** The worker thread's looper. */
    public static Looper looper;

    private final ActivityTransitionProcessor processor;
    private final int activityType;
    private final boolean isEnter;
    private final long elapsedRealTimeNanos;

    public TransitionTask(ActivityTransitionProcessor processor, int activityType, boolean isEnter,
            long elapsedRealTimeNanos) {
        this.processor = processor;
        this.activityType = activityType;
        this.isEnter = isEnter;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    @Override
    public void run() {
        processor.process(activityType, isEnter, elapsedRealTimeNanos);
    }
}
