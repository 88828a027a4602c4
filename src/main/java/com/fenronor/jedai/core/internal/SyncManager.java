package com.fenronor.jedai.core.internal;

import android.os.Handler;

/**
 * Sends the scheduled reports on the worker thread, once per start.
 */
public class SyncManager {

    private final Handler handler;
    private final Runnable send;

    public SyncManager(Handler handler, Runnable send) {
        this.handler = handler;
        this.send = send;
    }

    public void start() {
        handler.post(send);
    }
}
