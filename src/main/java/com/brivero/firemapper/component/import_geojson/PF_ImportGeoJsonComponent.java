/*
 * Import add-on that claims files with the geojson extension and a first byte of an opening brace,
 * and hands parsing to PF_DecodeGeoJson. It is available only when the GeoJSON import feature flag
 * is on.
 */
package com.brivero.firemapper.component.import_geojson;

import android.content.Context;

import com.brivero.firemapper.addons.PF_ImportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.pocketfire.action.PF_Listener;

import java.io.BufferedInputStream;

/**
 * GeoJSON Importing for Pocket Fire
 */
public class PF_ImportGeoJsonComponent extends PF_Component implements PF_ImportAddon {

    @Override
    public String getExtension() {
        return "geojson";
    }

    @Override
    public boolean validHeader(byte[] header) {
        // Only the first byte is checked. Any JSON object file passes, while a leading space or
        // byte-order mark fails, and an empty header array throws.
        return header[0] == '{';
    }

    @Override
    public PF_MapSet getMapSet(Context context, BufferedInputStream fileInput, String mapName, PF_Listener listener) throws Exception {
        return PF_DecodeGeoJson.decode( fileInput, mapName );
    }

    @Override
    public boolean isEnabled(PF_AppFeatures features) {
        return features.importGeoJson();
    }

}
