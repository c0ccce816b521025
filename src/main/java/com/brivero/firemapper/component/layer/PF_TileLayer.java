/*
 * Describes a base layer that always reports itself as a tile layer, so changeLayer gives it a
 * tile provider and overlay. It is built either from JSON through the base class or from explicit
 * values, and counts as downloadable only when its URL field is set.
 */
package com.brivero.firemapper.component.layer;

import com.brivero.PF_BaseLayer;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.gson.JsonObject;

public class PF_TileLayer extends PF_BaseLayer {


    public PF_TileLayer(JsonObject jsonObject) {

        super(jsonObject);
    }

    public PF_TileLayer(final String title,
                        final int priority,
                        final int minZoom,
                        final int maxZoom,
                        final PF_Extents extents,
                        final int mapId,
                        final boolean traffic,
                        final boolean scaling, final boolean highRes, boolean darkMode) {

        this._title = title;
        this._priority = priority;
        this._minZoom = minZoom;
        this._maxZoom = maxZoom;
        this._extents = extents;
        // mapId fills _mapType, which changeLayer passes to setMapType; MAP_TYPE_NONE there leaves
        // the tiles as the only imagery.
        this._mapType = mapId;
        this._traffic = traffic;
        this._scaling = scaling;
        this._highResolution = highRes;
        this._darkLayer = darkMode;
    }


    @Override
    public boolean isTileLayer() {

        return true;
    }

    @Override
    public boolean isDownloadable() {
        return this._url != null;
    }
}
