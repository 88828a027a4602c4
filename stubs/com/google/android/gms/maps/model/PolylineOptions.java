// Stand-in for Google Play services maps (not served by Maven Central): a plain map that keeps
// what the code puts on it (markers, lines, circles, camera) and draws them on a blank background.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xff000000;
    float width = 10f;

    public PolylineOptions add(LatLng... points) { Collections.addAll(this.points, points); return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions geodesic(boolean geodesic) { return this; }
    public List<LatLng> getPoints() { return points; }
}
