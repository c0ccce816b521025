/*
 * Lets the user add map points of the toolbar's selected point type in two ways: by long-pressing
 * the map, or by marking the current GPS location through the editor view that is shown while a
 * point type is selected. The host first calls onLoadPreLayout with the map layout, then
 * onLoadLayout with the map, and later onUnloadLayout to drop both. _pointType outlives an unload,
 * so the editor reappears on the next load. Each new point is built with PF_MapPointBuilder and
 * saved through PF_MapService.updateFeature. PF_PointEditorAddon listeners are told whenever the
 * editor is shown or hidden.
 */
package com.brivero.firemapper.component.point_editor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.addons.PF_PointEditorAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.addons.PF_ToolbarAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.location.PF_LocationService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_MapFeatureType;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.point_editor.views.PF_PointEditorView;
import com.brivero.firemapper.component.toolbar.PF_ToolbarService;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.Date;

public class PF_PointEditorComponent extends PF_Component implements
        PF_MapViewAddon, PF_ToolbarAddon, PF_LayoutAddon, PF_SelectFeatureAddon {

    /**
     * Set in onLoadLayout and cleared on unload. Posted UI tasks check it for null because they
     * can run after the layout is gone.
     */
    private GoogleMap _googleMap;
    /**
     * The layout from onLoadPreLayout that receives the editor view and the drop-animation images.
     * It is null while no layout is loaded.
     */
    private RelativeLayout _container;
    /**
     * Created on demand by showPointEditor and dropped by hidePointEditor or onUnloadLayout.
     */
    private PF_PointEditorView _editorView;
    /**
     * The type used for points marked from the editor, or null while the editor is hidden.
     */
    private PF_MapPointType _pointType;
    /**
     * Side length in pixels of the drop-animation image, computed in onLoadLayout.
     */
    private int _imageSize;

    /**
     * Creates a point of the toolbar's selected type at the pressed coordinate, then vibrates,
     * plays the drop animation and posts a confirmation. Any exception is logged rather than shown
     * to the user.
     */
    @Override
    public void onMapViewLongPress(final Activity activity, GoogleMap map, final LatLng coordinate) {
        try {
            PF_MapService pfMapService = PF_MapService.getInstance(activity);
            PF_MyTrackService pfMyTrackService = PF_MyTrackService.getInstance(activity);
            PF_MapPointType pointType = PF_ToolbarService.getInstance(activity).getSelectedPointType();
            // Pixel offset used to estimate the pin's accuracy, scaled with screen density: at 480
            // dpi it is 96 pixels.
            int yOffset = activity.getResources().getDisplayMetrics().densityDpi / 5;

            PF_MapSet pfMapSet = pfMapService.getMapSet();
            if (pfMapSet == null) {
                PF_Log.e(this, "MapSet is null");
                return;
            }

            // Validate
            float currentZoom = map.getCameraPosition().zoom;
            if (currentZoom < 10) {
                PF_MessageService.error("You need to zoom in to add points!");
                return;
            }

            // Accuracy is estimated as the ground distance between the pressed point and a screen
            // point shifted yOffset pixels right and down. This makes the estimate grow as the map
            // is zoomed out.
            Point tap = map.getProjection().toScreenLocation(coordinate);
            Point error = new Point(tap.x + yOffset, tap.y + yOffset);
            LatLng errorCoordinate = map.getProjection().fromScreenLocation(error);

            PF_MapPointBuilder builder = new PF_MapPointBuilder();
            builder.type = pointType;
            builder.source = PF_Source.PinDrop;
            builder.version = 1;
            builder.track(pfMyTrackService.getTrack());
            builder.coordinate = coordinate;
            // The cast to short keeps only the low 16 bits, so distances above 32767 wrap around.
            builder.accuracy = (short) PF_DistanceFormat.getDistance(coordinate, errorCoordinate);
            // The map set is held weakly, so the point does not keep it alive.
            builder.layerInfo = new WeakReference<>(pfMapSet);
            // Whether the point needs syncing follows the map service's auto-sharing setting.
            builder.syncRequired = PF_MapService.getInstance(activity).autoSharing();

            PF_MapPoint mapPoint = new PF_MapPoint(builder);
            pfMapService.updateFeature(mapPoint);

            // A 10 ms vibration confirms the drop. If no vibrator service is returned, this step
            // is skipped.
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(10);
            }
            showAnimation(activity, mapPoint);

            // The wording of the confirmation depends on whether the current map set is being
            // shared.
            if (pfMapSet.isSharing()) {
                PF_MessageService.info("\u2713 '" + pointType.name + "' shared on map");
            } else {
                PF_MessageService.info("\u2713 '" + pointType.name + "' added to map");
            }
        } catch (Exception ex) {
            PF_Log.e(this, "Unable to create a new point with the editor", ex);
        }
    }

    /**
     * Only stores the layout. Until this has run, showPointEditor has no container to attach the
     * editor view to.
     */
    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout mapLayout) {
        _container = mapLayout;
    }

    /**
     * Stores the map and sizes the animation image. If a point type was still selected before the
     * last unload, it also rebuilds the editor for that type.
     */
    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout mapLayout, GoogleMap map) {
        _googleMap = map;

        // Convert the DPI into actual image size in pixels
        int dpi = activity.getResources().getDisplayMetrics().densityDpi;
        // The density factor is truncated to an int before scaling: 480 dpi gives 3 * 32 = 96
        // pixels, and 240 dpi gives 1 * 32 = 32.
        _imageSize = (int) ((dpi / 160.0f)) * 32;

        if (_pointType != null) {
            showPointEditor(_pointType);
        }
    }

    /**
     * Drops the view references so posted tasks see null and stop. _pointType is kept so the next
     * onLoadLayout can restore the editor.
     */
    @Override
    public void onUnloadLayout(Activity activity) {
        _googleMap = null;
        _container = null;
        _editorView = null;
    }

    /**
     * A null feature leaves the toolbar's chosen feature type unchanged.
     */
    @Override
    public void onFeatureSelected(Context context, PF_Feature feature) {
        // Clear the selected feature type
        if (feature != null) {
            PF_ToolbarService.getInstance(context).clearMapFeatureType();
        }
    }

    @Override
    public void onToolbarSelect(Context context, PF_MapFeatureType featureType) {
        // A null or non-point feature type fails the instanceof test and hides the editor.
        if (featureType instanceof PF_MapPointType) {
            PF_MapPointType pointType = (PF_MapPointType) featureType;
            showPointEditor(pointType);
        } else {
            hidePointEditor();
        }
    }

    private void showPointEditor(PF_MapPointType pointType) {
        _pointType = pointType;

        // The view is created only when none exists and a container is known. Later calls reuse it
        // and only change its type.
        if (_editorView == null && _container != null) {
            _editorView = new PF_PointEditorView(_container.getContext());
            // Tapping the editor marks the device's current location with the selected type.
            _editorView.setListener(() -> markLocation(_container.getContext()));
            // Inserted at child index 1 rather than appended, which puts it just above the
            // container's first child in drawing order.
            _container.addView(_editorView, 1);
        }

        _editorView.setPointType(pointType);

        // Point Editor Show
        PF_PointEditorAddon[] pointEditorAddons = PF_ComponentManager.getAddons(PF_PointEditorAddon.class);
        // Each addon is called in its own try, so one failing listener does not stop the rest.
        for (var pointEditorAddon : pointEditorAddons) {
            try {
                pointEditorAddon.onPointEditorShow();
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }
        }
    }

    private void hidePointEditor() {
        _pointType = null;

        // Because _pointType is cleared first, a later onLoadLayout will not restore the editor.
        // Addons are notified even when no view was showing.
        if (_editorView != null) {
            if (_container != null) {
                _container.removeView(_editorView);
            }
            _editorView = null;
        }

        // Point Editor Hide
        PF_PointEditorAddon[] pointEditorAddons = PF_ComponentManager.getAddons(PF_PointEditorAddon.class);
        for (var pointEditorAddon : pointEditorAddons) {
            try {
                pointEditorAddon.onPointEditorHide();
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }
        }
    }

    /**
     * The remaining map-view callbacks do nothing in this component.
     */
    @Override
    public void onMapViewTap(Activity activity, GoogleMap map, LatLng coordinate) {
    }

    @Override
    public void onMapViewTapMarker(Activity activity, GoogleMap map, Object object) {
    }

    @Override
    public void onMapViewWillMove(Activity activity, GoogleMap googleMap) {
    }

    @Override
    public void onMapViewDidMove(Activity activity, GoogleMap googleMap, Projection projection, CameraPosition cameraPosition) {
    }

    /**
     * Plays the add_point animation with the feature's bitmap over the feature's map position.
     * Only points and photos supply a coordinate here; other features are ignored.
     */
    private void showAnimation(final Context context, PF_MapFeature mapFeature) {
        LatLng coords;
        if (mapFeature instanceof PF_MapPoint) {
            coords = ((PF_MapPoint) mapFeature).coordinate;
        } else if (mapFeature instanceof PF_MapPhoto) {
            coords = ((PF_MapPhoto) mapFeature).coordinate;
        } else {
            return;
        }

        // Run in the UI thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posted to the main looper because it touches views. As a result it may run after the
        // layout is unloaded, which is why it checks for null first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_googleMap == null || _container == null) {
                    return;
                }

                var drop = AnimationUtils.loadAnimation(context, R.anim.add_point);

                Point location = _googleMap.getProjection().toScreenLocation(coords);
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(_imageSize, _imageSize);
                // The top-left margins centre the image on the feature: a point at screen position
                // (200, 300) with a 96-pixel image gets margins of 152 and 252.
                p.setMargins(location.x - (_imageSize / 2), location.y - (_imageSize / 2), 0, 0);

                final ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setLayoutParams(p);
                imageView.setImageBitmap(mapFeature.getBitmap(context));
                _container.addView(imageView);

                drop.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal runs in a later main-thread task. The container is checked again
                        // because the layout may have been unloaded by then.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    imageView.setVisibility(View.GONE);
                                    imageView.setImageBitmap(null);
                                    if (_container != null) {
                                        _container.removeView(imageView);
                                    }
                                } catch (Exception ex) {
                                    PF_Log.e(this, ex);
                                }
                            }
                        });
                    }
                });

                imageView.startAnimation(drop);
            }
        });
    }


    /**
     * Runs when the editor view's listener fires. It checks in turn for a map set, a selected
     * type, a location, its freshness, its precision and an existing point at the spot. The first
     * two checks return silently; the others stop with a message. If all pass, it saves a point at
     * the device location and zooms the map to it.
     */
    private void markLocation(Context context) {
        PF_MapService pfMapService = PF_MapService.getInstance(context);
        PF_LocationService pfLocationService = PF_LocationService.getInstance(context);
        PF_MyTrackService pfMyTrackService = PF_MyTrackService.getInstance(context);

        PF_MapSet pfMapSet = pfMapService.getMapSet();
        if (pfMapSet == null) {
            return;
        }

        // Copied to a local so the rest of the method uses one value even if the field changes
        // meanwhile.
        PF_MapPointType pointType = _pointType;
        if (pointType == null) {
            return;
        }

        final PF_Location pfLocation = pfLocationService.getLocation();
        if (pfLocation == null) {
            // When there is no location, the message blames permissions if either fine or coarse
            // location is denied; otherwise it reports the GPS as unavailable.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                PF_MessageService.error("FireMapper needs permission to access the GPS");
            } else {
                PF_MessageService.error("GPS Location is Not Available!");
            }
            return;
        }

        if (pfLocation.isOld()) {
            PF_MessageService.error("Unable to mark location.\nLocation is last updated " + PF_IntervalFormat.format(new Date(pfLocation.getTime())));
            return;
        }

        if (pfLocation.isApproximate()) {
            PF_MessageService.warning("Unable to mark location\nApproximate Location\n (\u00b1 " + (int) pfLocation.getAccuracy() + " m accuracy)\n(" + pfLocation.getLocationType().getName() + ")");
            return;
        }

        // Any non-deleted point closer than 1 to the location, as measured by
        // PF_DistanceFormat.getDistance, blocks the mark. Deleted points at the same spot are
        // ignored.
        for (PF_MapPoint point : pfMapSet.getPoints()) {
            if (PF_DistanceFormat.getDistance(point.coordinate, pfLocation.getLatLng()) < 1) {
                if (!point.deleted) {
                    PF_MessageService.error("Current Location already marked with '" + point.type.name + "'");
                    return;
                }
            }
        }

        try {
            PF_Source source = PF_Source.Unknown;
            // Location types other than the three listed leave the source as Unknown.
            switch (pfLocation.getLocationType()) {
                case InternalGPS:
                    source = PF_Source.InternalGpsPoint;
                    break;
                case NetworkGPS:
                    source = PF_Source.NetworkPoint;
                    break;
                case MockedGPS:
                    source = PF_Source.MockedGpsPoint;
                    break;
            }

            PF_MapPointBuilder builder = new PF_MapPointBuilder();
            builder.type = pointType;
            builder.version = 1;
            builder.deleted = false;
            builder.source = source;
            builder.track(pfMyTrackService.getTrack());
            builder.layerInfo = new WeakReference<>(pfMapService.getMapSet());
            builder.syncRequired = PF_MapService.getInstance(context).autoSharing();
            // Stores the location's own accuracy, whereas long-press points estimate accuracy from
            // the screen offset.
            builder.accuracy = pfLocation.getAccuracy();
            builder.coordinate = pfLocation.getLatLng();

            PF_MapPoint mapPoint = new PF_MapPoint(builder);
            pfMapService.updateFeature(mapPoint);

            PF_MessageService.info("\u2713 '" + pointType.name + "' marked on map (\u00b1 " + (int) pfLocation.getAccuracy() + " m accuracy)\n(" + pfLocation.getLocationType().getName() + ")");

            // Update the zoom
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The camera is moved on the main thread, and the map may already be unloaded when
            // this runs.
            mainHandler.post(() -> {
                if (_googleMap == null) {
                    return;
                }

                // Zooms in one level, clamped to the range 13 to 18: from zoom 8 the camera goes
                // to 13, from 15 to 16, and from 17.5 to 18.
                float zoom = Math.max(_googleMap.getCameraPosition().zoom + 1, 13);
                zoom = Math.min(zoom, 18);

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(pfLocation.getLatLng(), zoom);
                _googleMap.moveCamera(cameraUpdate);
            });
        } catch (Exception ex) {
            // Failures while building or saving the point are logged and also shown to the user
            // with the exception's message.
            PF_Log.e(this, "Unable to mark location", ex);
            PF_MessageService.error("Unable to mark location!\n" + ex.getLocalizedMessage());
        }
    }
}
