/*
 * Keeps a per-session set of shared feature layers, loaded from every feature-layer addon, and
 * answers map, upload, search, popup and photo requests from their caches. A background thread
 * builds the layer lists, sorts them by minimum zoom and publishes them under the component's
 * monitor, then prefetches download-all layers around the device. Map movement, map-set changes
 * and layout unload keep the current extents and zoom in fields, and the interval callback polls
 * the layers against them. A reload asked for during a load is held in a flag and started when
 * that load finishes. Readers copy the list fields without the lock.
 */
package com.brivero.firemapper.component.feature_layer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_FeatureLayerAddon;
import com.brivero.firemapper.addons.PF_FeatureUpdateAddon;
import com.brivero.firemapper.addons.PF_FieldAddon;
import com.brivero.firemapper.addons.PF_IntervalAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapAreaAddon;
import com.brivero.firemapper.addons.PF_MapLineAddon;
import com.brivero.firemapper.addons.PF_MapPhotoAddon;
import com.brivero.firemapper.addons.PF_MapPointAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.addons.PF_OrganisationAddon;
import com.brivero.firemapper.addons.PF_PhotoAddon;
import com.brivero.firemapper.addons.PF_SearchAddon;
import com.brivero.firemapper.addons.PF_UploadAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.feature_layer.geolayer.PF_FeatureLayerAdd;
import com.brivero.firemapper.component.feature_layer.geolayer.PF_FeatureLayerPhoto;
import com.brivero.firemapper.component.map.array.PF_MapFeatures;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.firemapper.component.search.PF_Search;
import com.brivero.firemapper.component.search.PF_SearchResults;
import com.brivero.firemapper.component.search.PF_SearchSuggestion;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements many addon interfaces on one object, so every callback shares the same layer lists
 * and view fields; the synchronized methods and the loader's publish block all lock this instance.
 */
