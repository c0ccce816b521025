/*
 * Performs one pass of downloading shared tracks from the FeatureServer. run reads the area,
 * category and own track from the shared filter, then queries features that are unexpired, at or
 * below the category code, and not our own track. Tracks the listener already knows are refreshed
 * in place from the compact field set of the first query. Tracks returned as placeholders are
 * collected by object ID and fetched with a second query for all fields. Completion or failure is
 * reported once through the listener, which the component uses to schedule the next pass.
 */
package com.brivero.firemapper.component.online_tracks;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.object.PF_TrackFilter;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.sync_layers.PF_GetRequest;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PF_TrackDownloader implements Runnable {
    /** Configuration */
    private final PF_LocationSharing _config;
    /** Track Filter */
    private final PF_TrackFilter _trackFilter;
    /** Timestamp of the latest update */
    private long _lastSync;
    /** Download Listener */
    private final PF_DownloadListener _listener;
    /** Application Context */
    private final Context _appContext;
    /** Date Formatter */
    private final SimpleDateFormat _formatter;
    /** Track Decoder */
    private final PF_TrackJsonDecoder _trackDecoder = new PF_TrackJsonDecoder();

    /**
     * Keeps the application context rather than the one passed in. The formatter uses UTC and a
     * fixed US locale, so the date text in the query does not depend on device settings.
     */
    public PF_TrackDownloader(final Context context,
                              final PF_LocationSharing config,
                              final PF_TrackFilter trackFilter,
                              final PF_DownloadListener listener) {
        _config = config;
        _trackFilter = trackFilter;
        _listener = listener;
        _appContext = context.getApplicationContext();
        _formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        _formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void run() {
        try {
            // The filter is read at the start of each pass, so changes made to it between passes
            // take effect on the next one.
            PF_TrackCategory trackCategory = _trackFilter.trackCategory;
            PF_Extents extents = _trackFilter.extents;
            PF_Track myTrack = _trackFilter.myTrack;

            // Without an area or a category there is nothing to query. The pass still reports
            // completion, so the five-second schedule keeps running.
            if (extents == null || trackCategory == null) {
                _listener.onDownloadComplete();
                return;
            }

            downloadTracks(extents, myTrack, trackCategory);
            _listener.onDownloadComplete();
        } catch (Exception e) {
            PF_Log.e(this, e);
            _listener.onDownloadError("Unable to download online tracks!\n" + e.getLocalizedMessage());
        }
    }

    private void downloadTracks(final PF_Extents extents,
                                final PF_Track myTrack,
                                final PF_TrackCategory trackCategory) throws Exception {
        // Both credentials are passed on; PF_LocationSharing guarantees that one of them is null.
        PF_GetRequest request = new PF_GetRequest(_config.url());
        request.authorization(_config.authorization());
        request.token(_config.token());
        request.appendUrl("query");
        request.argument("outSR", "4326");
        request.argument("geometryPrecision", "7");
        // Only the fields needed to refresh a known track are requested here. Profile fields are
        // left to the follow-up query by ID.
        request.argument("outFields", "ac,lt,u,s,e,x,a,b,sp,tl,to,ta,id,rt");

        // Example: with the clock at N, category code 3 and own track ID 42, the clause is e>N AND
        // c<=3 AND id!=42. This excludes expired records, higher categories and our own track on
        // the server.
        String where = "e>" + System.currentTimeMillis();
        where += " AND c<=" + (int) trackCategory.code;
        where += " AND id!=" + myTrack.trackID;

        // Once _lastSync is positive in this instance, only records uploaded after it are
        // requested. The time is written as a UTC date string.
        if (_lastSync > 0) {
            Date fromDate = new Date(_lastSync);
            where += " AND x>'" + _formatter.format(fromDate) + "'";
        }
        request.argument("where", where);
        JsonObject root = request.jsonResponse(_appContext);
        long currentTime = System.currentTimeMillis();
        List<Long> objectIDs = new ArrayList<>();
        JsonArray features = root.getAsJsonArray("features");
        for (int i = 0; i < features.size(); i++) {
            JsonObject feature = features.get(i).getAsJsonObject();
            JsonObject attributes = feature.getAsJsonObject("attributes");
            JsonObject geometry = feature.getAsJsonObject("geometry");

            int trackID = _trackDecoder.readTrackID(attributes);
            PF_TrackCategory tc = _trackDecoder.readTrackCategory(attributes);

            // Records with a zero ID are skipped, and our own ID is checked again on the client
            // side.
            if (trackID == 0) {
                PF_Log.e(this, "Invalid Track ID");
                continue;
            }
            if (_trackFilter.myTrack.trackID == trackID) {
                PF_Log.e(this, "Filtering our Track ID: " + trackID);
                // Filter out our own track
                continue;
            }
            long expiresTime = _trackDecoder.readExpiryTime(attributes);
            // Checked against the time after the response arrived, because records can expire
            // while the request is in flight.
            if (expiresTime < currentTime) {
                // Filter out expired old records
                continue;
            }

            // Set the last sync time overwriting if == to avoid zero search logic
            long uploadedTime = _trackDecoder.readUploadedTime(attributes);
            // _lastSync tracks the newest upload time seen, and a repeated value is bumped by one.
            // Starting from 0, a record with x=5000 gives 5000, a second record with x=5000 gives
            // 5001, and a later x=4000 leaves it unchanged.
            if (uploadedTime > _lastSync) {
                _lastSync = uploadedTime;
            } else if (uploadedTime == _lastSync) {
                _lastSync = uploadedTime + 1L;
            }

            // The listener must return a track for every ID. A placeholder means the track is not
            // yet known locally and needs its full details.
            PF_Track track = _listener.getTrack(trackID, tc);
            if (track.placeholder) {
                // Add to list of ID downloads
                objectIDs.add(attributes.get("oi").getAsLong());
            } else {
                // Records uploaded before the cached copy are ignored, so an out-of-order response
                // cannot roll a track back. Records with an equal time are applied again.
                if (uploadedTime >= track.uploadedTime) {
                    // Decode the attributes into a track
                    _trackDecoder.decodeTrack(track, geometry, attributes);
                    // Notify listener of our new track
                    _listener.onTrackDownload(track);
                }
            }
        }

        // Lookup any track details not cached locally
        if (objectIDs.size() > 0) {
            // Lookup track details with a follow up request
            downloadTracksById(objectIDs);
        }
    }

    /**
     * Fetches complete records for the collected object IDs and decodes each into the listener's
     * track. Because these tracks are placeholders, decodeTrack also fills their identity and
     * profile fields. A mismatch between requested and returned counts is only logged. Unlike the
     * first pass, no uploaded-time comparison is made before decoding.
     */
    private void downloadTracksById(final List<Long> objectIDs) throws Exception {
        PF_GetRequest request = new PF_GetRequest(_config.url());
        request.appendUrl("query");
        request.argument("outFields", "*");
        request.argument("returnGeometry", true);
        request.argument("objectIds", objectIDs);
        request.argument("outSR", "4326");
        request.argument("geometryPrecision", "7");
        request.authorization(_config.authorization());
        request.token(_config.token());

        JsonObject root = request.jsonResponse(_appContext);
        long currentTime = System.currentTimeMillis();
        JsonArray features = root.getAsJsonArray("features");
        if (features.size() != objectIDs.size()) {
            PF_Log.e(this, "Unexpected Number of Features! " + features.size() + "!=" + objectIDs.size());
        }
        for (int i = 0; i < features.size(); i++) {
            JsonObject feature = features.get(i).getAsJsonObject();
            JsonObject attributes = feature.getAsJsonObject("attributes");
            JsonObject geometry = feature.getAsJsonObject("geometry");
            int trackID = _trackDecoder.readTrackID(attributes);
            if (trackID == 0) {
                PF_Log.e(this, "Invalid Track ID");
                continue;
            } else if (trackID == _trackFilter.myTrack.trackID) {
                PF_Log.e(this, "Filtering out our track ID!");
                // Filter out our own track
                continue;
            } else if (_trackDecoder.readDeviceID(attributes) == _trackFilter.myTrack.deviceID) {
                PF_Log.e(this, "Filtering out our device ID!");
                // Filter out tracks from our own device
                continue;
            }
            long expiresTime = _trackDecoder.readExpiryTime(attributes);
            if (expiresTime < currentTime) {
                // Filter out expired old records
                continue;
            }
            PF_TrackCategory category = _trackDecoder.readTrackCategory(attributes);
            PF_Track track = _listener.getTrack(trackID, category);
            _trackDecoder.decodeTrack(track, geometry, attributes);
            _listener.onTrackDownload(track);
        }
    }

    /**
     * All callbacks are invoked from within run, so they execute on the thread that runs the
     * downloader.
     */
    public interface PF_DownloadListener {
        void onDownloadComplete();

        void onDownloadError(String error);

        void onTrackDownload(PF_Track track);

        PF_Track getTrack(int trackID, PF_TrackCategory trackCategory);
    }
}
