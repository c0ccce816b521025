// Stand-in for the Google Maps SDK, written for this project (no Play services): how a circle is
// made (radius in metres, stroke width in pixels), with the SDK's defaults.
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class CircleOptions {
    LatLng _center;
    double _radius;
    int _fillColor = Color.TRANSPARENT;
    int _strokeColor = Color.BLACK;
    float _strokeWidth = 10f;
    float _zIndex;

    public CircleOptions center(LatLng center) {
        _center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        _radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        _fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        _strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        _strokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    /** The stand-in hands taps on shapes to the map, so this changes nothing. */
    public CircleOptions clickable(boolean clickable) {
        return this;
    }
}
