/*
 * Read access to user states: the whole current state, every per-type entry as a list, or one
 * entry looked up by its StateModel.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.api.userstate.UserStateData;
import fenronor.pd.service.userstate.CurrentUserState;
import fenronor.pd.service.userstate.StateModel;

import java.util.ArrayList;

/**
 * provides states of user
 */
public interface UserStateProvider {

	CurrentUserState getCurrentState();
	
	ArrayList<UserStateData> getAllStates();
	
	UserStateData getState(StateModel state);
	
}
