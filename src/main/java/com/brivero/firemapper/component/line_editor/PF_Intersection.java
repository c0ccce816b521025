package com.brivero.firemapper.component.line_editor;

import com.google.android.gms.maps.model.LatLng;

/**
 * Contains information about a coordinate that intersects another line.
 */
public class PF_Intersection {
    /**
     * Where the crossing lies.
     */
    public final LatLng interceptLatLng;
    /**
     * Index of the vertex at or following the intercept along the list; kept mutable so it can be
     * adjusted afterwards.
     */
    public int indexAtOrAfterIntercept;

    public PF_Intersection(LatLng latLng, int index) {
        interceptLatLng = latLng;
        indexAtOrAfterIntercept = index;
    }
}
