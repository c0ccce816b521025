/*
 * Keeps Google Map markers for point and photo features in step with the visible map area and with
 * the editor's selection. Map moves, layout load, point-layer updates, map set changes and
 * organisation changes call updateMap. On a low-priority worker thread it asks every point and
 * photo addon for features in the current extents and zoom, compares the result with _pointIds,
 * and posts the additions and removals to the main thread. Feature updates and selection changes
 * are also posted to the main thread, where addMarker, removeMarker and the selection fields
 * change. The bitmap scale factors are set only in onLoadLayout.
 */
package com.brivero.firemapper.component.map_markers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LongSparseArray;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_FeatureUpdateAddon;
import com.brivero.firemapper.addons.PF_LayerUpdateAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapAreaAddon;
import com.brivero.firemapper.addons.PF_MapLineAddon;
import com.brivero.firemapper.addons.PF_MapPhotoAddon;
import com.brivero.firemapper.addons.PF_MapPointAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.addons.PF_OrganisationAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.array.PF_MapFeatures;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PF_MapMarkersComponent extends PF_Component implements PF_MapViewAddon, PF_SelectFeatureAddon,
        PF_MapSetAddon, PF_LayoutAddon, PF_LayerUpdateAddon, PF_OrganisationAddon, PF_FeatureUpdateAddon {

    private static final String TAG = "PF_PointRenderComponent";

    /**
     * Limit passed to each point and photo addon query in updateMap.
     */
    private static final int MAX_FEATURE_PER_LAYER = 200;
    /**
     * addMarker stops adding only when _pointIds already holds more than this, so up to 501
     * markers can exist: at 500 entries the check still passes.
     */
    private static final int TOTAL_MAP_FEATURES = 500;

    /**
     * Feature global ID to its marker. It is written on the main thread and read by the updateMap
     * worker.
     */
    private final ConcurrentHashMap<Long, Marker> _pointIds = new ConcurrentHashMap<>();

    /**
     * The marker currently drawn enlarged, with _previousIcon holding its normal-size bitmap for
     * restoring on deselection; the two are always cleared together when that marker goes away.
     */
    private Marker _selectedMarker = null;
    private Bitmap _previousIcon = null;

    private GoogleMap _googleMap;
    private PF_Extents _extents;
    private float _zoom;
    /**
     * Set when updateMap starts a worker and cleared when the worker ends, so at most one query
     * runs at a time.
     */
    private boolean _updating;
    /**
     * Bitmap scale factors derived from screen density in onLoadLayout.
     */
    private float _normalScale;
    private float _selectedScale;
    /**
     * When set, getScale sizes time-dependent features by the age of their last update.
     */
    private boolean _temporalDisplay;

    /**
     * Only called from code posted to the main looper. It replaces any existing marker for the
     * feature's ID. A feature the editor currently selects gets the larger selected icon, z-index
     * 100 and a non-flat marker, and becomes _selectedMarker; any other feature takes its type's
     * z-order. Only points and photos are accepted.
     */
    private void addMarker(Context context, PF_MapFeature mapFeature) {
        if (_googleMap == null) return;
        if (mapFeature.isHidden()) return;
        // The old marker is removed first so an updated feature is not drawn twice. If it was the
        // selected one, the selection fields are cleared so they never point at a removed marker;
        // the selected branch below sets them again if the feature is still selected.
        final Marker existingMarker = _pointIds.get(mapFeature.getGlobalFeatureID());
        if (existingMarker != null) {
            if (existingMarker == _selectedMarker) {
                _selectedMarker = null;
                _previousIcon = null;
            }
            existingMarker.remove();
        }
        PF_EditorService editorService = PF_EditorService.getInstance(context);
        if (_pointIds.size() > TOTAL_MAP_FEATURES) {
            return;
        }
        Marker marker = null;
        if (editorService.isSelected(mapFeature)) {
            // Normal-size icon kept so onFeatureSelected can shrink this marker back when another
            // feature is chosen.
            _previousIcon = mapFeature.getMapBitmap(context, _normalScale * getScale(mapFeature));
            Bitmap bitmap = mapFeature.getMapBitmap(context, _selectedScale);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(mapFeature.getCoordinate())
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .anchor(.5f, .5f)
                    .zIndex(100)
                    .flat(false);
            marker = _googleMap.addMarker(markerOptions);
            _selectedMarker = marker;
        } else {
            int zOrder;
            if (mapFeature instanceof PF_MapPoint) {
                zOrder = ((PF_MapPoint) mapFeature).type.getZOrder();
            } else if (mapFeature instanceof PF_MapPhoto) {
                zOrder = ((PF_MapPhoto) mapFeature).type.getZOrder();
            } else {
                throw new IllegalArgumentException("Invalid Type");
            }
            Bitmap bitmap = mapFeature.getMapBitmap(context, _normalScale * getScale(mapFeature));
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(mapFeature.getCoordinate())
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .anchor(.5f, .5f)
                    .zIndex(zOrder)
                    .flat(true);
            marker = _googleMap.addMarker(markerOptions);
        }
        if (marker != null) {
            // The tag carries the feature back to onMapViewTapMarker when the marker is tapped.
            marker.setTag(mapFeature);
            _pointIds.put(mapFeature.getGlobalFeatureID(), marker);
        }
    }


    /**
     * With deleting false, which is how updateMap's diff calls it, the selected marker survives
     * even after leaving the queried extents. With deleting true, which is how hidden features in
     * onFeatureUpdate arrive, it is removed and the selection fields are cleared.
     */
    private void removeMarker(long featureId, boolean deleting) {

        final Marker marker = _pointIds.get(featureId);
        if (marker == _selectedMarker && !deleting) {
            return; // Don't remove selected point
        }

        _pointIds.remove(featureId);
        if (marker != null) {
            marker.remove();
        }
        if (marker == _selectedMarker) {
            _selectedMarker = null;
            _previousIcon = null;
        }
    }

    /**
     * Falls back to the feature's own zoom-based scale unless temporal display is on, the feature
     * has an update time, and, for points, its type is time dependent. Photos with an update time
     * always take the age path. Otherwise newer features are drawn larger: at zoom 12, an update
     * 10 minutes old gives 1.5, but at zoom 11 the same feature gives 1.0, because the two largest
     * tiers apply only above zoom 11. Anything 12 hours or older gives 0.6.
     */
    private float getScale(PF_MapFeature feature) {
        if (!_temporalDisplay) {
            return feature.getScale(_zoom);
        }
        if (feature.getUpdated() == null) {
            return feature.getScale(_zoom);
        }
        if (feature instanceof PF_MapPoint && !((PF_MapPoint) feature).type.isTimeDependent()) {
            return feature.getScale(_zoom);
        }
        // Age in milliseconds; an update time in the future gives a negative age and so the
        // largest tier.
        long age = System.currentTimeMillis() - feature.getUpdated().getTime();
        if (_zoom > 11) {
            if (age < 1000 * 60 * 5) { // Less than 5 minutes
                return 2.0f;
            }
            if (age < 1000 * 60 * 15) { // Less than 15 minutes
                return 1.5f;
            }
        }
        if (age < 1000 * 60 * 60 * 2) { // Less than 2 hours
            return 1.0f;
        }
        if (age < 1000 * 60 * 60 * 4) { // Less than 4 hours
            return 0.9f;
        }
        if (age < 1000 * 60 * 60 * 6) { // Less than 6 hours
            return 0.8f;
        }
        if (age < 1000 * 60 * 60 * 12) { // Less than 12 hours
            return 0.7f;
        }
        return 0.6f;
    }

    @Override
    public void onFeatureSelected(final Context context, final PF_Feature feature) {
        // Posted to the main looper because markers may only be changed there.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // Shrinks the previous selection back to its normal icon and flat style; its z-index
            // becomes 0 rather than its type's z-order.
            if (_selectedMarker != null && _previousIcon != null) {
                _selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(_previousIcon));
                _selectedMarker.setFlat(true);
                _selectedMarker.setAnchor(.5f, .5f);
                _selectedMarker.setZIndex(0);
                _selectedMarker = null;
                _previousIcon = null;
            }
            // Lines, areas and a null feature only clear the previous marker selection.
            if (!(feature instanceof PF_MapPoint || feature instanceof PF_MapPhoto)) {
                return;
            }
            PF_MapFeature mapFeature = (PF_MapFeature) feature;
            _selectedMarker = _pointIds.get(mapFeature.getGlobalFeatureID());
            // A selected feature with no marker yet stays unselected here; addMarker applies the
            // selected style when the feature is later added, because it asks the editor.
            if (_selectedMarker == null) return;

            _previousIcon = (mapFeature).getMapBitmap(context, _normalScale * getScale(mapFeature));
            Bitmap bitmap = mapFeature.getMapBitmap(context, _selectedScale);

            _selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            _selectedMarker.setFlat(false);
            _selectedMarker.setZIndex(100);
            _selectedMarker.setAlpha(1);
            _selectedMarker.setAnchor(.5f, .5f);
        });

    }

    @Override
    public void onMapViewWillMove(Activity context, GoogleMap googleMap) {

    }

    @Override
    public void onMapViewDidMove(Activity context, GoogleMap googleMap, Projection projection, CameraPosition cameraPosition) {
        _googleMap = googleMap;
        // Extents come from the current projection with padding added, so the next query covers
        // slightly more than the screen.
        _extents = PF_Extents.fromProjection(_googleMap.getProjection()).addPadding(30);
        _zoom = _googleMap.getCameraPosition().zoom;
        updateMap(context);
    }

    @Override
    public void onMapViewTap(Activity context, GoogleMap googleMap, final LatLng coordinate) {

        // Builds a 20 dp square around the tap and converts it to map degrees by projecting screen
        // points (0,0) and (px,px). For example, at 480 dpi the box is 20 × 480 / 160 = 60 px.
        // Lines are tried before areas, and the first addon that returns a hit gets it selected;
        // with no hit the selection is cleared. Taps on markers go to onMapViewTapMarker instead.
        PF_EditorService editorService = PF_EditorService.getInstance(context);
        float zoom = googleMap.getCameraPosition().zoom;
        int density = context.getResources().getDisplayMetrics().densityDpi;

        final int SELECTION_DP = 20;
        int selectionSizePx = (int) (SELECTION_DP * density / 160f);
        LatLng min = googleMap.getProjection().fromScreenLocation(new Point(0, 0));
        LatLng max = googleMap.getProjection().fromScreenLocation(new Point(selectionSizePx, selectionSizePx));
        double width = min.latitude - max.latitude;
        double height = max.longitude - min.longitude;
        PF_Extents extents = PF_Extents.fromCenter(coordinate.latitude, coordinate.longitude,
                (float) width, (float) height);

        // Find Line near point.
        for (PF_MapLineAddon lineAddon : PF_ComponentManager.getAddons(PF_MapLineAddon.class)) {
            PF_MapLine line = lineAddon.getLine(context, extents, zoom);
            if (line != null) {
                editorService.setSelectedFeature(line);
                return;
            }
        }

        for (PF_MapAreaAddon mapAreaAddon : PF_ComponentManager.getAddons(PF_MapAreaAddon.class)) {
            PF_MapArea area = mapAreaAddon.getArea(context, extents, zoom);
            if (area != null) {
                editorService.setSelectedFeature(area);
                return;
            }
        }
        editorService.clearSelectedFeature();
    }

    @Override
    public void onMapViewLongPress(Activity context, GoogleMap googleMap, final LatLng coordinate) {
        final PF_EditorService editorService = PF_EditorService.getInstance(context);
        editorService.clearSelectedFeature();
    }

    @Override
    public void onMapViewTapMarker(Activity activity, GoogleMap googleMap, Object tag) {
        // Only tags set by addMarker, which are map features, trigger selection.
        if (tag instanceof PF_MapFeature) {
            final PF_EditorService editorService = PF_EditorService.getInstance(activity);
            editorService.setSelectedFeature((PF_MapFeature) tag);
        }
    }

    @Override
    public void onMapSetChange(Context context, PF_MapSet mapSet) {
        // Drops every marker and the selection, then queries again if a map and a map set exist,
        // using the extents and zoom from the last move or layout load.
        if (_pointIds.size() > 0) {
            for (Marker marker : _pointIds.values()) {
                marker.remove();
            }
            _pointIds.clear();
        }
        _selectedMarker = null;
        _previousIcon = null;
        if (_googleMap != null && mapSet != null) {
            updateMap(context);
        }
    }

    @Override
    public void onFeatureUpdate(final Context context, final PF_MapFeatures mapFeatures) {
        // Runs on the main thread. Hidden points and photos are removed even when selected.
        // Visible ones are rebuilt by addMarker, which replaces any existing marker. Other feature
        // types are ignored. An exception stops the rest of the batch and is logged.
        Handler handler = new Handler(Looper.getMainLooper());
        // Code to run on the main/UI thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Code to run on the main/UI thread

                try {
                    for (PF_MapFeature mapFeature : mapFeatures) {
                        if ((mapFeature instanceof PF_MapPoint) || (mapFeature instanceof PF_MapPhoto)) {
                            if (mapFeature.isHidden()) {
                                removeMarker(mapFeature.getGlobalFeatureID(), true);
                            } else {
                                addMarker(context, mapFeature);
                            }
                        }
                    }
                } catch (Exception e) {
                    PF_Log.e(this, e);
                }
            }
        });

    }

    @Override
    public void onLoadPreLayout(Activity context, FragmentBase fragment, RelativeLayout layout) {

    }

    @Override
    public void onLoadLayout(Activity context, FragmentBase fragment, RelativeLayout layout, GoogleMap googleMap) {
        _googleMap = googleMap;
        boolean largeDisplay = PF_Profile.getInstance(context).isLargeDisplay();
        float density = context.getResources().getDisplayMetrics().densityDpi;
        // Scale is a fixed pixel size divided by screen density: at 320 dpi, normal is 140 / 320 =
        // 0.4375 and selected is 230 / 320 ≈ 0.72; large displays use 150 and 235.
        _normalScale = largeDisplay ? 150f / density : 140f / density;
        _selectedScale = largeDisplay ? 235f / density : 230f / density;

        // Empties the ID map without removing markers from the map. The first query uses the map
        // set's saved view zoom and extents instead of the camera.
        _pointIds.clear();
        _temporalDisplay = PF_Profile.getInstance(context).isTemporalDisplay();
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet != null) {
            PF_ViewSettings viewSettings = mapSet.getViewSettings();
            _zoom = viewSettings.getViewZoom();
            _extents = viewSettings.getExtents();
            updateMap(context);
        }
    }

    @Override
    public void onUnloadLayout(Activity context) {
        // After this, with the map reference gone, addMarker, updateMap and onPointLayerUpdate
        // return early until a map is set again.
        if (_pointIds.size() > 0) {
            for (Marker marker : _pointIds.values()) {
                marker.remove();
            }
            _pointIds.clear();
        }


        _googleMap = null;
        _selectedMarker = null;
        _previousIcon = null;
        _extents = null;

    }

    @Override
    public void onPointLayerUpdate(Context context) {
        if (_googleMap == null) return;
        updateMap(context);
    }

    @Override
    public void onLineLayerUpdate(Context context) {

    }

    @Override
    public void onOrganisationChanged(Context context, PF_ConfigFile configFile) {
        updateMap(context);
    }

    /**
     * A call made while a worker is running is dropped and logged, not queued, so changes in
     * between are picked up only at the next trigger. The worker reads _extents and _zoom when it
     * queries. Collecting into a LongSparseArray keyed by global ID means a feature returned by
     * two addons appears once, with the later addon's object kept.
     */
    private void updateMap(final Context context) {
        if (_googleMap == null) return;
        if (_updating) {
            Log.i(TAG, "Update already in progress");
            return;
        }
        _updating = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LongSparseArray<PF_MapFeature> mapFeatures = new LongSparseArray<>();
                    for (PF_MapPointAddon pointAddon : PF_ComponentManager.getAddons(PF_MapPointAddon.class)) {
                        List<PF_MapPoint> mapPoints = pointAddon.getPoints(context, _extents, _zoom, MAX_FEATURE_PER_LAYER);
                        if (mapPoints == null) continue;
                        for (PF_MapPoint mapPoint : mapPoints) {
                            if (mapPoint.isHidden()) continue;
                            mapFeatures.put(mapPoint.getGlobalFeatureID(), mapPoint);
                        }
                    }
                    for (PF_MapPhotoAddon photoAddon : PF_ComponentManager.getAddons(PF_MapPhotoAddon.class)) {
                        List<PF_MapPhoto> mapPhotos = photoAddon.getPhotos(context, _extents, _zoom, MAX_FEATURE_PER_LAYER);
                        if (mapPhotos == null) continue;
                        for (PF_MapPhoto mapPhoto : mapPhotos) {
                            if (mapPhoto.isHidden()) continue;
                            mapFeatures.put(mapPhoto.getGlobalFeatureID(), mapPhoto);
                        }
                    }

                    List<PF_MapFeature> addPoints = new ArrayList<>();
                    int total = mapFeatures.size();
                    for (int i = 0; i < total; i++) {
                        long key = mapFeatures.keyAt(i);
                        // _pointIds is read here from the worker thread while the main thread may
                        // change it, so it is a concurrent map.
                        if (!_pointIds.containsKey(key)) {
                            addPoints.add(mapFeatures.valueAt(i));
                        }
                    }

                    List<Long> removePoints = new ArrayList<>();
                    for (long key : _pointIds.keySet()) {
                        if (mapFeatures.get(key) == null) {
                            removePoints.add(key);
                        }
                    }

                    // Only posts when something changed; additions run before removals on the main
                    // thread. _updating is cleared once the work is posted, before the main thread
                    // has applied it.
                    if (removePoints.size() > 0 || addPoints.size() > 0) {
                        Log.i("PF_PointRender", "Added: " + addPoints.size() + " Removed: " + removePoints.size());
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Code to run on the main/UI thread
                        handler.post(() -> {
                            for (PF_MapFeature mapFeature : addPoints) {
                                addMarker(context, mapFeature);
                            }
                            for (long markerId : removePoints) {
                                // deleting is false, so a selected marker outside the new extents
                                // stays on the map.
                                removeMarker(markerId, false);
                            }
                        });
                    }
                } catch (Exception e) {
                    PF_Log.e(this, e);
                }
                _updating = false;
            }
        });
        // Low priority so the addon queries compete less with the UI thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setName(TAG);
        thread.start();
    }
}
