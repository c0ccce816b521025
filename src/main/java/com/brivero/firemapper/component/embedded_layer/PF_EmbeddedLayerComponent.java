/*
 * Finds tile layers stored inside the current map set's folder and offers them as offline base
 * layers. Each map set change clears the list and starts a background thread to scan the map's
 * layer subfolders. It loads every folder that has an _alllayers subfolder and a layer.json file
 * as a PF_TileLayer. If the map's view does not overlap the first layer found, the view is reset
 * to that layer's padded extents. A scan stops once a newer map set arrives, so stale layers never
 * join the list.
 */
package com.brivero.firemapper.component.embedded_layer;

import android.content.Context;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_BaseLayerAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.layer.PF_TileLayer;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.firemapper.component.offline_maps.PF_BaseLayerError;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class PF_EmbeddedLayerComponent extends PF_Component implements PF_BaseLayerAddon, PF_MapSetAddon {

  /**
   * The list also serves as the lock that pairs its contents with _mapSet.
   */
  private final List<PF_BaseLayer> _baseLayers = new ArrayList<>();
  /**
   * Volatile so the scan thread's unlocked checks see the newest map set.
   */
  private volatile PF_MapSet _mapSet;

  @Override
  public void onMapSetChange(final Context appContext, final PF_MapSet mapSet) {
    // The map set is switched and the list cleared together under the lock, so no scan for the old
    // map can add a layer between the two steps.
    synchronized (_baseLayers) {
      _mapSet = mapSet;
      _baseLayers.clear();
    }
    // With no map set, the list simply stays empty.
    if (mapSet == null) {
      return;
    }

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          for (PF_Folder folder : mapSet.getMapID().getFolder(appContext).getFolder("layer").getFolders()) {
            try {
              final PF_Folder folder2 = folder.getFolder("_alllayers");
              // Folders without _alllayers are skipped quietly. A tile folder without layer.json
              // is logged and then skipped.
              if (folder2.exists() == false) {
                continue;
              }
              final PF_File baseLayerFile = folder.getFile("layer.json");
              if (baseLayerFile.exists() == false) {
                PF_Log.e(this, "layer.json is missing! " + baseLayerFile.getPath());
                continue;
              }

              // This early check lets an outdated scan stop before reading and parsing the JSON.
              if (_mapSet != mapSet) {
                return;
              }

              final JsonElement baseLayerJSON = baseLayerFile.readJson();
              final PF_TileLayer baseLayer = new PF_TileLayer(baseLayerJSON.getAsJsonObject());
              baseLayer.setFolder(folder);
              synchronized (_baseLayers) {
                // Checked again under the lock, since the map set may change between parsing and
                // adding.
                if (_mapSet != mapSet) {
                  return;
                }
                _baseLayers.add(baseLayer);
              }

            } catch (Exception e) {
              // A broken layer folder is logged and the scan moves on to the next one.
              PF_Log.e(this, "Unable to load embedded layer!", e);
            }
          }
          final PF_BaseLayer firstLayer;
          synchronized (_baseLayers) {
            // Only the first layer in folder order drives the view check, and only if this scan is
            // still current.
            firstLayer = _baseLayers.size() > 0 && _mapSet == mapSet ? _baseLayers.get(0) : null;
          }
          if (firstLayer != null) {
            // A padding of 10 is added to the layer extents before they are compared and before
            // they build any new view.
            final PF_Extents extents = firstLayer.getExtents().addPadding(10);
            final PF_Extents viewExtents = mapSet.getViewSettings().getExtents();
            // The view is replaced only when none is set or it does not overlap, so an existing
            // view that shows part of the layer is kept.
            if (viewExtents == null || viewExtents.overlaps(extents) == false) {
              mapSet.setViewSettings(new PF_ViewSettings.Builder().fromExtents(extents).build());
            }
          }
        } catch (Exception e) {
          PF_Log.e(this, e);
        }
      }
    }).start();
  }

  @Override
  public List<PF_BaseLayerError> getLayerErrors(Context appContext) {
    // Errors and online layers are reported as null; this component offers only offline layers.
    return null;
  }

  @Override
  public List<PF_BaseLayer> getOnlineLayers(Context appContext) {
    return null;
  }

  @Override
  public List<PF_BaseLayer> getOfflineLayers(Context appContext) {
    synchronized (_baseLayers) {
      // Returns a copy so callers can iterate while the scan thread keeps adding.
      return new ArrayList<>(_baseLayers);
    }
  }
}
