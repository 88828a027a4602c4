// Stand-in for Google Play services maps (not served by Maven Central): a plain map that keeps
// what the code puts on it (markers, lines, circles, camera) and draws them on a blank background.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * What is on the map: markers, lines and circles, in the order they were added.
 */
public class MapObjects {

    public interface Painter {
        Point toScreen(LatLng p);
        void invalidate();
    }

    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<Polyline> polylines = new ArrayList<Polyline>();
    public final List<Circle> circles = new ArrayList<Circle>();
    private final Painter painter;
    private int nextId = 0;

    public MapObjects(Painter painter) {
        this.painter = painter;
    }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(this, "m" + (nextId++), o);
        markers.add(m);
        changed();
        return m;
    }

    public Polyline addPolyline(PolylineOptions o) {
        Polyline p = new Polyline(this, o);
        polylines.add(p);
        changed();
        return p;
    }

    public Circle addCircle(CircleOptions o) {
        Circle c = new Circle(this, o);
        circles.add(c);
        changed();
        return c;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        changed();
    }

    void remove(Object o) {
        markers.remove(o);
        polylines.remove(o);
        circles.remove(o);
        changed();
    }

    void changed() {
        painter.invalidate();
    }

    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Circle c : circles) {
            if (!c.isVisible() || c.getCenter() == null) continue;
            Point p = painter.toScreen(c.getCenter());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.fillColor);
            canvas.drawCircle(p.x, p.y, 12, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline l : polylines) {
            if (!l.isVisible()) continue;
            paint.setColor(l.color);
            paint.setStrokeWidth(l.width);
            Point prev = null;
            for (LatLng ll : l.getPoints()) {
                Point p = painter.toScreen(ll);
                if (prev != null) canvas.drawLine(prev.x, prev.y, p.x, p.y, paint);
                prev = p;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : markers) {
            if (!m.isVisible() || m.getPosition() == null) continue;
            Point p = painter.toScreen(m.getPosition());
            if (m.icon != null) {
                paint.setAlpha((int) (255 * m.getAlpha()));
                canvas.drawBitmap(m.icon, p.x - m.icon.getWidth() / 2f, p.y - m.icon.getHeight(), paint);
                paint.setAlpha(255);
            } else {
                paint.setColor(0xffd03030);
                canvas.drawCircle(p.x, p.y, 10, paint);
            }
        }
    }
}
