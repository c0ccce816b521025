/*
 * Keyed store shared by the area, line, photo and point lists, whose methods only rename get,
 * remove and update. Every method locks the instance. Iteration hands out a copy, so a walk never
 * sees later writes, and the subclass bulk updates can loop over another store while writing here.
 */
package com.brivero.firemapper.component.map.array;

import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The features of one kind of a map set, keyed by the feature's localID: a feature stored again
 * under the same id replaces the earlier one in its place. Iteration keeps the order in which ids
 * were first stored.
 */
abstract class PF_MapFeaturesByID<T extends PF_MapFeature> implements Iterable<T> {

    /**
     * Weak, so a store does not keep its map set alive; once the set is gone, update still stores
     * features but no longer relinks their layer.
     */
    private final WeakReference<PF_MapSet> _mapSet;
    private final LinkedHashMap<Long, T> _features = new LinkedHashMap<>();

    PF_MapFeaturesByID(WeakReference<PF_MapSet> mapSet) {
        _mapSet = mapSet;
    }

    public synchronized int count() {
        return _features.size();
    }

    /**
     * Null when no feature has that localID.
     */
    synchronized T get(long featureID) {
        return _features.get(featureID);
    }

    /**
     * Removes whatever feature is stored under the feature's localID.
     */
    synchronized void remove(T feature) {
        // Matches by localID only, so a different object with the same id removes the stored one.
        _features.remove(feature.localID);
    }

    /**
     * Adds the feature, or replaces the one with the same localID. The map set becomes the
     * feature's layer, so imported features and features copied from another map set can be
     * edited through it.
     */
    synchronized void update(T feature) {
        // Compared by identity. A feature already on this set is left as it is, for example one
        // saved again after editing.
        PF_MapSet mapSet = _mapSet.get();
        if (mapSet != null && feature.getLayerInfo() != mapSet) {
            feature.layerInfo = new WeakReference<PF_LayerInfo>(mapSet);
        }
        // LinkedHashMap keeps a key's first insertion position on put, so a replaced feature is
        // iterated where the old one was.
        _features.put(feature.localID, feature);
    }

    /**
     * Walks a copy taken when called, because features are stored on a worker thread while the
     * map is drawn on the main thread.
     */
    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(_features.values()).iterator();
    }
}
