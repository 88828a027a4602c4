// Stand-in for Google Play services maps (not served by Maven Central): a plain map that keeps
// what the code puts on it (markers, lines, circles, camera) and draws them on a blank background.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjects;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private boolean resumed = false;

    public MapView(Context context) {
        this(context, new GoogleMapOptions());
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = create(new GoogleMapOptions());
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = create(options != null ? options : new GoogleMapOptions());
    }

    private GoogleMap create(GoogleMapOptions options) {
        setWillNotDraw(false);
        setBackgroundColor(0xffe8e4dc);
        return new GoogleMap(this, new MapObjects(new MapObjects.Painter() {
            @Override
            public Point toScreen(LatLng p) {
                return map.getProjection().toScreenLocation(p);
            }

            @Override
            public void invalidate() {
                MapView.this.invalidate();
            }
        }), options);
    }

    /** The map is handed over on the main thread, after the caller returns. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) { }
    public void onResume() { resumed = true; }
    public void onPause() { resumed = false; }
    public void onDestroy() { resumed = false; }
    public void onLowMemory() { }
    public void onSaveInstanceState(Bundle outState) { }

    public boolean isResumed() { return resumed; }

    /** Takes the size its parent offers, as the real map does. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /** Once laid out, the map reports its camera, as the real one does. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(map.getCameraPosition()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP)
            return map.tap((int) event.getX(), (int) event.getY());
        return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }
}
