package fenronor.pd.service.util;

public enum StartServiceSource {
    ALARM, BOOT, USER, LOCATION_RESULT
}
