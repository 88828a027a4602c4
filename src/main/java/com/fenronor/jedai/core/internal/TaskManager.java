package com.fenronor.jedai.core.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.fenronor.jedai.core.watchdog.WatchdogJobService;

/**
 * Schedules the SDK's periodic watchdog job by task name.
 */
public class TaskManager {

    private static final long PERIOD_MS = 15 * 60 * 1000L;

    private final Context context;

    public TaskManager(Context context) {
        this.context = context;
    }

    public void scheduleTask(String name) {
        JobInfo job = new JobInfo.Builder(name.hashCode(), new ComponentName(context, WatchdogJobService.class))
                .setPeriodic(PERIOD_MS)
                .build();
        scheduler().schedule(job);
    }

    public void cancelTask(String name) {
        scheduler().cancel(name.hashCode());
    }

    private JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
