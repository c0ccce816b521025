/*
 * Holds the settings of one base map layer and the local folder where its tiles are cached. The
 * JSON constructor fills the settings from a config entry or a saved layer.json, and toJson writes
 * them back under the same keys, so a layer saved by setFolder reads back with the same settings.
 * Storage is set up in order: setStorageDevice, then setDefaultFolder or setFolder to pick the
 * folder, then updateCacheSize to measure it. deleteLayer removes the folder and measures it
 * again. Layers compare equal by title alone.
 */
package com.brivero;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.offline_maps.PF_StorageDevice;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Objects;

/**
 * Base map layer: a Google map type, a tile layer read from the organisation config
 * ("google_layers", "tile_layers") or from an offline layer's layer.json, or a built-in layer.
 * Tiles of a tile layer are cached in bundles under its folder; the folder also holds the
 * layer.json that lets the cache be found again as an offline layer.
 */
public class PF_BaseLayer {

    // Keys of a config layer entry and of layer.json
    private static final String TITLE = "title";
    private static final String COMMENTS = "comments";
    private static final String PRIORITY = "priority";
    private static final String MIN_ZOOM = "min_zoom";
    private static final String MAX_ZOOM = "max_zoom";
    private static final String EXTENTS = "extents";
    private static final String MAP_TYPE = "map_type";
    private static final String TRAFFIC = "traffic";
    private static final String SCALING = "scaling";
    private static final String HIGH_RESOLUTION = "high_resolution";
    private static final String DARK_LAYER = "dark_layer";
    private static final String URL = "url";
    private static final String TOKEN = "token";
    private static final String AUTHORIZATION = "authorization";

    /**
     * The older layers.json name is only checked for and never written, so a folder holding either
     * file is taken as already described.
     */
    private static final String LAYER_FILE = "layer.json";
    private static final String OLD_LAYER_FILE = "layers.json";

    /**
     * Defaults for keys missing from the JSON: zoom 0 to 20, the EPSG:3857 extents and map type 0.
     */
    protected String _title = "";
    protected String _comments = "";
    protected int _priority = 0;
    protected int _minZoom = 0;
    protected int _maxZoom = 20;
    protected PF_Extents _extents = PF_Extents.epsg3857();
    /**
     * A GoogleMap.MAP_TYPE_* value drawn under the layer; 0 (MAP_TYPE_NONE) shows no Google map.
     */
    protected int _mapType = 0;
    protected boolean _traffic = false;
    protected boolean _scaling = false;
    protected boolean _highResolution = false;
    protected boolean _darkLayer = false;
    /**
     * Tile URL template with {z}, {x} and {y} placeholders; null when tiles cannot be downloaded.
     */
    protected String _url = null;

    /**
     * Read from the config only; because toJson leaves them out, a layer rebuilt from layer.json
     * has both set to null.
     */
    private String _token = null;
    private String _authorization = null;
    private PF_StorageDevice _storageDevice = null;
    private PF_Folder _folder = null;
    /**
     * Holds the last value measured by updateCacheSize. It stays 0 until that is first called and
     * is not refreshed when the folder changes.
     */
    private long _cacheSize = 0;


    protected PF_BaseLayer() {
    }

    /**
     * Every key is optional; a missing key keeps the default of the no-argument constructor.
     * A value of the wrong type throws.
     */
    protected PF_BaseLayer(final JsonObject json) {
        this();
        if (json.has(TITLE)) {
            _title = json.get(TITLE).getAsString();
        }
        if (json.has(COMMENTS)) {
            _comments = json.get(COMMENTS).getAsString();
        }
        if (json.has(PRIORITY)) {
            _priority = json.get(PRIORITY).getAsInt();
        }
        if (json.has(MIN_ZOOM)) {
            _minZoom = json.get(MIN_ZOOM).getAsInt();
        }
        if (json.has(MAX_ZOOM)) {
            _maxZoom = json.get(MAX_ZOOM).getAsInt();
        }
        if (json.has(EXTENTS)) {
            _extents = PF_Extents.fromJson(json.get(EXTENTS));
        }
        if (json.has(MAP_TYPE)) {
            _mapType = json.get(MAP_TYPE).getAsInt();
        }
        if (json.has(TRAFFIC)) {
            _traffic = json.get(TRAFFIC).getAsBoolean();
        }
        if (json.has(SCALING)) {
            _scaling = json.get(SCALING).getAsBoolean();
        }
        if (json.has(HIGH_RESOLUTION)) {
            _highResolution = json.get(HIGH_RESOLUTION).getAsBoolean();
        }
        if (json.has(DARK_LAYER)) {
            _darkLayer = json.get(DARK_LAYER).getAsBoolean();
        }
        if (json.has(URL)) {
            _url = json.get(URL).getAsString();
        }
        if (json.has(TOKEN)) {
            _token = json.get(TOKEN).getAsString();
        }
        if (json.has(AUTHORIZATION)) {
            _authorization = json.get(AUTHORIZATION).getAsString();
        }
    }

