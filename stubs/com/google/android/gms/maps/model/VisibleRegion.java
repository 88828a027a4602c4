// Stand-in for Google Play services maps (not served by Maven Central): a plain map that keeps
// what the code puts on it (markers, lines, circles, camera) and draws them on a blank background.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
