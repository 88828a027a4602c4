/*
 * Extends the public JedAIApi with internal operations for configuration, reports and trip lookup.
 * Config listeners and report inventories are registered through it, reports are scheduled or
 * cancelled by string ID, and config updates and report sending can be forced. Methods marked
 * WorkerThread are meant to run off the main thread.
 */
package com.fenronor.jedai.core.api;

import android.util.JsonWriter;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.fenronor.jedai.common.JedAIApi;
import com.fenronor.jedai.common.trip.TripModel;
import com.fenronor.jedai.core.config.ConfigListener;
import com.fenronor.jedai.core.config.JedAISDKConfig;
import com.fenronor.jedai.core.reporter.IScheduledReportsInventory;
import com.fenronor.jedai.core.reporter.ReportIDCreator;

import java.io.IOException;
import java.util.List;

public interface JedAIApiInternal extends JedAIApi {

    void addConfigListener(ConfigListener listener);

    void addReportsInventory(@NonNull IScheduledReportsInventory inventory);

    void cancelReport(@NonNull String reportID);

    void forceConfigUpdate();

    void forceReportSend();

    @WorkerThread
    JedAISDKConfig getCurrentConfig();

    @WorkerThread
    ReportIDCreator getReportIDCreator();

    /**
     * Returns trips whose range falls between the two given bounds, as stored TripModel records.
     */
    @WorkerThread
    List<TripModel> getTripsByRange(long startRange, long stopRange);

    void removeConfigListener(ConfigListener listener);

    void scheduleReport(@NonNull String reportID);

    /**
     * Writes into a writer supplied by the caller, and any IOException from writing is passed on
     * to the caller.
     */
    void writeReportMetaData(@NonNull JsonWriter writer) throws IOException;
}
