/*
 * Exposes the organisation configuration held by PF_OrganisationService to the map as layer
 * sources. Online base layers are the Google layers followed by the tile layers, and feature
 * layers come straight from the config. Both lookups fetch the config anew on each call. Offline
 * layers and layer errors are not provided and come back as null.
 */
package com.brivero.firemapper.component.organisation;

import android.content.Context;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_BaseLayerAddon;
import com.brivero.firemapper.addons.PF_FeatureLayerAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.feature_layer.PF_FeatureLayer;
import com.brivero.firemapper.component.layer.PF_GoogleLayer;
import com.brivero.firemapper.component.layer.PF_TileLayer;
import com.brivero.firemapper.component.offline_maps.PF_BaseLayerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PF_OrganisationComponent extends PF_Component implements PF_BaseLayerAddon, PF_FeatureLayerAddon {

    @Override
    public List<PF_BaseLayerError> getLayerErrors(Context context) {
        return null;
    }

    @Override
    public List<PF_BaseLayer> getOfflineLayers(Context context) {
        return null;
    }

    @Override
    public List<PF_BaseLayer> getOnlineLayers(Context context) {
        final PF_ConfigFile organisation = PF_OrganisationService.getInstance(context).getConfigFile();
        if(organisation == null){
            PF_Log.e(this, "Organisation is null. No map layers");
            return null;
        }
        final List<PF_BaseLayer> mapSources = new ArrayList<>();
        if(organisation.googleLayers != null && organisation.googleLayers.length > 0){
            mapSources.addAll(Arrays.asList(organisation.googleLayers));
        }
        if(organisation.tileLayers != null && organisation.tileLayers.length > 0) {
            mapSources.addAll(Arrays.asList(organisation.tileLayers));
        }
        return mapSources;
    }

    @Override
    public PF_FeatureLayer[] getFeatureLayers(final Context context) {
        final PF_ConfigFile organisation = PF_OrganisationService.getInstance(context).getConfigFile();
        if(organisation == null){
            return new PF_FeatureLayer[0];
        }
        return organisation.featureLayers;
    }
}
