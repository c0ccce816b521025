/*
 * Looks up map lines: a list for given extents and zoom with a maxNumber limit, a single line for
 * extents and zoom, or one by id.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.pocketfire.writter.image.PF_Extents;

import java.util.List;

public interface PF_MapLineAddon {

    List<PF_MapLine> getLines(Context context, PF_Extents extents, float currentZoom, int maxNumber);
    PF_MapLine getLine(Context context, PF_Extents extents, float currentZoom);
    PF_MapLine getLineByID(Context context, long id);

}
