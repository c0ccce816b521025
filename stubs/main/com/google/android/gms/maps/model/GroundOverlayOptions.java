// Stand-in for the Google Maps SDK, written for this project (no Play services): how a ground
// overlay (an image stretched over bounds on the ground) is made.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor _image;
    LatLngBounds _bounds;
    float _transparency;
    float _zIndex;

    public GroundOverlayOptions image(BitmapDescriptor imageDescriptor) {
        _image = imageDescriptor;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        _bounds = bounds;
        return this;
    }

    public GroundOverlayOptions transparency(float transparency) {
        // Any value is kept; the SDK throws IllegalArgumentException for transparency outside [0,
        // 1].
        _transparency = transparency;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }
}
