// Stand-in for Google Play services maps (not served by Maven Central): a plain map that keeps
// what the code puts on it (markers, lines, circles, camera) and draws them on a blank background.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker {
    private final String id;
    private final MapObjects owner;
    private LatLng position;
    private String title, snippet;
    private float rotation, alpha, anchorU, anchorV;
    private boolean visible = true, infoWindowShown;
    final Bitmap icon;

    public Marker(MapObjects owner, String id, MarkerOptions o) {
        this.owner = owner;
        this.id = id;
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        rotation = o.rotation;
        alpha = o.alpha;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        icon = o.icon != null ? o.icon.bitmap : null;
    }

    public String getId() { return id; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; owner.changed(); }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; owner.changed(); }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; owner.changed(); }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; owner.changed(); }
    public void showInfoWindow() { infoWindowShown = true; }
    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void remove() { owner.remove(this); }
}
