/*
 * Holds one process-wide cache of private and shared map lists and keeps it in step with every
 * PF_MapsAddon. add and delete pass changes on to the add-ons, update whichever lists are already
 * loaded and post change events on PF_Bus. Private maps load lazily and synchronously on first
 * request. Shared maps load on background threads, one per add-on, that fill a single PF_MapInfos
 * and each post an event when done, so getSharedMaps can return a list that is still filling. An
 * exception from one add-on is logged and does not stop the others.
 */
package com.brivero.firemapper.component.maps;

import android.content.Context;

import com.brivero.firemapper.PF_Bus;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_MapsAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.array.PF_MapInfos;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.maps.event.PrivateMapsChangedEvent;
import com.brivero.firemapper.component.maps.event.SharedMapsChangedEvent;

public class PF_MapsService {

  private static PF_MapsService MAPS_SERVICE = null;
  private final Context _appContext;
  private PF_MapInfos _privateMaps;
  private PF_MapInfos _sharedMaps;

  /**
   * Created on the first call; later calls return the same instance and ignore their context
   * argument.
   */
  public static PF_MapsService getInstance(Context appContext) {
    if (MAPS_SERVICE == null)
      MAPS_SERVICE = new PF_MapsService(appContext);
    return MAPS_SERVICE;
  }

  private PF_MapsService(Context appContext) {
    // The application context is kept because the instance lives in a static field, which should
    // not hold on to an activity.
    _appContext = appContext.getApplicationContext();
  }

  public void add(PF_MapSet mapSet) {
    // Add map to all map addons
    for (PF_MapsAddon addon : PF_ComponentManager.getAddons(PF_MapsAddon.class)) {
      try {
        addon.onMapAdd(_appContext, mapSet);
      } catch (Exception ex) {
        PF_Log.e(this, "onMapAdd - " + addon.getClass().getName(), ex);
      }
    }

    // Update list of maps if we have one loaded
    if (mapSet.isSharing()) {
      // A shared map is merged into the shared list and taken out of the private list, so a map
      // that becomes shared moves between them. Lists not yet loaded are left alone.
      if (_sharedMaps != null) {
        _sharedMaps.mergeMapSet(mapSet);
        PF_Bus.post(new SharedMapsChangedEvent());
      }
      if (_privateMaps != null) {
        _privateMaps.remove(mapSet.getMapID());
        PF_Bus.post(new PrivateMapsChangedEvent());
      }
    } else {
      if (_privateMaps != null) {
        _privateMaps.mergeMapSet(mapSet);
        PF_Bus.post(new PrivateMapsChangedEvent());
      }
    }
  }

  public void delete(final PF_MapID mapID) {
    // The flags record whether the map was actually in each loaded list, so events fire only for
    // lists that changed.
    boolean sharedChanged = false;
    boolean privateChanged = false;
    if (_privateMaps != null) {
      privateChanged = _privateMaps.remove(mapID);
    }
    if (_sharedMaps != null) {
      sharedChanged = _sharedMaps.remove(mapID);
    }

    // Delete map from all map add-ons
    for (PF_MapsAddon addon : PF_ComponentManager.getAddons(PF_MapsAddon.class)) {
      try {
        addon.onMapDelete(_appContext, mapID);
      } catch (Exception ex) {
        PF_Log.e(this, "Error while deleting map " + addon.getClass().getName(), ex);
      }
    }

    // Events are posted only after every add-on has handled onMapDelete. A shared-list change
    // triggers a full refresh instead of a bare event.
    if (privateChanged) {
      PF_Bus.post(new PrivateMapsChangedEvent());
    }
    if (sharedChanged) {
      refreshSharedMaps();
    }
  }

  public void loadSharedMaps() {
    // Empty map data structures
    _sharedMaps = new PF_MapInfos();
    // Load data for each addon in background
    for (final PF_MapsAddon addon : PF_ComponentManager.getAddons(PF_MapsAddon.class)) {
      Thread thread = new Thread(new Runnable() {
        @Override public void run() {
          try {
            addon.loadSharedMaps(_appContext, _sharedMaps);
            // One event per add-on, so listeners are notified several times as partial results
            // arrive.
            PF_Bus.post(new SharedMapsChangedEvent());
          } catch (Exception ex) {
            PF_Log.e(addon, ex);
          }
        }
      });
      thread.setName("loadSharedMaps");
      thread.start();
    }
  }

  public void refreshSharedMaps() {
    // Unlike loadSharedMaps, the existing list is kept, so the add-ons refresh it in place.
    if (_sharedMaps == null) {
      _sharedMaps = new PF_MapInfos();
    }
    // Refresh data for each addon in background
    for (final PF_MapsAddon addon : PF_ComponentManager.getAddons(PF_MapsAddon.class)) {
      Thread thread = new Thread(new Runnable() {
        @Override public void run() {
          try {
            addon.refreshSharedMaps(_appContext, _sharedMaps);
            PF_Bus.post(new SharedMapsChangedEvent());
          } catch (Exception ex) {
            PF_Log.e(addon, ex);
          }
        }
      });
      thread.setName("loadSharedMaps");
      thread.start();
    }
    // Fire data changed event immediately
    PF_Bus.post(new SharedMapsChangedEvent());
  }

  private void loadPrivateMaps() {
    // Loads at most once; the field stays non-null afterwards, and the add-ons run on the caller's
    // thread.
    if (_privateMaps == null) {
      _privateMaps = new PF_MapInfos();
      // Let each add-on add its maps
      for (PF_MapsAddon addon : PF_ComponentManager.getAddons(PF_MapsAddon.class)) {
        try {
          addon.loadPrivateMaps(_appContext, _privateMaps);
        } catch (Exception ex) {
          PF_Log.e(addon, ex);
        }
      }
      PF_Bus.post(new PrivateMapsChangedEvent());
    }
  }

  public PF_MapInfos getPrivateMaps() {
    if (_privateMaps == null) {
      loadPrivateMaps();
    }
    return _privateMaps;
  }

  public PF_MapInfos getSharedMaps() {
    // On the first call this starts the background load and returns the still-empty list at once.
    if (_sharedMaps == null) {
      loadSharedMaps();
    }
    return _sharedMaps;
  }
}
