/*
 * Feeds a sectioned list with storage devices first, then tile layers whose extents overlap the
 * current map set's extents, then tile layers that do not, then layer errors. Each non-empty layer
 * group or error group is preceded by a string header row. reloadLayers gathers all four lists on
 * a worker thread and posts them to the main looper, where they are replaced together before the
 * list is invalidated. getCount, getItem and getItemViewType walk the same section order,
 * subtracting each section's size plus one for its header, so they must be changed together.
 * getView picks one of four row views by type and reuses convertView when one is given.
 */
package com.brivero.firemapper.layers.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.layer.PF_LayerService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.offline_maps.PF_BaseLayerError;
import com.brivero.firemapper.component.offline_maps.PF_StorageDevice;
import com.brivero.firemapper.layers.view.BaseLayerItemView;
import com.brivero.firemapper.layers.view.LayerErrorItemView;
import com.brivero.firemapper.layers.view.LayersSectionItemView;
import com.brivero.firemapper.layers.view.StorageDeviceItemView;
import com.brivero.pocketfire.writter.image.PF_Extents;

import java.util.ArrayList;
import java.util.List;

public class BaseLayerListAdapter extends BaseAdapter {

    /**
     * The five type ids must stay within 0 to getViewTypeCount() - 1 for BaseAdapter recycling,
     * which is why getViewTypeCount returns 5; LAYER_HEADER_TYPE is shared by all three section
     * titles.
     */
    private static final int     STORAGE_DEVICE_TYPE = 0;
    private static final int     LAYER_HEADER_TYPE = 1;
    private static final int     AVAILABLE_LAYER_TYPE = 2;
    private static final int     UNAVAILABLE_LAYER_TYPE = 3;
    private static final int     LAYER_ERROR_TYPE = 4;
    private final Context                   _context;
    /**
     * Lists start empty, so getCount returns 0 until the first background load posts its results;
     * afterwards each list is replaced wholesale rather than mutated.
     */
    private List<PF_StorageDevice>          _storageDevices = new ArrayList<>();
    private List<PF_BaseLayer>              _availableLayers = new ArrayList<>();
    private List<PF_BaseLayer>              _unavailableLayers = new ArrayList<>();
    private List<PF_BaseLayerError>         _layerErrors = new ArrayList<>();

    /**
     * Loading starts at once, but rows appear only when the posted update arrives on the main
     * thread.
     */
    public BaseLayerListAdapter(Context context) {
        this._context = context;
        reloadLayers();
    }

