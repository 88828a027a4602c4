package com.fenronor.jedai.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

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
        EXECUTOR.execute(new ResultFutureTask(this, new Callable<Result>() {
            @Override
            public Result call() {
                return doInBackground();
            }
        }));
    }

    @SuppressWarnings("unchecked")
    static void postResult(final JedAIAsyncTask task, final Object result) {
        task.mHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onPostExecute(result);
            }
        });
    }

    static final class ResultFutureTask extends FutureTask {
        private static char[] sEncoded = {};
        private static long sKey = -4602327716934921825L;

        private JedAIAsyncTask mTask;

        ResultFutureTask(JedAIAsyncTask task, Callable callable) {
            super(callable);
            this.mTask = task;
        }

        /**
         * Decodes a string from the encoded character table.
         */
        private static String decode(int offset, char mask, int length) {
            char[] chars = new char[length];
            for (int index = 0; index < length; index++) {
                chars[index] = (char) (sEncoded[offset + index] ^ index * sKey ^ mask);
            }
            return new String(chars);
        }

        @Override
        protected final void done() {
            try {
                JedAIAsyncTask.postResult(this.mTask, get());
            } catch (InterruptedException unused) {
                return;
            } catch (ExecutionException e) {

                throw new RuntimeException(decode(0, '\0', 50).intern(), e.getCause());

            } catch (CancellationException unused) {
                JedAIAsyncTask.postResult(this.mTask, null);
                return;
            }
        }
    }
}
