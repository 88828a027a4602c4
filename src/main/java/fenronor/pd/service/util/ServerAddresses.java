package fenronor.pd.service.util;

/**
 * The SDK's server paths; the service puts its server address in front.
 */
public enum ServerAddresses {
    SERVER_CONFIG("config"),
    POI_CATEGORY_CONFIG("poi/categories");

    public final String path;

    ServerAddresses(String path) {
        this.path = path;
    }
}
