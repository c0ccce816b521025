// Stand-in for the Google Maps SDK, written for this project (no Play services): a polygon held
// by the map until removed, drawn by the map.
package com.google.android.gms.maps.model;

import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class Polygon extends Shape {
    private List<LatLng> _points;

    /** Made by GoogleMap.addPolygon; overlays is the map's list that remove() takes it out of. */
    public Polygon(List<Object> overlays, View view, PolygonOptions options) {
        super(overlays, view, options._fillColor, options._strokeColor, options._strokeWidth, options._zIndex);
        _points = new ArrayList<>(options._points);
    }

    public void setPoints(List<LatLng> points) {
        _points = new ArrayList<>(points);
        _view.postInvalidate();
    }

    @Override
    Path outline(Projection projection) {
        if (_points.isEmpty()) return null;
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
        return path;
    }
}
