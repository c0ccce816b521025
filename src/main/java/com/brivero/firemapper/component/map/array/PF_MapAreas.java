/*
 * Typed front for one map set's areas: each method forwards to the locked, keyed store of
 * PF_MapFeaturesByID, so storing an area also makes the owning map set its layer.
 */
package com.brivero.firemapper.component.map.array;

import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapSet;

import java.lang.ref.WeakReference;

/**
 * The areas of one map set, keyed by the feature's localID: an area stored again under the
 * same id replaces the earlier one in its place.
 */
public class PF_MapAreas extends PF_MapFeaturesByID<PF_MapArea> {

    public PF_MapAreas(WeakReference<PF_MapSet> mapSet) {
        super(mapSet);
    }

    public PF_MapArea getArea(long areaID) {
        return get(areaID);
    }

    public void removeArea(PF_MapArea area) {
        remove(area);
    }

    public void updateArea(PF_MapArea area) {
        update(area);
    }

    /**
     * Walks a copy of the other store, so passing this store itself does not fail; each area lands
     * under its own localID and replaces any area here with that id.
     */
    public void updateAreas(PF_MapAreas areas) {
        for (PF_MapArea area : areas) {
            updateArea(area);
        }
    }
}
