/*
 * Callbacks for updates to the point layer and to the line layer.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

public interface PF_LayerUpdateAddon {
    void onPointLayerUpdate(Context context);
    void onLineLayerUpdate(Context context);
}
