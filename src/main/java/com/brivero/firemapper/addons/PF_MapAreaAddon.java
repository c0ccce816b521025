/*
 * Looks up map areas: a list for given extents and zoom with a maxNumber limit, a single area for
 * extents and zoom, or one by id.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.pocketfire.writter.image.PF_Extents;

import java.util.List;

public interface PF_MapAreaAddon {

    List<PF_MapArea> getAreas(Context context, PF_Extents extents, float currentZoom, int maxNumber);
    PF_MapArea getArea(Context context, PF_Extents extents, float currentZoom);
    PF_MapArea getAreaByID(Context context, long id);

}
