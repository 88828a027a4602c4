package com.fenronor.jedai;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;

import com.fenronor.jedai.core.service.JedAIForegroundService;
import com.fenronor.jedai.core.service.TransitionBroadcastReceiver;
import com.fenronor.jedai.core.watchdog.AlarmReceiver;
import com.fenronor.jedai.core.watchdog.WatchdogJobService;
import com.google.android.gms.location.ActivityTransitionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host hands the SDK's service, receivers and job service their intents. Each runs
 * until it reads one of its emptied hidden-string tables.
 */
@RunWith(RobolectricTestRunner.class)
public class JedAIComponentsTest {

    @Test
    public void componentsRunUntilTheirHiddenStrings() {
        Application app = RuntimeEnvironment.getApplication();

        // No transition result in the intent: the receiver returns before it touches the SDK
        // (the SDK class is first loaded by the next call).
        new TransitionBroadcastReceiver().onReceive(app, new Intent("x"));

        Intent transitions = new Intent().putExtra(ActivityTransitionResult.EXTRA_ACTIVITY_TYPES, new int[]{0})
                .putExtra(ActivityTransitionResult.EXTRA_TRANSITION_TYPES, new int[]{0})
                .putExtra(ActivityTransitionResult.EXTRA_TIMES, new long[]{1L});
        JedAIHiddenStrings.assertStopsAt("JedAIApiWrapperThreadSafe", "decodeString",
                () -> new TransitionBroadcastReceiver().onReceive(app, transitions));
        JedAIHiddenStrings.assertStopsAt("JedAIForegroundService", "decode",
                () -> Robolectric.buildService(JedAIForegroundService.class).create());
        JedAIHiddenStrings.assertStopsAt("AlarmReceiver", "decode",
                () -> new AlarmReceiver().onReceive(app, new Intent("alarm")));
        JedAIHiddenStrings.assertStopsAt("WatchdogJobService", "decode",
                () -> Robolectric.buildService(WatchdogJobService.class).create().get().onStartJob((JobParameters) null));
    }
}
