package com.fenronor.jedai.core.internal;

import android.content.Context;
import android.provider.Settings;

/**
 * Properties of the device the reports carry.
 */
public class DeviceProperties {

    public String getAid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
