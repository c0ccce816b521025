// Stand-in for the Google Maps SDK, written for this project (no Play services): how a marker
// is made, with the SDK's defaults (anchor at the bottom centre).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng _position;
    /**
     * Left unset, a marker draws nothing here; the SDK gives it the default marker icon.
     */
    BitmapDescriptor _icon;
    float _anchorU = 0.5f;
    float _anchorV = 1f;
    float _rotation;
    float _zIndex;

    public MarkerOptions position(LatLng latlng) {
        _position = latlng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        _icon = iconDescriptor;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        _anchorU = u;
        _anchorV = v;
        return this;
    }

    /** The camera never tilts or turns, so a flat marker draws as any other. */
    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        _rotation = rotation;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }
}
