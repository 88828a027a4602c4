package fenronor.pd.service.wifistationary;

public enum LocationsProvider {
    PRIMARY, SECONDARY
}
