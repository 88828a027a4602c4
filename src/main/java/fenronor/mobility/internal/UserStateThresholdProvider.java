package fenronor.mobility.internal;

import fenronor.pd.service.api.userstate.ConfidenceLevelThresholds;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;

public interface UserStateThresholdProvider {
	ConfidenceLevelThresholds getThresholds(UserStateActivityType type);

	ConfidenceLevelThresholds getThresholds(UserStateLocationType type);

	boolean isEnabledFor(UserStateActivityType type);

	boolean isEnabledFor(UserStateLocationType type);
}
