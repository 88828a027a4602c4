package fenronor.pd.service.api.userstate.location;

import fenronor.pd.service.api.userstate.UserStateStatus;

public abstract class PoiUserStateData extends LocationUserStateData {

    private static final long serialVersionUID = 1L;

    private final String poiName;
    private final String poiTags;
    private final boolean special;

    protected PoiUserStateData(UserStateStatus status, long time, float confidence, double latitude, double longitude,
            String poiName, String poiTags, boolean special) {
        super(status, time, confidence, latitude, longitude);
        this.poiName = poiName;
        this.poiTags = poiTags;
        this.special = special;
    }

    public String getPoiName() {
        return poiName;
    }

    public String getPoiTags() {
        return poiTags;
    }

    public boolean isSpecial() {
        return special;
    }
}
