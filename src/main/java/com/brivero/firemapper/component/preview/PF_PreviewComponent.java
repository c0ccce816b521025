/*
 * Ties the photo preview overlay to the map: it creates the overlay when the layout loads,
 * forwards feature selections to it and builds the list of nearby photos behind its previous/next
 * buttons. The list is rebuilt on a worker thread from every map photo addon for the current map
 * extents. It keeps only photos the photo service has and sorts them by creation time.
 * _updateRequired is shared between the callbacks and that thread: layout loads and map moves set
 * it, a rebuild clears it when it starts, and the thread gives up whenever it sees it set again. A
 * selection asks for a rebuild; a map move asks for one only while the preview is visible.
 */
package com.brivero.firemapper.component.preview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapPhotoAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.photo.PF_PhotoService;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PF_PreviewComponent extends PF_Component implements PF_SelectFeatureAddon, PF_LayoutAddon, PF_MapViewAddon {
    private static final String TAG = "PF_PreviewComponent";
    private PF_PhotoPreview _photoPreview;
    /**
     * True means the held photo list no longer matches the map view; it starts true so the first
     * selection builds a list.
     */
    private boolean _updateRequired = true;
    private GoogleMap _googleMap;

    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout layout) {
        if (_photoPreview != null) {
            // A second creation is logged, but the old preview is still replaced.
            PF_Log.e(this, "Preview is already created");
        }
        _updateRequired = true;
        _photoPreview = new PF_PhotoPreview(layout.getContext());
        // Index 0 places the overlay beneath views already in the layout.
        layout.addView(_photoPreview, 0);
        // show the previously selected feature
        PF_Feature feature = PF_EditorService.getInstance(activity).getSelectedFeature();
        if (feature instanceof PF_MapPhoto) {
            _photoPreview.setFeature((PF_MapPhoto) feature);
        } else {
            _photoPreview.setFeature(null);
        }
    }

    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout layout, GoogleMap googleMap) {
        _updateRequired = true;
        // The map is only known from here on, so no list can be built before this callback.
        _googleMap = googleMap;
    }

    @Override
    public void onUnloadLayout(Activity activity) {
        // With these cleared, later callbacks and running worker threads return early.
        _photoPreview = null;
        _googleMap = null;
        _updateRequired = true;
    }

    @Override
    public void onFeatureSelected(Context context, PF_Feature feature) {
        PF_PhotoPreview photoPreview = _photoPreview;
        if (photoPreview == null) return;
        if (feature instanceof PF_MapPhoto) {
            photoPreview.setFeature((PF_MapPhoto) feature);
            // The selected photo is shown at once; the neighbour list follows asynchronously.
            updatePhotoArrayAsync(context);
        } else {
            photoPreview.setFeature(null);
        }
    }

    /**
     * synchronized serialises the check-and-clear of _updateRequired between callers.
     */
    private synchronized void updatePhotoArrayAsync(final Context context) {
        Log.i(TAG, "updatePhotoArrayAsync");
        try {
            GoogleMap googleMap = _googleMap;
            if (_photoPreview == null || googleMap == null) return;
            // One rebuild per invalidation; later selections within the same map view reuse the
            // list already built.
            if (!_updateRequired) return;
            _updateRequired = false;

            // Extents are read from the map here, on the calling thread, before the work is handed
            // off.
            final PF_Extents extents = PF_Extents.fromGoogleMap(googleMap);
            if (!extents.isValid()) return;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A map move since the rebuild started, or an unload, makes the result
                        // stale.
                        if (_updateRequired || _photoPreview == null || _googleMap == null) return;

                        List<PF_MapPhoto> photoArray = new ArrayList<>();
                        List<PF_MapPhotoAddon> addons = java.util.Arrays.asList(PF_ComponentManager.getAddons(PF_MapPhotoAddon.class));
                        for (PF_MapPhotoAddon addon : addons) {
                            try {
                                // Each addon's photos within the extents are kept only if the
                                // photo service reports an image for them.
                                List<PF_MapPhoto> mapPhotos = addon.getPhotos(context, extents, 25, 1000);
                                if (mapPhotos != null) {
                                    for (PF_MapPhoto mapPhoto : mapPhotos) {
                                        if (PF_PhotoService.hasPhoto(context, mapPhoto)) {
                                            photoArray.add(mapPhoto);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // A failing addon is logged and skipped; the others still
                                // contribute.
                                PF_Log.e(this, ex); // swallow error
                            }
                            // Checked after each addon so that a map move stops the loop early.
                            if (_updateRequired || _photoPreview == null) return;
                        }

                        if (_updateRequired || _photoPreview == null) return;
                        Collections.sort(photoArray, new Comparator<PF_MapPhoto>() {
                            @Override
                            public int compare(PF_MapPhoto o1, PF_MapPhoto o2) {
                                // Oldest first, with undated photos ahead of dated ones; for
                                // example, [dated A, undated B] sorts to [B, A].
                                if (o1.created == null) return o2.created == null ? 0 : -1;
                                if (o2.created == null) return 1;
                                return o1.created.compareTo(o2.created);
                            }
                        });

                        if (_updateRequired || _photoPreview == null) return;
                        Handler handler = new Handler(Looper.getMainLooper());
                        final List<PF_MapPhoto> sortedPhotos = photoArray;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Applied on the main thread because setPhotoArray changes
                                    // view visibility.
                                    _photoPreview.setPhotoArray(sortedPhotos);
                                } catch (Exception ex) {
                                    PF_Log.e(this, ex);
                                }
                            }
                        });

                    } catch (Exception ex) {
                        PF_Log.e(this, ex);
                    }
                }
            });
            // Lowest priority, so the rebuild yields to map drawing and photo loading.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setName(TAG);
            thread.start();
        } catch (Exception ex) {
            PF_Log.e(this, ex);
        }
    }


    @Override
    public void onMapViewWillMove(Activity activity, GoogleMap map) {
        // invalidate visible photos
        _updateRequired = true;
    }

    @Override
    public void onMapViewDidMove(Activity activity, GoogleMap googleMap, Projection projection, CameraPosition cameraPosition) {
        _updateRequired = true;
        PF_PhotoPreview photoPreview = _photoPreview;
        // While the preview is hidden only the flag is set, and the next photo selection rebuilds
        // the list.
        if (photoPreview != null && photoPreview.getVisibility() == View.VISIBLE) {
            updatePhotoArrayAsync(activity);
        }
    }

    /**
     * Taps, long presses and marker taps are ignored by this component.
     */
    @Override
    public void onMapViewTap(Activity activity, GoogleMap googleMap, LatLng latLng) {

    }

    @Override
    public void onMapViewLongPress(Activity activity, GoogleMap googleMap, LatLng latLng) {

    }

    @Override
    public void onMapViewTapMarker(Activity activity, GoogleMap googleMap, Object mapFeature) {

    }
}
