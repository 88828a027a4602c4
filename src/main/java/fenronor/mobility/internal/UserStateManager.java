/*
 * Serves the user's activity and location states from a CurrentUserState loaded from
 * UserStatePrefs in the constructor. Lookups key the state map with new ActivityStateModel or
 * LocationStateModel objects built with zeros for both numeric arguments, so matches depend on how
 * those models define equality. A missing entry becomes UNKNOWN data made by UserStateDataFactory.
 * The entered-type queries return only types whose stored status is Enter.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.api.userstate.UserStateData;
import fenronor.pd.service.api.userstate.UserStateStatus;
import fenronor.pd.service.api.userstate.activity.ActivityUserStateData;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.api.userstate.location.LocationUserStateData;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;
import fenronor.pd.service.userstate.ActivityStateModel;
import fenronor.pd.service.userstate.CurrentUserState;
import fenronor.pd.service.userstate.LocationStateModel;
import fenronor.pd.service.userstate.StateModel;
import fenronor.pd.service.userstate.UserStateItem;

import java.util.ArrayList;

/**
 * manages states of user
 */
public final class UserStateManager implements UserStateProvider {

	private UserStatePrefs prefs;
	CurrentUserState currentState;
	private UserStateThresholds thresholds;
	private UserStateDataFactory factory;

	public UserStateManager(UserStatePrefs prefs,
			UserStateThresholds thresholds, UserStateDataFactory factory) {
		super();

		this.prefs = prefs;

		// Prefs are read only here; currentState is package-private, so code in this package can
		// replace it.
		CurrentUserState temp = this.prefs.readState();
		this.currentState = temp;
		this.thresholds = thresholds;
		this.factory = factory;
	}

	@Override
	public final CurrentUserState getCurrentState() {
		return currentState;
	}

	@Override
	public final ArrayList<UserStateData> getAllStates() {
		ArrayList<UserStateData> result = new ArrayList<UserStateData>();
		// ALL is skipped in both loops, so the list holds one entry per concrete activity type
		// followed by one per location type, none null because getState substitutes UNKNOWN data.
		for (UserStateActivityType type : UserStateActivityType.values())
			if (type != UserStateActivityType.ALL) {
				StateModel asm = new ActivityStateModel(0, 0, type);
				result.add(getState(asm));
			}
		for (UserStateLocationType type : UserStateLocationType.values())
			if (type != UserStateLocationType.ALL) {
				StateModel asm = new LocationStateModel(0, 0, type);
				result.add(getState(asm));
			}
		return result;
	}

	@Override
	public final UserStateData getState(StateModel state) {
		// A stored null and an absent key both fall through to the UNKNOWN item.
		UserStateData entered = currentState.states.get(state);
		return entered == null ? factory.createData(new UserStateItem(
				state, UserStateStatus.UNKNOWN)) : entered;
	}

	public final ArrayList<UserStateActivityType> getActivityTypesEntered() {
		ArrayList<UserStateActivityType> result = new ArrayList<UserStateActivityType>();
		for (UserStateActivityType type : UserStateActivityType.values())
			if (type != UserStateActivityType.ALL) {
				StateModel asm = new ActivityStateModel(0, 0, type);
				// The cast requires activity-keyed entries to hold ActivityUserStateData; any
				// other type throws ClassCastException.
				ActivityUserStateData item = (ActivityUserStateData) currentState.states
						.get(asm);
				// Types with no entry or any status other than Enter are left out, so the list may
				// be empty.
				if (item != null
						&& item.getUserStateStatus() == UserStateStatus.Enter)
					result.add(item.getType());
			}
		return result;
	}

	public final ArrayList<UserStateLocationType> getLocationTypesEntered() {
		ArrayList<UserStateLocationType> result = new ArrayList<UserStateLocationType>();
		for (UserStateLocationType type : UserStateLocationType.values())
			if (type != UserStateLocationType.ALL) {
				StateModel lsm = new LocationStateModel(0, 0, type);
				// Same rule as the activity lookup: location-keyed entries must hold
				// LocationUserStateData.
				LocationUserStateData item = (LocationUserStateData) currentState.states
						.get(lsm);
				if (item != null
						&& item.getUserStateStatus() == UserStateStatus.Enter)
					result.add(item.getType());
			}
		return result;
	}

}
