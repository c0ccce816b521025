/*
 * Supplies the NZ Topo map as this component's only online base layer, and reports null for
 * offline layers and for layer errors. The one-element list is built on the first call to
 * getOnlineLayers, and that same list instance is returned on every later call.
 */
package com.brivero.firemapper.component.nz_topo_layer;

import android.content.Context;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.addons.PF_BaseLayerAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.offline_maps.PF_BaseLayerError;

import java.util.ArrayList;
import java.util.List;

public class PF_NZTopoLayerComponent extends PF_Component implements PF_BaseLayerAddon {

    private List<PF_BaseLayer> layers = null;

    @Override
    public List<PF_BaseLayerError> getLayerErrors(Context ctx) {
        // no online layer errors here
        return null;
    }

    @Override
    public List<PF_BaseLayer> getOfflineLayers(Context ctx) {
        // no offline layers here
        return null;
    }

    @Override
    public List<PF_BaseLayer> getOnlineLayers(Context ctx) {
        if (layers == null) {
            layers = new ArrayList<>(1);
            layers.add(new PF_NZTopoLayer());
        }
        return layers;
    }
}
