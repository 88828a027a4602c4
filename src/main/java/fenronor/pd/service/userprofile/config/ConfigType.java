package fenronor.pd.service.userprofile.config;

public enum ConfigType {
    SERVER, POI_CATEGORY, RECALCULATE, RESET
}
