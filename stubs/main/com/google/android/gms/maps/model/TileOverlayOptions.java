// Stand-in for the Google Maps SDK, written for this project (no Play services): how a tile
// overlay is made.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider _tileProvider;
    private boolean _fadeIn = true;
    private float _zIndex;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        _tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions fadeIn(boolean fadeIn) {
        _fadeIn = fadeIn;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        _zIndex = zIndex;
        return this;
    }

    public TileProvider getTileProvider() {
        return _tileProvider;
    }
}
