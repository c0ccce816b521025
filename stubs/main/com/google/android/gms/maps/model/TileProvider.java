// Stand-in for the Google Maps SDK, written for this project (no Play services): gives the
// tiles of a tile overlay; NO_TILE means there is none for that place.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
