// Stand-in for the Google Maps SDK, written for this project (no Play services): the view of a
// SupportMapFragment; draws its map's shapes and turns touches into map gestures.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is package-private here; the SDK's MapView is public and must be forwarded the host's
 * lifecycle calls.
 */
final class MapView extends View {
    private final GoogleMap _map;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> _callbacks = new ArrayList<>();
    private final GestureDetector _gestureDetector;
    private final ScaleGestureDetector _scaleDetector;

    MapView(Context context) {
        super(context);
        _map = new GoogleMap(this);
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                _map.click(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                _map.longClick(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                _map.panBy(distanceX, distanceY);
                return true;
            }
        });
        // Every tap is a click; two quick taps are not taken as a double tap.
        _gestureDetector.setOnDoubleTapListener(null);
        // Pinch zoom is the only zoom gesture; the SDK's double-tap zoom and two-finger rotate and
        // tilt gestures are missing.
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                _map.zoomBy((float) (Math.log(detector.getScaleFactor()) / Math.log(2)), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /** The map is handed over on the main looper once the view has been laid out. */
    void getMapAsync(OnMapReadyCallback callback) {
        _callbacks.add(callback);
        // Here onMapReady always comes after layout. The SDK may call it before, when moving to
        // newLatLngBounds without a map size throws.
        if (isLaidOut()) {
            deliver();
        }
    }

    private void deliver() {
        if (_callbacks.isEmpty()) return;
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(_callbacks);
        _callbacks.clear();
        _handler.post(() -> {
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(_map);
            }
            _map.loaded();
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        deliver();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        _map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _scaleDetector.onTouchEvent(event);
        _gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            _map.gestureEnded();
        }
        return true;
    }
}
