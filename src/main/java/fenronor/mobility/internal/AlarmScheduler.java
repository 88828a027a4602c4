package fenronor.mobility.internal;

import fenronor.pd.service.AlarmReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Arms the service's repeating status alarm (request id 1234567) on the alarm receiver.
 */
public final class AlarmScheduler {

	public static final int STATUS_ALARM_ID = 1234567;

	private AlarmScheduler() {
	}

	public static void scheduleAlarm(Context context, int intervalSeconds, AlarmManager alarmManager) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, STATUS_ALARM_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalSeconds * 1000L, pi);
	}
}
