package fenronor.pd.service.api.userstate.activity;

import fenronor.pd.service.api.userstate.UserStateCategory;
import fenronor.pd.service.api.userstate.UserStateData;
import fenronor.pd.service.api.userstate.UserStateStatus;

public abstract class ActivityUserStateData extends UserStateData {

    private static final long serialVersionUID = 1L;

    protected ActivityUserStateData(UserStateStatus status, long time, float confidence, double latitude,
            double longitude) {
        super(status, time, confidence, latitude, longitude);
    }

    public abstract UserStateActivityType getType();

    @Override
    public UserStateCategory getCategory() {
        return UserStateCategory.Activity;
    }
}
