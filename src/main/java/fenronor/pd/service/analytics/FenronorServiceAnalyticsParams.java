package fenronor.pd.service.analytics;

import java.util.HashMap;

/**
 * The service's analytics values: counters and flags, each under its own key.
 */
public enum FenronorServiceAnalyticsParams {
    DRIVING_ENTERED(AnalyticsType.COUNTER),
    WALKING_ENTERED(AnalyticsType.COUNTER),
    RUNNING_ENTERED(AnalyticsType.COUNTER),
    CYCLING_ENTERED(AnalyticsType.COUNTER),
    ASLEEP_ENTERED(AnalyticsType.COUNTER),
    PEAKS_DETECTED(AnalyticsType.COUNTER),
    STABLE_PEAK_ALERT(AnalyticsType.FLAG),
    UNSTABLE_PEAK_ALERT(AnalyticsType.FLAG),
    STABLE_HIGH_PEAK_ALERT(AnalyticsType.FLAG);

    public final HashMap<String, Integer> counters = new HashMap<String, Integer>();
    public final HashMap<String, Boolean> flags = new HashMap<String, Boolean>();
    public final AnalyticsType type;
    public final String key;

    FenronorServiceAnalyticsParams(AnalyticsType type) {
        this.type = type;
        this.key = name();
        counters.put(key, 0);
        flags.put(key, false);
    }
}
