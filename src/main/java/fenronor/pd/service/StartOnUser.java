package fenronor.pd.service;

import fenronor.mobility.internal.BlockDecryptor;
import fenronor.mobility.internal.LogManager;
import fenronor.mobility.internal.PreferenceFlags;
import fenronor.mobility.internal.ServiceStarter;
import fenronor.pd.service.util.StartServiceSource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartOnUser extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // start the service only if enabled in the preferences
        if (PreferenceFlags.isEnabled(context.getSharedPreferences(
                decode("").intern(), 0))) {

            ServiceStarter.startServiceNoExtras(context, StartServiceSource.USER);
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.SERVICE, decode("").intern());
        }
    }
    private static char fourthKey = 0xC2F8;
    private static char firstKey = 0x45E6;
    private static char thirdKey = 0x0DE3;
    private static char secondKey = 0x2F02;
    // decrypts two characters at a time; the first decrypted character holds the length
    private static String decode(String input) {
        char[] inputArray = input.toCharArray();
        char[] output = new char[inputArray.length];
        char[] block = new char[2];
        for (int i = 0; i < inputArray.length; i += 2) {
            block[0] = inputArray[i];
            block[1] = inputArray[i + 1];
            BlockDecryptor.decryptBlock(block, firstKey, secondKey, thirdKey, fourthKey);
            output[i] = block[0];
            output[i + 1] = block[1];
        }

        char length = output[0];
        return new String(output, 1, length);
    }
}
