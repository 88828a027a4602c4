package com.fenronor.jedai.core.internal;

import android.os.Handler;

/**
 * The handler of the SDK's worker thread.
 */
public class HandlerHolder {

    public final Handler handler;

    public HandlerHolder(Handler handler) {
        this.handler = handler;
    }
}
