/*
 * Keeps one base layer applied to the Google map and cycles through the layers that fit the
 * current view. onLoadLayout stores the map and picks the saved layer by name, or else the first
 * from the layer service's priority-sorted list. changeLayer applies that layer's map type,
 * traffic and zoom bounds, swaps the tile overlay and provider, saves the view and notifies layer
 * addons. Map moves and the map button go through switchToNextLayer, which asks the layer service
 * for the next layer matching the visible extents and zoom. _googleMap, _baseLayer, _tileOverlay
 * and _tileProvider are shared across these calls, and onUnloadLayout clears them and closes the
 * provider.
 */
package com.brivero.firemapper.component.layer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_LayerAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapButtonAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.PF_MapButton;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.Objects;

public class PF_LayersComponent extends PF_Component implements PF_MapButtonAddon, PF_MapViewAddon, PF_LayoutAddon {
    /**
     * The layer currently applied. changeLayer compares against it by reference to skip
     * reapplying, and the unavailable listener checks it to see whether its own layer is still
     * current.
     */
    private PF_BaseLayer _baseLayer;

    private GoogleMap _googleMap;

    private PF_MapButton _layerButton;


    private TileOverlay _tileOverlay;

    private PF_TileProvider _tileProvider;


    /**
     * Does nothing until onLoadLayout or onMapViewDidMove has stored a map. The zoom is truncated,
     * so a camera zoom of 12.7 is matched as 12 against each layer's min and max zoom.
     * nextAvailableLayer returns the first matching layer when _baseLayer is null or not among the
     * matches (indexOf gives -1, then 0), and null when nothing matches, which changeLayer logs
     * and ignores.
     */
    private void switchToNextLayer(Context appContext) {


        if (_googleMap == null) {
            return;
        }

        PF_Extents currentExtents = PF_Extents.fromGoogleMap(_googleMap);

        PF_BaseLayer nextLayer = PF_LayerService.getInstance(appContext).nextAvailableLayer(_baseLayer, currentExtents, (int) _googleMap.getCameraPosition().zoom);


        changeLayer(appContext, nextLayer);
    }


