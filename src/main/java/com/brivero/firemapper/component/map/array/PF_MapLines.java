/*
 * Typed front for one map set's lines: each method forwards to the keyed, locked store of
 * PF_MapFeaturesByID, which also makes the owning map set each stored line's layer.
 */
package com.brivero.firemapper.component.map.array;

import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapSet;

import java.lang.ref.WeakReference;

/**
 * The lines of one map set, keyed by the feature's localID: a line stored again under the
 * same id replaces the earlier one in its place.
 */
public class PF_MapLines extends PF_MapFeaturesByID<PF_MapLine> {

    public PF_MapLines(WeakReference<PF_MapSet> mapSet) {
        super(mapSet);
    }

    public PF_MapLine getLine(long lineID) {
        return get(lineID);
    }

    public void removeLine(PF_MapLine line) {
        remove(line);
    }

    public void updateLine(PF_MapLine line) {
        update(line);
    }

    /**
     * Iterates a copy of the other store, so merging a store into itself is harmless; a line here
     * with the same localID is replaced in its place.
     */
    public void updateLines(PF_MapLines lines) {
        for (PF_MapLine line : lines) {
            updateLine(line);
        }
    }
}
