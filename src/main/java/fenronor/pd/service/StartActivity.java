package fenronor.pd.service;

import fenronor.mobility.internal.CharShuffler;
import fenronor.mobility.internal.LogManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

public class StartActivity extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.create();
        alert.setTitle(decode("")
                .intern());
        alert.setMessage(decode("")
                .intern());
        final StartActivity startActivity = this;
        alert.setButton(decode("").intern(),
                new DialogInterface.OnClickListener() {
                    private static char[] table = {};
                    private static long key = 3264970654067985356L;

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        Intent shortcutintent = new Intent(unmask(44, '\0', 0)
                                .intern());
                        ApplicationInfo appInfo = startActivity.getApplicationInfo();
                        shortcutintent.putExtra(unmask(34, '\0', 44)
                                .intern(), unmask(11, '\0', 78)
                                .intern());
                        shortcutintent.putExtra(unmask(9, '\0', 89)
                                .intern(), false);
                        ComponentName componentName = new ComponentName(appInfo.packageName, unmask(31, '\uc95c', 98)
                                .intern());
                        shortcutintent.putExtra(unmask(36, '\uaeb5', 129)
                                .intern(), new Intent(unmask(26, '\u4b48', 165)
                                .intern()).setComponent(
                                componentName));
                        Intent.ShortcutIconResource res = Intent.ShortcutIconResource
                                .fromContext(
                                        getApplicationContext(),
                                        startActivity.getApplicationContext().getResources().getIdentifier(getApplicationContext().getPackageName() + StartActivity.decode("").intern() + unmask(8, '\ucf7b', 191).intern() + StartActivity.decode("").intern() + unmask(9, '\0', 199)
                                                .intern(), null, null));
                        shortcutintent.putExtra(unmask(43, '\0', 208)
                                .intern(), res);
                        startActivity.sendBroadcast(shortcutintent);

                        Intent i = new Intent(unmask(33, '\0', 251).intern());

                        i.setClassName(startActivity.getPackageName(), unmask(33, '\0', 251)
                                .intern());
                        startActivity.startService(i);
                        LogManager.getInstance().log(
                                ServiceLoggingSettings.LogType.SERVICE,
                                unmask(57, '\ubf6d', 284)
                                        .intern());
                        startActivity.finish();
                    }

                    // XOR-decodes a slice of the table into a string
                    private static String unmask(int length, char mask, int offset) {
                        char[] chars = new char[length];
                        for (int i = 0; i < length; i++) {
                            chars[i] = (char) (table[offset + i] ^ i * key ^ mask);
                        }
                        return new String(chars);
                    }
                });
        alert.setButton2(decode("").intern(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        startActivity.finish();
                    }
                });
        alert.show();

    }
    private static long key = 6550246689393725776L;
    private static int counter = 1;
    static String decode(String in) {
        if ((counter + 99) % 2 != 0) {
        }
        char[] chars = CharShuffler.deshuffle(key, in.toCharArray());
        // the first four characters mask the rest
        for (int i = 4; i < chars.length; i++) {
            if ((counter + 5) % 2 != 0) {
            }
            chars[i] = (char) (chars[i] ^ chars[i % 4] ^ (i - 4) * key);
        }
        return new String(chars, 4, chars.length - 4);
    }
}
