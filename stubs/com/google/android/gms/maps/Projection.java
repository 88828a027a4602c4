// Stand-in for Google Play services maps (not served by Maven Central): a plain map that keeps
// what the code puts on it (markers, lines, circles, camera) and draws them on a blank background.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator projection of the camera onto the map view, the camera target at the centre.
 */
public final class Projection {
    private final double cx, cy, scale;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height) {
        scale = 256.0 * Math.pow(2, zoom);
        cx = x(target.longitude) * scale;
        cy = y(target.latitude) * scale;
        this.width = width;
        this.height = height;
    }

    static double x(double lng) {
        return (lng + 180.0) / 360.0;
    }

    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(x(p.longitude) * scale - cx + width / 2.0),
                (int) Math.round(y(p.latitude) * scale - cy + height / 2.0));
    }

    public LatLng fromScreenLocation(Point p) {
        double mx = (p.x - width / 2.0 + cx) / scale;
        double my = (p.y - height / 2.0 + cy) / scale;
        double lng = mx * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nw = fromScreenLocation(new Point(0, 0));
        LatLng se = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(new LatLng(se.latitude, nw.longitude), new LatLng(nw.latitude, se.longitude)));
    }
}
