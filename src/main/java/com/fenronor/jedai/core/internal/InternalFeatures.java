package com.fenronor.jedai.core.internal;

import android.content.Context;

/**
 * Features that stay off unless the host unlocks them (see setInternal).
 */
public final class InternalFeatures {

    private static final String PREFS_NAME = "JedAIFeatures";
    private static final String KEY_CONTEXT_FEATURE = "contextFeature";

    public static volatile String reportId;
    public static volatile String apiKey;
    public static volatile boolean featureEnabled;
    public static volatile boolean contextFeatureEnabled;

    public static void init(Context context, String reportId, String apiKey) {
        InternalFeatures.reportId = reportId;
        InternalFeatures.apiKey = apiKey;
        contextFeatureEnabled = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_CONTEXT_FEATURE, false);
    }

    public static void setFeatureEnabled(boolean enabled) {
        featureEnabled = enabled;
    }

    public static void setContextFeatureEnabled(Context context, boolean enabled) {
        contextFeatureEnabled = enabled;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_CONTEXT_FEATURE, enabled).apply();
    }
}
