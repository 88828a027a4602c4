package com.fenronor.jedai.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fenronor.jedai.common.poi.Poi;
import com.fenronor.jedai.common.stats.Stats;
import com.fenronor.jedai.common.trip.ClusteredTrip;
import com.fenronor.jedai.core.api.JedAI;

import java.util.List;
import java.util.Map;

/**
 * Public API of the SDK.
 */
public interface JedAIApi extends JedAI {

    /**
     * Told when a POI database refresh has finished.
     */
    interface Callback {
        void onComplete(boolean success);
    }

    void start();

    void stop();

    void registerEvents(JedAIEventListener listener, EventConfig eventConfig);

    void unregisterEvents(JedAIEventListener listener);

    @WorkerThread
    @Nullable
    List<ClusteredTrip> getClusteredTrips(long from, long to, int count);

    @WorkerThread
    Stats getStats(@NonNull Stats.Type type);

    @WorkerThread
    List<Poi> getPoiList();

    boolean refreshPoiDB(Callback callback);

    boolean updateVisitedPoi(@Nullable Poi poi);

    void updateAssociatedPoi(long idToReplace, @Nullable Poi replacementPoi, boolean key);

    void updateActivityWithType(long localDate, int startTimestamp, int count, int activityType);

    void setInVehicleLocationRate(int locationRate, boolean enabled);

    void setInternal(Map<String, Object> settings);

    DevTools getDevTools();

    String getVersion();
}
