package fenronor.pd.service.userstate;

import fenronor.pd.service.api.userstate.UserStateData;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The latest data of each user state, kept across restarts in a private file.
 */
public class CurrentUserState implements Serializable {

    private static final long serialVersionUID = 1L;

    public final HashMap<StateModel, UserStateData> states = new HashMap<StateModel, UserStateData>();
}
