package fenronor.pd.service.util;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

public class GeneralUtil {

    /** Distance in meters between two points. */
    public static double getAbsDistance(Point a, Point b) {
        float[] results = new float[1];
        Location.distanceBetween(a.getLat(), a.getLon(), b.getLat(), b.getLon(), results);
        return results[0];
    }

    /** Waits until a data connection is up, or the timeout has passed; tells which. */
    public static boolean WaitForDataConnection(Context context, long timeoutMillis) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        long end = SystemClock.elapsedRealtime() + timeoutMillis;
        while (true) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
            if (SystemClock.elapsedRealtime() >= end) {
                return false;
            }
            SystemClock.sleep(1000);
        }
    }
}
