package fenronor.pd.service.api.userstate.location;

import fenronor.pd.service.api.userstate.UserStateStatus;

public class HospitalUserStateData extends PoiUserStateData {

    private static final long serialVersionUID = 1L;

    public HospitalUserStateData(UserStateStatus status, long time, float confidence, double latitude, double longitude,
            String poiName, String poiTags, boolean special) {
        super(status, time, confidence, latitude, longitude, poiName, poiTags, special);
    }

    @Override
    public UserStateLocationType getType() {
        return UserStateLocationType.HOSPITAL;
    }
}
