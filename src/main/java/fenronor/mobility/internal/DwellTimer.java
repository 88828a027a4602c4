package fenronor.mobility.internal;

import fenronor.pd.service.api.poi.POI;

public interface DwellTimer {
    void onPoiLeft(POI poi, long dwellMillis);
}
