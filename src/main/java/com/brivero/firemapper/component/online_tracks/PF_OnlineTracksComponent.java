/*
 * Runs online track sharing: it downloads other users' tracks on a repeating schedule and uploads
 * the device's own track on request. startTrackProvider checks the organisation feature flag,
 * stores the config, track and filter, builds the listeners, and submits a first
 * PF_TrackDownloader to a single-thread scheduled executor. Each download callback schedules the
 * next pass, so the loop runs until the executor is shut down. sendTrack queues a PF_TrackUploader
 * on the same executor, gated by an in-progress flag and a next-allowed time. Every outcome is
 * stored as a PF_Status for getTrackStatus and getTrackStatusIcon.
 */
package com.brivero.firemapper.component.online_tracks;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_TrackListener;
import com.brivero.firemapper.addons.PF_TrackProviderAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.object.PF_TrackFilter;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.search.PF_Status;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PF_OnlineTracksComponent extends PF_Component implements PF_TrackProviderAddon {
    /** Last Status */
    private PF_Status _status;
    /** Configuration */
    private PF_LocationSharing _config;
    /** My Track */
    private PF_Track _myTrack;
    /** Scheduled Executor */
    private ScheduledExecutorService _executor;
    /** Flag is the Uploader is in progress */
    private boolean _isUploading;
    /** Time to start uploading */
    private long _updateAfter;
    /** Download Listener */
    private PF_TrackDownloader.PF_DownloadListener _downloadListener;
    /** Upload Listener */
    private PF_TrackUploader.PF_UploadListener _uploadListener;
    /** Track Filter */
    private PF_TrackFilter _trackFilter;

    /**
     * Start Online Tracks Provider
     *
     * @param appContext Application Context
     * @param config     Location Settings
     * @return True if Online Tracks is enabled
     */
    @Override
    public boolean startTrackProvider(final Context appContext,
                                      final PF_LocationSharing config,
                                      final PF_Track myTrack,
                                      final PF_TrackFilter trackFilter,
                                      final PF_TrackListener trackListener) {
        try {
            // When the organisation does not enable online tracks, the status is cleared to null
            // and nothing is started. getTrackStatus then returns null, and getTrackStatusIcon
            // shows the error icon.
            if (!PF_OrganisationService.getInstance(appContext).getAppFeatures().onlineTracks()) {
                onStatusChange(null);
                return false;
            }
            _config = config;
            _myTrack = myTrack;
            _trackFilter = trackFilter;

            // The listeners are created only once and kept across restarts. They keep the
            // appContext, myTrack and trackListener from the call that created them.
            if (_downloadListener == null) {
                _downloadListener = new PF_TrackDownloader.PF_DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        String time = DateFormat.getTimeInstance().format(new Date());
                        // After a successful pass, the next download is scheduled five seconds
                        // later. The executor check ends the chain once stopTrackProvider has shut
                        // the executor down or cleared it.
                        onStatusChange(PF_Status.success("Online Track Sharing\nLast Update: " + time));
                        if (_executor != null && !_executor.isShutdown()) {
                            _executor.schedule(createTrackDownloader(appContext), 5, TimeUnit.SECONDS);
                        }
                    }

                    @Override
                    public void onDownloadError(String error) {
                        onStatusChange(PF_Status.error(error));
                        if (_executor != null && !_executor.isShutdown()) {
                            // After a failure, the retry waits thirty seconds instead of five.
                            _executor.schedule(createTrackDownloader(appContext), 30, TimeUnit.SECONDS);
                        }
                    }

                    @Override
                    public void onTrackDownload(PF_Track track) {
                        // The downloader relies on getTrack returning a track, either cached or a
                        // placeholder, for every ID it asks about.
                        trackListener.onTrackUpdate(track);
                    }

                    @Override
                    public PF_Track getTrack(int objectID, PF_TrackCategory trackCategory) {
                        return trackListener.getTrack(objectID, trackCategory);
                    }
                };
            }
            if (_uploadListener == null) {
                _uploadListener = new PF_TrackUploader.PF_UploadListener() {
                    @Override
                    public void onUploadSuccess() {
                        // Sets the earliest time for the next upload: five seconds after success
                        // when the battery is above 50, otherwise thirty. For example, battery 40
                        // at time T gives T + 30000 ms. Clearing _isUploading lets sendTrack start
                        // again.
                        _updateAfter = System.currentTimeMillis() + (myTrack.deviceBattery > 50 ? 5 : 30) * 1000L;
                        _isUploading = false;
                        String time = DateFormat.getTimeInstance().format(new Date());
                        onStatusChange(PF_Status.success("Online Track Sharing\nLast Update: " + time));
                    }

                    @Override
                    public void onUploadError(String error) {
                        onStatusChange(PF_Status.error(error));
                        // No new delay is set on error, so _updateAfter keeps its previous value
                        // and the next eligible sendTrack can retry.
                        _isUploading = false;
                    }
                };
            }

            if (_executor == null) {
                // The executor is reused across restarts. Its single thread means downloads and
                // uploads never run at the same time.
                _executor = Executors.newSingleThreadScheduledExecutor();
            }
            // The first download runs immediately. The connecting status stays until the first
            // download callback replaces it.
            _executor.submit(createTrackDownloader(appContext));
            onStatusChange(PF_Status.info("Online Track Sharing\nConnecting to Server..."));
            return true;
        } catch (Exception e) {
            // Any failure during start clears all stored state and shuts down the executor, so a
            // later start begins from scratch.
            onStatusChange(PF_Status.error("Online Track Sharing\nError: " + e.getLocalizedMessage()));
            PF_Log.e(this, e);
            _trackFilter = null;
            _myTrack = null;
            _config = null;
            _uploadListener = null;
            _downloadListener = null;
            if (_executor != null) {
                _executor.shutdown();
                _executor = null;
            }
            return false;
        }
    }

    /**
     * Stop the Online Tracks Provider
     *
     * @param appContext Application Context
     */
    @Override
    public void stopTrackProvider(final Context appContext) {
        // shutdown lets a running task finish but rejects new ones. The isShutdown checks in the
        // listeners and the null check in sendTrack then stop further work. The status becomes a
        // warning rather than null.
        onStatusChange(PF_Status.warning("Online Track Sharing\nOnline Tracks are disabled"));
        if (_executor != null) {
            _executor.shutdown();
            _executor = null;
        }
    }

    /**
     * Send the track to the server
     *
     * @param appContext Application Context
     * @param myTrack    My Track
     */
    @Override
    public void sendTrack(final Context appContext, final PF_Track myTrack) {
        if (_executor == null) {
            return;
        }
        // Only one upload runs at a time. The flag is set below and cleared either on each early
        // return or by the upload listener when the uploader finishes.
        if (_isUploading) {
            return;
        }
        _isUploading = true;
        // An upload happens only for a location stamped at or after the allowed time. For example,
        // with _updateAfter at T + 5000, every update stamped before that is skipped.
        if (_updateAfter > myTrack.updatedTime) {
            _isUploading = false;
            return;
        }
        boolean hasInternet = PF_Device.hasInternet(appContext);
        if (!hasInternet) {
            // Without connectivity, uploads are held off for one minute.
            _updateAfter = System.currentTimeMillis() + 60L * 1000L;
            _isUploading = false;
            return;
        }
        // The uploader is built from the _config and _myTrack stored by startTrackProvider.
        _executor.execute(createTrackUploader(appContext));
    }

    /**
     * Get the Track Status
     *
     * @return Status or Null if Online Tracks is disabled
     */
    @Override
    public PF_Status getTrackStatus() {
        return _status;
    }

    /**
     * Create the Track Uploader
     *
     * @param appContext Application Context
     * @return PF_TrackUploader
     */
    private PF_TrackUploader createTrackUploader(final Context appContext) {
        return new PF_TrackUploader(appContext,
                _config,
                _myTrack,
                _uploadListener);
    }

    /**
     * Create the Track Downloader
     *
     * @param appContext Application Context
     * @return PF_TrackDownloader
     */
    private PF_TrackDownloader createTrackDownloader(final Context appContext) {
        // A fresh downloader is made for every scheduled run, so per-instance state such as its
        // last sync time starts anew each pass.
        return new PF_TrackDownloader(appContext,
                _config,
                _trackFilter,
                _downloadListener);
    }

    /**
     * On Change of the Track Status
     *
     * @param status Last Status
     */
    private void onStatusChange(final PF_Status status) {
        // Only stores the status; the UI reads it back through getTrackStatus.
        _status = status;
    }

    /**
     * Get the Track Status Icon
     *
     * @return Status Icon
     */
    @Override
    public int getTrackStatusIcon() {
        if (_status != null) {
            // Info, Warning and Success each have their own icon. Error, any other level, or a
            // null status fall through to the error icon.
            switch (_status.level()) {
                case Info:
                    return R.drawable.online_tracks_info;
                case Warning:
                    return R.drawable.online_tracks_warning;
                case Success:
                    return R.drawable.online_tracks_connected;
                default:
                    break;
            }
        }
        return R.drawable.online_tracks_error;
    }
}
