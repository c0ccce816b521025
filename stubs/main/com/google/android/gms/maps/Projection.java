// Stand-in for the Google Maps SDK, written for this project (no Play services): a snapshot of
// the camera as a Web-Mercator projection between LatLng and map view pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /** At zoom z the world is TILE_SIZE_DP * 2^z dp wide, as in the SDK. */
    static final int TILE_SIZE_DP = 256;
    static final double MAX_LATITUDE = 85.05112878;
    /** The camera target in Mercator units, 0..1 across the world from the antimeridian and the north edge. */
    private final double _centerX;
    private final double _centerY;
    /** The world's width in pixels. */
    private final double _worldSize;
    private final int _width;
    private final int _height;

    /**
     * The camera's tilt and bearing are not read, so this is always the flat, north-up view; the
     * SDK's projection follows both.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        _centerX = mercatorX(camera.target.longitude);
        _centerY = mercatorY(camera.target.latitude);
        _worldSize = TILE_SIZE_DP * density * Math.pow(2, camera.zoom);
        _width = width;
        _height = height;
    }

    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        y = Math.max(0, Math.min(1, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    /** Where location shows on the map view; of the world's copies side by side, the nearest. */
    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - _centerX;
        dx -= Math.rint(dx);
        double x = dx * _worldSize + _width / 2.0;
        double y = (mercatorY(location.latitude) - _centerY) * _worldSize + _height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double x, double y) {
        return fromMercator(_centerX + (x - _width / 2.0) / _worldSize, _centerY + (y - _height / 2.0) / _worldSize);
    }

    /** The camera target that puts focus at the screen point (x, y) at this projection's zoom. */
    LatLng targetFor(LatLng focus, double x, double y) {
        return fromMercator(mercatorX(focus.longitude) - (x - _width / 2.0) / _worldSize,
                mercatorY(focus.latitude) - (y - _height / 2.0) / _worldSize);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(_width, 0);
        LatLng nearLeft = fromScreen(0, _height);
        LatLng nearRight = fromScreen(_width, _height);
        LatLngBounds bounds;
        if (_width >= _worldSize) {
            // The whole world is across the view.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180), new LatLng(farRight.latitude, Math.nextDown(180.0)));
        } else {
            bounds = new LatLngBounds(nearLeft, farRight);
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
