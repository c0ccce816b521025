/*
 * Callbacks from the area editor view to its owner: drawing started, area saved, and
 * screen-point/map-coordinate conversion.
 */
package com.brivero.firemapper.component.area_editor.view;

import android.graphics.Point;

import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.google.android.gms.maps.model.LatLng;

public interface PF_AreaEditorListener {
    void onStartDrawing();
    void onSave(PF_MapArea area);
    Point getPoint(LatLng latlng);
    LatLng getLatLng(Point point);
}
