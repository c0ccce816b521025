/*
 * Supplies an array of feature layers for a given context.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.feature_layer.PF_FeatureLayer;

public interface PF_FeatureLayerAddon {
    PF_FeatureLayer[] getFeatureLayers(Context context);
}
