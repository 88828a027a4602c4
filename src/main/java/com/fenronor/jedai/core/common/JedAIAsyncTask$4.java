package com.fenronor.jedai.core.common;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class JedAIAsyncTask$4 extends FutureTask {
    private static char[] sEncoded = {};
    private static long sKey = -4602327716934921825L;

    private JedAIAsyncTask mTask;

    JedAIAsyncTask$4(JedAIAsyncTask task, Callable callable) {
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
            JedAIAsyncTask.access$2500(this.mTask, get());
        } catch (InterruptedException unused) {
            return;
        } catch (ExecutionException e2) {

            throw new RuntimeException(decode(0, '\0', 50).intern(), e2.getCause());

        } catch (CancellationException unused2) {
            JedAIAsyncTask.access$2500(this.mTask, null);
            return;
        }
    }
}
