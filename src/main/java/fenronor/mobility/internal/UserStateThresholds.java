/*
 * Resolves confidence thresholds and enablement per activity or location type from a configuration
 * loaded once from the prefs source at construction. Each lookup tries the exact type, then the
 * ALL entry, and finally a built-in default. The two isEnabledFor methods apply the same two-step
 * check, so a type is enabled exactly when a configured entry would be found for it.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.api.userstate.ConfidenceLevelThresholds;
import fenronor.pd.service.api.userstate.UserStateConfig;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;

import java.util.Map;

public final class UserStateThresholds implements UserStateThresholdProvider {
    /**
     * One shared instance returned by both getThresholds methods when neither the exact type nor
     * ALL has an entry.
     */
    private final ConfidenceLevelThresholds defaultThresholds = new ConfidenceLevelThresholds(0.8f, 0.3f);
    private UserStatePrefs configSource;
    Map<UserStateActivityType, ConfidenceLevelThresholds> activityThresholds;
    Map<UserStateLocationType, ConfidenceLevelThresholds> locationThresholds;

    public UserStateThresholds(UserStatePrefs userStatePrefs) {
        this.configSource = userStatePrefs;
        // The config is read only here; later lookups use the map references taken now, and this
        // class never reloads them.
        UserStateConfig loadConfig = this.configSource.loadConfig();
        this.activityThresholds = loadConfig.getActivityConfig();
        this.locationThresholds = loadConfig.getLocationConfig();
    }

    @Override
    public final ConfidenceLevelThresholds getThresholds(UserStateActivityType type) {
        ConfidenceLevelThresholds confidenceLevelThresholds = this.activityThresholds.get(type);
        if (confidenceLevelThresholds == null) {
            // For example, a type with no entry of its own but an ALL entry of its own map gets
            // the ALL thresholds.
            confidenceLevelThresholds = this.activityThresholds.get(UserStateActivityType.ALL);
            if (confidenceLevelThresholds == null) {
                return this.defaultThresholds;
            }
        }
        return confidenceLevelThresholds;
    }

    @Override
    public final ConfidenceLevelThresholds getThresholds(UserStateLocationType type) {
        ConfidenceLevelThresholds confidenceLevelThresholds = this.locationThresholds.get(type);
        if (confidenceLevelThresholds == null) {
            confidenceLevelThresholds = this.locationThresholds.get(UserStateLocationType.ALL);
            if (confidenceLevelThresholds == null) {
                return this.defaultThresholds;
            }
        }
        return confidenceLevelThresholds;
    }

    @Override
    public final boolean isEnabledFor(UserStateActivityType type) {
        // Returns false only in the case where getThresholds would fall back to the built-in
        // default.
        boolean enabled = true;
        boolean hasOwnThresholds = this.activityThresholds.get(type) != null;
        if (!hasOwnThresholds) {
            if (this.activityThresholds.get(UserStateActivityType.ALL) == null) {
                enabled = false;
            }
        } else {
            enabled = hasOwnThresholds;
        }
        return enabled;
    }

    @Override
    public final boolean isEnabledFor(UserStateLocationType type) {
        // Same rule as the activity overload, checked against the location map and its ALL entry.
        boolean enabled = true;
        boolean hasOwnThresholds = this.locationThresholds.get(type) != null;
        if (!hasOwnThresholds) {
            if (this.locationThresholds.get(UserStateLocationType.ALL) == null) {
                enabled = false;
            }
        } else {
            enabled = hasOwnThresholds;
        }
        return enabled;
    }
}
