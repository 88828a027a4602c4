/*
 * Holds one mode's back-off state (last attempt time and attempt count) and the distance that
 * triggers a new fetch.
 */
package fenronor.mobility.internal;

public final class RefreshState {
    long lastTime = 0;
    int attempts = 0;
    final double maxDistance;
    PoiStore store;

    public RefreshState(PoiStore store, double distance) {
        // The configured distance is scaled by 1000 and then cut to 85%, so a distance of 2 gives
        // 1700.
        this.maxDistance = (1000 * distance) * 0.85;
        this.store = store;
    }
}
