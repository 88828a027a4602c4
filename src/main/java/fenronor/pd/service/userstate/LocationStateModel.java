package fenronor.pd.service.userstate;

import fenronor.pd.service.api.userstate.UserStateCategory;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;

public class LocationStateModel extends StateModel {

    private static final long serialVersionUID = 1L;

    public final UserStateLocationType locationType;

    public LocationStateModel(long time, float confidence, UserStateLocationType locationType) {
        super(time, confidence);
        this.locationType = locationType;
    }

    @Override
    public UserStateCategory getCategory() {
        return UserStateCategory.Location;
    }

    @Override
    protected Object getType() {
        return locationType;
    }
}
