// Stand-in for the Google Maps SDK, written for this project (no Play services): how a tile
// overlay is made. The stand-in draws no tiles, so fading and order change nothing.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider _tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        _tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions fadeIn(boolean fadeIn) {
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        return this;
    }

    public TileProvider getTileProvider() {
        return _tileProvider;
    }
}
