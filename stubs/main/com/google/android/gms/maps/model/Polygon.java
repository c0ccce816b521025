// Stand-in for the Google Maps SDK, written for this project (no Play services): a polygon held
// by the map until removed, drawn by the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private final List<Object> _overlays;
    private final View _view;
    private List<LatLng> _points;
    private int _fillColor;
    private int _strokeColor;
    private final float _strokeWidth;
    private final float _zIndex;

    /** Made by GoogleMap.addPolygon; overlays is the map's list that remove() takes it out of. */
    public Polygon(List<Object> overlays, View view, PolygonOptions options) {
        _overlays = overlays;
        _view = view;
        _points = new ArrayList<>(options._points);
        _fillColor = options._fillColor;
        _strokeColor = options._strokeColor;
        _strokeWidth = options._strokeWidth;
        _zIndex = options._zIndex;
    }

    public void remove() {
        _overlays.remove(this);
        _view.postInvalidate();
    }

    public void setPoints(List<LatLng> points) {
        _points = new ArrayList<>(points);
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
        if (_points.isEmpty()) return;
        Path path = new Path();
        for (int i = 0; i < _points.size(); i++) {
            Point point = projection.toScreenLocation(_points.get(i));
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(_fillColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(_strokeWidth);
        paint.setColor(_strokeColor);
        canvas.drawPath(path, paint);
    }
}
