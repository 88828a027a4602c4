package fenronor.pd.service.userstate;

import fenronor.pd.service.api.userstate.UserStateCategory;
import fenronor.pd.service.api.userstate.UserStateStatus;

/**
 * A state model with the status it has just taken.
 */
public class UserStateItem {

    public final StateModel stateModel;
    public final UserStateStatus status;

    public UserStateItem(StateModel stateModel, UserStateStatus status) {
        this.stateModel = stateModel;
        this.status = status;
    }

    public UserStateCategory getCategory() {
        return stateModel.getCategory();
    }
}
