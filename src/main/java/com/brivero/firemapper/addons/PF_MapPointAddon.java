/*
 * Looks up map points: a list for given extents and zoom with a maxNumber limit, a single point
 * for extents and zoom, or one by id.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.pocketfire.writter.image.PF_Extents;

import java.util.List;

public interface PF_MapPointAddon {

    List<PF_MapPoint> getPoints(Context context, PF_Extents extents, float currentZoom, int maxNumber);
    PF_MapPoint getPoint(Context context, PF_Extents extents, float currentZoom);
    PF_MapPoint getPointByID(Context context, long id);

}
