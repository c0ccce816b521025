package com.brivero.firemapper.component.recording.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.pocketfire.render.PF_LineRender;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.List;

/**
 * A preview of the line being recorded, drawn over the map.  If the track is outside of the
 * visible map area, then nothing is drawn.
 */
public class PF_RecordLinePreview extends RelativeLayout {

    /**
     * Number of points when last calculated the bounds.  Used to help optimise re-calculation
     */
    private int count;

    /**
     * Is the line from this object empty (outside the view, or doesn't exist?)
     */
    private boolean isEmpty;

    /**
     * Maximum longitude of the line
     */
    private double lineMaxLong;

    /**
     * Minimum longitude of the line
     */
    private double lineMinLong;

    /**
     * Maximum latitude of the line
     */
    private double lineMaxLat;

    /**
     * Minimum latitude of the line
     */
    private double lineMinLat;

    /**
     * Maximum visible Longitude
     */
    private double viewMaxLong;

    /**
     * Minimum visible Longitude
     */
    private double viewMinLong;

    /**
     * Maximum visible Latitude
     */
    private double viewMaxLat;

    /**
     * Minimum visible Latitude
     */
    private double viewMinLat;

    /**
     * List of points to render
     */
    private List<LatLng> points;

    /**
     * The type of line to render
     */
    private PF_MapLineType lineType;

    /**
     * Projection between lat,long and pixel position on screen of map
     */
    private Projection projection;

    /**
     * Line renderer
     */
    private final PF_LineRender lineRender;

    /**
     * Construct a preview area
     *
     * @param context Current context
     */
    public PF_RecordLinePreview(Context context) {
        this(context, null);
    }

    /**
     * Construct a preview area
     *
     * @param context Current context
     * @param attrs   Attributes from the layout
     */
    public PF_RecordLinePreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Construct a preview area
     *
     * @param context  Current context
     * @param attrs    Attributes from the layout
     * @param defStyle Style
     */
    public PF_RecordLinePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lineRender = new PF_LineRender(context);
        setWillNotDraw(false);
        lineRender.setScale(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.6f, context.getResources().getDisplayMetrics()));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Assign the list of points.
     *
     * @param points New list of points to render
     */
    public void setPoints(List<LatLng> points) {
        final int currentSize = points.size();
        // Same list instance with more points than last time: only the new points are checked, and
        // the stored bounds are extended instead of recomputed.
        if (this.points == points && currentSize > count) {
            // Bounds of the newly added points only
            double newMaxLong = -180;
            double newMinLong = 180;
            double newMaxLat = -90;
            double newMinLat = 90;
            // Every point added since the last call is scanned. Lists of two or fewer points skip
            // the scan, and the new-point bounds stay inverted, which fails the overlap test.
            if (points.size() > 2) {
                for (int lp = count; lp < currentSize; lp++) {
                    final LatLng point = points.get(lp);
                    newMinLat = Math.min(newMinLat, point.latitude);
                    newMaxLat = Math.max(newMaxLat, point.latitude);
                    newMinLong = Math.min(newMinLong, point.longitude);
                    newMaxLong = Math.max(newMaxLong, point.longitude);

                    lineMinLat = Math.min(lineMinLat, point.latitude);
                    lineMaxLat = Math.max(lineMaxLat, point.latitude);
                    lineMinLong = Math.min(lineMinLong, point.longitude);
                    lineMaxLong = Math.max(lineMaxLong, point.longitude);
                }
            }
            count = currentSize;
            // Redraws only when the new points overlap the visible region; the line is never
            // marked empty here, so points leaving the view still keep it drawn.
            if (!(viewMaxLat < newMinLat) && !(viewMinLat > newMaxLat) && !(viewMaxLong < newMinLong) && !(viewMinLong > newMaxLong)) {
                isEmpty = false;
                invalidate();
            }
            return;
        }

        this.points = points;
        // Fewer than two points cannot form a line, so the preview is cleared. When it is already
        // empty, the full bounds check below runs instead.
        if (points.size() < 2 && !isEmpty) {
            isEmpty = true;
            invalidate();
            return;
        }

        count = points.size();
        // Bounds start inverted (min at the top of the range, max at the bottom) so the first
        // point sets both ends.
        lineMinLat = 90;
        lineMaxLat = -90;
        lineMinLong = 180;
        lineMaxLong = -180;
        for (final LatLng point : points) {
            lineMinLat = Math.min(lineMinLat, point.latitude);
            lineMaxLat = Math.max(lineMaxLat, point.latitude);
            lineMinLong = Math.min(lineMinLong, point.longitude);
            lineMaxLong = Math.max(lineMaxLong, point.longitude);
        }

        // Overlap test between the line's bounding box and the visible box; it is an intersection
        // of boxes, so a line whose box overlaps the view but whose segments do not is still
        // drawn.
        if (viewMaxLat >= lineMinLat && viewMinLat <=lineMaxLat && viewMaxLong >= lineMinLong && viewMinLong <= lineMaxLong) {
            isEmpty = false;
            invalidate();
        } else {
            // Invalidates only on the change to empty, avoiding needless redraws while the line
            // stays out of view.
            if (!isEmpty) {
                isEmpty = true;
                invalidate();
            }
        }
    }

    public void setLineType(PF_MapLineType lineType) {
        this.lineType = lineType;
        invalidate();
    }

    public void setProjection(Projection projection) {
        this.projection = projection;
        // The visible region's four corners can form a rotated or tilted quad, so min and max are
        // taken over all four to get an enclosing lat/long box.
        VisibleRegion region = projection.getVisibleRegion();
        viewMinLat = Math.min(Math.min(region.farLeft.latitude, region.farRight.latitude),
                Math.min(region.nearLeft.latitude, region.nearRight.latitude));
        viewMaxLat = Math.max(Math.max(region.farLeft.latitude, region.farRight.latitude),
                Math.max(region.nearLeft.latitude, region.nearRight.latitude));

        viewMinLong = Math.min(Math.min(region.farLeft.longitude, region.farRight.longitude),
                Math.min(region.nearLeft.longitude, region.nearRight.longitude));
        viewMaxLong = Math.max(Math.max(region.farLeft.longitude, region.farRight.longitude),
                Math.max(region.nearLeft.longitude, region.nearRight.longitude));

        // The same overlap test as for the points, rerun because panning or zooming can bring the
        // line into or out of view.
        if (viewMaxLat >= lineMinLat && viewMinLat <=lineMaxLat && viewMaxLong >= lineMinLong && viewMinLong <= lineMaxLong) {
            isEmpty = false;
            invalidate();
        } else {
            if (!isEmpty) {
                isEmpty = true;
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        try {
            // Relies on setPoints and setProjection having both been called before a non-empty
            // draw; any failure is logged instead of crashing the draw pass.
            if (isEmpty) return;
            final int count = points.size();
            final Point[] locations = new Point[count];
            int index = 0;
            // Every point is projected on each draw, since the screen positions change with the
            // projection.
            for (int lp = 0; lp < count; lp++) {
                final LatLng point = points.get(lp);
                locations[index++] = projection.toScreenLocation(point);
            }

            lineRender.setCanvas(canvas);
            lineRender.drawLine(locations, 0, count, lineType, 0, Color.WHITE, 0);
        } catch (Exception e) {
            PF_Log.e(this, e);
        }
    }
}
