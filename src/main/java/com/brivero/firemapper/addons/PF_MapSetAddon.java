/*
 * Callback receiving a map set when it changes, with a context.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_MapSet;

public interface PF_MapSetAddon {

    void onMapSetChange(Context context, PF_MapSet mapSet);

}
