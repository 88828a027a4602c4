/*
 * Hands out identifiers that stay the same across calls by keeping them in a SharedPreferences
 * file obtained from the injected PreferenceProvider. createReportId returns the string stored
 * under a key, or generates a random UUID, saves it and returns it. getUniqueUserId applies this
 * to one fixed decoded key, and getUserAID just delegates to DeviceProperties.
 */
package com.fenronor.jedai.core.reporter;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.fenronor.jedai.core.internal.DeviceProperties;
import com.fenronor.jedai.core.internal.PreferenceProvider;

import java.util.UUID;

/**
 * Creates and returns ID that can be attached to all recurring events (heartbeats etc..)
 */
public class ReportIDCreator {

    private static final String PREFS_NAME = "ReportIDs";
    private static final String UNIQUE_USER_ID_SP_KEY = "UniqueUserId";
    private static long sKey = 131124425872801995L;
    private final Context mContext;
    private final DeviceProperties mDeviceProperties;
    private final SharedPreferences mPreferences;

    public ReportIDCreator(Context aContext, PreferenceProvider preferenceProvider, DeviceProperties deviceProperties) {
        this.mContext = aContext;
        this.mPreferences = preferenceProvider.getSharedPreferences(aContext, decode("").intern());
        this.mDeviceProperties = deviceProperties;
    }

    /**
     * Decodes an obfuscated string whose first character seeds the XOR mask.
     */
    private static String decode(String encoded) {
        char[] source = encoded != null ? encoded.toCharArray() : null;
        // The first character only seeds the mask, so the result is one character shorter than the
        // input.
        char seed = source[0];
        char[] result = new char[source.length - 1];
        for (int index = 1; index < source.length; index++) {
            // Each character is XORed with its position times the seed, and with sKey.
            result[index - 1] = (char) (source[index] ^ index * seed ^ sKey);
        }
        return new String(result);
    }

    @NonNull
    public String createReportId(String key) {
        String id = this.mPreferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() writes to disk in the background, but the in-memory preferences update at
            // once, so later calls in the process return this same id.
            mPreferences.edit().putString(key, id).apply();
            return id;
        }
        return id;
    }

    @NonNull
    public String getUniqueUserId() {
        return createReportId(decode("").intern());
    }

    public String getUserAID() {
        return mDeviceProperties.getAid(this.mContext);
    }
}
