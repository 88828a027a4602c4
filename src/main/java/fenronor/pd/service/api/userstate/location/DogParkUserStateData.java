package fenronor.pd.service.api.userstate.location;

import fenronor.pd.service.api.userstate.UserStateStatus;

public class DogParkUserStateData extends PoiUserStateData {

    private static final long serialVersionUID = 1L;

    public DogParkUserStateData(UserStateStatus status, long time, float confidence, double latitude, double longitude,
            String poiName, String poiTags, boolean special) {
        super(status, time, confidence, latitude, longitude, poiName, poiTags, special);
    }

    @Override
    public UserStateLocationType getType() {
        return UserStateLocationType.DOG_PARK;
    }
}
