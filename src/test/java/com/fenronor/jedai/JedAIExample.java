package com.fenronor.jedai;

import android.content.Context;

import com.fenronor.jedai.common.EventConfig;
import com.fenronor.jedai.common.JedAIEvent;
import com.fenronor.jedai.common.JedAIEventListener;
import com.fenronor.jedai.common.poi.Poi;
import com.fenronor.jedai.common.stats.Stats;
import com.fenronor.jedai.common.trip.ClusteredTrip;
import com.fenronor.jedai.common.trip.TripModel;
import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe;

import java.util.List;

/**
 * The caller's part of the SDK's public API: initialize, register, start, read
 * back trips, clustered trips, stats and POIs, stop.
 */
final class JedAIExample implements JedAIEventListener {

    String run(Context context, String key) {
        JedAIApiWrapperThreadSafe.initialize(context, key);
        JedAIApiWrapperThreadSafe jedai = JedAIApiWrapperThreadSafe.getInstance();
        jedai.registerEvents(this, new EventConfig.Builder()
                .onEventTypes(JedAIEvent.ACTIVITY_START_EVENT_TYPE | JedAIEvent.ACTIVITY_END_EVENT_TYPE).build());
        jedai.start();
        long now = System.currentTimeMillis();
        List<TripModel> trips = jedai.getTripsByRange(0, now);
        List<ClusteredTrip> clusters = jedai.getClusteredTrips(0, now, 5);
        Stats distance = jedai.getStats(Stats.Type.DRIVING_DISTANCE_OVERALL);
        List<Poi> pois = jedai.getPoiList();
        jedai.stop();
        return trips + " " + clusters + " " + distance + " " + pois;
    }

    @Override
    public void onEvent(JedAIEvent event) {
        System.out.println("JedAI event " + event);
    }
}
