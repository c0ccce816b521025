// Stand-in for the Google Maps SDK, written for this project (no Play services): a camera move
// made by CameraUpdateFactory and applied by GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Holds the move as plain package-private fields read within this package, unlike the Play
 * services class, which wraps an opaque remote object.
 */
public final class CameraUpdate {
    /** The new target, or null to fit _bounds. */
    final LatLng _target;
    /** The new zoom, or NaN to keep the zoom. */
    final float _zoom;
    final LatLngBounds _bounds;
    final int _padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        _target = target;
        _zoom = zoom;
        _bounds = bounds;
        _padding = padding;
    }
}
