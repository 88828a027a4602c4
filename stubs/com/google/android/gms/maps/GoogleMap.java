// Stand-in for Google Play services maps (not served by Maven Central): a plain map that keeps
// what the code puts on it (markers, lines, circles, camera) and draws them on a blank background.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapObjects;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final MapObjects objects;
    private final UiSettings uiSettings;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerListener;

    GoogleMap(MapView view, MapObjects objects, GoogleMapOptions options) {
        this.view = view;
        this.objects = objects;
        uiSettings = new UiSettings(options);
    }

    int width() { return view.getWidth(); }
    int height() { return view.getHeight(); }

    // camera that shows the bounds within width x height less the padding
    CameraPosition fit(LatLngBounds b, int width, int height, int padding) {
        double dx = Math.abs(Projection.x(b.northeast.longitude) - Projection.x(b.southwest.longitude));
        double dy = Math.abs(Projection.y(b.southwest.latitude) - Projection.y(b.northeast.latitude));
        double w = Math.max(1, width - 2 * padding) / 256.0, h = Math.max(1, height - 2 * padding) / 256.0;
        double zoom = Math.min(dx > 0 ? Math.log(w / dx) / Math.log(2) : 21, dy > 0 ? Math.log(h / dy) / Math.log(2) : 21);
        zoom = Math.max(2, Math.min(21, zoom));
        return new CameraPosition(b.getCenter(), (float) zoom, camera.tilt, camera.bearing);
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(this);
        view.invalidate();
        if (cameraListener != null) cameraListener.onCameraChange(camera);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; view.invalidate(); }

    public Marker addMarker(MarkerOptions options) { return objects.addMarker(options); }
    public Polyline addPolyline(PolylineOptions options) { return objects.addPolyline(options); }
    public Circle addCircle(CircleOptions options) { return objects.addCircle(options); }
    public void clear() { objects.clear(); }

    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { clickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerListener = l; }

    // a tap on the view: a marker near the point gets it, else the map
    boolean tap(int x, int y) {
        Projection p = getProjection();
        for (int i = objects.markers.size() - 1; i >= 0; i--) {
            Marker m = objects.markers.get(i);
            android.graphics.Point s = p.toScreenLocation(m.getPosition());
            if (m.isVisible() && Math.abs(s.x - x) < 24 && Math.abs(s.y - y) < 48) {
                if (markerListener != null && markerListener.onMarkerClick(m)) return true;
                m.showInfoWindow();
                return true;
            }
        }
        if (clickListener != null) clickListener.onMapClick(p.fromScreenLocation(new android.graphics.Point(x, y)));
        return true;
    }

    void draw(android.graphics.Canvas canvas) { objects.draw(canvas); }
}
