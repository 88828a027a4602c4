// Stand-in for Google Play services maps (not served by Maven Central): a plain map that keeps
// what the code puts on it (markers, lines, circles, camera) and draws them on a blank background.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled, compassEnabled;

    UiSettings(GoogleMapOptions options) {
        zoomControlsEnabled = options.zoomControlsEnabled;
        compassEnabled = options.compassEnabled;
    }

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public boolean isCompassEnabled() { return compassEnabled; }
    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
}
