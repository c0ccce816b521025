// Stand-in for the Google Maps SDK, written for this project (no Play services): a marker held
// by the map until removed; the map draws its icon and hit-tests taps against it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

public class Marker extends Overlay {
    private LatLng _position;
    private BitmapDescriptor _icon;
    private float _anchorU;
    private float _anchorV;
    private float _rotation;
    private float _alpha = 1f;
    private Object _tag;

    /** Made by GoogleMap.addMarker; overlays is the map's list that remove() takes it out of. */
    public Marker(List<Object> overlays, View view, MarkerOptions options) {
        super(overlays, view, options._zIndex);
        _position = options._position;
        _icon = options._icon;
        _anchorU = options._anchorU;
        _anchorV = options._anchorV;
        _rotation = options._rotation;
    }

    public void setPosition(LatLng latlng) {
        _position = latlng;
        _view.postInvalidate();
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        _icon = iconDescriptor;
        _view.postInvalidate();
    }

    public void setAnchor(float anchorU, float anchorV) {
        _anchorU = anchorU;
        _anchorV = anchorV;
        _view.postInvalidate();
    }

    /** The camera never tilts or turns, so a flat marker draws as any other. */
    public void setFlat(boolean flat) {
    }

    public void setRotation(float rotation) {
        _rotation = rotation;
        _view.postInvalidate();
    }

    public void setAlpha(float alpha) {
        _alpha = alpha;
        _view.postInvalidate();
    }

    public void setZIndex(float zIndex) {
        _zIndex = zIndex;
        _view.postInvalidate();
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public Object getTag() {
        return _tag;
    }

    /** Draws the icon at its anchor, turned clockwise by the rotation (the camera never turns). */
    @Override
    public void draw(Canvas canvas, Projection projection) {
        // An icon set to null, or one with no bitmap, draws nothing here and cannot be tapped
        // (contains gives false), where the SDK shows and hit-tests its default marker instead.
        if (_icon == null || _icon._bitmap == null || _position == null) return;
        Bitmap bitmap = _icon._bitmap;
        Point point = projection.toScreenLocation(_position);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, _alpha)) * 255));
        canvas.save();
        canvas.rotate(_rotation, point.x, point.y);
        canvas.drawBitmap(bitmap, point.x - _anchorU * bitmap.getWidth(), point.y - _anchorV * bitmap.getHeight(), paint);
        canvas.restore();
    }

    /** Whether the screen point (x, y) falls on the icon as draw() places it. */
    public boolean contains(Projection projection, float x, float y) {
        if (_icon == null || _icon._bitmap == null || _position == null) return false;
        int width = _icon._bitmap.getWidth();
        int height = _icon._bitmap.getHeight();
        Point point = projection.toScreenLocation(_position);
        double angle = Math.toRadians(-_rotation);
        double dx = x - point.x;
        double dy = y - point.y;
        double u = dx * Math.cos(angle) - dy * Math.sin(angle) + _anchorU * width;
        double v = dx * Math.sin(angle) + dy * Math.cos(angle) + _anchorV * height;
        return u >= 0 && u < width && v >= 0 && v < height;
    }
}