    private void changeLayer(Context appContext, PF_BaseLayer baseLayer) {

        if (baseLayer == null) {
            PF_Log.e(this, "New Map Layer is null");
            return;
        }

        if (_googleMap == null) {
            PF_Log.e(this, "Google map is null");
            return;
        }

        // Reference comparison, so a different object with the same name is still treated as a new
        // layer and reapplied.
        if (baseLayer == _baseLayer) {
            PF_Log.e(this, "Base Layer has not changed");
            //Same Layer
            return;
        }

        _baseLayer = baseLayer;


        PF_MapService mapService = PF_MapService.getInstance(appContext);

        if (mapService == null) {
            return;
        }


        GoogleMap map = _googleMap;


        map.setMapType(baseLayer.getMapType());
        map.setTrafficEnabled(baseLayer.showTraffic());
        map.setMinZoomPreference(baseLayer.getMinZoom());
        map.setMaxZoomPreference(baseLayer.getMaxZoom());


        // The old overlay and provider are removed and closed before any new one is built, so
        // switching to a non-tile layer leaves no tile overlay behind.
        if (_tileOverlay != null) {
            _tileOverlay.remove();
            _tileOverlay = null;
        }

        if (_tileProvider != null) {
            _tileProvider.close();
            _tileProvider = null;
        }

        if (baseLayer.isTileLayer()) {

            _tileProvider = new PF_TileProvider(appContext, _baseLayer);


            PF_OrganisationService orgService = PF_OrganisationService.getInstance(appContext);

            // Automatic switching is wired only when the organisation's features enable it;
            // otherwise an unavailable tile source leaves the layer in place.
            if (orgService.getAppFeatures().autoLayerSwitch()) {


                _tileProvider.setUnavailableListener(new PF_TileProvider.UnavailableListener() {
                    @Override
                    public void onLayerUnavailable() {

                        // Posting to the main looper means switchToNextLayer and its map calls run
                        // on the UI thread, whichever thread raised the callback.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //Ensure we only do this if we are the most current layer
                                if (baseLayer == _baseLayer && baseLayer.isTileLayer()) {
                                    // The captured baseLayer must still be the current one, so a
                                    // late callback from a replaced provider cannot skip past a
                                    // layer chosen since.
                                    switchToNextLayer(appContext);
                                }

                            }
                        });


                    }
                });

            }

            // Tiles appear without a fade and at z-index 5, above overlays with a lower z-index.
            TileOverlayOptions options = new TileOverlayOptions().tileProvider(_tileProvider).fadeIn(false);

            options.zIndex(5);

            _tileOverlay = _googleMap.addTileOverlay(options);
        }


        // The stored view settings are reapplied after the type and zoom bounds change. The new
        // layer name is then saved with the current camera; a failed save is only logged, and
        // addons are still notified.
        mapService.getMapSet().getViewSettings().applySettings(map);

        try {


            PF_ViewSettings viewSettings = new PF_ViewSettings.Builder().fromGoogleMap(_googleMap).layerName(baseLayer.getName()).build();
            mapService.updateView(viewSettings);
        } catch (Exception ex) {

            PF_Log.e(this, "Unable to save map after changing layer", ex);

        }


        PF_LayerAddon[] layerAddons;

        layerAddons = PF_ComponentManager.getAddons(PF_LayerAddon.class);


        // Each layer addon is notified in turn; an exception from one is logged and the rest still
        // run.
        for (PF_LayerAddon addon : layerAddons) {
            try {
                addon.onChangeLayer(baseLayer);
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }

        }


    }


    @Override
    public void onMapViewTap(Activity appContext, GoogleMap map, LatLng latLng) {

    }

    @Override
    public void onMapViewLongPress(Activity appContext, GoogleMap map, LatLng latLng) {

    }

    @Override
    public void onMapViewWillMove(Activity appContext, GoogleMap map) {

    }

    @Override
    public void onMapViewTapMarker(Activity appContext, GoogleMap map, Object object) {

    }

    /**
     * Every move records the map, so later button presses and callbacks act on the latest
     * instance.
     */
    @Override
    public void onMapViewDidMove(Activity appContext, GoogleMap map, Projection projection, CameraPosition position) {
        _googleMap = map;

        if (_baseLayer == null) {
            PF_Log.e(this, "No map layer selected");
            return;
        }


        // Only layers with map type NONE, which have no Google imagery beneath their tiles, are
        // switched away when their extents leave the view. A tile layer drawn over a Google map
        // type keeps showing that map outside its extents.
        if (_baseLayer.isTileLayer() && _baseLayer.getMapType() == GoogleMap.MAP_TYPE_NONE) {
            //If the extents is no longer visible layer, switch layer
            if (!_baseLayer.getExtents().overlaps(PF_Extents.fromGoogleMap(map))) {
                switchToNextLayer(appContext);


            }
        }

        // The camera and layer name are saved after each move; a failure is logged and does not
        // interrupt the map.
        try {
            PF_MapService mapService = PF_MapService.getInstance(appContext);

            PF_ViewSettings viewSettings = new PF_ViewSettings.Builder().fromGoogleMap(_googleMap).layerName(_baseLayer.getName()).build();

            mapService.updateView(viewSettings);


        } catch (Exception exception) {

            PF_Log.e(this, "Unable to save map location", exception);
        }


    }

    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout relativeLayout) {

    }

    @Override
    public void onLoadLayout(Activity appContext, FragmentBase fragment, RelativeLayout relativeLayout, GoogleMap map) {

        _googleMap = map;

        // The list is sorted by ascending priority value, which decides both the name match below
        // and the fallback.
        List<PF_BaseLayer> allLayers = PF_LayerService.getInstance(appContext).getAllLayers();


        PF_ViewSettings viewSettings = PF_MapService.getInstance(appContext).getMapSet().getViewSettings();

        String defaultLayer = viewSettings.getLayerName();

        PF_BaseLayer targetLayer = null;

        if (defaultLayer != null && defaultLayer.length() > 0) {

            // The first layer with the saved name wins, so with duplicate names the one earlier in
            // priority order is chosen.
            for (PF_BaseLayer layer : allLayers) {
                if (defaultLayer == null || Objects.equals(layer.getName(), defaultLayer)) {

                    targetLayer = layer;
                    break;
                }
            }

        }


        // Falls back to the highest-priority layer. With no layers available at all, targetLayer
        // stays null and changeLayer logs and returns.
        if (targetLayer == null && !allLayers.isEmpty()) {
            PF_Log.e(this, "No Base Layer Selected. Selecting First Layer");
            targetLayer = allLayers.get(0);
        }

        changeLayer(appContext, targetLayer);

    }

    @Override
    public void onUnloadLayout(Activity appContext) {
        _googleMap = null;
        _baseLayer = null;

        if (_tileOverlay != null) {
            _tileOverlay.remove();
            _tileOverlay = null;
        }

        if (_tileProvider != null) {
            _tileProvider.close();
            _tileProvider = null;
        }
    }


    @Override
    public PF_MapButton mapButton() {

        // Built once on first request and the same instance returned afterwards.
        if (_layerButton == null) {
            _layerButton = new PF_MapButton() {
                @Override
                public String getText(Context appContext) {
                    return "Change Map Type";
                }

                @Override
                public int getOrder() {
                    return 10;
                }

                @Override
                public boolean isEnabled(Context appContext) {
                    return true;
                }

                @Override
                public int getButtonDrawable(Context context) {
                    return R.drawable.layers_selector;
                }

                @Override
                public void onClick(Activity appContext) {

                    // If no layer matches the view, changeLayer returns early and _baseLayer keeps
                    // the old layer, so its name is shown again.
                    switchToNextLayer(appContext);

                    if (_baseLayer != null) {
                        PF_MessageService.info(_baseLayer.getName());
                    }


                }
            };
        }

        return _layerButton;
    }
}
