/*
 * Draws the visible map lines and areas into one bitmap off the main thread and shows it as a
 * Google Maps ground overlay, redrawing when the map moves, the map set changes, lines change or
 * line and area features update. Each request goes through updateOverlay, which posts to the main
 * looper to build a PF_OverlayInfo sized from the container. A low-priority worker thread then
 * renders it with updateAll and posts back to swap the old ground overlay for the new image.
 * _overlay holds the newest request and _shownOverlay the last one applied; cancelling an older
 * request stops its rendering and keeps its result off the map. onLoadLayout must run first,
 * because nothing renders while the map or container is null.
 */
package com.brivero.firemapper.component.map_overlay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_AreaEditorAddon;
import com.brivero.firemapper.addons.PF_FeatureUpdateAddon;
import com.brivero.firemapper.addons.PF_LayerUpdateAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_LineEditorAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.array.PF_MapFeatures;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * This component draws overlay map objects while the user is
 * moving around the map
 */

public class PF_MapOverlayComponent extends PF_Component implements
        PF_MapViewAddon,
        PF_MapSetAddon,
        PF_LayoutAddon,
        PF_LayerUpdateAddon,
        PF_FeatureUpdateAddon,
        PF_LineEditorAddon,
        PF_AreaEditorAddon {

    /**
     * Map the overlay is drawn on; it is null outside onLoadLayout and onUnloadLayout, and
     * updateOverlay and the apply step do nothing while it is null.
     */
    private GoogleMap _googleMap;
    /**
     * The most recent render request. A new instance replaces it on each update, and each worker
     * thread renders the request that spawned it.
     */
    private PF_OverlayInfo _overlay;
    /**
     * Request whose result was last applied, even when it produced no image; onMapViewDidMove uses
     * it to keep a cancelled request that is already on screen.
     */
    private PF_OverlayInfo _shownOverlay;
    /**
     * Ground overlay now on the map; it is replaced each time a render is applied and removed by
     * invalidCache and onUnloadLayout.
     */
    private GroundOverlay _mapOverlay;
    /**
     * Source of the render size and of the Context; its width and height must be positive before a
     * render can start.
     */
    private RelativeLayout _container;
    /**
     * Google Maps transparency runs from 0.0, fully opaque, to 1.0, invisible, so while an editor
     * is open the overlay is 70% see-through.
     */
    private static final float EDITOR_TRANSPARENCY = 0.7f;
    /**
     * Set and cleared by the area and line editor callbacks; if either flag is true,
     * EDITOR_TRANSPARENCY is used.
     */
    private boolean _isAreaEditing = false;
    private boolean _isLineEditing = false;

    /**
     * Called when the map layout has been loaded
     *
     * @param activity
     * @param container
     * @param googleMap
     */
    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout container, GoogleMap googleMap) {
        _container = container;
        _googleMap = googleMap;

        // These checks only log; any leftover request is cancelled by the updateOverlay call
        // below.
        if (_overlay != null)
            PF_Log.e(this, "Overlay already exists");

        if (_mapOverlay != null)
            PF_Log.e(this, "Map Overlay already exists");

        // Reset overlay
        updateOverlay();
    }


    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout container) {

    }

    /**
     * Called before map has been unloaded
     *
     * @param activity
     */
    @Override
    public void onUnloadLayout(Activity activity) {
        // Clearing these first makes any render step still queued bail out: the build step checks
        // _container and the apply step checks _googleMap.
        _container = null;
        _googleMap = null;

        if (_mapOverlay != null) {
            _mapOverlay.remove();
            _mapOverlay = null;
        }

        // Cancelling stops a worker still drawing and makes its apply step drop the result.
        if (_overlay != null) {
            _overlay.cancel();
            _overlay = null;
        }


    }

    /**
     * Called before map has been moved by user
     *
     * @param activity
     * @param googleMap
     */
    @Override
    public void onMapViewWillMove(Activity activity, GoogleMap googleMap) {
        // Stops a render whose extents are going out of date; onMapViewDidMove then decides
        // whether a new one is needed.
        if (_overlay != null) {
            // Cancel
            _overlay.cancel();
        }
    }

    /**
     * Called when map has finished moving
     *
     * @param activity
     * @param googleMap
     * @param projection
     * @param cameraPosition
     */
    @Override
    public void onMapViewDidMove(Activity activity, GoogleMap googleMap, Projection projection, CameraPosition cameraPosition) {

        // Redraw is skipped when the newest request is still running or is the one on screen, its
        // zoom is within 0.2 of the camera, and its extents enclose the view padded by 10.
        // Example: rendered at zoom 14.0, a small pan at 14.15 returns here, but zooming to 14.3
        // redraws. A cancelled request that never reached the screen always falls through.
        if (_overlay != null && (!_overlay.isCancelled() || _overlay == _shownOverlay)) {
            if (Math.abs(_overlay.zoom - cameraPosition.zoom) < 0.2f) {
                PF_Extents ext = PF_Extents.fromGoogleMap(googleMap).addPadding(10);
                if (_overlay.projection.getExtents().encloses(ext))
                    return;
            }
        }

        updateOverlay();
    }

    @Override
    public void onMapViewLongPress(Activity activity, GoogleMap googleMap, LatLng latLng) {

    }

    /**
     * Called when single point is tapped
     *
     * @param activity
     * @param googleMap
     * @param latLng
     */
    @Override
    public void onMapViewTap(Activity activity, GoogleMap googleMap, LatLng latLng) {

    }

    /**
     * Called when marker is tapped
     *
     * @param activity
     * @param googleMap
     * @param tappedObject
     */
    @Override
    public void onMapViewTapMarker(Activity activity, GoogleMap googleMap, Object tappedObject) {

    }


    /**
     * Called when the map set is changed
     *
     * @param context
     * @param mapSet
     */
    @Override
    public void onMapSetChange(Context context, PF_MapSet mapSet) {
        // With no map set there is nothing to draw, so the running render is cancelled and the
        // shown overlay removed without starting another.
        if (mapSet != null) {
            updateOverlay();
        } else {
            if (_overlay != null)
                _overlay.cancel();
            invalidCache();
        }
    }

    /**
     * Called when point is added, deleted or modified
     *
     * @param context
     */
    @Override
    public void onPointLayerUpdate(Context context) {

    }

    /**
     * Called when line is added, deleted or modified
     *
     * @param context
     */
    @Override
    public void onLineLayerUpdate(Context context) {
        if (_googleMap == null)
            return;

        updateOverlay();
    }

    /**
     * Called when feature is updated
     *
     * @param context
     * @param mapFeatures
     */
    @Override
    public void onFeatureUpdate(Context context, PF_MapFeatures mapFeatures) {
        // Only lines and areas appear in this overlay. The first one found triggers a single
        // redraw and the loop stops. If it was part of the newest request, the current image is
        // removed at once so the old drawing does not stay up while the new one renders.
        for(PF_MapFeature f: mapFeatures) {
            if(f instanceof  PF_MapLine || f instanceof PF_MapArea) {

                if(_overlay != null) {
                    if (_overlay.contains(f))
                        invalidCache();
                }

                updateOverlay();
                break;
            }
        }
    }

    @Override
    public void onLineEditorShow() {
        _isLineEditing = true;
        updateEditorState();
    }

    @Override
    public void onLineEditorBeginDrawing() {}

    @Override
    public void onLineEditorHide() {
        _isLineEditing = false;
        updateEditorState();
    }

    @Override
    public void onAreaEditorShow() {
        _isAreaEditing = true;
        updateEditorState();
    }

    @Override
    public void onAreaEditorBeginDrawing() {}

    @Override
    public void onAreaEditorHide() {
        _isAreaEditing = false;
        updateEditorState();
    }

    /**
     * Changes only the overlay already shown; overlays added later read the same flags when their
     * options are built.
     */
    private void updateEditorState() {
        if(_mapOverlay != null) {

            if (!_isLineEditing && !_isAreaEditing) {
                _mapOverlay.setTransparency(
                        0.0f
                );
            }else{
                _mapOverlay.setTransparency(EDITOR_TRANSPARENCY);
            }
        }
    }



    /**
     * Posted to the main looper so that the removal happens on the main thread, after work already
     * queued there.
     */
    private void invalidCache() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
                    if (_mapOverlay != null) {
                        _mapOverlay.remove();
                        _mapOverlay = null;
                    }
                }
        );
    }

    /**
     * The old request is cancelled at once, but the new one is built in a posted task, after work
     * already queued on the main thread.
     */
    private void updateOverlay() {

        if (_googleMap == null)
            return;

        if (_container == null)
            return;

        if (_overlay != null)
            _overlay.cancel();


        /** queue for processing **/
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // onUnloadLayout may have cleared the container between the post and
                            // this run.
                            if (_container == null) {
                                PF_Log.e(this, "Container is null!");
                                return;
                            }
                            int width = _container.getWidth();
                            int height = _container.getHeight();

                            // The container has no size before layout; this path logs and stops,
                            // and nothing here retries.
                            if (width <= 0 || height <= 0) {
                                PF_Log.e(this, "width and height are invalid");
                                return;
                            }

                            // A later updateOverlay call may have queued another task, so whatever
                            // request is current is cancelled again before it is replaced.
                            if (_overlay != null)
                                _overlay.cancel();
                            // The constructor throws IllegalArgumentException for sizes of 10 or
                            // less or for invalid extents; the catch below logs it, and _overlay
                            // keeps the cancelled older request.
                            _overlay = new PF_OverlayInfo(
                                    _container.getContext(),
                                    _googleMap,
                                    width,
                                    height
                            );
                            // Captured so that the worker and the apply step act on this request
                            // even after _overlay is replaced.
                            final PF_OverlayInfo currentOverlay = _overlay;
                            final Context context = _container.getContext();

                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // Runs on the worker thread. When cancelled, or when nothing
                                    // is found, updateAll leaves no bitmap behind.
                                    currentOverlay.updateAll(
                                            context
                                    );

                                    // Finding nothing to draw does not set the cancel flag, so
                                    // that case still goes on and its null image clears the old
                                    // overlay.
                                    if (currentOverlay.isCancelled())
                                        return;

                                    final BitmapDescriptor image = currentOverlay.getImage();
                                    final LatLngBounds bounds = currentOverlay.getBounds();

                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                // Checked again because the request can be cancelled
                                                // while this task waits in the main queue.
                                                if (currentOverlay.isCancelled())
                                                    return;

                                                if (_googleMap == null)
                                                    return;

                                                // The old overlay is removed even when the new image
                                                // is null, so an empty render clears the previous
                                                // drawing.
                                                if (_mapOverlay != null) {
                                                    _mapOverlay.remove();
                                                    _mapOverlay = null;
                                                }

                                                _shownOverlay = currentOverlay;
                                                if (image != null) {
                                                    GroundOverlayOptions overlayOptions = new GroundOverlayOptions();
                                                    // positionFromBounds stretches the bitmap over the
                                                    // projection's extents, which the constructor padded
                                                    // beyond the visible region.
                                                    overlayOptions.zIndex(10);
                                                    overlayOptions.image(image);
                                                    overlayOptions.positionFromBounds(bounds);
                                                    overlayOptions.transparency(
                                                            _isLineEditing || _isAreaEditing
                                                                    ? EDITOR_TRANSPARENCY
                                                                    : 0.0f );
                                                    _mapOverlay = _googleMap.addGroundOverlay(overlayOptions);
                                                }
                                            } catch (Exception ex) {
                                                PF_Log.e(this, ex);
                                            }
                                        }
                                    });
                                }
                            });
                            // Minimum priority lets rendering yield to the UI thread.
                            t.setPriority(Thread.MIN_PRIORITY);
                            t.setName("PF_LineRenderComponent");
                            t.start();
                        } catch (Exception ex) {
                            PF_Log.e(this, ex);
                        }
                    }
                }

        );


    }
}
