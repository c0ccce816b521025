/*
 * Keeps a local map set's points, lines, photos and areas in two-way sync with a remote feature
 * service reached by form POST requests, where layer 0 holds points, 1 lines, 2 photos and 3
 * areas. sync() first asks the service for the object ids changed since per-layer watermark dates,
 * downloads those features in batches and merges them through the map service, then uploads local
 * features flagged syncRequired with no syncError, adding unshared ones and updating shared ones.
 * The four watermark fields are set only by the download methods and persist on this instance
 * between calls, so reusing one instance makes later passes incremental. Failures reported by the
 * service are stored as syncError, which later uploads skip.
 */
package com.brivero.firemapper.component.sync_layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_LayerUpdateAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.download_button.PF_PhotoOverlay;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.array.PF_MapFeatures;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapAreaBuilder;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPhotoBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_ActivityType;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_Listener;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * sync() can block its calling thread for a long time, including a 30-second sleep after a
 * failure, while every selection change it makes is posted to the main Looper instead of run
 * inline.
 */
public class PF_FeatureSync {

    /**
     * Maximum object ids per download query; for example 2,500 changed ids go out as requests of
     * 1000, 1000 and 500.
     */
    private static final int DOWNLOAD_BATCH_SIZE = 1000;
    /**
     * Maximum features per addFeatures or updateFeatures request: 20 for areas and lines, 50 for
     * points. Photos are never batched and go at most one per sync() call.
     */
    private static final int AREA_BATCH_SIZE = 20;
    private static final int LINE_BATCH_SIZE = 20;
    private static final int POINT_BATCH_SIZE = 50;

    private final PF_SyncConfig _config;
    private final PF_MapSet _mapSet;
    private final Context _appContext;
    /**
     * Weak reference to the same map set, given to downloaded photo builders as their layer info;
     * the point, line and area downloads create a fresh weak reference to the map set for each
     * batch instead.
     */
    private final WeakReference<PF_LayerInfo> _layerInfo;
    private final PF_MapService _mapService;
    private final PF_EditorService _editorService;
    private final PF_Listener _listener;

    /**
     * Per-layer watermarks holding the newest uploaded time accepted by a download, or null before
     * the first. A null watermark makes layerWhereClause ask for every non-deleted feature and
     * turns on the missing-feature pass in sync(). They live only in this instance, so a new
     * instance starts again from a full query.
     */
    private Date _pointSync;
    private Date _lineSync;
    private Date _areaSync;
    private Date _photoSync;


    /**
     * Stores the application context instead of the passed one, so no Activity is retained through
     * this object; the map and editor service instances are obtained once here via getInstance.
     */
    public PF_FeatureSync(final @NonNull Context appContext, @NonNull final PF_SyncConfig syncConfig, final @NonNull PF_MapSet mapSet, final @NonNull PF_Listener listener) {
        _appContext = appContext.getApplicationContext();
        _config = syncConfig;
        _mapSet = mapSet;
        _listener = listener;

        _layerInfo = new WeakReference<PF_LayerInfo>(mapSet);
        _mapService = PF_MapService.getInstance(appContext);
        _editorService = PF_EditorService.getInstance(appContext);
    }

    /**
     * Builds one layer's filter for layerDefs. With a watermark it selects rows whose uploaded
     * column is later than the watermark, formatted as yyyy-MM-dd HH:mm:ss in UTC with US digits;
     * this form has no deleted filter, so rows flagged deleted are returned too. With no watermark
     * it selects every non-deleted row. Both forms restrict layer_id to the map set's id. Because
     * milliseconds are dropped, a row uploaded in the same second as the watermark still matches;
     * the one-second bump in the download methods moves past it.
     */
    private String layerWhereClause(@Nullable final Date since) {
        if (since != null) {
            final DateFormat ds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            ds.setTimeZone(TimeZone.getTimeZone("UTC"));
            return "uploaded > '" + ds.format(since) + "' AND layer_id=" + _mapSet.getMapID();
        } else {
            return "deleted=0 AND layer_id=" + _mapSet.getMapID();
        }
    }

    /**
     * Reports the map set's flag, which sync() raises when features wait to download or upload and
     * clears only after a pass leaves no pending feature.
     */
    public boolean syncRequired() {
        return _mapSet.syncRequired;
    }

