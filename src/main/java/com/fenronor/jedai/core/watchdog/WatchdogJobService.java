/*
 * Job that does the same work as AlarmReceiver: it logs at finer level, then posts a pending-work
 * task and a reschedule task to the shared wrapper's handler. The job reports itself finished at
 * once, and the posted tasks run later on the handler's thread.
 */
package com.fenronor.jedai.core.watchdog;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe;
import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe.PendingWorkTask;
import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe.RescheduleTask;
import com.fenronor.jedai.core.logger.JedAILogger;

/**
 * service will act as a Watchdog
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class WatchdogJobService extends JobService {
    /**
     * Set together with encodedChars in initEncodedChars, which the static block runs before the
     * logger field is set.
     */
    private static long xorKey;
    private static char[] encodedChars;

    static {
        initEncodedChars();
    }

    private static final JedAILogger logger = JedAILogger.getLogger(WatchdogJobService.class);

    /**
     * Rebuilds an obfuscated string from encodedChars by XOR with the key.
     */
    private static String decode(int offset, char key, int length) {
        // Each char is the table char XOR i*xorKey XOR key, cut to 16 bits; at i = 0 only key
        // applies.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * xorKey ^ key);
        }
        return new String(chars);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        logger.finer(decode(0, '\0', 28).intern());
        JedAIApiWrapperThreadSafe wrapper = JedAIApiWrapperThreadSafe.getInstance();
        wrapper.handler.post(new PendingWorkTask(wrapper));
        wrapper = JedAIApiWrapperThreadSafe.getInstance();
        wrapper.handler.post(new RescheduleTask(wrapper));
        // Returning false says no work is still running for this job, so the system does not wait
        // for jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule the job when it is stopped.
        return false;
    }

    static void initEncodedChars() {
        encodedChars = new char[]{};
        xorKey = 3991789835783940266L;
    }
}
