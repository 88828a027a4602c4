package fenronor.mobility.internal;

import fenronor.pd.internal.HttpClient2;
import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.HashMap;

public final class CrashReporter {

    // Singleton
    private static CrashReporter s = null;

    private CrashReporter(MobilityService service, String userId) {
        this.service = service;
        mDeviceInfo = new DeviceIdProvider(service);
        appKey = mDeviceInfo.deviceId;
        this.userId = userId;
        prevUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    public static CrashReporter getInstance(MobilityService service, String userId) {

        if (null == s) {
            s = new CrashReporter(service, userId);
            SharedPreferences prefs = s.service.getSharedPreferences(decrypt("").intern(),
                    Context.MODE_PRIVATE); // mode
            String stackTrace = prefs.getString(decrypt("").intern(), "");
            SharedPreferences.Editor ed = prefs.edit();
            ed.remove(decrypt("").intern());
            ed.commit();
            if (stackTrace.length() > 0) {
                rotation = (index + 33) % 128;
                s.new ReportTask().execute(stackTrace);
            }
        }

        return s;
    }

    // Thread listener that saves info when the app crashes
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public final void uncaughtException(Thread thread, Throwable exception) {
            SharedPreferences prefs = service.getSharedPreferences(decodePairs((byte) 20, "").intern(),
                    Context.MODE_PRIVATE); // mode
            SharedPreferences.Editor editor = prefs.edit(); // shared prefs editor
            editor.putString(decodePairs((byte) 55, "").intern(),
                    stackTraceOf(exception)); // stack trace
            editor.commit(); // save commit to file
            prevUncaughtExceptionHandler.uncaughtException(thread, exception);
        }
    };
    private MobilityService service;
    private Thread.UncaughtExceptionHandler prevUncaughtExceptionHandler;
    private static DeviceIdProvider mDeviceInfo;
    private String appKey;
    private String userId;

    public static String stackTraceOf(Throwable e) { // returns the stack traces of e and all its causes
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        while (e != null) {
            e.printStackTrace(pw);
            e = e.getCause();
        }
        String toReturn = errors.toString();
        pw.close();

        return toReturn;
    }

    final class ReportTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object... params) {

            String reportString = (String) params[0];

            String mCrashDumpRecieverUrl = HttpClient2.primaryUrl
                    + decryptFromString(false, 230, 27, "", 29).intern();
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.CRASH_REPORT, reportString.trim());
            HashMap<String, String> postURLStack = new HashMap<>();
            postURLStack.put(decryptFromString(true, 234, 1, "", 5).intern(),
                    reportString);
            postURLStack.put(decryptFromString(false, 227, 2, "", 6).intern(),
                    appKey);
            postURLStack.put(decryptFromString(true, 239, 1, "", 7).intern(),
                    userId);
            Timestamp date = new Timestamp(System.currentTimeMillis());
            postURLStack.put(decryptFromString(false, 232, 3, "", 4).intern(),
                    date.toString());
            postURLStack.put(decryptFromString(false, 231, 6, "", 7).intern(),
                    CrashReporter.this.service.getPackageName());
            postURLStack.put(decryptFromString(true, 236, 4, "", 5).intern(),
                    Build.MODEL);
            postURLStack.put(decryptFromString(false, 234, 1, "", 7).intern(),
                    Build.VERSION.RELEASE);
            // Decoded but not used
            decryptFromString(true, 232, 11, "", 11).intern();
            HttpClient2.postForm(mCrashDumpRecieverUrl, postURLStack);

            return null;
        }
    }

    // Offset subtracted from every char by decryptFromString
    private static int charOffset = 129;

    private static String decryptFromString(boolean reverse, int add, int rotate, String input, int length) {
        char[] source = input.toCharArray();
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            out[i] = (char) (source[i] + add);
            out[i] -= charOffset;
        }
        if (rotate > 0) {
            char[] copy = new char[length];
            System.arraycopy(out, 0, copy, 0, length);
            System.arraycopy(copy, 0, out, length - rotate, rotate);
            System.arraycopy(copy, rotate, out, 0, length - rotate);
        }
        if (reverse) {
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = out[length - i - 1];
            }
            return new String(reversed);
        }
        return new String(out);
    }

    // State of the pair decoder used by the crash handler
    private static char pairWidth = '\u0005';
    private static char[] pairTable = new char[] {};
    private static int pairRotation = 0;
    private static int pairIndex = 1;

    // Decodes 14 chars, two at a time, through a pairWidth-wide table
    private static String decodePairs(byte offset, String input) {
        pairRotation = (pairIndex + 39) % 128;
        char[] in = input.toCharArray();
        char[] table = pairTable;
        char width = pairWidth;
        char[] out = new char[14];
        pairIndex = (pairRotation + 29) % 128;
        for (int i = 0; i < 14; i += 2) {
            char first = in[i];
            char second = in[i + 1];
            if (first == second) {
                pairRotation = (pairIndex + 67) % 128;
                out[i] = (char) (first - offset);
                out[i + 1] = (char) (second - offset);
            } else {
                int row1 = first / width;
                int col1 = first % width;
                int row2 = second / width;
                int col2 = second % width;
                if (col1 != col2) {
                    if (row1 != row2) {
                        out[i] = table[row1 * width + col2];
                        out[i + 1] = table[col1 + row2 * width];
                    } else {
                        pairRotation = (pairIndex + 23) % 128;
                        int shiftedCol1 = (col1 + width - 1) % width;
                        int shiftedCol2 = (col2 + width - 1) % width;
                        out[i] = table[shiftedCol1 + row1 * width];
                        out[i + 1] = table[shiftedCol2 + row2 * width];
                    }
                } else {
                    int shiftedRow1 = (row1 + width - 1) % width;
                    int shiftedRow2 = (row2 + width - 1) % width;
                    out[i] = table[shiftedRow1 * width + col1];
                    out[i + 1] = table[shiftedRow2 * width + col2];
                }
            }
        }
        return new String(out);
    }

    private static boolean enabled = true;
    private static boolean active = true;
    private static int rotation = 0;
    private static int index = 1;
    private static int shift = 255;
    private static char[] table = new char[] {};

    private static String decrypt(String input2) {
        try {
            index = (rotation + 53) % 128;
            byte[] inputs = input2.getBytes("");
            char[] tableCopy = table;
            int shiftCopy = shift;
            if (active) {
                rotation = (index + 73) % 128;
                char[] decoded = new char[inputs.length];
                for (int i = 0; i < decoded.length; i++) {
                    decoded[i] = (char) (tableCopy[inputs[decoded.length - 1 - i] + 127] - shiftCopy);
                }
                String decr = new String(decoded);
                return decr;
            }
            // Fallback path has no source array and fails on its first access
            char[] source = null;
            char[] decoded = new char[source.length];
            for (int i = 0; i < decoded.length; i++) {
                if (enabled) {
                    index = (rotation + 33) % 128;
                }
                decoded[i] = (char) (tableCopy[source[decoded.length - 1 - i] - 127] - shiftCopy);
            }
            String decr = new String(decoded);
            return decr;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws
            T {
        throw (T) exception;
    }
}
