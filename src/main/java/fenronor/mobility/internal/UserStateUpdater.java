package fenronor.mobility.internal;

import fenronor.pd.service.api.userstate.ConfidenceLevelThresholds;
import fenronor.pd.service.api.userstate.UserStateData;
import fenronor.pd.service.api.userstate.UserStateStatus;
import fenronor.pd.service.userstate.ActivityStateModel;
import fenronor.pd.service.userstate.LocationStateModel;
import fenronor.pd.service.userstate.StateModel;
import fenronor.pd.service.userstate.UserStateItem;

/**
 * Turns a new confidence for a user state into an enter or exit of that state, by its thresholds.
 */
public final class UserStateUpdater implements StateListener {

	private final UserStateManager manager;
	private final UserStateThresholdProvider thresholds;
	private final UserStateItemListener listener;

	public UserStateUpdater(UserStateManager manager, UserStateThresholdProvider thresholds,
			UserStateItemListener listener) {
		this.manager = manager;
		this.thresholds = thresholds;
		this.listener = listener;
	}

	@Override
	public final void onStateChanged(StateModel state, Object... userData) {
		ConfidenceLevelThresholds levels = state instanceof ActivityStateModel
				? thresholds.getThresholds(((ActivityStateModel) state).activityType)
				: thresholds.getThresholds(((LocationStateModel) state).locationType);
		UserStateData current = manager.getCurrentState().states.get(state);
		boolean entered = current != null && current.getUserStateStatus() == UserStateStatus.Enter;
		if (!entered && state.confidence >= levels.getEnterConfidence()) {
			listener.onStateChanged(new UserStateItem(state, UserStateStatus.Enter), userData);
		} else if (entered && state.confidence <= levels.getExitConfidence()) {
			listener.onStateChanged(new UserStateItem(state, UserStateStatus.Exit), userData);
		}
	}
}