public class PF_FeatureLayerComponent extends PF_Component implements
    PF_MapPointAddon, PF_MapLineAddon, PF_MapPhotoAddon, PF_MapAreaAddon, PF_MapViewAddon, PF_MapSetAddon, PF_UploadAddon, PF_SearchAddon,
    PF_OrganisationAddon, PF_FeatureUpdateAddon, PF_LayoutAddon, PF_IntervalAddon, PF_PhotoAddon, PF_FieldAddon {
  
  /**
   * Holds every loaded layer cache, while the four typed lists below hold the point, line, photo
   * and area subsets. All five are null until the first load publishes and again after a forced
   * reload. They are replaced as a group, never edited in place.
   */
  private List<PF_FeatureLayerCache> _allLayers;
  private List<PF_FeatureLayerCache> _pointLayers;
  private List<PF_FeatureLayerCache> _lineLayers;
  private List<PF_FeatureLayerCache> _photoLayers;
  private List<PF_FeatureLayerCache> _areaLayers;
  
  /**
   * The last known view, set by map movement and map-set changes. onUnloadLayout sets it to null
   * and zoom to -1; null extents stop interval polling.
   */
  private PF_Extents _extents;
  private float _zoom;
  
  /**
   * isLoading is true while a loader thread runs, isLoaded after it has published, and
   * reloadPending records a reload asked for while isLoading was true.
   */
  private boolean isLoading;
  private boolean isLoaded;
  private boolean reloadPending;
  
  /**
   * Loads the list of PF_FeatureLayerCaches once per session in the background
   */
  private synchronized void loadLayersAsync(final Context context) {
    // These guards allow only one load per session. With no internet the method returns before
    // isLoading is set, so a later call can try again.
    if (isLoading) {
      return;
    }
    if (isLoaded) {
      return;
    }
    if (!PF_Device.hasInternet(context)) {
      return;
    }
    isLoading = true;
    // The thread fills local lists and only assigns the fields at the end, so a reader never sees
    // a half-filled list.
    Thread T = new Thread(new Runnable() {
      @Override
      public void run() {
        List<PF_FeatureLayerCache> layers = new ArrayList<>();
        List<PF_FeatureLayerCache> pointLayers = new ArrayList<>();
        List<PF_FeatureLayerCache> lineLayers = new ArrayList<>();
        List<PF_FeatureLayerCache> photoLayers = new ArrayList<>();
        List<PF_FeatureLayerCache> areaLayers = new ArrayList<>();
        // A failure in one addon is logged and the others still load. Layers that addon returned
        // before the failure stay in the lists.
        for (PF_FeatureLayerAddon addon : PF_ComponentManager.getAddons(PF_FeatureLayerAddon.class)) {
          try {
            for (PF_FeatureLayer layer : addon.getFeatureLayers(context)) {
              PF_FeatureLayerCache layerCache = new PF_FeatureLayerCache(layer);
              // The cache joins the full list before its type is checked. A layer with no type
              // flag stays in _allLayers, goes into no typed list and ends the loop for its addon.
              layers.add(layerCache); // Add all!
              // The first true flag decides: a layer marked as both point and line goes only into
              // the point list.
              if (layer.isPointLayer) {
                pointLayers.add(layerCache);
              } else if (layer.isLineLayer) {
                lineLayers.add(layerCache);
              } else if (layer.isPhotoLayer) {
                photoLayers.add(layerCache);
              } else if (layer.isAreaLayer) {
                areaLayers.add(layerCache);
              } else {
                throw new Exception("Invalid Layer Type!");
              }
            }
          } catch (Exception e) {
            PF_Log.e(this, "Unable to get Feature Layers for " + addon.getClass(), e);
          }
        }
        // Sort layers by min zoom
        Comparator<PF_FeatureLayerCache> orderByMinZoom = new Comparator<PF_FeatureLayerCache>() {
          @Override
          public int compare(PF_FeatureLayerCache o1, PF_FeatureLayerCache o2) {
            PF_FeatureLayer a = o1.getLayer();
            PF_FeatureLayer b = o2.getLayer();
            return a.minZoom - b.minZoom;
          }
        };
        // Order by min zoom
        Collections.sort(layers, orderByMinZoom);
        Collections.sort(pointLayers, orderByMinZoom);
        Collections.sort(lineLayers, orderByMinZoom);
        Collections.sort(photoLayers, orderByMinZoom);
        Collections.sort(areaLayers, orderByMinZoom);
        // Update variables
        synchronized (PF_FeatureLayerComponent.this) {
          isLoaded = true;
          isLoading = false;
          _allLayers = layers;
          _pointLayers = pointLayers;
          _lineLayers = lineLayers;
          _photoLayers = photoLayers;
          _areaLayers = areaLayers;
          if (reloadPending) {
            reloadPending = false;
            forceReloadLayersAsync(context);
            return;
          }
        }
        // Prefetch Layers
        prefetchLayers(context);
      }
    });
    T.setName("PF_FeatureLayerComponent");
    T.setPriority(Thread.MIN_PRIORITY);
    T.start();
  }
  
  /**
   * Reads _allLayers once into a local, so a concurrent reload cannot change the list during the
   * loop.
   */
  private void prefetchLayers(final Context context) {
    final List<PF_FeatureLayerCache> layers = _allLayers;
    if (!PF_Device.hasInternet(context)) {
      Log.i("PF_FeatureLayerComp", "No internet connection to prefetch layers");
      return;
    }
    // Get current location.
    LatLng latLng = PF_MyTrackService.getInstance(context).getTrack().getCoordinate();
    // A zero latitude or longitude is treated as no fix. A real position on the equator or prime
    // meridian is skipped too.
    if (latLng.latitude == 0. || latLng.longitude == 0.) {
      return;// Skip empty lat lng
    }
    // BG Prefetch!
    for (final PF_FeatureLayerCache layer : layers) {
      // A layer is fetched only if all three checks pass: it is marked downloadAll, its cache
      // needs an update, and its own extents contain the device position.
      if (!layer.getLayer().downloadAll) {
        continue; // Prefetch only layers that request downloadAll
      }
      if (!layer.isUpdateRequired()) {
        continue; // Prefetch only layers that need updating
      }
      if (!layer.getLayer().extents.contains(latLng)) {
        continue; // Prefetch only layers that contain lat lng
      }
      // One low-priority thread per qualifying layer. The whole-map extents at zoom 20 ask for the
      // full layer, not only the visible part.
      Thread T = new Thread(() -> {
        try {
          layer.downloadFeaturesByExtents(context, PF_Extents.epsg3857(), 20.f);
        } catch (Exception e) {
          PF_Log.e(layer, e);
        }
      });
      T.setName("prefetchLayer");
      T.setPriority(Thread.MIN_PRIORITY);
      T.start();
    }
  }
  
  /**
   * Clears the loaded layers and loads them again
   */
  private synchronized void forceReloadLayersAsync(final Context context) {
    // While a load is in flight the reload is remembered and started once that load finishes.
    if (isLoading) {
      reloadPending = true;
      return;
    }
    // Perform a force reload of layers
    isLoaded = false;
    // Clear lists
    _allLayers = null;
    // Clearing isLoaded above lets loadLayersAsync pass its guard. While the lists are null, the
    // feature getters return null and canUploadFeatures returns false until the new load
    // publishes.
    _pointLayers = null;
    _lineLayers = null;
    _photoLayers = null;
    _areaLayers = null;
    // Start loading
    loadLayersAsync(context);
  }
  
  /**
   * Polls all PF_FeatureLayerCaches that we might need to download
   */
  public synchronized void updateLayersAsync(final Context context) {
    // Before the first load finishes, a call only starts the load and returns. Polling begins on a
    // later call once isLoaded is true.
    if (!isLoaded) {// Make sure to load all layers first
      if (!isLoading) {
        loadLayersAsync(context);
      }
      return;
    }
    final List<PF_FeatureLayerCache> layers = _allLayers;
    if (layers == null || layers.size() == 0) { // Do nothing if no layers to check
      return;
    }
    if (!PF_Device.hasInternet(context)) {
      Log.i("PF_FeatureLayerComp", "No internet connection to prefetch layers");
      return;
    }
    // BG Prefetch!
    Log.i("PF_FeatureLayerComp", "updateLayersAsync started");
    // Starts one thread per layer that is not already updating. The thread checks isUpdating again
    // because another update may start between this check and the thread running.
    for (final PF_FeatureLayerCache layer : _allLayers) {
      if (layer.isUpdating()) {
        continue;
      }
      Thread T = new Thread(() -> {
        try {
          // An expired cache is emptied before the update checks below run.
          if (layer.isExpired()) {
            layer.clearCache();
          }
          // Update Logic: No Extents = never update.
          if (!layer.getLayer().downloadAll) {// Layers that don't download all need extents
            // downloadAll layers pass this guard even with null extents; every other layer waits
            // until a view is known.
            if (_extents == null) {// Never prefetch layers until map loaded
              return;
            }
          }
          // Check cache / extents
          if (!layer.isUpdateRequired(_extents, _zoom)) {
            return;
          }
          // Check that an update isn't already in progress
          if (layer.isUpdating()) {
            Log.i("PF_FeatureLayerComp", "Another update in progress");
            return;
          }
          // Update layer
          Log.i("PF_FeatureLayerComp", "Updating " + layer.getLayer().layerName);
          // The worker reads _extents and _zoom from the fields when it runs, so it can use a view
          // newer than the one current when the thread was started.
          layer.downloadFeaturesByExtents(context, _extents, _zoom);
        } catch (Exception e) {
          PF_Log.e(layer, e);
        }
      });
      T.setName(layer.getLayer().getLayerName());
      T.setPriority(Thread.MIN_PRIORITY);
      T.start();
    }
    Log.i("PF_FeatureLayerComp", "updateLayersAsync finished");
  }
  
  // PF_MapPointAddon
  
  @Override
  public PF_MapPoint getPointByID(Context context, final long id) {
    // Returns the first layer's match in ascending minZoom order. Null is returned both when no
    // point layers are loaded and when no layer holds the id.
    List<PF_FeatureLayerCache> layers = _pointLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached point with id
    for (PF_FeatureLayerCache layer : _pointLayers) {
      PF_MapPoint point = layer.getPointByID(id);
      if (point != null) {
        return point;
      }
    }
    return null;
  }
  
  @Override
  public PF_MapPoint getPoint(Context context, final PF_Extents extents, final float zoom) {
    List<PF_FeatureLayerCache> layers = _pointLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached point
    for (PF_FeatureLayerCache layer : _pointLayers) {
      // The first layer returning a point wins, so a point in a lower-minZoom layer hides one at
      // the same place in a later layer.
      PF_MapPoint point = layer.getPoint(extents, zoom);
      if (point != null) {
        return point;
      }
    }
    return null;
  }
  
  @Override
  public List<PF_MapPoint> getPoints(Context context, final PF_Extents extents, final float zoom, int limit) {
    // Returns null when no point layers are loaded but an empty list when none match. The limit
    // applies per layer, so three layers with limit 100 can return up to 300 points.
    List<PF_FeatureLayerCache> layers = _pointLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached points
    List<PF_MapPoint> all_points = new ArrayList<>();
    for (PF_FeatureLayerCache layer : _pointLayers) {
      List<PF_MapPoint> layer_points = layer.getPoints(extents, zoom, limit);
      if (layer_points.size() > 0) {
        all_points.addAll(layer_points);
      }
    }
    return all_points;
  }
  
  // PF_MapLineAddon
  
  @Override
  public PF_MapLine getLineByID(Context context, long id) {
    // Same lookup as getPointByID, over the line layers in minZoom order.
    List<PF_FeatureLayerCache> layers = _lineLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached line with id
    for (PF_FeatureLayerCache layer : _lineLayers) {
      PF_MapLine line = layer.getLineByID(id);
      if (line != null) {
        return line;
      }
    }
    return null;
  }
  
  @Override
  public PF_MapLine getLine(Context context, PF_Extents extents, float zoom) {
    // The first line layer in minZoom order that returns a line decides the result.
    List<PF_FeatureLayerCache> layers = _lineLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached line
    for (PF_FeatureLayerCache layer : _lineLayers) {
      PF_MapLine line = layer.getLine(extents, zoom);
      if (line != null) {
        return line;
      }
    }
    return null;
  }
  
  @Override
  public List<PF_MapLine> getLines(Context context, PF_Extents extents, final float zoom, int limit) {
    // Same per-layer limit as getPoints: the total can reach limit times the number of line
    // layers.
    List<PF_FeatureLayerCache> layers = _lineLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached lines
    List<PF_MapLine> all_lines = new ArrayList<>();
    for (PF_FeatureLayerCache layer : _lineLayers) {
      List<PF_MapLine> layer_lines = layer.getLines(extents, zoom, limit);
      if (layer_lines.size() > 0) {
        all_lines.addAll(layer_lines);
      }
    }
    return all_lines;
  }
  
  // PF_MapPhotoAddon
  
  @Override
  public PF_MapPhoto getPhotoByID(Context context, long id) {
    // Same lookup as getPointByID, over the photo layers.
    List<PF_FeatureLayerCache> layers = _photoLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached photo with id
    for (PF_FeatureLayerCache layer : _photoLayers) {
      PF_MapPhoto photo = layer.getPhotoByID(id);
      if (photo != null) {
        return photo;
      }
    }
    return null;
  }
  
  @Override
  public PF_MapPhoto getPhoto(Context context, PF_Extents extents, float zoom) {
    // The first photo layer in minZoom order that returns a photo decides the result.
    List<PF_FeatureLayerCache> layers = _photoLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached photo
    for (PF_FeatureLayerCache layer : _photoLayers) {
      PF_MapPhoto photo = layer.getPhoto(extents, zoom);
      if (photo != null) {
        return photo;
      }
    }
    return null;
  }
  
  @Override
  public List<PF_MapPhoto> getPhotos(Context context, PF_Extents extents, final float zoom, int limit) {
    // The limit applies per photo layer, not to the merged list.
    List<PF_FeatureLayerCache> layers = _photoLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached photos
    List<PF_MapPhoto> all_photos = new ArrayList<>();
    for (PF_FeatureLayerCache layer : _photoLayers) {
      List<PF_MapPhoto> layer_photos = layer.getPhotos(extents, zoom, limit);
      if (layer_photos.size() > 0) {
        all_photos.addAll(layer_photos);
      }
    }
    return all_photos;
  }
  
  // PF_MapAreaAddon
  
  @Override
  public PF_MapArea getAreaByID(Context context, long id) {
    // This loop runs over the local copy, unlike its sibling getters, which iterate the field
    // again.
    List<PF_FeatureLayerCache> layers = _areaLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached area with id
    for (PF_FeatureLayerCache layer : layers) {
      PF_MapArea area = layer.getAreaByID(id);
      if (area != null) {
        return area;
      }
    }
    return null;
  }
  
  @Override
  public PF_MapArea getArea(Context context, PF_Extents extents, float zoom) {
    // The first area layer in minZoom order that returns an area decides the result.
    List<PF_FeatureLayerCache> layers = _areaLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached area
    for (PF_FeatureLayerCache layer : _areaLayers) {
      PF_MapArea area = layer.getArea(extents, zoom);
      if (area != null) {
        return area;
      }
    }
    return null;
  }
  
  @Override
  public List<PF_MapArea> getAreas(Context context, PF_Extents extents, final float zoom, int limit) {
    // The limit applies per area layer, not to the merged list.
    List<PF_FeatureLayerCache> layers = _areaLayers;
    if (layers == null || layers.size() == 0) {
      return null;
    }
    // Check for cached areas
    List<PF_MapArea> all_areas = new ArrayList<>();
    for (PF_FeatureLayerCache layer : _areaLayers) {
      List<PF_MapArea> layer_areas = layer.getAreas(extents, zoom, limit);
      if (layer_areas.size() > 0) {
        all_areas.addAll(layer_areas);
      }
    }
    return all_areas;
  }

  // PF_MapViewAddon

  @Override
  public void onMapViewDidMove(Activity activity, GoogleMap map, Projection projection, CameraPosition pos) {
    // Only records the view; downloads happen when onInterval or onMapSetChange calls
    // updateLayersAsync.
    _extents = PF_Extents.fromGoogleMap(map);
    _zoom = map.getCameraPosition().zoom;
  }

  @Override
  public void onMapViewWillMove(Activity activity, GoogleMap map) {
    // Stub
  }

  /**
   * Tap, marker and long-press events need no work from this component.
   */
  @Override
  public void onMapViewTap(Activity activity, GoogleMap map, LatLng latLng) {

  }

  @Override
  public void onMapViewTapMarker(Activity activity, GoogleMap map, Object mapMarker) {

  }

  @Override
  public void onMapViewLongPress(Activity activity, GoogleMap map, LatLng latLng) {

  }

  // PF_UploadAddon

  @Override
  public boolean canUploadFeatures(Context context, Iterable<PF_MapFeature> features) {
    // A null list means the layers are not loaded, so every upload is refused until they are.
    if (_allLayers == null) {
      // Don't allow saves until all loaded
      return false;
    }
    boolean pointRequired = false;
    boolean lineRequired = false;
    boolean photoRequired = false;
    boolean areaRequired = false;
    // Deleted features and those whose canUpload is false are ignored. Any other feature type
    // throws instead of returning false.
    for (PF_MapFeature feature : features) {
      if (feature.deleted) {
        continue;
      }
      if (!feature.canUpload()) {
        continue;
      }
      if (feature instanceof PF_MapPoint) {
        pointRequired = true;
      } else if (feature instanceof PF_MapLine) {
        lineRequired = true;
      } else if (feature instanceof PF_MapPhoto) {
        photoRequired = true;
      } else if (feature instanceof PF_MapArea) {
        areaRequired = true;
      } else {
        throw new IllegalArgumentException("Invalid Feature type for upload");
      }
    }
    // Check Layers
    boolean pointAllowed = false;
    boolean lineAllowed = false;
    boolean photoAllowed = false;
    boolean areaAllowed = false;
    for (PF_FeatureLayerCache layer : _allLayers) {
      // Skip Layers that don't allow upload
      if (!layer.getLayer().allowUpload) {
        continue;
      }
      // Point Layers
      if (pointAllowed || layer.getLayer().isPointLayer) {
        pointAllowed = true;
      }
      // Line Layers
      if (lineAllowed || layer.getLayer().isLineLayer) {
        lineAllowed = true;
      }
      // Photo Layers
      if (photoAllowed || layer.getLayer().isPhotoLayer) {
        photoAllowed = true;
      }
      // Area Layers
      if (areaAllowed || layer.getLayer().isAreaLayer) {
        areaAllowed = true;
      }
    }
    // True when at least one needed type has a writable layer. With points and lines to upload and
    // only a writable point layer, this returns true even though no line layer can take the lines.
    return (pointAllowed && pointRequired) || (lineAllowed && lineRequired)
        || (photoAllowed && photoRequired) || (areaAllowed && areaRequired);
  }
  
  @Override
  public PF_MapFeatures uploadPoints(Context context, PF_MapFeatures features, final PF_Listener listener)
      throws Exception {
    // Each writable point layer receives the full feature set. With two such layers the features
    // are added twice and both downloads go into the result.
    PF_MapFeatures uploaded = new PF_MapFeatures();
    // Upload (if possible) to all writable point layers
    for (PF_FeatureLayerCache cache : _pointLayers) {
      PF_FeatureLayer layer = cache.getLayer();
      if (!layer.isPointLayer) {
        continue;
      }
      if (!layer.allowUpload) {
        continue;
      }
      // Upload
      listener.onStatus(PF_Status.info("Uploading " + features.size() + " point(s) ..."));
      // The ids the server returns for the new features are downloaded back, so the result holds
      // the stored copies, not the ones passed in.
      List<Long> ids = PF_FeatureLayerAdd.add(layer, context, features);
      // Verify upload
      listener.onStatus(PF_Status.info("Checking upload for " + features.size() + " point(s) ..."));
      uploaded.addAll(cache.downloadFeaturesByIds(context, ids));
    }
    return uploaded;
  }
  
  @Override
  public PF_MapFeatures uploadLines(Context context, PF_MapFeatures features, PF_Listener listener) throws Exception {
    PF_MapFeatures uploaded = new PF_MapFeatures();
    // Upload (if possible) to all writable line layers
    for (PF_FeatureLayerCache cache : _lineLayers) {
      PF_FeatureLayer layer = cache.getLayer();
      // Same flow as uploadPoints: add to each writable line layer, then download the new ids
      // back.
      if (!layer.allowUpload) {
        continue;
      }
      if (!layer.isLineLayer) {
        continue;
      }
      // Upload
      List<Long> ids = PF_FeatureLayerAdd.add(layer, context, features);
      listener.onStatus(PF_Status.info("Uploading " + features.size() + " lines(s)..."));
      // Verify upload
      listener.onStatus(PF_Status.info("Checking upload for " + features.size() + " line(s) ..."));
      uploaded.addAll(cache.downloadFeaturesByIds(context, ids));
    }
    return uploaded;
  }
  
  /**
   * Synchronized, so it holds the component's monitor for the whole upload, retry sleeps included.
   * Loads, reloads and polling wait until it ends.
   */
  @Override
  public synchronized PF_MapFeature uploadPhoto(Context context, final PF_MapPhoto photo, final Bitmap bmp,
                                                final PF_Listener listener) throws Exception {
    PF_MapFeatures uploaded = new PF_MapFeatures();
    // Upload (if possible) to all writable photo layers
    for (PF_FeatureLayerCache cache : _photoLayers) {
      PF_FeatureLayer layer = cache.getLayer();
      if (!layer.allowUpload) {
        continue;
      }
      if (!layer.isPhotoLayer) {
        continue;
      }
      listener.onStatus(PF_Status.info("Uploading Photo metadata..."));
      // Upload Photo Metadata (return ID)
      List<Long> ids = PF_FeatureLayerAdd.add(layer, context, Collections.singleton(photo));
      // Upload Photo Image
      listener.onStatus(PF_Status.info("Uploading Photo image..."));
      // Up to 5 attempts, waiting attempt × 2000 ms after each failure: 2 s, 4 s, 6 s, 8 s, 10 s,
      // which is 30 s at most. If every attempt fails, the upload ends with an exception.
      boolean imageUploaded = false;
      for(int attempt = 1; attempt <= 5; attempt++) {
        try {
          // The image is attached to the first id returned by the metadata upload.
          PF_FeatureLayerPhoto.addPhoto(layer, context, ids.get(0), photo, bmp, listener);
          imageUploaded = true;
          break;
        } catch (Exception e) {
          PF_Log.e(this, e);
          // The wait grows with each attempt: 2000 ms after the first failure, 10000 ms after the
          // fifth.
          Thread.sleep(attempt * 2000);
          listener.onStatus(PF_Status.info("Uploading Photo image (Attempt " + attempt + ")..."));
        }
      }
      if (!imageUploaded) {
        throw new Exception("Photo image upload failed.");
      }
      // Verify upload
      listener.onStatus(PF_Status.info("Verifying Photo upload..."));
      // Verification uses the same waits. Failures are not logged, and if all five fail this layer
      // adds nothing to uploaded, so the size check below throws.
      for(int attempt = 1; attempt <= 5; attempt++){
        try{
          // Check that ids is downloadable to confirm upload
          uploaded.addAll(cache.downloadFeaturesByIds(context, ids));
          break;
        }catch(Exception e){
          Thread.sleep(attempt * 2000);
          listener.onStatus(PF_Status.info("Verifying Photo upload (Attempt " + attempt + ")..."));
        }
      }
    }
    // Exactly one feature is required. With no writable photo layer the size is 0, and with two
    // writable layers it is 2; both cases throw.
    if (uploaded.size() != 1) {
      throw new Exception("Photo upload is not supported. Server returned " + uploaded.size() + " features.");
    }
    return uploaded.get(0);
  }
  
  // PF_SearchAddon

  @Override
  public boolean isSearchAuto(Context context) {
    // Always true, so searches reach this addon automatically.
    return true;
  }

  @Override
  public void onSearch(final Context context, final PF_Search search) {
    // Search all layers for the search term, starting with title text
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // The term is lowercased once; search() and the field loops lowercase each value before
          // the contains check.
          String term = search.text().toLowerCase();
          // The whole-map extents at zoom 20 cover every cached feature, capped per layer at 1000
          // points and 200 lines, photos and areas.
          PF_Extents extents = PF_Extents.epsg3857(); // All Extents for search results
          for (PF_FeatureLayerCache cache : _allLayers) {
            PF_FeatureLayer layer = cache.getLayer();
            // Add all features if search query matches layer name or description
            boolean allowAll = PF_FeatureLayerComponent.this.search(term, layer.layerName, layer.layerDescription);
            // Create a result group for the layer
            PF_SearchResults results = new PF_SearchResults(search);
            // One result group is built per layer and submitted even when it holds no items, so
            // offline layers still show their error and last-update warning.
            results.title = layer.layerName;
            results.description = layer.layerDescription;
            // Add error if layer is offline
            String lastError = cache.getLastError();
            if (lastError != null) {
              results.error(lastError);
              results.warning("This layer was last updated " + PF_IntervalFormat.format(cache.getLastUpdate()));
            }
            // Check Points
            List<PF_MapPoint> points = cache.getPoints(extents, 20.f, 1000);
            if (allowAll) {
              results.addAll(points);
            } else {
              for (PF_MapPoint item : points) {
                // A feature matches on name, address, notes or type name first. Otherwise any
                // field value containing the term adds it.
                if (PF_FeatureLayerComponent.this.search(term, item.name, item.address, item.notes, item.type.name)) {
                  results.add(item);
                } else if (item.fields != null) {
                  for (String fieldValue : item.fields.values()) {
                    if (fieldValue.toLowerCase().contains(term)) {
                      results.add(item);
                    }
                  }
                }
              }
            }
            // Check Lines
            List<PF_MapLine> lines = cache.getLines(extents, 20.f, 200);
            if (allowAll) {
              results.addAll(lines);
            } else {
              for (PF_MapLine item : lines) {
                if (PF_FeatureLayerComponent.this.search(term, item.name, item.address, item.notes, item.type.name)) {
                  results.add(item);
                } else if (item.fields != null) {
                  for (String fieldValue : item.fields.values()) {
                    if (fieldValue.toLowerCase().contains(term)) {
                      results.add(item);
                    }
                  }
                }
              }
            }
            // Check Photos
            List<PF_MapPhoto> photos = cache.getPhotos(extents, 20.f, 200);
            if (allowAll) {
              results.addAll(photos);
            } else {
              for (PF_MapPhoto item : photos) {
                if (PF_FeatureLayerComponent.this.search(term, item.name, item.address, item.notes, item.type.name)) {
                  results.add(item);
                } else if (item.fields != null) {
                  for (String fieldValue : item.fields.values()) {
                    if (fieldValue.toLowerCase().contains(term)) {
                      results.add(item);
                    }
                  }
                }
              }
            }
            // Check Areas
            List<PF_MapArea> areas = cache.getAreas(extents, 20.f, 200);
            if (allowAll) {
              results.addAll(areas);
            } else {
              for (PF_MapArea item : areas) {
                if (PF_FeatureLayerComponent.this.search(term, item.name, item.address, item.notes, item.type.name)) {
                  results.add(item);
                } else if (item.fields != null) {
                  for (String fieldValue : item.fields.values()) {
                    if (fieldValue.toLowerCase().contains(term)) {
                      results.add(item);
                    }
                  }
                }
              }
            }
            // Submit Results
            results.submit();
          }
        } catch (Exception e) {
          PF_Log.e(this, e);
        }
      }
    }).start();
  }

  /**
   * Returns true at the first value whose lowercase form contains the term. The term must already
   * be lowercase: "hyd" matches "Hydrant", but "Hyd" would not.
   */
  private boolean search(String term, String... values){
    for(String v : values){
      if(v.toLowerCase().contains(term)){
        return true;
      }
    }
    return false;
  }

  @Override
  public List<PF_SearchSuggestion> searchSuggestions(Context context, LatLng center) {
    // The center argument is not used. Suggestions follow the layer order, one per distinct name.
    List<PF_SearchSuggestion> results = new ArrayList<>();
    Set<String> match = new HashSet<>();
    final List<PF_FeatureLayerCache> layers = _allLayers;
    if (layers == null) {
      return results;
    }
    for (PF_FeatureLayerCache cache : layers) {
      if (cache.isEmpty()) {
        // Layer empty > do not list
        continue;
      }
      String layerName = cache.getLayer().getLayerName();
      // For example, "Roads" (5 characters) is listed and "Huts" (4) is skipped.
      if (layerName.length() < 5) {
        // Layer name < 5 chars > Do not list
        continue;
      }
      // The set keeps the first layer with a given name; later layers sharing it add nothing.
      if (match.contains(layerName)) {
        // Do not allow duplicate names in layer names
        continue;
      }
      match.add(layerName);
      results.add(new PF_SearchSuggestion("Shared Feature Layer", layerName));
    }
    return results;
  }

  // PF_OrganisationAddon
  
  @Override
  public void onOrganisationChanged(Context context, PF_ConfigFile config) {
    // A new organisation can mean different layers, so the lists are dropped and loaded again, or
    // reloaded after an in-flight load.
    forceReloadLayersAsync(context);
  }

  // PF_LayoutAddon

  @Override
  public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout baseLayout){
    // NOP
  }

  @Override
  public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout baseLayout, GoogleMap map) {
    // NOP
  }

  @Override
  public void onUnloadLayout(Activity activity) {
    // Null extents stop onInterval from polling, and -1 marks that no zoom is known.
    _extents = null;
    _zoom = -1.f;
  }

  // PF_IntervalAddon

  @Override
  public void onInterval(Activity activity, long count) {
    // Polls all cached / uncached layers
    if (_extents != null) {
      // The count is ignored; polling happens on every tick once a view has been recorded.
      updateLayersAsync(activity);
    }
  }
  
  // PF_MapSetAddon

  @Override
  public void onMapSetChange(Context context, PF_MapSet set) {
    // With a null set, caches of layers not marked downloadAll are emptied. If the layers are not
    // loaded yet, nothing happens, since the second branch needs a non-null set.
    if (set == null) {
      // Clear layers no longer in view
      final List<PF_FeatureLayerCache> layers = _allLayers;
      if (layers != null) {
        for (final PF_FeatureLayerCache layer : layers) {
          if (layer.getLayer().downloadAll) {
            continue;// Never clear downloadAll layers
          }
          layer.clearCache();
        }
        return; // Exit when map set cleared
      }
    }
    if (set != null) {
      // Fetch the layers near the active map set
      PF_ViewSettings viewSettings = set.getViewSettings();
      // The active set's saved view replaces the current extents and zoom before polling, so its
      // area is fetched without waiting for a camera move.
      _extents = viewSettings.getExtents();
      _zoom = viewSettings.getViewZoom();
      updateLayersAsync(context);
    }
  }

  // PF_FieldAddon

  @Override
  public List<PF_Field> getSummaryFields(Context context, PF_Feature feature) {
    if (!(feature instanceof PF_MapFeature)) {// Only return page details for PF_MapFeature
      return null;
    }
    PF_MapFeature mapFeature = (PF_MapFeature) feature;
    PF_LayerInfo layerInfo = mapFeature.getLayerInfo();
    if (layerInfo == null) {// Only Features with layer_info
      return null;
    }
    final List<PF_FeatureLayerCache> layers = _allLayers;
    if (layers == null) {// Only getSummaryFields when layers are found (feature exists)
      return null;
    }
    List<PF_Field> results = new ArrayList<>();
    for (PF_FeatureLayerCache cache : layers) {
      // Compares by reference, so only the exact layer object the feature came from counts as a
      // match.
      if (cache.getLayer() != layerInfo) {// Only get cache with the matching FeatureInfo
        continue;
      }
      // Show error info:
      String error = cache.getLastError();
      // An error adds a warning showing how long ago the layer last updated.
      if (error != null && error.length() > 0) {
        results.add(new PF_Field("Layer Offline",
            PF_IntervalFormat.format(cache.getLastUpdate()),
            PF_StatusLevel.Warning, 400, 10));
      }
      // Show expired message:
      if (cache.isExpired()) {// Show the user if this layer has expired
        results.add(new PF_Field("Layer", "(Layer Expired)", PF_StatusLevel.Warning, 400, 10));
      }
      // Only the first matching cache is used, so the list is empty when no cache matches or the
      // layer has no problem.
      break;// Cache resolved, do nothing to the rest
    }
    return results;
  }

  @Override
  public List<PF_Section> getDetailSections(Context context, PF_Feature feature) {
    if (!(feature instanceof PF_MapFeature)) {// Only return page details for PF_MapFeature
      return null;
    }
    PF_MapFeature mapFeature = (PF_MapFeature) feature;
    PF_LayerInfo layerInfo = mapFeature.getLayerInfo();
    if (layerInfo == null) {// Only Features with layer_info
      return null;
    }
    final List<PF_FeatureLayerCache> layers = _allLayers;
    // As in getSummaryFields, nothing is returned while the layers are not loaded.
    if (layers == null) {
      return null;
    }
    List<PF_Section> results = new ArrayList<>();
    for (PF_FeatureLayerCache cache : layers) {
      if (cache.getLayer() != layerInfo) {// Only get cache with the matching FeatureInfo
        continue;
      }
      // The section is returned only when an error or expiry added a field to it, so a healthy
      // layer gives an empty list.
      PF_Section section = new PF_Section("Layer Error", 10);
      // Show error info:
      String error = cache.getLastError();
      if (error != null && error.length() > 0) {
        section.error("Error", error);
        section.warning("Layer Offline",
            PF_IntervalFormat.format(cache.getLastUpdate()));
      }
      if (cache.isExpired()) {// Show the user if this layer has expired
        section.error("Layer Updated", "(Layer Expired)");
      }
      if (section.hasFields()) {
        results.add(section);
      }
      break;// Cache resolved, do nothing to the rest
    }
    return results;
  }

  @Override
  public boolean hasPhoto(Context context, PF_MapPhoto photo) {
    try{
      PF_LayerInfo layerInfo = photo.getLayerInfo();
      // Only photos whose layer info is a feature layer are checked. Any exception is logged and
      // reported as no photo.
      if(!(layerInfo instanceof PF_FeatureLayer)){
        return false;
      }
      return PF_FeatureLayerPhoto.hasPhoto((PF_FeatureLayer) layerInfo, photo);
    }catch (Exception e){
      PF_Log.e(this, e);
      return false;
    }
  }

  @Override
  public Bitmap getPhoto(Context context, PF_MapPhoto photo, PF_Listener listener) throws Exception {
    PF_LayerInfo layerInfo = photo.getLayerInfo();
    // Other layer kinds give null. Unlike hasPhoto, exceptions from the download reach the caller.
    if(!(layerInfo instanceof PF_FeatureLayer)){
      return null;
    }
    return PF_FeatureLayerPhoto.getPhoto((PF_FeatureLayer) layerInfo, context, photo, listener);
  }

  /**
   * Photos are not stored locally by this component, so addPhoto does nothing and getPhotos
   * returns an empty array.
   */
  @Override
  public void addPhoto(Context context, PF_MapPhoto photo, Bitmap bmp) {
    // NOP
  }

  @Override
  public PF_File[] getPhotos(Context context) {
    return new PF_File[0];
  }

  @Override
  public void onFeatureUpdate(Context activity, PF_MapFeatures features) {
    // Iterate deleted features
    final List<PF_FeatureLayerCache> layers = _allLayers;
    if (layers == null) {
      return;
    }
    for (PF_MapFeature feature : features) {
      // Only deleted features are handled. Each one is removed from the cache whose layer object
      // is the feature's own, found by reference comparison.
      if (!feature.deleted) {
        continue;
      }
      PF_LayerInfo layerInfo = feature.getLayerInfo();
      if (!(layerInfo instanceof PF_FeatureLayer)) {
        continue;
      }
      // Find Cache for DeletedFeatures
      for (PF_FeatureLayerCache cache : layers) {
        if (layerInfo != cache.getLayer()) {
          continue;
        }
        cache.deleteFeature(feature);
      }
    }
  }
  
}
