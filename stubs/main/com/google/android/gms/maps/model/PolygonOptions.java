// Stand-in for the Google Maps SDK, written for this project (no Play services): how a polygon
// is made (stroke width in pixels), with the SDK's defaults.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> _points = new ArrayList<>();
    int _fillColor = Color.TRANSPARENT;
    int _strokeColor = Color.BLACK;
    float _strokeWidth = 10f;
    float _zIndex;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            _points.add(point);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        _fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        _strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        _strokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    /** The stand-in hands taps on shapes to the map, so this changes nothing. */
    public PolygonOptions clickable(boolean clickable) {
        return this;
    }
}
