/*
 * A plain ArrayList of features with no keying, so duplicates and nulls are kept and order is the
 * order of adding.
 */
package com.brivero.firemapper.component.map.array;

import com.brivero.firemapper.component.map.object.PF_MapFeature;

import java.util.ArrayList;

/**
 * An ordered list of map features of any type, used to pass batches of points, lines, photos and
 * areas between the map, upload, sync and feature layer code.
 */
public class PF_MapFeatures extends ArrayList<PF_MapFeature> {

    public PF_MapFeatures() {
        super();
    }

    /**
     * Wraps a single feature so it can go through the batch methods.
     */
    public static PF_MapFeatures fromFeature(PF_MapFeature feature) {
        // A null feature gives a one-element list holding null.
        PF_MapFeatures features = new PF_MapFeatures();
        features.add(feature);
        return features;
    }
}
