package fenronor.mobility.internal;

import android.util.Log;

import fenronor.pd.service.ServiceLoggingSettings;

public class LogManager {

    private static final String TAG = "MobilityService";
    private static LogManager instance;

    public static synchronized LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    public void log(ServiceLoggingSettings.LogType type, Object... args) {
        StringBuilder sb = new StringBuilder(type.name());
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        if (type == ServiceLoggingSettings.LogType.e || type == ServiceLoggingSettings.LogType.ERROR) {
            Log.e(TAG, sb.toString());
        } else {
            Log.d(TAG, sb.toString());
        }
    }

    public void logData(ServiceLoggingSettings.LogType type, String name, String data) {
        log(type, name, data);
    }
}
