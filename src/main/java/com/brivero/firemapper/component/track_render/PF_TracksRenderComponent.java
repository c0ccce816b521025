/*
 * Shows other devices' tracks as markers on a Google map and keeps one marker per track in a table
 * keyed by track. Map moves, layout loads and organisation changes start a full refresh. A
 * background thread fetches the track set and the main thread works out which markers to add and
 * which to remove. Single-track updates are batched and applied at most about once a second.
 * Selection swaps a marker between a flat normal icon and an upright, larger, top-layered icon,
 * and scaled icons are cached by drawable and scale.
 */
package com.brivero.firemapper.component.track_render;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.addons.PF_OrganisationAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.addons.PF_TracksAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.object.PF_TrackFilter;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.tracks.PF_TracksService;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class PF_TracksRenderComponent extends PF_Component implements PF_MapViewAddon, PF_SelectFeatureAddon, PF_LayoutAddon, PF_OrganisationAddon, PF_TracksAddon {
   private static final String TAG = "PF_TracksRender";
   /**
    * Cache of scaled marker icons, keyed by the value getBitmap derives from drawable id and
    * scale.
    */
   private final WeakHashMap<Integer, BitmapDescriptor> _bitmaps = new WeakHashMap<>();
   /**
    * Live markers per track; read and changed on the main thread by updateMarker, removeMarker and
    * the refresh diff.
    */
   private final HashMap<PF_Track, Marker> _trackIds = new HashMap<>();
   private float _normalScale;
   private float _selectedScale;
   /**
    * Set while a background fetch runs so a second updateMap call is dropped rather than starting
    * another thread.
    */
   private boolean _updating = false;
   private GoogleMap _googleMap;
   private Context _context;
   private Marker _selectedMarker = null;
   private PF_Track _selectedTrack;
   /**
    * Tracks waiting for the next batched update; guarded by its own monitor together with
    * _updateScheduled.
    */
   private final Set<PF_Track> _updateTracks = new HashSet<>();
   /**
    * Uptime in milliseconds of the last batch run; zero until the first batch, so the first batch
    * is posted for a time already past.
    */
   private long lastUpdate;
   private boolean _updateScheduled = false;
   private static final int MAX_TRACKS = 50;
   private PF_TrackFilter _trackFilter = null;

   private void updateMarker(final Context ctx, final PF_Track track) {
      if (_googleMap == null) {
         return;
      }
      // Don't display this device's own track
      if (track.deviceID == PF_Device.getDeviceID(ctx)) {
         return;
      }
      // A track with no entry here has not been drawn yet, so one of the branches below creates a
      // new marker.
      final Marker marker = _trackIds.get(track);

      // An expired track keeps its marker while that marker is selected, so the selected icon does
      // not vanish under the user.
      if (track.isExpired&&(marker==null||marker!=_selectedMarker)) {
         // Track has expired, remove it
         _trackIds.remove(track);
         if (marker != null) {
            marker.remove();
         }
      } else {
         Marker markerNew;
         // The selected track gets the larger scale, stays upright (not flat) and sits at z-index
         // 100 above the flat normal markers.
         if (track == _selectedTrack) {
            final BitmapDescriptor bitmap = getBitmap(ctx, track, _selectedScale);
            if (marker == null) {
               final MarkerOptions options = new MarkerOptions().position(track.coordinate).icon(bitmap).anchor(0.5f, 0.5f).rotation(track.getRotation()).zIndex(100).flat(false);
               markerNew = _googleMap.addMarker(options);
               markerNew.setTag(track);
            } else {
               markerNew = marker;
               markerNew.setPosition(track.coordinate);
               markerNew.setIcon(bitmap);
               markerNew.setRotation(track.getRotation());
            }
            _selectedMarker = markerNew;
         } else {
            final BitmapDescriptor bitmap = getBitmap(ctx, track, _normalScale);

            if (marker == null) {
               // New non-selected markers stop being added once the table holds more than 50
               // entries; existing markers still update and the selected track is not limited.
               if (_trackIds.size()>MAX_TRACKS) {
                  return;
               }
               final MarkerOptions options = new MarkerOptions().position(track.coordinate).rotation(track.getRotation()).icon(bitmap).anchor(0.5f, 0.5f).flat(true);
               markerNew = _googleMap.addMarker(options);
               markerNew.setTag(track);
            } else {
               markerNew = marker;
               markerNew.setPosition(track.coordinate);
               markerNew.setIcon(bitmap);
               markerNew.setRotation(track.getRotation());
            }
         }
         // Put runs for new and updated markers alike, so the table always points at the marker
         // now on the map.
         _trackIds.put(track, markerNew);
      }
   }

   private void removeMarker(final PF_Track track) {
      final Marker marker = _trackIds.get(track);
      // The selected marker is never removed here; selectTrack demotes it first when the selection
      // changes.
      if (marker == _selectedMarker) {
         return;
      }
      _trackIds.remove(track);
      if (marker != null) {
         marker.remove();
      }
   }

   private synchronized BitmapDescriptor getBitmap(final Context ctx, final PF_Track track, final float scale) {
      if (track == null) {
         return null;
      }
      final int drawableId = track.getDrawableId();
      // Combines drawable and scale into one integer key; for example scale 0.5 adds (int)515.5 =
      // 515 to drawableId * 91, so each size of an icon is cached separately.
      final int id = drawableId * 91 + (int) (scale * 1031);
      BitmapDescriptor bitmap = _bitmaps.get(id);
      if (bitmap != null) {
         return bitmap;
      }
      final Bitmap original_bitmap = BitmapFactory.decodeResource(ctx.getResources(), drawableId);
      if (original_bitmap == null) {
         return null;
      }
      // The icon is square with the scaled source width as its side; a 64 px wide source at scale
      // 0.4375 gives a 28 px bitmap.
      final int newSize = (int) (original_bitmap.getWidth() * scale);

      final Bitmap bitmapImage = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888);
      final Canvas newCanvas = new Canvas(bitmapImage);
      final Matrix m = new Matrix();
      m.postScale(scale, scale);
      newCanvas.drawBitmap(original_bitmap, m, null);
      bitmap = BitmapDescriptorFactory.fromBitmap(bitmapImage);
      _bitmaps.put(id, bitmap);
      // The unscaled source is recycled after drawing, since only the scaled copy is kept.
      original_bitmap.recycle();
      return bitmap;
   }

   @Override
   public void onTrackUpdate(final Context ctx, final PF_Track track) {
      if (track.deviceID == PF_Device.getDeviceID(ctx)) {
         return;
      }
      synchronized (_updateTracks) {
         _updateTracks.add(track);// Only allow updates every seconds for any one
         // A batch is already posted and will pick up this track from the set, so no second
         // runnable is needed.
         if (_updateScheduled) {
            return;
         }
         _updateScheduled = true;
      }
      // Runs one second after the previous batch; when that time has already passed, the handler
      // runs the batch as soon as it can.
      final long updateTime = lastUpdate + 1000L;
      final Handler h = new Handler(Looper.getMainLooper());

      h.postAtTime(new Runnable() {
         @Override
         public void run() {
            List<PF_Track> tracksCopy;
            synchronized (_updateTracks) {
               // Copies and clears under the lock so tracks reported during the redraw go into the
               // next batch instead of being lost.
               tracksCopy = new ArrayList<>(_updateTracks);
               _updateTracks.clear();
               _updateScheduled = false;
               lastUpdate = SystemClock.uptimeMillis();
            }

            for (PF_Track t : tracksCopy) {
               updateMarker(ctx, t);
            }
         }
      }, updateTime);
   }

   @Override
   public void onFeatureSelected(final Context ctx, final PF_Feature feature) {
      if (feature instanceof PF_Track) {
         selectTrack(ctx, (PF_Track) feature);
      } else {
         selectTrack(ctx, null);
      }
   }

   /**
    * Stores the new selection at once, but swaps the icons on the main thread, where the marker
    * table is used.
    */
   private void selectTrack(final Context ctx, final PF_Track track) {
      if (track == _selectedTrack) {
         return;
      }
      _selectedTrack = track;
      final Handler h = new Handler(Looper.getMainLooper());
      h.post(new Runnable() {
         @Override
         public void run() {
            // Demotes the old selection back to the normal scale, flat and z-index 0 before the
            // new one is raised.
            if (_selectedMarker != null) {
               final PF_Track tr = (PF_Track) _selectedMarker.getTag();
               BitmapDescriptor bitmap = getBitmap(ctx, tr, _normalScale);

               _selectedMarker.setAnchor(0, 0);
               _selectedMarker.setIcon(bitmap);
               _selectedMarker.setFlat(true);
               _selectedMarker.setAnchor(0.5f, 0.5f);

               _selectedMarker.setZIndex(0);
               _selectedMarker = null;
            }
            if (_selectedTrack != null) {
               // If the newly selected track has no marker yet, nothing is raised now;
               // updateMarker draws it as selected when it arrives.
               _selectedMarker = _trackIds.get(_selectedTrack);
               if (_selectedMarker != null) {
                  _selectedMarker.setAnchor(0, 0);
                  _selectedMarker.setIcon(getBitmap(ctx, _selectedTrack, _selectedScale));
                  _selectedMarker.setFlat(false);

                  _selectedMarker.setZIndex(100);
                  _selectedMarker.setAlpha(1.0f);
                  _selectedMarker.setAnchor(0.5f, 0.5f);
               }
            }
         }
      });
   }

   @Override
   public void onMapViewWillMove(final Activity activity, final GoogleMap map) {

   }

   @Override
   public void onMapViewDidMove(final Activity activity, final GoogleMap map, final Projection projection, final CameraPosition cameraPosition) {
      _googleMap = map;
      // The filter is fetched from the tracks service once and then changed in place on each move.
      if (_trackFilter == null) {
         _trackFilter = PF_TracksService.getInstance(activity).trackFilter();
      }
      // Visible extents are widened by 300 padding units so tracks just off screen are included.
      _trackFilter.extents = PF_Extents.fromProjection(map.getProjection()).addPadding(300);
      // Zoom is truncated to an integer before choosing the track category, so 12.9 is treated as
      // 12.
      final int zoom = (int) _googleMap.getCameraPosition().zoom;
      _trackFilter.trackCategory = PF_TrackCategory.fromZoom(zoom);
      updateMap();
   }

   @Override
   public void onMapViewLongPress(final Activity activity, final GoogleMap map, final LatLng latLng) {

   }

   @Override
   public void onMapViewTap(final Activity activity, final GoogleMap map, final LatLng latLng) {

   }

   @Override
   public void onMapViewTapMarker(final Activity activity, final GoogleMap map, final Object tracker) {
      if (tracker instanceof PF_Track) {
         PF_EditorService.getInstance(activity).setSelectedFeature((PF_Track) tracker);
      }
   }

   @Override
   public void onLoadPreLayout(final Activity activity, final FragmentBase fragmentBase, final RelativeLayout layout) {
   }

   @Override
   public void onLoadLayout(final Activity activity, final FragmentBase fragment, final RelativeLayout layout, final GoogleMap googleMap) {
      // Display density sets both icon scales; on a 320 dpi screen without a large display, normal
      // is 140/320 = 0.4375 and selected is 230/320 = 0.71875.
      _googleMap = googleMap;
      _context = activity.getApplicationContext();
      final PF_Profile profile = PF_Profile.getInstance(activity);
      final boolean isBigAssScreen = profile.isLargeDisplay();
      final Resources r = activity.getResources();
      final float dpi = r.getDisplayMetrics().densityDpi;
      final float sizeNormal = isBigAssScreen ? 264 : 140;
      final float sizeSelected = isBigAssScreen ? 396 : 230;

      _normalScale = sizeNormal / dpi;
      _selectedScale = sizeSelected / dpi;
      // Clears the table without removing markers, since this runs against the map passed in for
      // the new layout.
      _trackIds.clear();
      final PF_MapSet mapSet = PF_MapService.getInstance(activity).getMapSet();

      if (mapSet != null) {
         final PF_ViewSettings viewSettings = mapSet.getViewSettings();

         // Without a map set, the filter and first refresh wait for the first map move.
         _trackFilter = PF_TracksService.getInstance(activity).trackFilter();
         _trackFilter.trackCategory = PF_TrackCategory.fromZoom((int) viewSettings.getViewZoom());
         _trackFilter.extents = viewSettings.getExtents();
         updateMap();
      }
   }

   @Override
   public void onUnloadLayout(final Activity activity) {
      // Removes every marker, including the selected one, and drops the map so updateMarker and
      // updateMap return early until the next layout load.
      if (_trackIds.size() > 0) {
         for (final Marker marker : _trackIds.values()) {
            marker.remove();
         }
         _trackIds.clear();
      }
      _googleMap = null;
      _selectedMarker = null;
      _context = null;
   }

   @Override
   public void onOrganisationChanged(final Context ctx, final PF_ConfigFile configFile) {
      updateMap();
   }

   /**
    * Full refresh: fetches the track set off the main thread, then adds markers for new tracks and
    * removes markers for tracks no longer returned.
    */
   private void updateMap() {
      if (_googleMap == null) {
         return;
      }
      if (_updating) {
         Log.i(TAG, "Update already in progress");
         return;
      }
      _updating = true;
      final Thread getTracksThread = new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               final Set<PF_Track> tracks = PF_TracksService.getInstance(_context).getTracks();

               // A null result ends the refresh with no changes to the markers.
               if (tracks == null) {
                  _updating = false;
                  return;
               }
               // Copies the fetched set so the main-thread diff works on a fixed snapshot.
               final Set<PF_Track> fetched = new HashSet<>(tracks);
               new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                     final Set<PF_Track> addList = new HashSet<>();
                     final Set<PF_Track> removeList = new HashSet<>();

                     for (final PF_Track t : fetched) {
                        if (!_trackIds.containsKey(t)) {
                           addList.add(t);
                        }
                     }
                     // The marker table is read here on the main thread, where it is modified.
                     for (final PF_Track t : _trackIds.keySet()) {
                        if (!fetched.contains(t)) {
                           removeList.add(t);
                        }
                     }
                     // Additions and removals are gathered first so the marker table is not
                     // changed while its keys are being walked.
                     for (final PF_Track t : addList) {
                        updateMarker(_context, t);
                     }
                     for (final PF_Track t : removeList) {
                        removeMarker(t);
                     }
                  }
               });
            } catch (final Exception ex) {
               PF_Log.e(this, ex);
            }
            // Cleared once the diff is posted, not once it has run, so a new refresh may start
            // before the previous diff is applied.
            _updating = false;
         }

      });
      // Low priority keeps the fetch from competing with the UI thread.
      getTracksThread.setPriority(Thread.MIN_PRIORITY);
      getTracksThread.setName("PF_TracksRenderComponent");
      getTracksThread.start();
   }

}
