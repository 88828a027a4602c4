package fenronor.pd.service.api.userstate;

import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;

import java.util.HashMap;
import java.util.Map;

/**
 * Confidence thresholds per activity and per location type.
 */
public class UserStateConfig {

    private final Map<UserStateActivityType, ConfidenceLevelThresholds> activityConfig =
            new HashMap<UserStateActivityType, ConfidenceLevelThresholds>();
    private final Map<UserStateLocationType, ConfidenceLevelThresholds> locationConfig =
            new HashMap<UserStateLocationType, ConfidenceLevelThresholds>();

    public void set(UserStateActivityType type, float enterConfidence, float exitConfidence) {
        activityConfig.put(type, new ConfidenceLevelThresholds(enterConfidence, exitConfidence));
    }

    public void set(UserStateLocationType type, float enterConfidence, float exitConfidence) {
        locationConfig.put(type, new ConfidenceLevelThresholds(enterConfidence, exitConfidence));
    }

    public Map<UserStateActivityType, ConfidenceLevelThresholds> getActivityConfig() {
        return activityConfig;
    }

    public Map<UserStateLocationType, ConfidenceLevelThresholds> getLocationConfig() {
        return locationConfig;
    }
}
