package fenronor.pd.service.api.userstate.activity;

import fenronor.pd.service.api.userstate.UserStateStatus;

public class RunningUserStateData extends ActivityUserStateData {

    private static final long serialVersionUID = 1L;

    public RunningUserStateData(UserStateStatus status, long time, float confidence, double latitude, double longitude) {
        super(status, time, confidence, latitude, longitude);
    }

    @Override
    public UserStateActivityType getType() {
        return UserStateActivityType.RUNNING;
    }
}
