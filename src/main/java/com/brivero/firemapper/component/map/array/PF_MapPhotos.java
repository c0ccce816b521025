/*
 * Typed front for one map set's photos: the methods forward to the keyed, locked store of
 * PF_MapFeaturesByID, and storing a photo also makes the owning map set its layer.
 */
package com.brivero.firemapper.component.map.array;

import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapSet;

import java.lang.ref.WeakReference;

/**
 * The photos of one map set, keyed by the feature's localID: a photo stored again under the
 * same id replaces the earlier one in its place.
 */
public class PF_MapPhotos extends PF_MapFeaturesByID<PF_MapPhoto> {

    public PF_MapPhotos(WeakReference<PF_MapSet> mapSet) {
        super(mapSet);
    }

    public PF_MapPhoto getPhoto(long photoID) {
        return get(photoID);
    }

    public void removePhoto(PF_MapPhoto photo) {
        remove(photo);
    }

    public void updatePhoto(PF_MapPhoto photo) {
        update(photo);
    }

    /**
     * Works on a copy of the other store, so passing this store is harmless; each photo replaces
     * any photo here with the same localID, keeping that photo's position.
     */
    public void updatePhotos(PF_MapPhotos photos) {
        for (PF_MapPhoto photo : photos) {
            updatePhoto(photo);
        }
    }
}
