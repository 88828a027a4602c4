package fenronor.pd.service.wifistationary.algorithms;

public enum Algorithm {
    PRIMARY_LOCATIONS, SECONDARY_LOCATIONS;

    public static Algorithm fromId(int id) {
        return values()[id];
    }
}
