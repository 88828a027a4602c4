package fenronor.pd.service.analytics;

public enum AnalyticsType {
    COUNTER, FLAG
}
