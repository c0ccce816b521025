/*
 * Typed front for one map set's points: every method forwards to the keyed, locked store of
 * PF_MapFeaturesByID, so a stored point also gets the owning map set as its layer.
 */
package com.brivero.firemapper.component.map.array;

import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;

import java.lang.ref.WeakReference;

/**
 * The points of one map set, keyed by the feature's localID: a point stored again under the
 * same id replaces the earlier one in its place.
 */
public class PF_MapPoints extends PF_MapFeaturesByID<PF_MapPoint> {

    public PF_MapPoints(WeakReference<PF_MapSet> mapSet) {
        super(mapSet);
    }

    public PF_MapPoint getPoint(long pointID) {
        return get(pointID);
    }

    public void removePoint(PF_MapPoint point) {
        remove(point);
    }

    public void updatePoint(PF_MapPoint point) {
        update(point);
    }

    /**
     * Loops over a copy of the other store, so passing this store itself does not fail; a point
     * under the same localID replaces the earlier one without moving.
     */
    public void updatePoints(PF_MapPoints points) {
        for (PF_MapPoint point : points) {
            updatePoint(point);
        }
    }
}
