package fenronor.mobility.internal;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id, as the crash reports name it.
 */
public final class DeviceIdProvider {
    public final String deviceId;

    public DeviceIdProvider(Context context) {
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
