/*
 * Callback invoked with the new layer when the layer changes.
 */
package com.brivero.firemapper.addons;

import com.brivero.PF_BaseLayer;

public interface PF_LayerAddon {
    void onChangeLayer(PF_BaseLayer layer);
}
