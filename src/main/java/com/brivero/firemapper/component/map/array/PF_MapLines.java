package com.brivero.firemapper.component.map.array;

import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The lines of one map set, keyed by the feature's localID: a line stored again under the
 * same id replaces the earlier one in its place. Iteration keeps the order in which ids were
 * first stored.
 */
public class PF_MapLines implements Iterable<PF_MapLine> {

    private final WeakReference<PF_MapSet> _mapSet;
    private final LinkedHashMap<Long, PF_MapLine> _lines = new LinkedHashMap<>();

    public PF_MapLines(WeakReference<PF_MapSet> mapSet) {
        _mapSet = mapSet;
    }

    public synchronized int count() {
        return _lines.size();
    }

    /**
     * Null when no line has that localID.
     */
    public synchronized PF_MapLine getLine(long lineID) {
        return _lines.get(lineID);
    }

    /**
     * Removes whatever line is stored under the line's localID.
     */
    public synchronized void removeLine(PF_MapLine line) {
        _lines.remove(line.localID);
    }

    /**
     * Adds the line, or replaces the one with the same localID. The map set becomes the line's
     * layer, so imported lines and lines copied from another map set can be edited through it.
     */
    public synchronized void updateLine(PF_MapLine line) {
        PF_MapSet mapSet = _mapSet.get();
        if (mapSet != null && line.getLayerInfo() != mapSet) {
            line.layerInfo = new WeakReference<PF_LayerInfo>(mapSet);
        }
        _lines.put(line.localID, line);
    }

    public void updateLines(PF_MapLines lines) {
        for (PF_MapLine line : lines) {
            updateLine(line);
        }
    }

    /**
     * Walks a copy taken when called, because features are stored on a worker thread while the
     * map is drawn on the main thread.
     */
    @Override
    public synchronized Iterator<PF_MapLine> iterator() {
        return new ArrayList<>(_lines.values()).iterator();
    }
}
