package fenronor.pd.service.api.userstate.location;

import fenronor.pd.service.api.userstate.UserStateStatus;

public class HomeUserStateData extends LocationUserStateData {

    private static final long serialVersionUID = 1L;

    private final double placeLatitude;
    private final double placeLongitude;

    public HomeUserStateData(UserStateStatus status, long time, float confidence, double latitude, double longitude,
            double placeLatitude, double placeLongitude) {
        super(status, time, confidence, latitude, longitude);
        this.placeLatitude = placeLatitude;
        this.placeLongitude = placeLongitude;
    }

    public double getPlaceLatitude() {
        return placeLatitude;
    }

    public double getPlaceLongitude() {
        return placeLongitude;
    }

    @Override
    public UserStateLocationType getType() {
        return UserStateLocationType.HOME;
    }
}
