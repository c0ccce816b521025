package com.brivero.firemapper.component.layer;

import android.content.Context;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_BaseLayerAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.offline_maps.PF_BaseLayerError;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.brivero.pocketfire.writter.image.PF_Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide singleton that merges base layers from every PF_BaseLayerAddon and filters them by
 * map view.
 */
public class PF_LayerService {

    private final Context _appContext;
    private static PF_LayerService LAYER_SERVICE;

    /**
     * Synchronized so concurrent first calls build one instance. Only the application context is
     * kept, so an Activity passed here is not held for the life of the process.
     */
    public static synchronized PF_LayerService getInstance(Context appContext) {

        if (LAYER_SERVICE == null) {

            LAYER_SERVICE = new PF_LayerService(appContext.getApplicationContext());

        }


        return LAYER_SERVICE;

    }


    private PF_LayerService(Context context) {
        this._appContext = context;

    }


    /**
     * Get all the layers available in the app. This combines all layers provided by the addons
     * with the layers available on the device
     *
     * @return List of available Map layers
     */
    public List<PF_BaseLayer> getAllLayers() {

        // Addons are queried on every call, so the list reflects addons registered at that moment
        // and the result is rebuilt each time.
        PF_BaseLayerAddon[] addons = PF_ComponentManager.getAddons(PF_BaseLayerAddon.class);

        List<PF_BaseLayer> allLayers = new ArrayList<>();
        List<PF_BaseLayer> deviceLayers = new ArrayList<>();

        for (PF_BaseLayerAddon addon : addons) {

            // A failing addon is logged and skipped so the other addons still contribute layers.
            try {
                List<PF_BaseLayer> layers = addon.getOnlineLayers(_appContext);

                if (layers != null && layers.size() > 0) {

                    allLayers.addAll(layers);
                }


                // From offline layers only those with isLocal() true are kept; the rest are
                // dropped.
                layers = addon.getOfflineLayers(_appContext);

                if (layers != null && layers.size() > 0) {

                    for (PF_BaseLayer layer : layers) {
                        if (layer.isLocal()) {
                            deviceLayers.add(layer);
                        }
                    }

                }
            } catch (Exception ex) {
                PF_Log.e(this, "Unable to get map layers from addon" + addon.getClass().getSimpleName(), ex);
            }
        }


        // A device layer whose name matches an online layer only lends that layer its storage
        // device and folder. It is appended on its own only when no name matches. Every online
        // layer with the same name is updated, not just the first.
        for (PF_BaseLayer layer : deviceLayers) {


            try {
                boolean found = false;
                for (PF_BaseLayer mapLayer : allLayers) {

                    if (mapLayer.getName().equals(layer.getName())) {

                        mapLayer.setStorageDevice(layer.getStorageDevice());
                        mapLayer.setFolder(layer.getFolder());

                        found = true;
                    }
                }

                if (!found) {

                    allLayers.add(layer);


                }
            } catch (Exception ex) {
                PF_Log.e(this, "Error with Offline Layer", ex);
            }

        }


        // Ascending priority, so a lower value comes first. Subtraction could overflow for
        // priorities far apart near the int limits. Collections.sort is stable, so equal
        // priorities keep addon order.
        Collections.sort(allLayers, (a, b) -> (a.getPriority() - b.getPriority()));


        if (allLayers.size() == 0) {
            PF_Log.e(this, "No layers are available");
        }
        return allLayers;
    }


    public List<PF_BaseLayerError> getLayerErrors() {

        PF_BaseLayerAddon[] addons = PF_ComponentManager.getAddons(PF_BaseLayerAddon.class);

        List<PF_BaseLayerError> errorList = new ArrayList<>();

        for (PF_BaseLayerAddon addon : addons) {

            try {
                List<PF_BaseLayerError> baseLayerErrors = addon.getLayerErrors(_appContext);

                if (baseLayerErrors != null && baseLayerErrors.size() > 0) {

                    errorList.addAll(baseLayerErrors);
                }


            } catch (Exception ex) {
                PF_Log.e(this, "Unable to get errors from addon" + addon.getClass().getSimpleName(), ex);
            }
        }

        return errorList;
    }

    /**
     * Get all layers for a given map projection.
     * Checks extents and zoom level
     *
     * @param projection the area to check for layers
     * @return list of matching layers
     */
    public List<PF_BaseLayer> getAvailableLayers(PF_Projection projection) {

        // The zoom is truncated toward zero, so a camera zoom of 12.9 matches layers as zoom 12.
        return getAvailableLayers(projection.getExtents(), (int) projection.getZoom());

    }


    /**
     * Get all layers that match the given Extents and zoom
     *
     * @param extents Geographic Area
     * @param zoom    zoom level
     * @return list of matching layers
     */
    public List<PF_BaseLayer> getAvailableLayers(PF_Extents extents, int zoom) {

        List<PF_BaseLayer> availableLayers = new ArrayList<>();
        List<PF_BaseLayer> layerList = getAllLayers();

        if (layerList.size() == 0) {
            PF_Log.e(this, "No layers are loaded in FireMapper. No layers are available for the map");
            return availableLayers;
        }

        // Layers with null extents are never returned here, even though getAllLayers includes
        // them.
        for (PF_BaseLayer layer : layerList) {

            PF_Extents layerExtents = layer.getExtents();

            if (layerExtents != null) {

                // Both zoom bounds are inclusive: a layer with min 5 and max 12 matches zooms 5
                // through 12.
                if (layerExtents.overlaps(extents) && layer.getMaxZoom() >= zoom && layer.getMinZoom() <= zoom) {
                    availableLayers.add(layer);
                }
            }

        }


        if (availableLayers.size() == 0) {
            PF_Log.e(this, "No layers are available for extexts");

        }

        return availableLayers;
    }


    /**
     * Return the next available layer. If the layers reaches the last layer, it returns the first layer in the list
     *
     * @param currentLayer the current layer. The next layer after this layer is returned. Can be null
     * @param extents      FOV of the map
     * @param zoom         Zoom Level of the map
     * @return The next available which matches extents And Zoom. Null is returned if there are no matching layers
     */
    public PF_BaseLayer nextAvailableLayer(PF_BaseLayer currentLayer, PF_Extents extents, int zoom) {

        List<PF_BaseLayer> layers = getAvailableLayers(extents, zoom);


        if (layers == null || layers.size() == 0) {
            PF_Log.e(this, "No layers are available for the current extents");
            return null;
        }


        if (currentLayer == null) {
            return layers.get(0);
        }

        //Select Next Layer
        int index = layers.indexOf(currentLayer);
        index++;


        // Past the last entry the choice wraps to the first, so repeated calls cycle through the
        // available layers.
        if (index >= layers.size()) {

            return layers.get(0);

        }

        return layers.get(index);
    }


}
