// Stand-in for the Google Maps SDK, written for this project (no Play services): what circles and
// polygons share, a filled outline with a stroke. Not an SDK type.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

abstract class Shape extends Overlay {
    private int _fillColor;
    private int _strokeColor;
    private final float _strokeWidth;

    Shape(List<Object> overlays, View view, int fillColor, int strokeColor, float strokeWidth, float zIndex) {
        super(overlays, view, zIndex);
        _fillColor = fillColor;
        _strokeColor = strokeColor;
        _strokeWidth = strokeWidth;
    }

    public void setFillColor(int color) {
        _fillColor = color;
        _view.postInvalidate();
    }

    public void setStrokeColor(int color) {
        _strokeColor = color;
        _view.postInvalidate();
    }

    /** The outline on screen; null when there is nothing to draw. */
    abstract Path outline(Projection projection);

    @Override
    public void draw(Canvas canvas, Projection projection) {
        Path outline = outline(projection);
        if (outline == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(_fillColor);
        canvas.drawPath(outline, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Android's Paint strokes width 0 as a one-pixel hairline, so strokeWidth 0 still outlines
        // the shape here; the SDK draws no outline.
        paint.setStrokeWidth(_strokeWidth);
        paint.setColor(_strokeColor);
        canvas.drawPath(outline, paint);
    }
}
