package fenronor.pd.service;

import fenronor.mobility.internal.LogManager;
import fenronor.mobility.internal.PreferenceFlags;
import fenronor.mobility.internal.ServiceStarter;
import fenronor.pd.service.util.StartServiceSource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StartOnBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // start the service on boot only if enabled in the preferences
        if (PreferenceFlags.isEnabled(context.getSharedPreferences(
                decode((byte) 7, 13, "").intern(), 0))) {

            Bundle b = new Bundle();
            b.putString(decode((byte) 8, 4, "").intern(),
                    decode((byte) 100, 4, "").intern());
            ServiceStarter.startServiceWithExtras(context, StartServiceSource.BOOT, b);
            LogManager.getInstance().log(
                    ServiceLoggingSettings.LogType.SERVICE,
                    decode((byte) 123, 55, "")
                            .intern());
        }
    }

    private static char gridSize = 6;
    private static char[] grid = {};
    private static int cursor = 0;
    private static int round = 1;
    // decodes character pairs through a square lookup grid
    private static String decode(byte shift, int length, String encoded) {
        int step = cursor + 105;
        round = step % 0x80;
        if (step % 2 == 0);
        char[] s = encoded.toCharArray();
        char[] table = grid;
        char size = gridSize;
        char[] output = new char[length];
        switch (length % 2 == 0 ? 0 : 58) {
        case 58:
            output[--length] = (char) (s[length] - shift);
        }
        switch ((length <= 1) ? 43 : 6) {
        case 43:
            break;
        default:
            for (int pos = 0; pos < length;) {
                step = round + 35;
                cursor = step % 0x80;
                if (step % 2 != 0);
                int first = s[pos];
                int second = s[pos + 1];
                switch (first != second ? 0 : 1) {
                case 0:
                    int row1 = first / size;
                    int col1 = first % size;
                    int row2 = second / size;
                    int col2 = second % size;
                    switch (col1 != col2 ? 10 : 62) {
                    case 10:
                        switch (row1 != row2 ? 71 : 86) {
                        case 86:
                            step = cursor + 101;
                            round = step % 0x80;
                            if (step % 2 == 0);
                            output[pos] = table[(col1 + size - 1) % size + row1 * size];
                            output[pos + 1] = table[(col2 + size - 1) % size + row2 * size];
                            break;
                        default:
                            output[pos] = table[row1 * size + col2];
                            output[pos + 1] = table[col1 + row2 * size];
                            break;
                        }
                        break;
                    default:
                        step = round + 31;
                        cursor = step % 0x80;
                        if (step % 2 != 0);
                        output[pos] = table[((row1 + size - 1) % size) * size + col1];
                        output[pos + 1] = table[((row2 + size - 1) % size) * size + col2];
                        break;
                    }
                    break;
                default:
                    step = cursor + 113;
                    round = step % 0x80;
                    if (step % 2 == 0);
                    output[pos] = ((char) (first - shift));
                    output[pos + 1] = ((char) (second - shift));
                }
                pos += 2;
            }
        }
        return new String(output);
    }

}
