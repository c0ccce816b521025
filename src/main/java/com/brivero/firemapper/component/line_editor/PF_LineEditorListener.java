/*
 * Callbacks the editor view uses to save a finished line, announce that drawing has started, and
 * convert between screen pixels and map coordinates.
 */
package com.brivero.firemapper.component.line_editor;

import android.graphics.Point;

import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.google.android.gms.maps.model.LatLng;

/**
 * Provide callback methods for the line editor.
 */
public interface PF_LineEditorListener {
    void onSave(PF_MapLine aMapLine);

    Point getPoint(LatLng aLatLng);

    LatLng getLatLng(Point aPoint);

    void onStartDrawing();
}
