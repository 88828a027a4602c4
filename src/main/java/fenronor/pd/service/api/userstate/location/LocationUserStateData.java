package fenronor.pd.service.api.userstate.location;

import fenronor.pd.service.api.userstate.UserStateCategory;
import fenronor.pd.service.api.userstate.UserStateData;
import fenronor.pd.service.api.userstate.UserStateStatus;

public abstract class LocationUserStateData extends UserStateData {

    private static final long serialVersionUID = 1L;

    protected LocationUserStateData(UserStateStatus status, long time, float confidence, double latitude,
            double longitude) {
        super(status, time, confidence, latitude, longitude);
    }

    public abstract UserStateLocationType getType();

    @Override
    public UserStateCategory getCategory() {
        return UserStateCategory.Location;
    }
}
