// Stand-in for the Google Maps SDK, written for this project (no Play services): what the map
// holds and draws (markers, circles, polygons, ground overlays). Not an SDK type: the stand-in's
// own base, so the map can order and draw them alike.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

public abstract class Overlay {
    private final List<Object> _overlays;
    final View _view;
    float _zIndex;

    /** overlays is the map's list that remove() takes it out of; the view is redrawn on changes. */
    Overlay(List<Object> overlays, View view, float zIndex) {
        _overlays = overlays;
        _view = view;
        _zIndex = zIndex;
    }

    public void remove() {
        _overlays.remove(this);
        _view.postInvalidate();
    }

    public float getZIndex() {
        return _zIndex;
    }

    public abstract void draw(Canvas canvas, Projection projection);
}
