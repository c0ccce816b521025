// Stand-in for the Google Maps SDK, written for this project (no Play services): a circle on the
// ground held by the map until removed, drawn by the map.
package com.google.android.gms.maps.model;

import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

public class Circle extends Shape {
    private static final double EARTH_RADIUS = 6371009;
    private LatLng _center;
    private double _radius;

    /** Made by GoogleMap.addCircle; overlays is the map's list that remove() takes it out of. */
    public Circle(List<Object> overlays, View view, CircleOptions options) {
        super(overlays, view, options._fillColor, options._strokeColor, options._strokeWidth, options._zIndex);
        _center = options._center;
        _radius = options._radius;
    }

    public void setCenter(LatLng center) {
        _center = center;
        _view.postInvalidate();
    }

    public void setRadius(double radius) {
        _radius = radius;
        _view.postInvalidate();
    }

    /**
     * This draws a round screen circle. The SDK draws the spherical cap, which for large radii is
     * not round on the Mercator map.
     */
    @Override
    Path outline(Projection projection) {
        if (_center == null) return null;
        Point center = projection.toScreenLocation(_center);
        // The radius on screen is the distance to the point that many metres north.
        Point north = projection.toScreenLocation(new LatLng(_center.latitude + Math.toDegrees(_radius / EARTH_RADIUS), _center.longitude));
        Path path = new Path();
        path.addCircle(center.x, center.y, (float) Math.hypot(north.x - center.x, north.y - center.y), Path.Direction.CW);
        return path;
    }
}
