package com.brivero.firemapper.component.map.array;

import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The areas of one map set, keyed by the feature's localID: an area stored again under the
 * same id replaces the earlier one in its place. Iteration keeps the order in which ids were
 * first stored.
 */
public class PF_MapAreas implements Iterable<PF_MapArea> {

    private final WeakReference<PF_MapSet> _mapSet;
    private final LinkedHashMap<Long, PF_MapArea> _areas = new LinkedHashMap<>();

    public PF_MapAreas(WeakReference<PF_MapSet> mapSet) {
        _mapSet = mapSet;
    }

    public synchronized int count() {
        return _areas.size();
    }

    /**
     * Null when no area has that localID.
     */
    public synchronized PF_MapArea getArea(long areaID) {
        return _areas.get(areaID);
    }

    /**
     * Removes whatever area is stored under the area's localID.
     */
    public synchronized void removeArea(PF_MapArea area) {
        _areas.remove(area.localID);
    }

    /**
     * Adds the area, or replaces the one with the same localID. The map set becomes the area's
     * layer, so imported areas and areas copied from another map set can be edited through it.
     */
    public synchronized void updateArea(PF_MapArea area) {
        PF_MapSet mapSet = _mapSet.get();
        if (mapSet != null && area.getLayerInfo() != mapSet) {
            area.layerInfo = new WeakReference<PF_LayerInfo>(mapSet);
        }
        _areas.put(area.localID, area);
    }

    public void updateAreas(PF_MapAreas areas) {
        for (PF_MapArea area : areas) {
            updateArea(area);
        }
    }

    /**
     * Walks a copy taken when called, because features are stored on a worker thread while the
     * map is drawn on the main thread.
     */
    @Override
    public synchronized Iterator<PF_MapArea> iterator() {
        return new ArrayList<>(_areas.values()).iterator();
    }
}
