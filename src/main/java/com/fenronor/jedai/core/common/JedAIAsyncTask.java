package com.fenronor.jedai.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread and hands its result to {@link #onPostExecute} on the main thread.
 */
public abstract class JedAIAsyncTask<Result> {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground();

    protected void onPostExecute(Result result) {
    }

    public final void execute() {
        EXECUTOR.execute(new JedAIAsyncTask$4(this, new Callable<Result>() {
            @Override
            public Result call() {
                return doInBackground();
            }
        }));
    }

    @SuppressWarnings("unchecked")
    static void access$2500(final JedAIAsyncTask task, final Object result) {
        task.mHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onPostExecute(result);
            }
        });
    }
}
