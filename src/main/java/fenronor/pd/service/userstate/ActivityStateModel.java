package fenronor.pd.service.userstate;

import fenronor.pd.service.api.userstate.UserStateCategory;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;

public class ActivityStateModel extends StateModel {

    private static final long serialVersionUID = 1L;

    public final UserStateActivityType activityType;

    public ActivityStateModel(long time, float confidence, UserStateActivityType activityType) {
        super(time, confidence);
        this.activityType = activityType;
    }

    @Override
    public UserStateCategory getCategory() {
        return UserStateCategory.Activity;
    }

    @Override
    protected Object getType() {
        return activityType;
    }
}
