/*
 * Callback receiving the set of map features that were updated, with a context.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.array.PF_MapFeatures;

public interface PF_FeatureUpdateAddon {
    void onFeatureUpdate(Context context, PF_MapFeatures updatedFeatures);
}
