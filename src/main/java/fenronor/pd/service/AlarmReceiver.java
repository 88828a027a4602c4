/*
 * Routes alarm broadcasts by an integer request id taken from the intent, with every branch
 * sharing one Bundle that carries a boolean flag and the id as a string. The status id reschedules
 * the next alarm through AlarmScheduler and then hands the bundle to ServiceStarter. Id 1234568
 * forwards an optional trigger-time string, and id 1234569 schedules the status alarm only if no
 * matching PendingIntent exists yet. Ids from 2000000 to 2000099 pass an optional name to
 * ServiceStarter, and every other id is ignored.
 */
package fenronor.pd.service;

import fenronor.mobility.internal.AlarmScheduler;
import fenronor.mobility.internal.LogManager;
import fenronor.mobility.internal.ServiceStarter;
import fenronor.pd.service.util.StartServiceSource;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver
{
    // Decodes n characters of the obfuscated string table starting at off.
    private static String decode(char k, int n, int off)
    {
        char[] c = new char[n];
        for (int i = 0; i < n; i++)
        {
            // The long product i * key is narrowed by the char cast, so only its low 16 bits
            // affect each character, and off + n must not exceed stringTable's length.
            c[i] = (char) (stringTable[off + i] ^ (i * key) ^ k);
        }
        return new String(c);
    }

    private static char[] stringTable = {};
    private static long key = 1674642818827513529L;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // An intent without this extra defaults to STATUS_ALARM_ID, so it takes the rescheduling
        // branch.
        int requestId = intent.getIntExtra(decode('\0', 7, 0).intern(), AlarmScheduler.STATUS_ALARM_ID);

        int DEFAULT_INTERVAL_FOR_PD_STATUS = 60;
        // The interval falls back to 60 when the extra is absent, and only the status and 1234569
        // branches pass it to scheduleAlarm.
        int nonWakeUpInterval = intent.getIntExtra(decode('\0', 25, 7).intern(), DEFAULT_INTERVAL_FOR_PD_STATUS);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(decode('\0', 5, 32).intern());
        // Built before the switch so every branch receives the same flag and id, for example
        // request id 1234568 is stored as the string "1234568".
        Bundle bundle = new Bundle();
        bundle.putBoolean(decode('\u9ac7', 7, 37).intern(), true);
        bundle.putString(decode('\0', 7, 0).intern(), String.valueOf(requestId));
        switch (requestId)
        {
            case AlarmScheduler.STATUS_ALARM_ID:
                // The next alarm is scheduled before the service start and the log entry, so it is
                // set even if those later calls fail.
                AlarmScheduler.scheduleAlarm(context, nonWakeUpInterval, alarmManager);
                ServiceStarter.startServiceWithExtras(context, StartServiceSource.ALARM, bundle);
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.ALARM, decode('\0', 32, 44).intern());
                break;
            case 1234568:
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.ALARM, decode('\u6f03', 30, 111).intern());
                String triggerTime = intent.getStringExtra(decode('\u3d42', 8, 141).intern());
                // A missing trigger time is replaced by an empty string, so the key is always
                // present in the bundle.
                bundle.putString(decode('\u3d42', 8, 141).intern(), triggerTime != null ? triggerTime
                        : "");
                ServiceStarter.startService(context, decode('\ud6cd', 38, 149).intern(), StartServiceSource.ALARM,
                        bundle);
                break;
            case 1234569:
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.ALARM, decode('\0', 35, 76).intern());
                Intent alaramIntent = new Intent(context, AlarmReceiver.class);
                // With FLAG_NO_CREATE, getBroadcast returns null instead of creating an intent
                // when none matches this request code, so a status alarm is scheduled only when
                // none is pending.
                PendingIntent sender = PendingIntent.getBroadcast(context, AlarmScheduler.STATUS_ALARM_ID, alaramIntent,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (sender == null)
                {
                    AlarmScheduler.scheduleAlarm(context, nonWakeUpInterval, alarmManager);
                }
                break;
            default:
                // Accepted ids form the half-open range from 2000000 to 2000100: 2000099 starts
                // the service, while 2000100 and 1999999 both leave without action.
                int requestId_base = 2000000;
                int requestId_maxLimit = requestId_base + 100;
                if (requestId < requestId_base)
                {
                    break;
                }
                if (requestId < requestId_maxLimit)
                {
                    String alarmName = intent.getStringExtra(decode('\0', 15, 187).intern());
                    // The name is copied only when present, so the receiving side must allow the
                    // key to be absent.
                    if (alarmName != null)
                    {
                        bundle.putString(decode('\0', 15, 187).intern(), alarmName);
                    }
                    ServiceStarter.startService(context, decode('\0', 39, 202).intern(), StartServiceSource.ALARM,
                            bundle);
                }
                break;

        }
    }
}
