/*
 * Gives the JedAI core's database, or null when no core instance exists.
 */
package com.fenronor.jedai.plugin.utils;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

import com.fenronor.jedai.core.api.JedAI;

public class JedAIDatabaseFactory {

    @Nullable
    public SQLiteDatabase getReadableDatabase() {
        JedAI jedAI = JedAI.getInstance();
        if (jedAI == null)
            return null;
        return jedAI.getJedAIDb();
    }
}
