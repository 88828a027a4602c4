/*
 * Represents entering or leaving a point of interest. The boolean picks the start or end event
 * type passed to the JedAIEvent base, while the visit ID and Poi are kept here for the getters.
 */
package com.fenronor.jedai.common.visit;

import com.fenronor.jedai.common.JedAIEvent;
import com.fenronor.jedai.common.poi.Poi;
import com.fenronor.jedai.common.poi.Point;

public class VisitEvent extends JedAIEvent {

    private Poi     mPoiModel;
    private long    mVisitId;

    public VisitEvent(long visitId, long timestamp, Point point, Poi poi, boolean entering) {

        super(timestamp, point, entering ? VISIT_START_EVENT_TYPE : VISIT_END_EVENT_TYPE);
        mPoiModel = poi;
        mVisitId = visitId;
    }

    public Poi getPoi() {

        return mPoiModel;
    }

    public long getVisitId() {

        return mVisitId;
    }
}
