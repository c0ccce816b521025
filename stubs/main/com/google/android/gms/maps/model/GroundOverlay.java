// Stand-in for the Google Maps SDK, written for this project (no Play services): a ground
// overlay held by the map until removed, drawn by the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

public class GroundOverlay extends Overlay {
    private final BitmapDescriptor _image;
    private final LatLngBounds _bounds;
    private float _transparency;

    /** Made by GoogleMap.addGroundOverlay; overlays is the map's list that remove() takes it out of. */
    public GroundOverlay(List<Object> overlays, View view, GroundOverlayOptions options) {
        super(overlays, view, options._zIndex);
        _image = options._image;
        _bounds = options._bounds;
        _transparency = options._transparency;
    }

    public void setTransparency(float transparency) {
        _transparency = transparency;
        _view.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        if (_image == null || _image._bitmap == null || _bounds == null) return;
        Point southwest = projection.toScreenLocation(_bounds.southwest);
        Point northeast = projection.toScreenLocation(_bounds.northeast);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Values outside 0 to 1 are clamped when drawing; the SDK's
        // GroundOverlayOptions.transparency rejects them with IllegalArgumentException.
        paint.setAlpha(Math.round((1 - Math.max(0f, Math.min(1f, _transparency))) * 255));
        canvas.drawBitmap(_image._bitmap, null, new RectF(southwest.x, northeast.y, northeast.x, southwest.y), paint);
    }
}
