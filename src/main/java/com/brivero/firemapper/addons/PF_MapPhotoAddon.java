/*
 * Looks up map photos: a list for given extents and zoom with a maxNumber limit, a single photo
 * for extents and zoom, or one by id.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.pocketfire.writter.image.PF_Extents;

import java.util.List;

public interface PF_MapPhotoAddon {

    List<PF_MapPhoto> getPhotos(Context context, PF_Extents extents, float currentZoom, int maxNumber);
    PF_MapPhoto getPhoto(Context context, PF_Extents extents, float currentZoom);
    PF_MapPhoto getPhotoByID(Context context, long id);

}
