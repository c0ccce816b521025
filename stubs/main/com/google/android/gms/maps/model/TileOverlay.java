// Stand-in for the Google Maps SDK, written for this project (no Play services): a tile overlay
// held by the map until removed; the map asks its provider for the visible tiles but draws none.
package com.google.android.gms.maps.model;

import java.util.List;

public class TileOverlay {
    private final List<Object> _overlays;

    /** Made by GoogleMap.addTileOverlay; overlays is the map's list that remove() takes it out of. */
    public TileOverlay(List<Object> overlays) {
        _overlays = overlays;
    }

    public void remove() {
        _overlays.remove(this);
    }
}
