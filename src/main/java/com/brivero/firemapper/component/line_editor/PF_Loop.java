/*
 * Holds one loop split from a self-intersecting line: the coordinates before it, the closed loop
 * itself, and the coordinates after it.
 */
package com.brivero.firemapper.component.line_editor;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class PF_Loop {
    public final List<LatLng> before, loop, after;

    PF_Loop(List<LatLng> before, List<LatLng> loop, List<LatLng> after) {
        this.before = before;
        this.loop = loop;
        this.after = after;
    }
}
