/*
 * Maps list hooks: a list status and its drawable, loading private and shared map infos,
 * refreshing shared ones, and reacting to a map being added or deleted. onMapDelete declares
 * Exception, so its callers must catch or rethrow failures.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import androidx.annotation.DrawableRes;

import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.array.PF_MapInfos;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.search.PF_Status;

public interface PF_MapsAddon {
    PF_Status getMapsListStatus();
    @DrawableRes
    int getMapsListStatusDrawableId();

    void loadPrivateMaps(Context context, PF_MapInfos privateMapInfos);
    void loadSharedMaps(Context context, PF_MapInfos sharedMapInfos);
    void refreshSharedMaps(Context context, PF_MapInfos sharedMapInfos);

    void onMapAdd(Context context, PF_MapSet mapSet);
    void onMapDelete(Context context, PF_MapID mapID) throws Exception;

}
