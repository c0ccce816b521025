// Stand-in for the Google Maps SDK, written for this project (no Play services): a circle on the
// ground held by the map until removed, drawn by the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

public class Circle {
    private static final double EARTH_RADIUS = 6371009;
    private final List<Object> _overlays;
    private final View _view;
    private LatLng _center;
    private double _radius;
    private int _fillColor;
    private int _strokeColor;
    private final float _strokeWidth;
    private final float _zIndex;

    /** Made by GoogleMap.addCircle; overlays is the map's list that remove() takes it out of. */
    public Circle(List<Object> overlays, View view, CircleOptions options) {
        _overlays = overlays;
        _view = view;
        _center = options._center;
        _radius = options._radius;
        _fillColor = options._fillColor;
        _strokeColor = options._strokeColor;
        _strokeWidth = options._strokeWidth;
        _zIndex = options._zIndex;
    }

    public void remove() {
        _overlays.remove(this);
        _view.postInvalidate();
    }

    public void setCenter(LatLng center) {
        _center = center;
        _view.postInvalidate();
    }

    public void setRadius(double radius) {
        _radius = radius;
        _view.postInvalidate();
    }

    public void setFillColor(int color) {
        _fillColor = color;
        _view.postInvalidate();
    }

    public void setStrokeColor(int color) {
        _strokeColor = color;
        _view.postInvalidate();
    }

    public float getZIndex() {
        return _zIndex;
    }

    public void draw(Canvas canvas, Projection projection) {
        if (_center == null) return;
        Point center = projection.toScreenLocation(_center);
        // The radius on screen is the distance to the point that many metres north.
        Point north = projection.toScreenLocation(new LatLng(_center.latitude + Math.toDegrees(_radius / EARTH_RADIUS), _center.longitude));
        float radius = (float) Math.hypot(north.x - center.x, north.y - center.y);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(_fillColor);
        canvas.drawCircle(center.x, center.y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(_strokeWidth);
        paint.setColor(_strokeColor);
        canvas.drawCircle(center.x, center.y, radius, paint);
    }
}