    /**
     * Can be called again to refresh; each call starts its own thread, and the last posted result
     * to run is what the list shows.
     */
    public void reloadLayers() {
        // Generate a list of storage devices
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PF_StorageDevice> devices;
                    devices = PF_StorageDevice.getDevices(_context);
                    // Generate map extents and layers
                    PF_MapSet set = PF_MapService.getInstance(BaseLayerListAdapter.this._context).getMapSet();
                    // Without a map set or extents, the load stops quietly and the previously
                    // shown lists stay in place.
                    if (set == null) return;
                    PF_Extents mapExtents = set.getViewSettings().getExtents();
                    if (mapExtents == null) return;
                    // Fetch all layers and errors
                    PF_LayerService layerService = PF_LayerService.getInstance(_context);
                    List<PF_BaseLayer> baseLayers = layerService.getAllLayers();
                    // Seperate the layers into those available for the current map set and vice-versa
                    List<PF_BaseLayer> availableLayers = new ArrayList<>();
                    List<PF_BaseLayer> unavailableLayers = new ArrayList<>();
                    for (PF_BaseLayer baseLayer : baseLayers) {
                        // Non-tile layers go into neither section, so they never appear in the
                        // list.
                        if (!baseLayer.isTileLayer()) continue;
                        PF_Extents layerExtents = baseLayer.getExtents();
                        // The split reflects the map set's extents at load time only; a later
                        // change of map needs another reloadLayers call to re-sort the layers.
                        if (mapExtents.overlaps(layerExtents)) {
                            availableLayers.add(baseLayer);
                        } else {
                            unavailableLayers.add(baseLayer);
                        }
                    }
                    List<PF_BaseLayerError> layerErrors = layerService.getLayerErrors();
                    // Trigger a load event
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The fields are assigned only on the main looper, so the list never measures
                    // or draws with some sections new and others old.
                    handler.post(() -> {
                        BaseLayerListAdapter.this._storageDevices = devices;
                        BaseLayerListAdapter.this._availableLayers = availableLayers;
                        BaseLayerListAdapter.this._unavailableLayers = unavailableLayers;
                        BaseLayerListAdapter.this._layerErrors = layerErrors;
                        notifyDataSetInvalidated();
                    });
                } catch (Exception e) {
                    // Any failure, including one from the storage or layer services, is only
                    // logged, and the lists keep their earlier contents.
                    PF_Log.e(this, e);
                }
            }
        }).start();

    }

    @Override public boolean areAllItemsEnabled() { return false; }

    /**
     * Only layer rows respond to clicks; device rows, headers and errors do not, which is why
     * areAllItemsEnabled returns false.
     */
    @Override public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        return (type == AVAILABLE_LAYER_TYPE) || (type == UNAVAILABLE_LAYER_TYPE);
    }

    /**
     * Example: 2 devices, 3 available, 0 unavailable and 1 error give 2 + 1 + 3 + 0 + 0 + 1 + 1 =
     * 8 rows, because an empty section adds no header.
     */
    public int getCount() {
        return _storageDevices.size()
                + ((_availableLayers.size() > 0) ? 1:0) +
                _availableLayers.size() +
                ((_unavailableLayers.size() > 0) ? 1:0) +
                _unavailableLayers.size() +
                ((_layerErrors.size() > 0) ? 1:0) +
                _layerErrors.size();
    }

    /**
     * With the counts from getCount's example: position 2 is the "Current Map Extents" title and 3
     * is available layer 0. Position 6 becomes 4 after the devices, 3 after the title, and 0 after
     * the available layers. It then skips the empty unavailable section and returns the errors
     * title, and 7 returns error 0.
     */
    public Object getItem(int position) {
        // Show space for devices
        if (position < _storageDevices.size()) {
            return _storageDevices.get(position);
        }
        position -= _storageDevices.size();
        // Show base layers available
        if (_availableLayers.size() > 0) {
            if (position == 0) {
                return "Current Map Extents";
            } else {
                position--;  // For the title
            }
        }
        // Show available layers
        if (position < _availableLayers.size()) {
            return _availableLayers.get(position);
        }
        position -= _availableLayers.size();
        // Show unavailable layers
        if (_unavailableLayers.size() > 0) {
            if (position == 0) {
                return "Outside Map Extents";
            } else {
                position--;  // For the title
            }
        }
        if (position < _unavailableLayers.size()) {
            return _unavailableLayers.get(position);
        }
        position -= _unavailableLayers.size();
        // Show base layers errors
        if (_layerErrors.size() > 0) {
            if (position == 0) {
                return "Base Layers Errors";
            } else {
                position--;  // For the title
            }
        }
        if (position < _layerErrors.size()) {
            return _layerErrors.get(position);
        }
        // Reached for a position at or beyond getCount().
        throw new AssertionError("Invalid Position Item!");
    }

    /**
     * Ids are just positions, so the same layer can get a different id after a reload.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * Follows getItem's walk step for step; the header of any section reports LAYER_HEADER_TYPE.
     */
    @Override public int getItemViewType(int position) {
        // Show space for devices
        if (position < _storageDevices.size()) {
            return STORAGE_DEVICE_TYPE;
        }
        position -= _storageDevices.size();
        // Show base layers available
        if (_availableLayers.size() > 0) {
            if (position == 0) {
                return LAYER_HEADER_TYPE;
            } else {
                position--;  // For the title
            }
        }
        // Show available layers
        if (position < _availableLayers.size()) {
            return AVAILABLE_LAYER_TYPE;
        }
        position -= _availableLayers.size();
        // Show unavailable layers
        if (_unavailableLayers.size() > 0) {
            if (position == 0) {
                return LAYER_HEADER_TYPE;
            } else {
                position--;  // For the title
            }
        }
        if (position < _unavailableLayers.size()) {
            return UNAVAILABLE_LAYER_TYPE;
        }
        position -= _unavailableLayers.size();
        // Show base layers errors
        if (_layerErrors.size() > 0) {
            if (position == 0) {
                return LAYER_HEADER_TYPE;
            } else {
                position--;  // For the title
            }
        }
        if (position < _layerErrors.size()) {
            return LAYER_ERROR_TYPE;
        }
        throw new AssertionError("Invalid Position!");
    }

    /**
     * Each convertView cast relies on the list handing back only a view created for the same type,
     * as reported by getItemViewType.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // Add a layer item view
        if ((type == AVAILABLE_LAYER_TYPE) || (type == UNAVAILABLE_LAYER_TYPE)) {
            // Generate the view
            BaseLayerItemView view = (BaseLayerItemView) convertView;
            if (convertView == null) {
                view = new BaseLayerItemView(_context);
            }
            // Fill in details
            boolean canDownload = (type == AVAILABLE_LAYER_TYPE);
            view.setBaseLayer((PF_BaseLayer) getItem(position), canDownload);
            return view;
        }
        // Add a storage device view
        if (type == STORAGE_DEVICE_TYPE) {
            // Generate the view
            StorageDeviceItemView view = (StorageDeviceItemView) convertView;
            if (convertView == null) {
                view = new StorageDeviceItemView(_context);
            }
            // Fill in details
            view.setStorageDevice((PF_StorageDevice) getItem(position));
            return view;
        }
        // Add layers section item
        if (type == LAYER_HEADER_TYPE) {
            // Generate the view
            LayersSectionItemView view = (LayersSectionItemView) convertView;
            if (convertView == null) {
                view = new LayersSectionItemView(_context);
            }
            // Fill in details
            view.setSectionName((String) getItem(position));
            return view;
        }
        // Add layers error item
        if (type == LAYER_ERROR_TYPE) {
            // Generate the view
            LayerErrorItemView view = (LayerErrorItemView) convertView;
            if (convertView == null) {
                view = new LayerErrorItemView(_context);
            }
            // Fill in details
            view.setLayerError((PF_BaseLayerError) getItem(position));
            return view;
        }
        throw new AssertionError("Invalid View Type!");
    }


}
