/*
 * Holds one overlay render request. The constructor records the camera zoom, pads the visible
 * region and shifts it onto a tile grid, then builds a PF_Projection at 1.8 times the container
 * size. updateAll gathers every non-hidden line and area from the registered addons for those
 * extents and draws them into an ARGB bitmap, areas first and lines on top. cancel sets a flag
 * that updateAll checks between steps; on cancellation, or when nothing is found, the bitmap is
 * recycled and dropped, so getImage returns null. contains reports whether a feature was in the
 * last gathered lists.
 */
package com.brivero.firemapper.component.map_overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;

import com.brivero.firemapper.addons.PF_MapAreaAddon;
import com.brivero.firemapper.addons.PF_MapLineAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.pocketfire.render.PF_AreaRender;
import com.brivero.pocketfire.render.PF_LineRender;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.brivero.pocketfire.writter.image.PF_Projection;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class PF_OverlayInfo {
    /**
     * Passed to each addon query as its maximum feature count.
     */
    private static final int MAX_FEATURES = 500;
    public final int width;
    public final int height;
    public final float zoom;
    public final GoogleMap googleMap;
    public final PF_Projection projection;
    Bitmap bitmap;
    Canvas canvas;
    /**
     * Set only by cancel and never cleared, so once a request is cancelled it stays cancelled.
     */
    boolean _cancel;
    PF_LineRender lineRender;
    PF_AreaRender areaRender;
    List<PF_MapLine> linesArray;
    List<PF_MapArea> areasArray;
    public void cancel() { _cancel = true; }
    public boolean isCancelled() { return _cancel; }
    public LatLngBounds getBounds() { return projection.getExtents().toLatLngBounds(); }
    /**
     * Returns null until updateAll has drawn, and after a cancel or an empty result.
     */
    public BitmapDescriptor getImage() {
        if (bitmap == null)
            return null;

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
    public PF_OverlayInfo(Context context, GoogleMap googleMap, int width, int height) {

        // Sizes of 10 px or less are rejected, not only zero.
        if (width <= 10)
            throw new IllegalArgumentException("Width must be greater than zero");

        if (height <= 10)
            throw new IllegalArgumentException("Height must be greater than zero");

        PF_Extents region = PF_Extents.fromBounds(googleMap.getProjection().getVisibleRegion().latLngBounds);

        /**
         * Render at twice the (reduced) container size so the overlay
         * covers the whole screen
         */
        final int safteyFactor = 2;
        // Example: a 1080 x 1920 container gives a 1944 x 3456 bitmap (1080 x 0.9 x 2, 1920 x 0.9
        // x 2).
        this.width = (int) (width * 0.90 * (double) safteyFactor);
        this.height = (int) (height * 0.90 * (double) safteyFactor);


        this.zoom = googleMap.getCameraPosition().zoom;
        this.googleMap = googleMap;

        // add padding around the visible region
        region = region.addPadding(50);
        if (!region.isValid())
            throw new IllegalArgumentException("Extents is not valid");

        // This first projection is only used to measure how far its screen origin sits from the
        // tile grid.
        PF_Projection p1 = new PF_Projection(region, this.width, this.height, 25);

        // snap the origin to a 32dp tile grid
        int tileSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
        // The origin's tile coordinate is floored to a multiple of tileSize, and the difference is
        // taken in degrees. Example: at density 2, tileSize is 64, and a tile X of 130 floors to
        // 128. Shifting the region by this offset keeps overlays at the same zoom on one grid.
        double startTileX = p1.tileXToLng(Math.floor(p1.screenXToTileX(0) / tileSize) * tileSize) - p1.screenXToLng(0);
        double startTileY = p1.tileYToLat(Math.floor(p1.screenYToTileY(0) / tileSize) * tileSize) - p1.screenYToLat(0);

        // adjust to match
        region = PF_Extents.fromLatLng(
                region.minLatitude + startTileY,
                region.maxLatitude + startTileY,
                region.minLongitude + startTileX,
                region.maxLongitude + startTileX
        );

        // create final projection
        this.projection = new PF_Projection(region, this.width, this.height, 25);

    }

    /**
     * Gathers features for the projection's extents, then draws them, stopping early when
     * cancelled or when nothing is found.
     */
    public void updateAll(Context context) {

        List<PF_MapLine> linesArray = new ArrayList<>();

        PF_MapLineAddon[] lineAddons = PF_ComponentManager.getAddons(PF_MapLineAddon.class);
        for (PF_MapLineAddon la : lineAddons) {
            Iterable<PF_MapLine> lines = la.getLines(
                    context,
                    projection.getExtents(),
                    projection.getZoom(),
                    MAX_FEATURES
            );

            if (lines == null)
                continue;

            for (PF_MapLine l : lines) {
                if (l.isHidden())
                    continue;

                linesArray.add(l);
            }
        }

        List<PF_MapArea> areasArray = new ArrayList<>();

        PF_MapAreaAddon[] areaAddons = PF_ComponentManager.getAddons(PF_MapAreaAddon.class);
        for (PF_MapAreaAddon aa : areaAddons) {
            Iterable<PF_MapArea> areas = aa.getAreas(
                    context,
                    projection.getExtents(),
                    projection.getZoom(),
                    MAX_FEATURES
            );

            if (areas == null)
                continue;

            for (PF_MapArea a : areas) {
                if (a.isHidden())
                    continue;

                areasArray.add(a);
            }
        }

        // Stored before the checks below, so contains works even when nothing gets drawn.
        this.linesArray = linesArray;
        this.areasArray = areasArray;

        /** make sure we've got something to render **/
        if (linesArray.size() == 0 && areasArray.size() == 0) {
            // Frees the bitmap without setting _cancel, so the caller treats this as a finished
            // render with no image.
            cancelled();
            return;
        }

        /** check if we have been cancelled? **/
        if (_cancel) {
            cancelled();
            return;
        }

        // The erase branch only runs when updateAll is called again on the same instance.
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        } else {
            bitmap = Bitmap.createBitmap( this.width, this.height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        /** check if we have been cancelled? **/
        if (_cancel) {
            cancelled();
            return;
        }

        for (PF_MapArea area : areasArray) {

            /** check if we have been cancelled? **/
            if (_cancel) {
                cancelled();
                return;
            }

            Point[] pixels = new Point[area.points.size()];

            int idx = 0;
            for (LatLng pt : area.points) {
                pixels[idx++] = coordinateToPoint(pt);
            }

            // An area with fewer than two points is skipped.
            if (idx < 2) {
                continue;
            }

            /** check if we have been cancelled? **/
            if (_cancel) {
                cancelled();
                return;
            }

            // Renderers are created once per request and bound to this request's canvas.
            if (areaRender == null) {
                areaRender = new PF_AreaRender(context);
                areaRender.setCanvas(canvas);
            }

            // A symbol colour of 0 means none is set, so the type's colour is used.
            int color = area.getSymbolColor();
            if (color == 0)
                color = area.type.color;

            int glowColor = area.getGlowColor();

            // The scale comes from the feature at the zoom captured when the request was built.
            areaRender.setScale(area.getScale(zoom));
            areaRender.drawArea(
                    pixels,
                    0,
                    idx,
                    area.type,
                    color,
                    Color.WHITE,
                    glowColor
            );

        }

        /** check if we have been cancelled? **/
        if (_cancel) {
            cancelled();
            return;
        }


            // Lines are drawn after areas, so they appear on top.
            for (PF_MapLine line : linesArray) {

            /** check if we have been cancelled? **/
            if (_cancel) {
                cancelled();
                return;
            }

            Point[] pixels = new Point[line.points.size()];

            int idx = 0;
            for (LatLng pt : line.points) {
                pixels[idx++] = coordinateToPoint(pt);
            }

            if (idx < 2) {
                continue;
            }

            /** check if we have been cancelled? **/
            if (_cancel) {
                cancelled();
                return;
            }

            if (lineRender == null) {
                lineRender = new PF_LineRender(context);
                lineRender.setCanvas(canvas);
            }

            int color = line.getSymbolColor();
            if (color == 0)
                color = line.type.color;

            int glowColor = line.getGlowColor();

            lineRender.setScale(line.getScale(zoom));
            lineRender.drawLine(
                    pixels,
                    0,
                    idx,
                    line.type,
                    color,
                    Color.WHITE,
                    glowColor
            );

        }





    }

    /**
     * recycle frees the pixel memory; the canvas and renderers are dropped because they are bound
     * to that bitmap.
     */
    private void cancelled() {
        if (bitmap != null)
            bitmap.recycle();

        bitmap = null;
        canvas = null;
        lineRender = null;
        areaRender = null;
    }

    private Point coordinateToPoint(final LatLng geoPoint) {
        return projection.latLngToScreen(geoPoint);
    }

    /**
     * Features are matched by global feature ID, not by reference, and only the list for f's own
     * type is searched; before updateAll has run, the result is false.
     */
    public boolean contains(PF_MapFeature f) {
        if(linesArray != null && f instanceof PF_MapLine) {
            for(PF_MapLine k : linesArray) {
                if(k.getGlobalFeatureID() == f.getGlobalFeatureID())
                return true;
            }
        }else if(areasArray != null && f instanceof PF_MapArea) {
            for(PF_MapArea k : areasArray) {
                if(k.getGlobalFeatureID() == f.getGlobalFeatureID())
                    return true;
            }
        }

        return false;
    }
}
