package com.brivero.firemapper.component.map.array;

import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The photos of one map set, keyed by the feature's localID: a photo stored again under the
 * same id replaces the earlier one in its place. Iteration keeps the order in which ids were
 * first stored.
 */
public class PF_MapPhotos implements Iterable<PF_MapPhoto> {

    private final WeakReference<PF_MapSet> _mapSet;
    private final LinkedHashMap<Long, PF_MapPhoto> _photos = new LinkedHashMap<>();

    public PF_MapPhotos(WeakReference<PF_MapSet> mapSet) {
        _mapSet = mapSet;
    }

    public synchronized int count() {
        return _photos.size();
    }

    /**
     * Null when no photo has that localID.
     */
    public synchronized PF_MapPhoto getPhoto(long photoID) {
        return _photos.get(photoID);
    }

    /**
     * Removes whatever photo is stored under the photo's localID.
     */
    public synchronized void removePhoto(PF_MapPhoto photo) {
        _photos.remove(photo.localID);
    }

    /**
     * Adds the photo, or replaces the one with the same localID. The map set becomes the photo's
     * layer, so imported photos and photos copied from another map set can be edited through it.
     */
    public synchronized void updatePhoto(PF_MapPhoto photo) {
        PF_MapSet mapSet = _mapSet.get();
        if (mapSet != null && photo.getLayerInfo() != mapSet) {
            photo.layerInfo = new WeakReference<PF_LayerInfo>(mapSet);
        }
        _photos.put(photo.localID, photo);
    }

    public void updatePhotos(PF_MapPhotos photos) {
        for (PF_MapPhoto photo : photos) {
            updatePhoto(photo);
        }
    }

    /**
     * Walks a copy taken when called, because features are stored on a worker thread while the
     * map is drawn on the main thread.
     */
    @Override
    public synchronized Iterator<PF_MapPhoto> iterator() {
        return new ArrayList<>(_photos.values()).iterator();
    }
}
