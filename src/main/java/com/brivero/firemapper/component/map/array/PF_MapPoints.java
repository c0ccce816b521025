package com.brivero.firemapper.component.map.array;

import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The points of one map set, keyed by the feature's localID: a point stored again under the
 * same id replaces the earlier one in its place. Iteration keeps the order in which ids were
 * first stored.
 */
public class PF_MapPoints implements Iterable<PF_MapPoint> {

    private final WeakReference<PF_MapSet> _mapSet;
    private final LinkedHashMap<Long, PF_MapPoint> _points = new LinkedHashMap<>();

    public PF_MapPoints(WeakReference<PF_MapSet> mapSet) {
        _mapSet = mapSet;
    }

    public synchronized int count() {
        return _points.size();
    }

    /**
     * Null when no point has that localID.
     */
    public synchronized PF_MapPoint getPoint(long pointID) {
        return _points.get(pointID);
    }

    /**
     * Removes whatever point is stored under the point's localID.
     */
    public synchronized void removePoint(PF_MapPoint point) {
        _points.remove(point.localID);
    }

    /**
     * Adds the point, or replaces the one with the same localID. The map set becomes the point's
     * layer, so imported points and points copied from another map set can be edited through it.
     */
    public synchronized void updatePoint(PF_MapPoint point) {
        PF_MapSet mapSet = _mapSet.get();
        if (mapSet != null && point.getLayerInfo() != mapSet) {
            point.layerInfo = new WeakReference<PF_LayerInfo>(mapSet);
        }
        _points.put(point.localID, point);
    }

    public void updatePoints(PF_MapPoints points) {
        for (PF_MapPoint point : points) {
            updatePoint(point);
        }
    }

    /**
     * Walks a copy taken when called, because features are stored on a worker thread while the
     * map is drawn on the main thread.
     */
    @Override
    public synchronized Iterator<PF_MapPoint> iterator() {
        return new ArrayList<>(_points.values()).iterator();
    }
}