    /**
     * The layer.json written into a layer folder, read back by the JSON constructor. The token
     * and authorization stay in the config and are not written to storage.
     */
    private JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.addProperty(TITLE, _title);
        json.addProperty(COMMENTS, _comments);
        json.addProperty(PRIORITY, _priority);
        json.addProperty(MIN_ZOOM, _minZoom);
        json.addProperty(MAX_ZOOM, _maxZoom);
        // A null extents is written as no key, so the reloaded layer gets the default EPSG:3857
        // extents rather than null. A null URL reloads as null.
        if (_extents != null) {
            json.add(EXTENTS, _extents.toJson());
        }
        json.addProperty(MAP_TYPE, _mapType);
        json.addProperty(TRAFFIC, _traffic);
        json.addProperty(SCALING, _scaling);
        json.addProperty(HIGH_RESOLUTION, _highResolution);
        json.addProperty(DARK_LAYER, _darkLayer);
        if (_url != null) {
            json.addProperty(URL, _url);
        }
        return json;
    }

    /**
     * Always false in this class; tileUrl works from _url regardless of this flag.
     */
    public boolean isTileLayer() {
        return false;
    }

    public boolean isDownloadable() {
        return false;
    }

    /**
     * PF_TileProvider passes the row before the column: tileUrl(zoom, y, x). Returns null when the
     * layer has no URL.
     */
    public String tileUrl(final int zoom, final int y, final int x) {
        if (_url == null) {
            return null;
        }
        // Example: with a template ending "/{z}/{x}/{y}.png", tileUrl(5, 12, 7) gives
        // "/5/7/12.png", because y is the second argument and x the third. Each placeholder is
        // replaced wherever it appears.
        return _url.replace("{z}", Integer.toString(zoom))
                .replace("{x}", Integer.toString(x))
                .replace("{y}", Integer.toString(y));
    }

    public String getName() {
        return _title;
    }

    /**
     * The source of the map data, shown under the layer name.
     */
    public String getSources() {
        return _comments;
    }

    public int getPriority() {
        return _priority;
    }

    public int getMinZoom() {
        return _minZoom;
    }

    public int getMaxZoom() {
        return _maxZoom;
    }

    public PF_Extents getExtents() {
        return _extents;
    }

    public int getMapType() {
        return _mapType;
    }

    public boolean showTraffic() {
        return _traffic;
    }

    /**
     * Whether a missing tile may be cut from a parent tile at a lower zoom.
     */
    public boolean allowScaling() {
        return _scaling;
    }

    public boolean highResolution() {
        return _highResolution;
    }

    public boolean isDarkLayer() {
        return _darkLayer;
    }

    public String getToken() {
        return _token;
    }

    public String getAuthorization() {
        return _authorization;
    }

    public PF_StorageDevice getStorageDevice() {
        return _storageDevice;
    }

    public void setStorageDevice(final PF_StorageDevice storageDevice) {
        _storageDevice = storageDevice;
    }

    public PF_Folder getFolder() {
        return _folder;
    }

    /**
     * Sets the folder that holds the tile cache. A folder without a layer.json (or layers.json)
     * gets one, so the cache is found again as an offline layer.
     */
    public void setFolder(final PF_Folder folder) throws IOException {
        _folder = folder;
        if (folder == null) {
            return;
        }
        final PF_File layerFile = folder.getFile(LAYER_FILE);
        // The file is written only when neither name exists, so an existing layer.json is never
        // overwritten with the current settings. _folder is assigned before the write, so it stays
        // set if saveJson throws.
        if (!layerFile.exists() && !folder.getFile(OLD_LAYER_FILE).exists()) {
            layerFile.saveJson(toJson());
        }
    }

    /**
     * The layer name with every character other than letters, digits, space, '.', '_', '-', '('
     * and ')' replaced by '_'.
     */
    public String getDefaultFolderName() throws IOException {
        // Example: "Roads/Tracks: North" becomes "Roads_Tracks_ North". A null title is treated as
        // empty, and trim runs after the replacement, so leading and trailing spaces are dropped.
        final String name = (_title == null ? "" : _title).replaceAll("[^A-Za-z0-9 ._()-]", "_").trim();
        // An empty name, or one made only of dots such as "..", is rejected because it would not
        // name a folder of its own.
        if (name.replace(".", "").length() == 0) {
            throw new IOException("Invalid folder name for layer '" + _title + "'");
        }
        return name;
    }

    /**
     * Uses the folder named after the layer on the storage device. Without a storage device the
     * folder is left unchanged.
     */
    public void setDefaultFolder() throws IOException {
        if (_storageDevice == null) {
            return;
        }
        // The layer folder is a subfolder of the device folder. An invalid name throws before
        // _folder is changed.
        setFolder(_storageDevice.getFolder().getFolder(getDefaultFolderName()));
    }

    /**
     * True when the layer has a folder on this device, i.e. a local copy.
     */
    public boolean isLocal() {
        // A folder that was set but has since been deleted counts as not local.
        return _folder != null && _folder.exists();
    }

    /**
     * Measures the folder; this walks every file, so callers run it off the main thread.
     */
    public void updateCacheSize() {
        // With no folder the size is 0.
        _cacheSize = (_folder == null) ? 0 : _folder.getSize();
    }

    public long getCacheSize() {
        return _cacheSize;
    }

    /**
     * Deletes the local copy (the layer folder with its tiles). A failure is logged.
     */
    public void deleteLayer() {
        if (_folder == null) {
            return;
        }
        try {
            _folder.deleteFolder();
        } catch (IOException e) {
            PF_Log.e(this, "Unable to delete base layer " + _title, e);
        }
        // Runs even when the delete failed, so the size reflects whatever remains. _folder stays
        // set, so isLocal turns false only once the folder is really gone.
        updateCacheSize();
    }

    /**
     * Layers are identified by name, as when the saved view restores its layer and when an
     * offline copy is matched to an online layer.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PF_BaseLayer)) return false;
        // Two layers with null titles are equal, and instances of different subclasses are equal
        // when their titles match.
        return Objects.equals(_title, ((PF_BaseLayer) o)._title);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the title only, giving 0 for a null title.
        return Objects.hashCode(_title);
    }
}