    /**
     * Runs one full pass: precondition checks, one id-only query covering all four layers,
     * per-layer downloads, then uploads, and finally a check for anything still pending. Every
     * failure, including the exceptions thrown by the checks below, lands in the catch block,
     * which logs, reports an error status and sleeps 30 seconds; only the no-internet case returns
     * early without that sleep.
     */
    public void sync() {

        try {

            if (!_mapSet.isSharing()) {
                throw new Exception("Map disabled for this map!");
            }

            // A name shorter than five characters aborts the pass through the catch block like any
            // other error.
            if (_mapSet.getMapName().length() < 5) {
                throw new Exception("Shared Map Name is invalid!");
            }

            if (!PF_Device.hasInternet(_appContext)) {
                _listener.onStatus(PF_Status.error("Unable to sync map!\nNo internet connection"));
                return;
            }

            // layerDefs joins one clause per layer as index:clause separated by semicolons, so a
            // first run sends 0:deleted=0 AND layer_id=... for every layer. Each layer uses its
            // own watermark, so one layer can already be incremental while another still gets a
            // full query.
            String layerDefs = "0:" + layerWhereClause(_pointSync) + ";";
            layerDefs += "1:" + layerWhereClause(_lineSync) + ";";
            layerDefs += "2:" + layerWhereClause(_photoSync) + ";";
            layerDefs += "3:" + layerWhereClause(_areaSync);

            // returnIdsOnly with geometry off asks only for object ids here; the features
            // themselves are fetched by id per layer below.
            final PF_PostRequest req = new PF_PostRequest(_config.url);
            req.appendUrl("query");
            req.form("returnIdsOnly", true);
            req.form("returnGeometry", false);
            req.form("layerDefs", layerDefs);
            req.authorization(_config.authorization);
            req.token(_config.token);
            final JsonObject res = req.jsonResponse(_appContext);

            // The response is read by position, so layers[0] to layers[3] are taken as points,
            // lines, photos and areas, the same order as the layerDefs clauses; a missing layer or
            // objectIds entry throws and ends the pass.
            final JsonArray layers = res.get("layers").getAsJsonArray();
            final JsonArray pointIds = layers.get(0).getAsJsonObject().get("objectIds").getAsJsonArray();
            final JsonArray lineIds = layers.get(1).getAsJsonObject().get("objectIds").getAsJsonArray();
            final JsonArray photoIds = layers.get(2).getAsJsonObject().get("objectIds").getAsJsonArray();
            final JsonArray areaIds = layers.get(3).getAsJsonObject().get("objectIds").getAsJsonArray();

            // Only a non-zero total raises the flag here; a zero total leaves the flag as it was
            // for the final check to decide.
            final int toDownloadCount = pointIds.size() + lineIds.size() + photoIds.size() + areaIds.size();
            if (toDownloadCount > 0) {
                _mapSet.syncRequired = true;
                _listener.onStatus(PF_Status.info(toDownloadCount + " Features to download."));
            }


            // Point Download
            {
                // fullSync must be computed before downloading, because downloadPointsByID sets
                // _pointSync from the first accepted record. It is true only while this instance
                // has no point watermark and the device already holds points; then every local
                // shared, non-deleted point absent from the server's deleted=0 id list is
                // requested again by id, such as points flagged deleted on the server. If the
                // server returns a different number of records than requested, downloadPointsByID
                // throws and the whole pass ends in the catch block.
                final boolean fullSync = _pointSync == null && _mapSet.getPointCount() > 0;
                downloadPointsByID(pointIds);
                if (fullSync) {
                    final JsonArray missingList = new JsonArray();
                    for (PF_MapPoint mapPoint : _mapSet.getPoints()) {
                        if (!mapPoint.deleted && mapPoint.shared) {
                            JsonPrimitive id = new JsonPrimitive(mapPoint.localID);
                            // contains relies on JsonPrimitive equality, which for whole numbers
                            // compares their long values, so a long localID matches the same id
                            // parsed from the response.
                            if (!pointIds.contains(id)) {
                                missingList.add(id);
                            }
                        }
                    }
                    if (missingList.size() > 0) {
                        downloadPointsByID(missingList);
                    }
                }
            }

            // Line Download
            {
                // Same two-step pattern as the point download, keyed on _lineSync and the local
                // line list; fullSync is again computed before the download changes the watermark.
                final boolean fullSync = _lineSync == null && _mapSet.getLineCount() > 0;
                downloadLinesByID(lineIds);
                if (fullSync) {
                    final JsonArray missingList = new JsonArray();
                    for (PF_MapLine mapLine : _mapSet.getLines()) {
                        if (!mapLine.deleted && mapLine.shared) {
                            JsonPrimitive id = new JsonPrimitive(mapLine.localID);
                            if (!lineIds.contains(id)) {
                                missingList.add(id);
                            }
                        }
                    }
                    if (missingList.size() > 0) {
                        downloadLinesByID(missingList);
                    }
                }
            }

            // Area Download
            {
                // Same two-step pattern for areas, keyed on _areaSync. Areas are downloaded before
                // photos even though their layer index is higher.
                final boolean fullSync = _areaSync == null && _mapSet.getAreaCount() > 0;
                downloadAreasByID(areaIds);
                if (fullSync) {
                    final JsonArray missingList = new JsonArray();
                    for (PF_MapArea mapArea : _mapSet.getAreas()) {
                        if (!mapArea.deleted && mapArea.shared) {
                            JsonPrimitive id = new JsonPrimitive(mapArea.localID);
                            if (!areaIds.contains(id)) {
                                missingList.add(id);
                            }
                        }
                    }
                    if (missingList.size() > 0) {
                        downloadAreasByID(missingList);
                    }
                }
            }

            // Photo Download
            {
                // Same two-step pattern for photos, keyed on _photoSync and the local photo list.
                final boolean fullSync = _photoSync == null && _mapSet.getPhotoCount() > 0;
                downloadPhotosByID(photoIds);
                if (fullSync) {
                    final JsonArray missingList = new JsonArray();
                    for (PF_MapPhoto mapPhoto : _mapSet.getPhotos()) {
                        if (!mapPhoto.deleted && mapPhoto.shared) {
                            JsonPrimitive id = new JsonPrimitive(mapPhoto.localID);
                            if (!photoIds.contains(id)) {
                                missingList.add(id);
                            }
                        }
                    }
                    if (missingList.size() > 0) {
                        downloadPhotosByID(missingList);
                    }
                }
            }

            // Upload local changes
            uploadPoints();
            // Uploads start only after all four downloads have finished. Points, lines and areas
            // upload in batches, while uploadPhoto sends at most one photo per pass, so several
            // pending photos need several sync() calls.
            uploadLines();
            uploadAreas();
            uploadPhoto();

            // Are there any features left????
            for (PF_MapFeature feature : _mapSet.getFeatures()) {
                // Any feature still flagged syncRequired without an error, such as photos
                // uploadPhoto left for a later pass or an added photo whose attachment is still
                // pending, keeps the map flagged and ends the pass without the success status.
                // Features carrying a syncError never hold the map in this state.
                if (feature.syncRequired && feature.syncError == null) {
                    _mapSet.syncRequired = true;
                    return;
                }
            }
            // Reached only when nothing is pending: both map flags clear and the status shows the
            // time of day in the device's default time format.
            _mapSet.syncRequired = false;
            _mapSet.syncError = false;

            Date current = new Date();
            _listener.onStatus(PF_Status.success("Map Synchronised\nLast Updated: " + DateFormat.getTimeInstance().format(current)));

        } catch (Exception ex) {

            // Logs and reports the failure, then blocks this thread for 30 seconds, so a caller
            // that calls sync() again straight away waits that long between failed passes; an
            // interrupt only cuts the wait short and is logged.
            PF_Log.e(this, ex);
            _listener.onStatus(PF_Status.error("Map Syncing Error!\n" + ex.getLocalizedMessage()));
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                Log.i("PF_FeatureSync", "Interrupted");
            }

        }

    }

    /**
     * Fetches full point records for the given ids in batches of DOWNLOAD_BATCH_SIZE, with
     * geometry in WGS84 (outSR 4326) at seven decimals, and turns each into a shared PF_MapPoint.
     * Records from every batch are collected and applied in one updateFeatures call after the
     * loop, so an exception in any batch applies none of them, although _pointSync may already
     * have advanced. An empty id array returns at once without a request.
     */
    private void downloadPointsByID(@NonNull final JsonArray arrIDs) throws Exception {

        final int size = arrIDs.size();
        if (size == 0) {
            return;
        }

        int index = 0;
        final PF_MapFeatures features = new PF_MapFeatures();

        // index is read after a batch is filled, so 2,500 ids report progress as 1000/2500,
        // 2000/2500 and 2500/2500.
        while (index < size) {
            List<Long> ids = new ArrayList<Long>();
            while (index < size && ids.size() < DOWNLOAD_BATCH_SIZE) {
                ids.add(arrIDs.get(index).getAsLong());
                index++;
            }

            if (ids.size() == 0) {
                _listener.onStatus(PF_Status.info("No Points to download."));
                break;
            }

            _listener.onStatus(PF_Status.info("Downloading Points (" + index + "/" + size + ")..."));

            final PF_PostRequest req = new PF_PostRequest(_config.url);
            req.appendUrl("0/query");
            req.form("returnGeometry", true);
            req.form("outSR", "4326");
            req.form("geometryPrecision", "7");
            req.form("objectIds", ids);
            req.form("outFields", "*");
            req.token(_config.token);
            req.authorization(_config.authorization);
            final JsonObject res = req.jsonResponse(_appContext);

            // Build all the Points from the server
            final WeakReference<PF_LayerInfo> layerInfo = new WeakReference<PF_LayerInfo>(_mapSet);
            final JsonArray pointList = res.get("features").getAsJsonArray();
            // The response must hold exactly one record per requested id; any mismatch throws and
            // ends the whole pass instead of applying a partial batch.
            if (pointList.size() != ids.size()) {
                throw new Exception("Server returned an incorrect number of points");
            }

            for (JsonElement pointElement : pointList) {
                final JsonObject pointObj = pointElement.getAsJsonObject();
                final JsonObject attrs = pointObj.get("attributes").getAsJsonObject();
                final long objectID = attrs.get("objectId").getAsLong();

                // Timestamps are epoch milliseconds. A record more than 90,000 ms ahead of the
                // device clock is skipped before it can touch _pointSync, so one bad clock cannot
                // push the watermark into the future; for example uploaded at now plus 100 s is
                // dropped, at now plus 60 s it is kept.
                final Date updated = new Date(attrs.get("updated").getAsLong());
                if (updated.getTime() - System.currentTimeMillis() > 90000L) {
                    PF_Log.e("PF_FeatureSync", "Update time is more that 90 seconds into the future!");
                    continue; // Filter out bogus dates from feature data
                }
                final Date uploaded = new Date(attrs.get("uploaded").getAsLong());
                if (uploaded.getTime() - System.currentTimeMillis() > 90000L) {
                    PF_Log.e("PF_FeatureSync", "Upload time is more that 90 seconds into the future!");
                    continue; // Filter out bogus dates from feature data
                }
                // The watermark only moves forward. A record tying the current watermark bumps it
                // by 1000 ms, for example 10:00:05 becomes 10:00:06, so the seconds-resolution
                // filter in layerWhereClause stops matching that row. The watermark advances even
                // for records skipped just below as not newer.
                if (_pointSync == null) {
                    _pointSync = uploaded; // Initial upload
                } else if (_pointSync.before(uploaded)) {
                    _pointSync = uploaded; // Latest uploaded is newer
                } else if (_pointSync.equals(uploaded)) {
                    _pointSync = new Date(_pointSync.getTime() + 1000); // Increase by a second if the same
                }

                // A local point with the same object id is replaced only when the server's updated
                // time is strictly later; equal times keep the local copy.
                PF_MapPoint matchingPoint = _mapSet.getPoint(objectID);
                if (matchingPoint != null) {
                    // If we have already downloaded and updated this
                    // Then check to see if this feature is newer
                    // if not then skip it
                    Date oldDate = matchingPoint.getUpdated();
                    if (!updated.after(oldDate)) {
                        continue;
                    }
                }

                // Create New Point
                final PF_MapPointBuilder builder = new PF_MapPointBuilder();
                // fromJson reads the attributes first, and the assignments after it override
                // shared, uploaded and syncRequired whatever the attributes held.
                builder.fromJson(attrs);
                builder.layerInfo = layerInfo;
                builder.shared = true;
                builder.uploaded = false; // Don't auto update uploaded on better feature
                builder.syncRequired = false; // Set to not require saving, otherwise this is an infinite loop

                // Position of the point
                final JsonObject geometry = pointObj.get("geometry").getAsJsonObject();
                final double metadata = geometry.get("x").getAsDouble();
                final double newDouble = geometry.get("y").getAsDouble();
                // The service returns x as longitude and y as latitude, while LatLng takes
                // latitude first, hence the swapped argument order.
                builder.coordinate = new LatLng(newDouble, metadata);

                // Add to list of features to update
                final PF_MapPoint newFeature = new PF_MapPoint(builder);
                features.add(newFeature);

            }

        }

        // Skipped when every record was filtered out or already current, so no empty update
        // reaches the map service.
        if (features.size() > 0) {
            _mapService.updateFeatures(features);
        }
    }

    /**
     * Splits pending points, those with syncRequired and no syncError, into unshared ones to add
     * and shared ones to update, then sends each list in batches of POINT_BATCH_SIZE; for example
     * 120 new points go as 50, 50 and 20. The map's syncRequired flag is raised as soon as one
     * pending point is seen.
     */
    private void uploadPoints() throws Exception {
        final List<PF_MapPoint> newPointList = new ArrayList<>();
        final List<PF_MapPoint> updatePointList = new ArrayList<>();
        for (PF_MapPoint point : _mapSet.getPoints()) {
            if (point.syncRequired && point.syncError == null) {
                _mapSet.syncRequired = true;
                if (point.shared) {
                    updatePointList.add(point);
                } else {
                    newPointList.add(point);
                }
            }
        }

        {
            int index = 0;
            int size = newPointList.size();
            while (index < size) {

                List<PF_MapPoint> toUpload = new ArrayList<>();
                while (index < size && toUpload.size() < POINT_BATCH_SIZE) {
                    toUpload.add(newPointList.get(index));
                    index++;
                }

                if (toUpload.size() > 0) {
                    _listener.onStatus(PF_Status.info("Uploading " + index + " / " + size + " points..."));
                    addPoints(toUpload);
                }

            }
        }


        {
            int index = 0;
            int size = updatePointList.size();
            while (index < size) {

                List<PF_MapPoint> toUpload = new ArrayList<>();
                while (index < size && toUpload.size() < POINT_BATCH_SIZE) {
                    toUpload.add(updatePointList.get(index));
                    index++;
                }

                if (toUpload.size() > 0) {
                    _listener.onStatus(PF_Status.info("Uploading " + index + " / " + size + " points..."));
                    updatePoints(toUpload);
                }

            }
        }
    }

    /**
     * Sends the batch to layer 0 addFeatures and pairs each result with the point at the same
     * index, so it depends on addResults following the request order. A successful add removes the
     * original from the map set and builds a copy with the server's objectId as localID, shared
     * true and syncRequired false; a failed add keeps the original with the error text in
     * syncError. Both kinds are stored through one updateFeatures call, after which a reselection
     * of the new copy is posted if the original was selected.
     */
    private void addPoints(@NonNull final List<PF_MapPoint> points) throws Exception {

        final PF_MapFeatures replacements = new PF_MapFeatures();
        PF_MapFeature updatedSelectedFeature = null;

        final JsonArray features = new JsonArray();
        // Encoding is not guarded per feature here, unlike updateLines and updateAreas: one point
        // lacking its created or updated time throws out of addPoints and ends the pass in
        // sync()'s catch block.
        for (PF_MapPoint point : points) {
            JsonObject data = toJson(point);
            features.add(data);
        }

        if (features.size() > 0) {
            final PF_PostRequest req = new PF_PostRequest(_config.url);
            req.appendUrl("0/addFeatures");
            req.token(_config.token);
            req.authorization(_config.authorization);
            req.form("features", features);
            final JsonObject res = req.jsonResponse(_appContext);

            // The selection is read once before the results loop and compared by reference, so
            // only the exact original instance counts as selected.
            final PF_Feature selected = _editorService.getSelectedFeature();
            boolean updatedPointLayer = false;

            final JsonArray result = res.get("addResults").getAsJsonArray();
            for (int i = 0; i < result.size(); i++) {

                final JsonObject uploaded = result.get(i).getAsJsonObject();
                final PF_MapPoint original = points.get(i);
                if (uploaded.get("success").getAsBoolean()) {

                    try {
                        _mapSet.removePoint(original); // Remove original from map, if not then two points could be created.
                        // Set only when a removal succeeded; it alone decides whether the
                        // layer-update addons run after the loop.
                        updatedPointLayer = true;
                    } catch (Exception ex) {
                        PF_Log.e(this, "Unable to remove original point from local map");
                    }

                    final PF_MapPointBuilder point = new PF_MapPointBuilder();
                    point.update(original);
                    point.localID = uploaded.get("objectId").getAsLong();
                    point.version = original.version; // If the original point is different, then leave it different
                    point.syncRequired = false;
                    point.shared = true;

                    final PF_MapPoint newPoint = new PF_MapPoint(point);
                    if (selected == original) {
                        updatedSelectedFeature = newPoint;
                    }

                    // Add update point to a list of replacements for
                    // the original point that has just been added to the server
                    replacements.add(newPoint);
                } else {

                    // The error object's description becomes syncError, which excludes the point
                    // from later uploads and from the pending check at the end of sync(); the user
                    // also sees it through the message service.
                    final JsonObject error = uploaded.getAsJsonObject("error");
                    String msg = error.get("description").getAsString();
                    PF_Log.e("PF_FeatureSync", msg);
                    original.syncError = msg;
                    replacements.add(original);

                    PF_MessageService.error(msg);

                }

            }

            if (updatedPointLayer) {
                // If the point layer has just changed due to removing then updated
                // add filters etc
                PF_LayerUpdateAddon[] addons = PF_ComponentManager.getAddons(PF_LayerUpdateAddon.class);
                // Each addon runs in its own try, so one throwing addon neither stops the others
                // nor fails the pass.
                for (PF_LayerUpdateAddon addon : addons) {
                    try {
                        addon.onPointLayerUpdate(_appContext);
                    } catch (Exception e) {
                        PF_Log.e(this, e);
                    }
                }
            }
        }
        // Replacements are handed to the map service before the reselection is posted, so the
        // editor is pointed at a feature already passed to the map service.
        _mapService.updateFeatures(replacements);

        if (updatedSelectedFeature != null) {
            // If the original selected feature changes then reset it
            final PF_MapFeature updatedPoint = updatedSelectedFeature;
            // Posting defers the selection change to the main thread rather than calling the
            // editor service from the thread running sync().
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reselect the new point to force an update
                        _editorService.setSelectedFeature(updatedPoint);
                    } catch (Exception ex) {
                        PF_Log.e(this, ex);
                    }
                }
            });
        }
    }

    /**
     * Sends shared points to layer 0 updateFeatures and, unlike the add path, matches each result
     * to a point by its objectId against the batch's localIDs, so result order does not matter. A
     * result whose id matches no point in the batch throws, ending the pass before any replacement
     * from this batch is stored. Success clears syncRequired and syncError on the original object
     * itself, which is then stored again through updateFeatures.
     */
    private void updatePoints(@NonNull final List<PF_MapPoint> points) throws Exception {

        final PF_MapFeatures replacements = new PF_MapFeatures();
        final JsonArray features = new JsonArray();
        for (PF_MapPoint point : points) {
            features.add(toJson(point));
        }
        if (points.size() > 0) {
            final PF_PostRequest req = new PF_PostRequest(_config.url);
            req.appendUrl("0/updateFeatures");
            req.token(_config.token);
            req.authorization(_config.authorization);
            req.form("features", features);
            final JsonObject res = req.jsonResponse(_appContext);

            JsonArray result = res.get("updateResults").getAsJsonArray();
            for (int i = 0; i < result.size(); i++) {
                JsonObject uploaded = result.get(i).getAsJsonObject();

                PF_MapPoint original = null;
                for (PF_MapPoint p : points) {
                    if (p.localID == uploaded.get("objectId").getAsLong()) {
                        original = p;
                        break;
                    }
                }

                if (original == null) {
                    throw new Exception("Unable to find original point. " + uploaded.toString());
                }

                if (uploaded.get("success").getAsBoolean()) {
                    original.syncRequired = false;
                    original.syncError = null;
                    replacements.add(original);
                } else {
                    JsonObject jsonError = uploaded.getAsJsonObject("error");
                    String msg = jsonError.get("description").getAsString();
                    PF_Log.e("PF_FeatureSync", msg);
                    original.syncError = msg;
                    replacements.add(original);

                    PF_MessageService.error(msg);
                }
            }
        }
        _mapService.updateFeatures(replacements);
    }

    /**
     * Same batching, clock filter and watermark rules as downloadPointsByID, applied to layer 1
     * and _lineSync. Only the first path of each polyline geometry is read, so a multi-part line
     * comes back as its first part; each vertex is an [x, y] pair converted to LatLng(y, x).
     */
    private void downloadLinesByID(@NonNull final JsonArray arrIDs) throws Exception {

        final int size = arrIDs.size();
        if (size == 0) {
            return;
        }

        int index = 0;
        final PF_MapFeatures features = new PF_MapFeatures();

        while (index < size) {
            List<Long> ids = new ArrayList<Long>();

            while (index < size && ids.size() < DOWNLOAD_BATCH_SIZE) {
                ids.add(arrIDs.get(index).getAsLong());
                index++;
            }

            if (ids.size() == 0) {
                _listener.onStatus(PF_Status.info("No Lines to Download."));
                break;
            }

            _listener.onStatus(PF_Status.info("Downloading Lines (" + index + "/" + size + ")..."));

            final PF_PostRequest req = new PF_PostRequest(_config.url);
            req.appendUrl("1/query");
            req.form("returnGeometry", true);
            req.form("objectIds", ids);
            req.form("outSR", "4326");
            req.form("geometryPrecision", "7");
            req.form("outFields", "*");
            req.token(_config.token);
            req.authorization(_config.authorization);
            final JsonObject res = req.jsonResponse(_appContext);

            // Build all the Lines from the server
            final WeakReference<PF_LayerInfo> layerInfo = new WeakReference<PF_LayerInfo>(_mapSet);
            JsonArray lineList = res.get("features").getAsJsonArray();
            if (lineList.size() != ids.size()) {
                throw new Exception("Server returned an incorrect number of lines");
            }

            for (JsonElement lineElement : lineList) {
                final JsonObject lineObj = lineElement.getAsJsonObject();
                final JsonObject attrs = lineObj.get("attributes").getAsJsonObject();
                final long objectID = attrs.get("objectId").getAsLong();

                final Date updated = new Date(attrs.get("updated").getAsLong());
                if (updated.getTime() - System.currentTimeMillis() > 90000L) {
                    PF_Log.e("PF_FeatureSync", "Update time is more that 90 seconds into the future!");
                    continue; // Filter out bogus dates from feature data
                }
                final Date uploaded = new Date(attrs.get("uploaded").getAsLong());
                if (uploaded.getTime() - System.currentTimeMillis() > 90000L) {
                    PF_Log.e("PF_FeatureSync", "Upload time is more that 90 seconds into the future!");
                    continue; // Filter out bogus dates from feature data
                }
                if (_lineSync == null) {
                    _lineSync = uploaded; // Initial upload
                } else if (_lineSync.before(uploaded)) {
                    _lineSync = uploaded; // Latest uploaded is newer
                } else if (_lineSync.equals(uploaded)) {
                    _lineSync = new Date(_lineSync.getTime() + 1000); // Increase by a second if the same
                }

                PF_MapLine matchingLine = _mapSet.getLine(objectID);
                if (matchingLine != null) {
                    // If we have already downloaded and updated this
                    // Then check to see if this feature is newer
                    // if not then skip it
                    Date oldDate = matchingLine.getUpdated();
                    if (!updated.after(oldDate)) {
                        continue;
                    }
                }

                // Create New Line
                final PF_MapLineBuilder builder = new PF_MapLineBuilder();
                builder.layerInfo = layerInfo;
                builder.fromJson(attrs);
                builder.shared = true;
                builder.uploaded = false; // Don't auto update uploaded on better feature
                builder.syncRequired = false; // Set to not require saving, otherwise this is an infinite loop

                // toJson writes a line as a single path inside the paths array, so for lines
                // uploaded by this class the first path is the whole line.
                final JsonArray path = lineObj.get("geometry").getAsJsonObject().get("paths").getAsJsonArray().get(0).getAsJsonArray();
                final List<LatLng> points = new ArrayList<LatLng>();
                for (JsonElement p : path) {
                    JsonArray c = p.getAsJsonArray();
                    double lng = c.get(0).getAsDouble();
                    double lat = c.get(1).getAsDouble();
                    points.add(new LatLng(lat, lng));
                }
                builder.points = points;

                final PF_MapLine newFeature = new PF_MapLine(builder);
                features.add(newFeature);

            }
        }

        if (features.size() > 0) {
            _mapService.updateFeatures(features);
        }
    }

    /**
     * Same split and batching as uploadPoints, using LINE_BATCH_SIZE, so 45 new lines go as 20, 20
     * and 5.
     */
    private void uploadLines() throws Exception {
        final List<PF_MapLine> newLineList = new ArrayList<>();
        final List<PF_MapLine> updateLineList = new ArrayList<>();
        for (PF_MapLine line : _mapSet.getLines()) {
            if (line.syncRequired && line.syncError == null) {
                _mapSet.syncRequired = true;
                if (line.shared) {
                    updateLineList.add(line);
                } else {
                    newLineList.add(line);
                }
            }
        }

        {
            int index = 0;
            int size = newLineList.size();
            while (index < size) {
                List<PF_MapLine> toUpload = new ArrayList<PF_MapLine>();
                while (index < size && toUpload.size() < LINE_BATCH_SIZE) {
                    toUpload.add(newLineList.get(index));
                    index++;
                }

                if (toUpload.size() > 0) {
                    _listener.onStatus(PF_Status.info("Uploading " + index + " / " + size + " lines..."));
                    addLines(toUpload);
                }
            }
        }

        {
            int index = 0;
            int size = updateLineList.size();
            while (index < size) {
                List<PF_MapLine> toUpload = new ArrayList<PF_MapLine>();
                while (index < size && toUpload.size() < LINE_BATCH_SIZE) {
                    toUpload.add(updateLineList.get(index));
                    index++;
                }

                if (toUpload.size() > 0) {
                    _listener.onStatus(PF_Status.info("Uploading " + index + " / " + size + " lines..."));
                    updateLines(toUpload);
                }
            }
        }
    }

    /**
     * Mirrors addPoints for layer 1, pairing addResults with lines by index, except that it never
     * notifies layer-update addons and prefixes the user message with an upload-error note.
     */
    private void addLines(@NonNull final List<PF_MapLine> lines) throws Exception {

        final PF_MapFeatures replacements = new PF_MapFeatures();
        PF_MapFeature updatedSelectedFeature = null;

        final JsonArray features = new JsonArray();
        for (PF_MapLine line : lines) {
            features.add(toJson(line));
        }
        if (lines.size() > 0) {

            final PF_PostRequest req = new PF_PostRequest(_config.url);
            req.appendUrl("1/addFeatures");
            req.token(_config.token);
            req.authorization(_config.authorization);
            req.form("features", features);
            JsonObject res = req.jsonResponse(_appContext);

            PF_Feature selected = _editorService.getSelectedFeature();

            JsonArray result = res.get("addResults").getAsJsonArray();
            for (int i = 0; i < result.size(); i++) {
                JsonObject uploaded = result.get(i).getAsJsonObject();

                // Find matching line from original list
                PF_MapLine original = lines.get(i);

                if (uploaded.get("success").getAsBoolean()) {

                    try {
                        _mapSet.removeLine(original); // Remove original from map, if not then two line can be created.
                    } catch (Exception ex) {
                        PF_Log.e(this, "Unable to remove original point from local map");
                    }

                    final PF_MapLineBuilder line = new PF_MapLineBuilder();
                    line.update(original);
                    line.localID = uploaded.get("objectId").getAsLong();
                    line.version = original.version; // This is now a new line, just keep it the same as the local, if it was different then it should be upated again
                    line.syncRequired = false;
                    line.shared = true;

                    final PF_MapLine newLine = new PF_MapLine(line);
                    if (selected == original) {
                        updatedSelectedFeature = newLine;
                    }

                    // Add update match to a list of replacements for
                    // the original line that has just been added to the server
                    replacements.add(newLine);
                } else {

                    final JsonObject error = uploaded.getAsJsonObject("error");
                    String msg = error.get("description").getAsString();
                    PF_Log.e("PF_FeatureSync", msg);
                    original.syncError = msg;
                    replacements.add(original);

                    PF_MessageService.error("Upload Error has occurred. " + msg);

                }

            }
        }

        _mapService.updateFeatures(replacements);

        if (updatedSelectedFeature != null) {
            // If the original selected feature changes then reset it
            final PF_MapFeature updatedLine = updatedSelectedFeature;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reselect the new line to force an update
                        _editorService.setSelectedFeature(updatedLine);
                    } catch (Exception ex) {
                        PF_Log.e(this, ex);
                    }
                }
            });
        }

    }

    /**
     * Unlike updatePoints, each line is encoded in its own try: a line toJson rejects gets a
     * syncError and is stored without being sent, while the rest still go out. The request is
     * skipped when no line could be encoded, yet the final updateFeatures still stores the
     * rejected ones.
     */
    private void updateLines(@NonNull final List<PF_MapLine> lines) throws Exception {

        final PF_MapFeatures replacements = new PF_MapFeatures();

        final JsonArray features = new JsonArray();
        for (PF_MapLine line : lines) {
            try {
                features.add(toJson(line));
            } catch (Exception e) {
                PF_Log.e("PF_FeatureSync", e);
                line.syncError = "Unable to encode line feature for update";
                replacements.add(line);

                PF_MessageService.error("Unable to encode Line for update!");
            }
        }
        if (features.size() > 0) {

            final PF_PostRequest req = new PF_PostRequest(_config.url);
            req.appendUrl("1/updateFeatures");
            req.token(_config.token);
            req.authorization(_config.authorization);
            req.form("features", features);
            JsonObject res = req.jsonResponse(_appContext);

            JsonArray result = res.get("updateResults").getAsJsonArray();
            for (int i = 0; i < result.size(); i++) {
                JsonObject uploaded = result.get(i).getAsJsonObject();

                // Find matching line
                PF_MapLine original = null;
                for (PF_MapLine pl : lines) {
                    if (pl.localID == uploaded.get("objectId").getAsLong()) {
                        original = pl;
                        break;
                    }
                }

                // An unmatched result throws before updateFeatures runs, so the lines marked as
                // unencodable above are not stored in that case either.
                if (original == null) {
                    throw new Exception("Unable to find original line. " + uploaded.toString());
                }

                if (uploaded.get("success").getAsBoolean()) {
                    original.syncError = null;
                    original.syncRequired = false;
                    replacements.add(original);
                } else {
                    JsonObject jsonError = uploaded.getAsJsonObject("error");
                    String msg = jsonError.get("description").getAsString();
                    PF_Log.e("PF_FeatureSync", msg);
                    original.syncError = msg;
                    replacements.add(original);

                    PF_MessageService.error(msg);

                }
            }

        }

        _mapService.updateFeatures(replacements);
    }

    /**
     * Same batching, clock filter and watermark rules as the point download, for layer 2 and
     * _photoSync, with point geometry read the same way. It reports no per-batch progress, and its
     * builders get the stored _layerInfo instead of a per-batch reference.
     */
    private void downloadPhotosByID(@NonNull final JsonArray arrIDs) throws Exception {

        final int size = arrIDs.size();
        if (size == 0) {
            return;
        }

        final PF_MapFeatures features = new PF_MapFeatures();
        int index = 0;

        while (index < size) {
            List<Long> ids = new ArrayList<>();
            while (index < size && ids.size() < DOWNLOAD_BATCH_SIZE) {
                ids.add(arrIDs.get(index).getAsLong());
                index++;
            }

            if (ids.size() == 0) {
                _listener.onStatus(PF_Status.info("No Photos to download."));
                break;
            }

            final PF_PostRequest req = new PF_PostRequest(_config.url);
            req.appendUrl("2/query");
            req.form("returnGeometry", true);
            req.form("objectIds", ids);
            req.form("outSR", "4326");
            req.form("geometryPrecision", "7");
            req.form("outFields", "*");
            req.token(_config.token);
            req.authorization(_config.authorization);
            final JsonObject res = req.jsonResponse(_appContext);

            // Build all the Photos from the server
            final JsonArray photoList = res.get("features").getAsJsonArray();
            if (photoList.size() != ids.size()) {
                throw new Exception("Server returned an incorrect number of photos. (response:" + photoList.size() + " request:" + ids.size());
            }

            for (JsonElement photoElement : photoList) {
                final JsonObject photoObj = photoElement.getAsJsonObject();
                final JsonObject attrs = photoObj.get("attributes").getAsJsonObject();
                final long objectID = attrs.get("objectId").getAsLong();
                final Date updated = new Date(attrs.get("updated").getAsLong());
                if (updated.getTime() - System.currentTimeMillis() > 90000L) {
                    PF_Log.e("PF_FeatureSync", "Update time is more that 90 seconds into the future!");
                    continue; // Filter out bogus dates from feature data
                }
                final Date uploaded = new Date(attrs.get("uploaded").getAsLong());
                if (uploaded.getTime() - System.currentTimeMillis() > 90000L) {
                    PF_Log.e("PF_FeatureSync", "Upload time is more that 90 seconds into the future!");
                    continue; // Filter out bogus dates from feature data
                }
                if (_photoSync == null) {
                    _photoSync = uploaded; // Initial upload
                } else if (_photoSync.before(uploaded)) {
                    _photoSync = uploaded; // Latest uploaded is newer
                } else if (_photoSync.equals(uploaded)) {
                    _photoSync = new Date(_photoSync.getTime() + 1000); // Increase by a second if the same
                }

                PF_MapPhoto matchingPhoto = _mapSet.getPhoto(objectID);
                if (matchingPhoto != null) {
                    // If we have already downloaded and updated this
                    // Then check to see if this feature is newer
                    // if not then skip it
                    Date oldDate = matchingPhoto.getUpdated();
                    if (!updated.after(oldDate)) {
                        continue;
                    }
                }

                // Create New Photo
                final PF_MapPhotoBuilder builder = new PF_MapPhotoBuilder();
                builder.layerInfo = _layerInfo;
                builder.fromJson(attrs);
                builder.shared = true;
                builder.uploaded = false; // Don't auto update uploaded on better feature
                builder.syncRequired = false; // Set to not require saving, otherwise this is an infinite loop

                // Position of the photo
                final JsonObject geometry = photoObj.get("geometry").getAsJsonObject();
                final double metadata = geometry.get("x").getAsDouble();
                final double newDouble = geometry.get("y").getAsDouble();
                builder.coordinate = new LatLng(newDouble, metadata);

                final PF_MapPhoto newFeature = new PF_MapPhoto(builder);
                features.add(newFeature);

            }

        }

        if (features.size() > 0) {
            _mapService.updateFeatures(features);
        }
    }

    /**
     * Handles at most one photo per call: the first photo with syncRequired and no syncError is
     * updated if shared or added if not, and the loop then stops. Remaining pending photos keep
     * the map flagged through the final check in sync() and wait for later passes; five pending
     * photos need five passes.
     */
    private void uploadPhoto() throws Exception {
        for (PF_MapPhoto photo : _mapSet.getPhotos()) {
            if (!photo.syncRequired || photo.syncError != null) {
                continue;
            }

            if (photo.shared) {
                _listener.onStatus(PF_Status.info("Updating Photo..."));
                updatePhoto(photo);
            } else {
                _listener.onStatus(PF_Status.info("Uploading Photo..."));
                addPhoto(photo);
            }

            break;
        }
    }

    /**
     * Adds one unshared photo in two requests: the feature to layer 2 addFeatures, then the JPEG
     * as an attachment of the new object. The image file is looked up as localID.jpg, falling back
     * to the global feature id; with neither present the photo gets a syncError and nothing is
     * sent. Between the requests the photo is stored as shared with the server objectId but
     * syncRequired still true, so if the attachment request throws, a later pass treats it as
     * shared and updatePhoto uploads the missing attachment.
     */
    private void addPhoto(@NonNull final PF_MapPhoto photo) throws Exception {

        final PF_Folder imageFolderRef = _mapSet.getMapID().getImageFolder(_appContext);
        PF_File photoRef = imageFolderRef.getFile(photo.localID + ".jpg");

        if (!photoRef.exists()) {
            Log.e("PF_FeatureSync", "Using Global Id for Photo Attachment.");
            photoRef = imageFolderRef.getFile(photo.getGlobalFeatureID() + ".jpg");
        }

        if (!photoRef.exists()) {
            photo.syncError = "No Photo Attachment";
            _mapService.updateFeature(photo);

            PF_MessageService.error("No Photo Attachment");
            return;
        }

        final JsonArray features = new JsonArray();
        features.add(toJson(photo));
        PF_PostRequest req = new PF_PostRequest(_config.url);
        req.appendUrl("2/addFeatures");
        req.token(_config.token);
        req.authorization(_config.authorization);
        req.form("features", features);
        JsonObject res = req.jsonResponse(_appContext);

        // Only the first addResults entry is read, matching the single feature sent.
        JsonObject uploaded = res.get("addResults").getAsJsonArray().get(0).getAsJsonObject();
        if (!uploaded.get("success").getAsBoolean()) {
            JsonObject error = uploaded.getAsJsonObject("error");
            String msg = error.get("description").getAsString();
            PF_Log.e("PF_FeatureSync", msg);
            photo.syncError = msg;
            _mapService.updateFeature(photo);

            PF_MessageService.error(msg);
            return;
        }

        long objectID = uploaded.get("objectId").getAsLong();

        final PF_MapPhotoBuilder builder = new PF_MapPhotoBuilder();
        builder.update(photo);
        builder.localID = objectID;
        builder.version = photo.version; // If the original point is different, then leave it different
        // syncRequired stays true until the attachment request below succeeds, which keeps the
        // photo pending if the pass stops in between.
        builder.syncRequired = true;
        builder.shared = true;
        final PF_MapPhoto newPhoto = new PF_MapPhoto(builder);
        _mapService.updateFeature(newPhoto);

        // Move the photo to the new ID
        final PF_File newPhotoRef = imageFolderRef.getFile(objectID + ".jpg");
        // The file is renamed to objectID.jpg, the name updatePhoto looks for, before the original
        // feature is removed from the map set.
        photoRef.moveTo(newPhotoRef);
        _mapSet.removePhoto(photo);
        PF_LayerUpdateAddon[] addons = PF_ComponentManager.getAddons(PF_LayerUpdateAddon.class);
        for (PF_LayerUpdateAddon addon : addons) {
            try {
                addon.onPointLayerUpdate(_appContext);
            } catch (Exception e) {
                PF_Log.e(this, e);
            }
        }

        // If this was the original feature selected
        // then reselect the new point
        if (_editorService.getSelectedFeature() == photo) {
            // The original instance was removed above, so a selected original is swapped for
            // newPhoto on the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reselect the new point
                        _editorService.setSelectedFeature(newPhoto);
                    } catch (Exception ex) {
                        PF_Log.e(this, ex);
                    }
                }
            });
        }

        // The image is read from its new location and rendered through PF_PhotoOverlay with the
        // original photo's data; any failure here becomes newPhoto's syncError, which excludes it
        // from later uploads.
        byte[] compressedImage;
        try {
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final PF_PhotoOverlay overlay = new PF_PhotoOverlay(newPhotoRef.readImage());
            overlay.feature(photo).toStream(byteStream);
            compressedImage = byteStream.toByteArray();
        } catch (Exception e) {
            newPhoto.syncError = e.toString();
            _mapService.updateFeature(newPhoto);

            PF_MessageService.error(e.toString());
            return;
        }

        PF_PostRequest photoReq = new PF_PostRequest(_config.url);
        photoReq.appendUrl("2/" + objectID + "/addAttachment");
        photoReq.token(_config.token);
        photoReq.authorization(_config.authorization);
        photoReq.attachment(compressedImage, objectID + ".jpg", "image/jpeg");
        // Only attachment requests set five attempts; the feature requests in this class do not
        // call attempts.
        photoReq.attempts(5);

        JsonObject photoRes = photoReq.jsonResponse(_appContext);
        JsonObject photoObj = photoRes.get("addAttachmentResult").getAsJsonObject();

        // On failure the error element's JSON text, not a description string, becomes syncError
        // and the user message.
        if (photoObj.get("success").getAsBoolean()) {
            newPhoto.syncRequired = false;
            newPhoto.syncError = null;
            _mapService.updateFeature(newPhoto);
        } else {
            newPhoto.syncError = photoObj.get("error").toString();
            _mapService.updateFeature(newPhoto);

            PF_MessageService.error(photoObj.get("error").toString());
        }

    }

    /**
     * Updates a shared photo's attributes on layer 2, then makes sure the server holds its image:
     * it lists the object's attachments and uploads objectID.jpg only if the list is empty.
     * Attribute success is stored first with syncRequired false, so later attachment problems set
     * syncError, and a failed upload request also puts syncRequired back to true. This path also
     * completes an add whose attachment request never finished.
     */
    private void updatePhoto(@NonNull final PF_MapPhoto photo) throws Exception {

        final JsonArray features = new JsonArray();
        features.add(toJson(photo));
        PF_PostRequest req = new PF_PostRequest(_config.url);
        req.appendUrl("2/updateFeatures");
        req.token(_config.token);
        req.authorization(_config.authorization);
        req.form("features", features);
        JsonObject res = req.jsonResponse(_appContext);

        JsonObject uploaded = res.get("updateResults").getAsJsonArray().get(0).getAsJsonObject();
        if (uploaded.get("success").getAsBoolean()) {
            photo.syncRequired = false;
            photo.syncError = null;
            _mapService.updateFeature(photo);
        } else {
            JsonObject error = uploaded.getAsJsonObject("error");
            String msg = error.get("description").getAsString();
            PF_Log.e("PF_FeatureSync", "Upload Error has occurred. " + msg);

            // Setting syncError excludes the photo from later uploads even though syncRequired
            // stays true.
            photo.syncRequired = true;
            photo.syncError = msg;
            _mapService.updateFeature(photo);

            PF_MessageService.error(msg);
            return;
        }
        // check to see if the photo needs to be uploaded
        final JsonObject photoRes;
        final long objectID = photo.localID;

        PF_PostRequest checkReq = new PF_PostRequest(_config.url);
        checkReq.appendUrl("2/" + objectID + "/attachments");
        checkReq.token(_config.token);
        checkReq.authorization(_config.authorization);
        photoRes = checkReq.jsonResponse(_appContext);

        // Any existing attachment counts as uploaded; the image is neither compared nor replaced.
        if (photoRes.getAsJsonArray("attachmentInfos").size() > 0) {
            // Already uploaded
            return;
        }

        byte[] compressedImage;
        // The file is found only under the object id, the name addPhoto moves it to after a
        // successful add.
        final PF_File photoRef = _mapSet.getMapID().getImageFolder(_appContext).getFile(objectID + ".jpg");
        if (!photoRef.exists()) {
            photo.syncError = "Unable to update photo! No file!";
            _mapService.updateFeature(photo);
            return; // No Photo to update
        }

        try {
            final PF_PhotoOverlay overlay = new PF_PhotoOverlay(photoRef.readImage());
            final Bitmap overlayBitmap = overlay.feature(photo).toBitmap();
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Here the overlay is rendered to a Bitmap and compressed as JPEG at quality 90,
            // whereas addPhoto streams the overlay output directly.
            overlayBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteStream);
            compressedImage = byteStream.toByteArray();
        } catch (Exception e) {
            photo.syncError = "Unable to update photo! No file!";
            _mapService.updateFeature(photo);
            return; // Unable to read photo
        }

        PF_PostRequest addReq = new PF_PostRequest(_config.url);
        addReq.appendUrl("2/" + objectID + "/addAttachment");
        addReq.attempts(5);
        addReq.token(_config.token);
        addReq.authorization(_config.authorization);
        addReq.attachment(compressedImage, objectID + ".jpg", "image/jpeg");

        JsonObject addRes;
        // Request failures are caught here instead of ending the pass; the photo is stored with
        // syncRequired true and a syncError, so it is not picked up again by uploadPhoto.
        try {
            addRes = addReq.jsonResponse(_appContext).getAsJsonObject("addAttachmentResult");
        } catch (Exception e) {
            photo.syncError = "Unable to upload photo attachment";
            photo.syncRequired = true;
            _mapService.updateFeature(photo);
            return;
        }

        // Success needs no store, since syncRequired was already cleared and saved after the
        // attribute update.
        if (addRes.get("success").getAsBoolean()) {
            return; // Photo was successfully added
        }

        photo.syncError = addRes.get("error").toString();
        _mapService.updateFeature(photo);
    }

    /**
     * Same batching, clock filter and watermark rules as the point download, for layer 3 and
     * _areaSync, but geometry is requested at six decimals. Only the first ring of each polygon is
     * read and each [x, y] vertex becomes LatLng(y, x), so a polygon with holes or several parts
     * comes back as its first ring.
     */
    private void downloadAreasByID(@NonNull final JsonArray arrIDs) throws Exception {

        final int size = arrIDs.size();
        if (size == 0) {
            return;
        }

        final PF_MapFeatures features = new PF_MapFeatures();
        int index = 0;

        while (index < size) {

            List<Long> ids = new ArrayList<>();
            while (index < size && ids.size() < DOWNLOAD_BATCH_SIZE) {
                ids.add(arrIDs.get(index).getAsLong());
                index++;
            }

            if (ids.size() == 0) {
                _listener.onStatus(PF_Status.info("No Areas to Download."));
                break;
            }

            _listener.onStatus(PF_Status.info("Downloading Areas (" + index + "/" + size + ")..."));

            final PF_PostRequest req = new PF_PostRequest(_config.url);
            req.appendUrl("3/query");
            req.form("returnGeometry", true);
            req.form("objectIds", ids);
            req.form("outSR", "4326");
            req.form("geometryPrecision", "6");
            req.form("outFields", "*");
            req.token(_config.token);
            req.authorization(_config.authorization);
            final JsonObject res = req.jsonResponse(_appContext);

            // Build all the Areas from the server
            final WeakReference<PF_LayerInfo> layerInfo = new WeakReference<PF_LayerInfo>(_mapSet);
            final JsonArray areaList = res.get("features").getAsJsonArray();
            if (areaList.size() != ids.size()) {
                throw new Exception("Server returned an incorrect number of areas");
            }

            for (JsonElement areaElement : areaList) {

                final JsonObject areaObj = areaElement.getAsJsonObject();
                final JsonObject attrs = areaObj.get("attributes").getAsJsonObject();
                final long objectID = attrs.get("objectId").getAsLong();

                final Date updated = new Date(attrs.get("updated").getAsLong());
                if (updated.getTime() - System.currentTimeMillis() > 90000L) {
                    PF_Log.e("PF_FeatureSync", "Update time is more that 90 seconds into the future!");
                    continue; // Filter out bogus dates from feature data
                }
                final Date uploaded = new Date(attrs.get("uploaded").getAsLong());
                if (uploaded.getTime() - System.currentTimeMillis() > 90000L) {
                    PF_Log.e("PF_FeatureSync", "Upload time is more that 90 seconds into the future!");
                    continue; // Filter out bogus dates from feature data
                }
                if (_areaSync == null) {
                    _areaSync = uploaded; // Initial upload
                } else if (_areaSync.before(uploaded)) {
                    _areaSync = uploaded; // Latest uploaded is newer
                } else if (_areaSync.equals(uploaded)) {
                    _areaSync = new Date(_areaSync.getTime() + 1000); // Increase by a second if the same
                }

                PF_MapArea matchingArea = _mapSet.getArea(objectID);
                if (matchingArea != null) {
                    // If we have already downloaded and updated this
                    // Then check to see if this feature is newer
                    // if not then skip it
                    Date oldDate = matchingArea.getUpdated();
                    if (!updated.after(oldDate)) {
                        continue;
                    }
                }

                // Create New Area
                final PF_MapAreaBuilder builder = new PF_MapAreaBuilder();
                builder.layerInfo = layerInfo;
                builder.fromJson(attrs);
                builder.shared = true;
                builder.uploaded = false; // Don't auto update uploaded on better feature
                builder.syncRequired = false; // Set to not require saving, otherwise this is an infinite loop

                final JsonArray rings = areaObj.get("geometry").getAsJsonObject().get("rings").getAsJsonArray().get(0).getAsJsonArray();
                final List<LatLng> points = new ArrayList<>();
                for (JsonElement p : rings) {
                    final JsonArray coord = p.getAsJsonArray();
                    double x = coord.get(0).getAsDouble(); // lon
                    double y = coord.get(1).getAsDouble(); // lat
                    points.add(new LatLng(y, x));
                }
                builder.points = points;

                final PF_MapArea newFeature = new PF_MapArea(builder);
                features.add(newFeature);


            }
        }

        if (features.size() > 0) {
            _mapService.updateFeatures(features);
        }
    }

    /**
     * Same split and batching as uploadPoints, using AREA_BATCH_SIZE of 20 for both the add and
     * update lists.
     */
    private void uploadAreas() throws Exception {

        final List<PF_MapArea> newAreaList = new ArrayList<>();
        final List<PF_MapArea> updateAreaList = new ArrayList<>();

        for (PF_MapArea areaList : _mapSet.getAreas()) {
            if (areaList.syncRequired && areaList.syncError == null) {
                _mapSet.syncRequired = true;
                if (areaList.shared) {
                    updateAreaList.add(areaList);
                } else {
                    newAreaList.add(areaList);
                }
            }
        }

        {
            int index = 0;
            int size = newAreaList.size();
            while (index < size) {
                List<PF_MapArea> toUpload = new ArrayList<>();
                while (index < size && toUpload.size() < AREA_BATCH_SIZE) {
                    toUpload.add(newAreaList.get(index));
                    index++;
                }
                if (toUpload.size() > 0) {
                    _listener.onStatus(PF_Status.info("Uploading " + index + " / " + size + " lines..."));
                    addAreas(toUpload);
                }
            }
        }

        {
            int index = 0;
            int size = updateAreaList.size();
            while (index < size) {
                List<PF_MapArea> toUpload = new ArrayList<>();
                while (index < size && toUpload.size() < AREA_BATCH_SIZE) {
                    toUpload.add(updateAreaList.get(index));
                    index++;
                }
                if (toUpload.size() > 0) {
                    _listener.onStatus(PF_Status.info("Uploading " + index + " / " + size + " lines..."));
                    updateAreas(toUpload);
                }
            }
        }

    }

    /**
     * Mirrors addLines for layer 3: results are paired with areas by index, a successful add
     * replaces the original with a shared copy carrying the server objectId, and a failure keeps
     * the original with its syncError.
     */
    private void addAreas(@NonNull final List<PF_MapArea> areas) throws Exception {

        final PF_MapFeatures replacements = new PF_MapFeatures();
        PF_MapFeature updatedSelectedFeature = null;

        final JsonArray features = new JsonArray();
        for (PF_MapArea area : areas) {
            features.add(toJson(area));
        }
        if (areas.size() > 0) {

            final PF_PostRequest req = new PF_PostRequest(_config.url);
            req.appendUrl("3/addFeatures");
            req.token(_config.token);
            req.authorization(_config.authorization);
            req.form("features", features);
            JsonObject res = req.jsonResponse(_appContext);

            PF_Feature selected = _editorService.getSelectedFeature();

            JsonArray result = res.get("addResults").getAsJsonArray();
            for (int i = 0; i < result.size(); i++) {
                JsonObject uploaded = result.get(i).getAsJsonObject();

                // Find matching area from original list
                PF_MapArea original = areas.get(i);

                if (uploaded.get("success").getAsBoolean()) {

                    try {
                        _mapSet.removeArea(original); // Remove original from map, if not then two areas can be created.
                    } catch (Exception ex) {
                        PF_Log.e(this, "Unable to remove original point from local map");
                    }

                    final PF_MapAreaBuilder area = new PF_MapAreaBuilder();
                    area.update(original);
                    area.localID = uploaded.get("objectId").getAsLong();
                    area.version = original.version; // This is now a new area, just keep it the same as the local, if it was different then it should be upated again
                    area.syncRequired = false;
                    area.shared = true;

                    final PF_MapArea newLine = new PF_MapArea(area);
                    if (selected == original) {
                        updatedSelectedFeature = newLine;
                    }

                    // Add update match to a list of replacements for
                    // the original area that has just been added to the server
                    replacements.add(newLine);
                } else {

                    final JsonObject error = uploaded.getAsJsonObject("error");
                    String msg = error.get("description").getAsString();
                    PF_Log.e("PF_FeatureSync", msg);
                    original.syncError = msg;
                    replacements.add(original);

                    PF_MessageService.error("Upload Error has occurred. " + msg);

                }

            }
        }

        _mapService.updateFeatures(replacements);

        if (updatedSelectedFeature != null) {
            // If the original selected feature changes then reset it
            final PF_MapFeature updatedArea = updatedSelectedFeature;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reselect the new area to force an update
                        _editorService.setSelectedFeature(updatedArea);
                    } catch (Exception ex) {
                        PF_Log.e(this, ex);
                    }
                }
            });
        }

    }

    /**
     * Mirrors updateLines for layer 3, including per-area encoding errors that are stored without
     * being sent and results matched by objectId.
     */
    private void updateAreas(@NonNull final List<PF_MapArea> areas) throws Exception {

        final PF_MapFeatures replacements = new PF_MapFeatures();

        final JsonArray features = new JsonArray();
        for (PF_MapArea area : areas) {
            try {
                features.add(toJson(area));
            } catch (Exception e) {
                PF_Log.e("PF_FeatureSync", e);
                area.syncError = "Unable to encode area feature for update";
                replacements.add(area);

                PF_MessageService.error("Unable to encode Area for update!");
            }
        }

        if (features.size() > 0) {

            final PF_PostRequest req = new PF_PostRequest(_config.url);
            req.appendUrl("3/updateFeatures");
            req.token(_config.token);
            req.authorization(_config.authorization);
            req.form("features", features);
            JsonObject res = req.jsonResponse(_appContext);

            JsonArray result = res.get("updateResults").getAsJsonArray();
            for (int i = 0; i < result.size(); i++) {
                JsonObject uploaded = result.get(i).getAsJsonObject();

                // Find matching area
                PF_MapArea original = null;
                for (PF_MapArea pl : areas) {
                    if (pl.localID == uploaded.get("objectId").getAsLong()) {
                        original = pl;
                        break;
                    }
                }

                if (original == null) {
                    throw new Exception("Unable to find original area. " + uploaded.toString());
                }

                if (uploaded.get("success").getAsBoolean()) {
                    original.syncError = null;
                    original.syncRequired = false;
                    replacements.add(original);
                } else {
                    JsonObject jsonError = uploaded.getAsJsonObject("error");
                    String msg = jsonError.get("description").getAsString();
                    PF_Log.e("PF_FeatureSync", msg);
                    original.syncError = msg;
                    replacements.add(original);

                    PF_MessageService.error(msg);

                }
            }

        }

        _mapService.updateFeatures(replacements);
    }

    /**
     * Encodes one feature as the attributes-plus-geometry object used by addFeatures and
     * updateFeatures. created and updated are mandatory and sent as epoch milliseconds; uploaded
     * is always the current device time, and it is the column layerWhereClause filters on.
     * Optional text fields are sent only when non-empty and numeric ones only inside their
     * accepted ranges, so omitted attributes are left to the service. A feature that is not a
     * point, line, photo or area throws.
     */
    private JsonObject toJson(@NonNull final PF_MapFeature feature) throws Exception {
        final JsonObject attributes = new JsonObject();
        attributes.addProperty("app_version", feature.appVersion);
        attributes.addProperty("os_version", feature.osVersion);
        attributes.addProperty("device_id", feature.deviceID);
        attributes.addProperty("device_name", feature.deviceName);
        attributes.addProperty("device_type", feature.deviceType);
        if (feature.created == null) {
            throw new IllegalArgumentException("Created Time Required!");
        }
        if (feature.updated == null) {
            throw new IllegalArgumentException("Updated Time Required!");
        }
        attributes.addProperty("created", feature.created.getTime());
        attributes.addProperty("updated", feature.updated.getTime());
        attributes.addProperty("uploaded", System.currentTimeMillis());
        if (feature.name.length() > 0) {
            attributes.addProperty("name", feature.name);
        }
        if (feature.notes.length() > 0) {
            attributes.addProperty("notes", feature.notes);
        }
        if (feature.address.length() > 0) {
            attributes.addProperty("address", feature.address);
        }
        if (feature.firstName.length() > 0) {
            attributes.addProperty("first_name", feature.firstName);
        }
        if (feature.lastName.length() > 0) {
            attributes.addProperty("last_name", feature.lastName);
        }
        if (feature.role.length() > 0) {
            attributes.addProperty("role", feature.role);
        }
        // Sentinel values mark unset fields: Unknown activity, None resource type and negative
        // proximity, speed or bearing are omitted; a bearing above 360 is omitted too, while
        // exactly 360 is sent.
        if (feature.userActivity != PF_ActivityType.Unknown) {
            attributes.addProperty("user_activity", feature.userActivity.value);
        }
        if (feature.userProximity >= 0) {
            attributes.addProperty("user_proximity", feature.userProximity);
        }
        if (feature.userSpeed >= 0) {
            attributes.addProperty("user_speed", feature.userSpeed);
        }
        if (feature.userBearing >= 0 && feature.userBearing <= 360) {
            attributes.addProperty("user_bearing", feature.userBearing);
        }
        if (feature.resourceName.length() > 0) {
            attributes.addProperty("resource_name", feature.resourceName);
        }
        if (feature.resourceRego.length() > 0) {
            attributes.addProperty("resource_rego", feature.resourceRego);
        }
        if (feature.resourceType != PF_ResourceType.None) {
            attributes.addProperty("resource_type", feature.resourceType.value);
        }
        attributes.addProperty("version", feature.version);
        attributes.addProperty("source", feature.source.value);
        // objectId is always sent from localID; updatePoints, updateLines and updateAreas use the
        // same value to match update results back to features.
        attributes.addProperty("objectId", feature.localID);
        // deleted is only ever sent as 1; a non-deleted feature omits the attribute.
        if (feature.deleted) {
            attributes.addProperty("deleted", 1);
        }

        attributes.addProperty("layer_id", _mapSet.getMapID().toString().toLowerCase());
        attributes.addProperty("layer_name", _mapSet.getMapName());

        JsonObject geometry = new JsonObject();
        JsonObject crsObj = new JsonObject();
        crsObj.addProperty("wkid", 4326); // 4326 for Geographic Coordinate Systems
        geometry.add("spatialReference", crsObj);

        if (feature instanceof PF_MapPoint) {
            final PF_MapPoint point = (PF_MapPoint) feature;
            // A point's accuracy must be positive and its rotation at least 0 and under 360 to be
            // sent. Coordinates are rounded to six decimals: a longitude of 151.2093456 becomes
            // 151209346 after multiplying and rounding, then about 151.209346 after scaling back
            // by 1e-6 in floating point.
            if (point.accuracy > 0) {
                attributes.addProperty("accuracy", point.accuracy);
            }
            if (point.rotation >= 0 && point.rotation < 360) {
                attributes.addProperty("rotation", point.rotation);
            }
            attributes.addProperty("point_type", point.type.value);
            geometry.addProperty("x", Math.round(point.coordinate.longitude * 1e6) * 1e-6);
            geometry.addProperty("y", Math.round(point.coordinate.latitude * 1e6) * 1e-6);
        } else if (feature instanceof PF_MapLine) {
            final PF_MapLine line = (PF_MapLine) feature;
            attributes.addProperty("line_type", line.type.value);

            // A line is sent as one path wrapped in the paths array, matching the first-path read
            // in downloadLinesByID.
            JsonArray path = new JsonArray();
            JsonArray coords;
            for (LatLng c : line.points) {
                coords = new JsonArray();
                coords.add(Math.round(c.longitude * 1e6) * 1e-6);
                coords.add(Math.round(c.latitude * 1e6) * 1e-6);
                path.add(coords);
            }

            JsonArray array = new JsonArray();
            array.add(path);

            geometry.add("paths", array);
        } else if (feature instanceof PF_MapPhoto) {
            PF_MapPhoto photo = (PF_MapPhoto) feature;

            // Photos send accuracy and rotation truncated to int, and any non-negative rotation is
            // accepted, including 360 or more, whereas points require rotation under 360.
            if (photo.accuracy > 0) {
                attributes.addProperty("accuracy", (int) photo.accuracy);
            }
            if (photo.rotation >= 0) {
                attributes.addProperty("rotation", (int) photo.rotation);
            }
            attributes.addProperty("photo_type", photo.type.value);

            geometry.addProperty("x", Math.round(photo.coordinate.longitude * 1e6) * 1e-6);
            geometry.addProperty("y", Math.round(photo.coordinate.latitude * 1e6) * 1e-6);
        } else if (feature instanceof PF_MapArea) {
            final PF_MapArea area = (PF_MapArea) feature;
            attributes.addProperty("area_type", area.type.value);

            // An area's vertices are sent as one ring in their stored order; nothing here repeats
            // the first vertex to close the ring.
            JsonArray path = new JsonArray();
            JsonArray coords;
            for (LatLng c : area.points) {
                coords = new JsonArray();
                coords.add(Math.round(c.longitude * 1e6) * 1e-6);
                coords.add(Math.round(c.latitude * 1e6) * 1e-6);
                path.add(coords);
            }

            JsonArray array = new JsonArray();
            array.add(path);

            geometry.add("rings", array);
        } else {
            throw new Exception("Invalid Feature Type. " + feature.getClass().getName());
        }

        JsonObject item = new JsonObject();
        item.add("attributes", attributes);
        item.add("geometry", geometry);
        return item;
    }


}
