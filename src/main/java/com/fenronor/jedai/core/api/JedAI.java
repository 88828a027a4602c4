package com.fenronor.jedai.core.api;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

/**
 * The SDK as its plugins see it.
 */
public interface JedAI {

    /**
     * The running SDK, or null while nothing has created it.
     */
    @Nullable
    static JedAI getInstance() {
        return JedAIApiWrapperThreadSafe.instance;
    }

    @WorkerThread
    SQLiteDatabase getJedAIDb();

    String getCountry();
}
