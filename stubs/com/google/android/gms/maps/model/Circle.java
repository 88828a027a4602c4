// Stand-in for Google Play services maps (not served by Maven Central): a plain map that keeps
// what the code puts on it (markers, lines, circles, camera) and draws them on a blank background.
package com.google.android.gms.maps.model;

public final class Circle {
    private final MapObjects owner;
    private LatLng center;
    private boolean visible = true;
    final double radius;
    final int fillColor, strokeColor;

    public Circle(MapObjects owner, CircleOptions o) {
        this.owner = owner;
        center = o.center;
        radius = o.radius;
        fillColor = o.fillColor;
        strokeColor = o.strokeColor;
    }

    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; owner.changed(); }
    public double getRadius() { return radius; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; owner.changed(); }
    public void remove() { owner.remove(this); }
}
