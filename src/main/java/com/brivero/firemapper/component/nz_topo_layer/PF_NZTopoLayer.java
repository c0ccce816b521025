package com.brivero.firemapper.component.nz_topo_layer;

import com.brivero.PF_BaseLayer;
import com.brivero.pocketfire.writter.image.PF_Extents;

public class PF_NZTopoLayer extends PF_BaseLayer {

    public PF_NZTopoLayer() {
        super();
        _traffic = false;
        _title = "NZ Topo Map";
        _comments = "Land Information New Zealand";
        _mapType = 0;
        // Zoom range 8 to 16 inclusive. The zoom > 12 switch in tileUrl splits this range between
        // two LINZ layers.
        _minZoom = 8;
        _maxZoom = 16;
        _priority = 110;
        _extents = PF_Extents.newZealand();
        _darkLayer = false;
    }

    @Override
    public boolean isDownloadable() {
        return true;
    }

    @Override
    public boolean isTileLayer() {
        return true;
    }

    @Override
    public String tileUrl(int zoom, int y, int x) {
        // Zoom 13 to 16 are served from layer 767 and zoom 12 and below from layer 798. Both URLs
        // put the column x before the row y in the path.
        if (zoom > 12) {
            return "https://tiles-a.data-cdn.linz.govt.nz/services;key=YOUR_LINZ_API_KEY/tiles/v4/layer=767/EPSG:3857/" + zoom + "/" + x + "/" + y + ".png";
        }
        return "https://tiles-a.data-cdn.linz.govt.nz/services;key=YOUR_LINZ_API_KEY/tiles/v4/layer=798/EPSG:3857/" + zoom + "/" + x + "/" + y + ".png";
    }
}
