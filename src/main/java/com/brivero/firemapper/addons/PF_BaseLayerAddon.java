/*
 * Supplies lists of online and offline base layers, and a list of base layer errors, each for a
 * given context.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.component.offline_maps.PF_BaseLayerError;

import java.util.List;

public interface PF_BaseLayerAddon {

    List<PF_BaseLayer> getOnlineLayers(Context context);
    List<PF_BaseLayer> getOfflineLayers(Context context);
    List<PF_BaseLayerError> getLayerErrors(Context context);

}
