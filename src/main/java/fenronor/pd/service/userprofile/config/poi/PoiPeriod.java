package fenronor.pd.service.userprofile.config.poi;

public enum PoiPeriod {
    COUNT, DURATION, DAY, WEEK, MONTH;

    public static PoiPeriod fromString(String name) {
        return valueOf(name.toUpperCase());
    }
}
