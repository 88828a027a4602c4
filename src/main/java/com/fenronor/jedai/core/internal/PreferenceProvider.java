package com.fenronor.jedai.core.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives the SDK's preference files; {@link #sharedPreferences} is its main one.
 */
public class PreferenceProvider {

    public final SharedPreferences sharedPreferences;

    public PreferenceProvider(Context context) {
        sharedPreferences = getSharedPreferences(context, "JedAI");
    }

    public SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
