package com.brivero.firemapper.component.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.offline_maps.PF_StorageDevice;
import com.brivero.firemapper.component.sync_layers.PF_GetRequest;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.brivero.pocketfire.writter.image.PF_Projection;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tile provider backed by cached bundle files, downloading missing tiles where possible.
 */
@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class PF_TileProvider implements TileProvider {
  /**
   * Static, so the open-bundle cache is shared by every provider instance, and close() on any one
   * instance closes bundles for all of them.
   */
  private static final List<PF_Bundle> _bundles = new ArrayList<PF_Bundle>();
  @NonNull
  private final PF_BaseLayer _baseLayer;
  /**
   * Starting above the threshold in onTileFailure means the very first failure, with a listener
   * set, reports the layer as unavailable.
   */
  private int _errors = 25;
  private final Object _tag = new Object();
  @NonNull
  private final Context _appContext;
  @Nullable
  private final PF_Folder _cacheFolder;
  @Nullable
  private UnavailableListener unavailableListener;

  public PF_TileProvider(@NonNull final Context context, @NonNull final PF_BaseLayer baseLayer) {
    _appContext = context.getApplicationContext();
    _baseLayer = baseLayer;
    try {
      // Falls back to the default device and folder only when neither is set; a failure is logged
      // and leaves the cache folder null.
      if (_baseLayer.getFolder() == null && _baseLayer.getStorageDevice() == null) {
        _baseLayer.setStorageDevice(PF_StorageDevice.getDefaultDevice(context));
        _baseLayer.setDefaultFolder();
      }
    } catch (Exception e) {
      PF_Log.e(this, e);
    }
    _cacheFolder = _baseLayer.getFolder();
  }

  private int tileSize() {
    return _baseLayer.highResolution() ? 512 : 256;
  }

  /**
   * Download new tile if it's not already there. false if the tile already exists.
   *
   * @param x    - The Tile X
   * @param y    - The Tile Y
   * @param zoom - The Zoom level.
   * @return true if the tile was downloaded, false if it already exists.
   * @throws Exception if there is a failure downloading or saving the tile.
   */
  public boolean downloadTile(final int x, final int y, final int zoom) throws Exception {
    if (_cacheFolder == null)
      throw new Exception("No Cache Folder!");
    // An existing tile is never downloaded again, so the method returns false and the caller reads
    // from the bundle.
    if (tileExists(x, y, zoom)) {
      return false;
    }

    final String tile_url = _baseLayer.tileUrl(zoom, y, x);
    final PF_GetRequest getRequest = new PF_GetRequest(new URL(tile_url));
    getRequest.authorization(_baseLayer.getAuthorization());
    getRequest.token(_baseLayer.getToken());
    getRequest.tag(_tag);
    byte[] bytes = getRequest.bytesResponse(_appContext);
    // Responses under 40 bytes are taken as empty or single-pixel images and rejected, so they are
    // never cached.
    if (bytes.length < 40) // is a single pixel image or empty
      throw new Exception("Tile is too small!");
    if (bytes.length > 1000000)
      throw new Exception("Tile is too large!");
    Log.v("PF_TileProvider", "Downloaded: " + tile_url);
    saveTile(x, y, zoom, bytes);
    return true;

  }

  @Override
  public Tile getTile(final int x, final int y, final int zoom) {
    try {
      // The upper bound allows x equal to 2^zoom, one past the last valid index.
      if (x < 0 || x > Math.pow(2, zoom)) {
        PF_Log.e(this, "Requested a tile with an invalid x:" + x + " for zoom:" + zoom);
        return NO_TILE;
      }
      if (y < 0 || y > Math.pow(2, zoom)) {
        PF_Log.e(this, "Requested a tile with an invalid y:" + y + " for zoom:" + zoom);
        return NO_TILE;
      }
      if (zoom < _baseLayer.getMinZoom()) {
        PF_Log.e(this, "Zoom Too Small:" + zoom);
        return NO_TILE;
      }
      // Extents are always worked out for a 256px tile, even when the layer is high resolution.
      final PF_Projection proj = new PF_Projection(x, y, zoom, 256);
      final PF_Extents tileExtents = proj.getExtents();
      if (!tileExtents.isValid()) {
        PF_Log.e(this, "Invalid extents!");
        return NO_TILE;
      }
      if (!tileExtents.overlaps(_baseLayer.getExtents())) {
        return NO_TILE; // This is expected - we are out of bounds on this layer.
      }

      // Above the layer's max zoom no source tiles exist, so only a scaled parent can be shown.
      if (zoom > _baseLayer.getMaxZoom()) {
        final Tile tile = readHigherTile(x, y, zoom);
        if (tile == null) {
          onTileFailure();
          return NO_TILE;
        }
        onTileSuccess();
        return tile;
      }

      // A high-resolution tile is stitched from the four children at zoom+1, so this needs zoom
      // below the max zoom.
      if (_baseLayer.highResolution() && _baseLayer.getMaxZoom() > zoom) {
        final Tile tileHighResolution = getHighResolutionTile(x, y, zoom);
        if (tileHighResolution != null) {
          onTileSuccess();
          return tileHighResolution;
        }
      }

      // Try a normal tile.
      byte[] bytes = readTile(x, y, zoom);
      if (bytes != null) {
        onTileSuccess();
        return new Tile(256, 256, bytes);
      }

      final String tile_url = _baseLayer.tileUrl(zoom, y, x);
      // A null URL means the layer cannot download; only the cache and parent tiles can serve the
      // request.
      if (tile_url == null) {
        final Tile tileHigher = readHigherTile(x, y, zoom);
        if (tileHigher != null) {
          onTileSuccess();
          return tileHigher;
        }
        return NO_TILE;
      }

      try {
        final PF_GetRequest getRequest = new PF_GetRequest(new URL(tile_url));
        getRequest.authorization(_baseLayer.getAuthorization());
        getRequest.token(_baseLayer.getToken());
        getRequest.tag(_tag);
        bytes = getRequest.bytesResponse(_appContext);
        if (bytes.length < 40) // is a single pixel image or empty
          throw new Exception("Tile is too small!");
        // Without a cache folder the downloaded tile is still returned, just not stored.
        if (_cacheFolder != null) {
          try {
            saveTile(x, y, zoom, bytes);
          } catch (IOException e) {
            Log.v("PF_TileProvider", "Unable to save tile!" + e.getLocalizedMessage());
          }
        }
        Log.v("PF_TileProvider", "Tile Downloaded: " + tile_url);
        onTileSuccess();
        return new Tile(256, 256, bytes);
      } catch (Exception e) {
        Log.i("PF_TileProvider", "Unable to download tile. " + e.getLocalizedMessage());
        // Return a parent tile from a lower zoom level scaled to this requirement.
        final Tile tileHigher = readHigherTile(x, y, zoom);
        if (tileHigher != null) {
          onTileSuccess();
          return tileHigher;
        }
      }
    } catch (Exception e) {
      PF_Log.e(this, "An unexpected error occurred with the tile layer: " + e, e);
    }
    onTileFailure();
    return null;
  }

  /**
   * Gets a higher resolution tile. (512x512). Looks for the 4 tiles of children and stitches
   * them together. If we miss on a single tile, it will attempt to download the tile if possible
   * (i.e. connected to the web) and is not a local offline layer. If they can't all be downloaded,
   * this returns null. If there are no existing children, NULL is returned.
   *
   * @param x    - The Tile X
   * @param y    - The Tile Y
   * @param zoom - The Zoom level.
   * @return - the 512x512 tile or NULL.
   */
  public Tile getHighResolutionTile(int x, int y, int zoom) {
    byte[] topLeft, topRight, bottomLeft, bottomRight;
    // When downloads are allowed, the four children must all exist; any child that stays missing,
    // or a download error, makes the result null.
    if (_baseLayer.isDownloadable()) {
      // Can attempt to download missing tiles.
      try {
        int x2 = x * 2;
        int y2 = y * 2;
        int zoom2 = zoom + 1;
        topLeft = readTile(x2, y2, zoom2);
        if (topLeft == null) {
          downloadTile(x2, y2, zoom2);
          topLeft = readTile(x2, y2, zoom2);
          if (topLeft == null) return null;
        }
        topRight = readTile(x2 + 1, y2, zoom2);
        if (topRight == null) {
          downloadTile(x2 + 1, y2, zoom2);
          topRight = readTile(x2 + 1, y2, zoom2);
          if (topRight == null) return null;
        }
        bottomLeft = readTile(x2, y2 + 1, zoom2);
        if (bottomLeft == null) {
          downloadTile(x2, y2 + 1, zoom2);
          bottomLeft = readTile(x2, y2 + 1, zoom2);
          if (bottomLeft == null) return null;
        }
        bottomRight = readTile(x2 + 1, y2 + 1, zoom2);
        if (bottomRight == null) {
          downloadTile(x2 + 1, y2 + 1, zoom2);
          bottomRight = readTile(x2 + 1, y2 + 1, zoom2);
          if (bottomRight == null) return null;
        }
      } catch (Exception e) {
        return null;
      }
    } else {
      topLeft = readTile(x * 2, y * 2, zoom + 1);
      topRight = readTile(x * 2 + 1, y * 2, zoom + 1);
      bottomLeft = readTile(x * 2, y * 2 + 1, zoom + 1);
      bottomRight = readTile(x * 2 + 1, y * 2 + 1, zoom + 1);
    }

    // On non-downloadable layers any child may be missing; its quadrant is left blank, and only
    // all four missing gives null.
    if (topLeft == null && topRight == null && bottomLeft == null && bottomRight == null)
      return null; // no child tiles

    // Assume a 256x256 tile
    // TODO we could introduce different tile sizes here.
    int sz = 256;
    Bitmap tileA = null, tileB = null, tileC = null, tileD = null;
    boolean hasAlpha = false;
    if (topLeft != null) {
      tileA = BitmapFactory.decodeByteArray(topLeft, 0, topLeft.length);
      if (tileA == null) return null;
      // The last decoded child decides the cell size, so all children are assumed to be the same
      // size.
      sz = tileA.getWidth();
      hasAlpha = tileA.getConfig() == Bitmap.Config.ARGB_8888;
    }
    if (topRight != null) {
      tileB = BitmapFactory.decodeByteArray(topRight, 0, topRight.length);
      if (tileB == null) return null;
      sz = tileB.getWidth();
      hasAlpha = hasAlpha || tileB.getConfig() == Bitmap.Config.ARGB_8888;
    }
    if (bottomLeft != null) {
      tileC = BitmapFactory.decodeByteArray(bottomLeft, 0, bottomLeft.length);
      if (tileC == null) return null;
      sz = tileC.getWidth();
      hasAlpha = hasAlpha || tileC.getConfig() == Bitmap.Config.ARGB_8888;
    }
    if (bottomRight != null) {
      tileD = BitmapFactory.decodeByteArray(bottomRight, 0, bottomRight.length);
      if (tileD == null) return null;
      sz = tileD.getWidth();
      hasAlpha = hasAlpha || tileD.getConfig() == Bitmap.Config.ARGB_8888;
    }

    final Rect smRect = new Rect(0, 0, sz, sz);
    final Rect tile0 = new Rect(0, 0, sz, sz);// top left
    final Rect tile1 = new Rect(sz, 0, sz * 2, sz); // top right
    final Rect tile2 = new Rect(0, sz, sz, sz * 2); // bottom left
    final Rect tile3 = new Rect(sz, sz, sz * 2, sz * 2); // bottom right

    // ARGB_8888 and PNG are used only if some child had alpha; otherwise RGB_565 and JPEG keep the
    // tile smaller.
    final Bitmap bitmap = Bitmap.createBitmap(sz * 2, sz * 2, hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bitmap);
    if (tileA != null) {
      canvas.drawBitmap(tileA, smRect, tile0, null);
    }
    if (tileB != null) {
      canvas.drawBitmap(tileB, smRect, tile1, null);
    }
    if (tileC != null) {
      canvas.drawBitmap(tileC, smRect, tile2, null);
    }
    if (tileD != null) {
      canvas.drawBitmap(tileD, smRect, tile3, null);
    }
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    bitmap.compress(hasAlpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream);

    return new Tile(bitmap.getWidth(), bitmap.getHeight(), stream.toByteArray());

  }

  /**
   * Pending downloads tagged by this provider are cancelled before the shared bundles are closed.
   */
  public void close() {
    PF_GetRequest.cancelRequests(_tag);
    synchronized (_bundles) {
      for (PF_Bundle bundle : _bundles) {
        bundle.close();
      }
      _bundles.clear();
    }
  }


  @Nullable
  private PF_File getBundleFileName(final int x, final int y, final int zoom) throws IOException {
    if (_cacheFolder == null)
      return null;
    // Zoom is limited to 0..25 so the L%02d folder name and 2^zoom stay in range.
    if (zoom < 0 || zoom > 25)
      return null; // Sanity check.
    if (x < 0) return null;
    if (y < 0) return null;
    if (x > Math.pow(2, zoom)) return null; // Probably too much. Needs a real formula
    if (y > Math.pow(2, zoom)) return null; // Probably too much. Needs a real formula

    // Each bundle is 128x128 tiles.
    final int bundleX = (x / 128) * 128;
    final int bundleY = (y / 128) * 128;
    return _cacheFolder
        .getFile("_alllayers/" + String.format(Locale.US, "L%02d", zoom) + "/" + String
            .format("R%04xC%04x", bundleY, bundleX) + ".bundle");

  }

  /**
   * Callers hold the lock on the static bundle list, as tiles are requested from several threads.
   */
  private synchronized PF_Bundle getBundle(final PF_File bundleFile) throws IOException {
    int count = 0;
    for (PF_Bundle bundle : _bundles) {
      if (bundle.getFile().equals(bundleFile)) {
        // Found it - move it to the front of the list if it is not among the first few.
        if (count > 3) {
          _bundles.remove(bundle);
          _bundles.add(0, bundle);
        }
        return bundle;
      }
      count++;
    }
    // We can only cache 10 bundles.
    if (_bundles.size() > 10) {
      try {
        final PF_Bundle bundle = _bundles.remove(10);
        bundle.close();
      } catch (Exception e) {
        PF_Log.e("PF_TileProvider", "Unable to close bundle", e);
      }
    }
    Log.i("PF_TileProvider", "Loading bundle " + bundleFile.getPath());
    final PF_Bundle bundle = new PF_Bundle(bundleFile);
    _bundles.add(bundle);
    return bundle;
  }

  public boolean tileExists(final int x, final int y, final int zoom) {
    // Zoom 0 is rejected here while getBundleFileName allows it, so a zoom-0 tile never counts as
    // existing.
    if (zoom < 1) return false;
    if (zoom > 25) return false;
    if (x < 0) return false;
    if (y < 0) return false;
    if (x > Math.pow(2, zoom)) return false;
    if (y > Math.pow(2, zoom)) return false;

    try {
      final PF_File bundleFile = getBundleFileName(x, y, zoom);
      if (bundleFile == null) {
        return false;
      }
      synchronized (_bundles) {
        final PF_Bundle bundle = getBundle(bundleFile);
        return bundle.hasTile(x, y);
      }
    } catch (Exception e) {
      PF_Log.e(this, "Unable to read tile.", e);
      return false;
    }
  }

  @Nullable
  private byte[] readTile(final int x, final int y, final int zoom) {
    try {
      final PF_File bundleFile = getBundleFileName(x, y, zoom);
      if (bundleFile == null) {
        return null;
      }
      synchronized (_bundles) {
        final PF_Bundle bundle = getBundle(bundleFile);
        return bundle.readTile(x, y);
      }
    } catch (Exception e) {
      PF_Log.e(this, "Unable to read tile.", e);
      return null;
    }
  }

  /**
   * Returns a tile cut from a parent tile at a lower zoom level and scaled, if any tiles exist.
   * The closest parent level is tried first.
   */
  @Nullable
  private Tile readHigherTile(final int x, final int y, final int zoom) {
    // With scaling disabled no parent fallback exists, so callers get null and handle it as a
    // miss.
    if (!_baseLayer.allowScaling()) {
      return null;
    }

    // try and get it from up to 3 zoom levels above.
    Tile tile_x2 = readHigherTile(x, y, zoom, 1);
    if (tile_x2 != null)
      return tile_x2;
    Tile tile_x4 = readHigherTile(x, y, zoom, 2);
    if (tile_x4 != null)
      return tile_x4;

    return readHigherTile(x, y, zoom, 3);
  }

  @Nullable
  private Tile readHigherTile(final int x, final int y, final int zoom, final int offset) {
    // expn is the tile scale factor between this zoom and the parent level. Example: offset=2
    // gives expn=4 and sz2=64, so a 64x64 square of the 256px parent tile becomes the result.
    final int expn = (int) Math.pow(2, offset);
    final int sz2 = 256 / expn;
    byte[] bytes = readTile((int) Math.floor((double) x / expn), (int) Math.floor((double) y / expn),
        zoom - offset);
    if (bytes != null) {
      final Bitmap tile = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      if (tile == null) {
        PF_Log.e(this, "Unable to decode image tile");
        return null;
      }
      // The cut is RGB_565 and JPEG-encoded, so transparency in the parent tile is not kept.
      final Bitmap smallTile = Bitmap.createBitmap(sz2, sz2, Bitmap.Config.RGB_565);
      final Canvas canvas = new Canvas(smallTile);
      // The remainder picks which sub-square of the parent this tile covers. Example: x=13, expn=4
      // gives offsetX=1, so the source starts at pixel 64.
      final int offsetX = x % expn;
      final int offsetY = y % expn;
      // This would also be midX, midY in the original size. It's just where we split across the corners.
      final int mpx = offsetX * sz2;
      final int mpy = offsetY * sz2;
      final Rect flRect = new Rect(mpx, mpy, mpx + sz2, mpy + sz2);
      final Rect smRect = new Rect(0, 0, sz2, sz2);
      canvas.drawBitmap(tile, flRect, smRect, null);

      final ByteArrayOutputStream stream = new ByteArrayOutputStream();
      smallTile.compress(Bitmap.CompressFormat.JPEG, 100, stream);
      smallTile.recycle();

      // The returned tile is sz2 pixels wide, not 256; the map scales it up to fill the slot.
      return new Tile(sz2, sz2, stream.toByteArray());
    }
    return null;
  }

  public void saveTile(int x, int y, int zoom, byte[] tile) throws IOException {
    if (_cacheFolder == null)
      throw new IOException("No Cache Folder for saving tiles!");
    final PF_File bundleFile = getBundleFileName(x, y, zoom);
    if (bundleFile == null)
      throw new IOException("Invalid File Name for Bundle!");
    synchronized (_bundles) {
      final PF_Bundle bundle = getBundle(bundleFile);
      bundle.writeTile(tile, x, y);
    }
  }

  private void onTileFailure() {
    Log.i("PF_TileProvider", "failure");
    _errors++;
    // After more than 20 failures in a row the listener is told and the count restarts at zero, so
    // it fires again only after another run of failures.
    if (_errors > 20 && unavailableListener != null) {
      unavailableListener.onLayerUnavailable();
      _errors = 0;
      Log.i("PF_TileProvider", _errors + " errors");
    }
  }

  private void onTileSuccess() {
    _errors = 0;
  }

  public void setUnavailableListener(@Nullable UnavailableListener unavailableListener) {
    this.unavailableListener = unavailableListener;
  }

  interface UnavailableListener {
    void onLayerUnavailable();
  }
}
