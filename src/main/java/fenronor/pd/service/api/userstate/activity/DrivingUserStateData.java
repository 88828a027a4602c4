package fenronor.pd.service.api.userstate.activity;

import fenronor.pd.service.api.userstate.UserStateStatus;

public class DrivingUserStateData extends ActivityUserStateData {

    private static final long serialVersionUID = 1L;

    public DrivingUserStateData(UserStateStatus status, long time, float confidence, double latitude, double longitude) {
        super(status, time, confidence, latitude, longitude);
    }

    @Override
    public UserStateActivityType getType() {
        return UserStateActivityType.DRIVING;
    }
}
