// Stand-in for Google Play services maps (not served by Maven Central): a plain map that keeps
// what the code puts on it (markers, lines, circles, camera) and draws them on a blank background.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final MapObjects owner;
    private List<LatLng> points;
    private boolean visible = true;
    final int color;
    final float width;

    public Polyline(MapObjects owner, PolylineOptions o) {
        this.owner = owner;
        points = new ArrayList<LatLng>(o.points);
        color = o.color;
        width = o.width;
    }

    public List<LatLng> getPoints() { return new ArrayList<LatLng>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<LatLng>(points); owner.changed(); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; owner.changed(); }
    public void remove() { owner.remove(this); }
}
