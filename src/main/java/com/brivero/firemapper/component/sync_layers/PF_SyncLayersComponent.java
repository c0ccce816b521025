/*
 * Runs the periodic sync of the joined shared map and the fetch of the server's map list, keeping
 * the last outcome of each as a status and an icon. Joining replaces any running loop with a new
 * single-thread executor whose task calls PF_FeatureSync.sync and then schedules itself again;
 * leaving shuts that executor down and clears the status. The executor's shutdown state is what
 * ends the loop and silences late status updates, so every join and leave goes through stopSync
 * first. refreshSharedMaps does not touch the loop and sets only the maps list status.
 */
package com.brivero.firemapper.component.sync_layers;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_MapsAddon;
import com.brivero.firemapper.addons.PF_SharingAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.array.PF_MapInfos;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_Listener;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the open shared map in step with the sync server while PF_SharingComponent has it joined,
 * and adds the server's list of shared maps to the shared maps list.
 */
public class PF_SyncLayersComponent extends PF_Component implements PF_SharingAddon, PF_MapsAddon {

    /** Seconds between the end of one sync and the start of the next */
    private static final long SYNC_INTERVAL = 5;

    /** Last status of the shared map sync */
    private PF_Status _status;
    /** Last status of the shared maps list */
    private PF_Status _mapsStatus;
    /** Runs the syncs of the joined map, one at a time */
    private ScheduledExecutorService _executor;

    /**
     * Starts syncing the map every SYNC_INTERVAL seconds, on its own thread.
     */
    @Override
    public synchronized void onJoinSharedMap(final Context context, final PF_MapSet mapSet, final PF_SyncConfig syncConfig) {
        // Stops the previous map's loop first, so joining twice never leaves two loops writing the
        // same status.
        stopSync();

        if (mapSet == null || syncConfig == null) {
            onStatusChange(PF_Status.error("Shared Map\nNo sync server configured"));
            return;
        }

        // Each join gets its own executor, and the callback and the loop test this captured one
        // rather than _executor, so a left map's loop stays stopped even after a new join sets
        // _executor.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        final PF_FeatureSync featureSync = new PF_FeatureSync(context, syncConfig, mapSet, new PF_Listener() {
            @Override
            public void onStatus(final PF_Status status) {
                // A sync still finishing after the map was left does not overwrite the status.
                if (!executor.isShutdown()) {
                    onStatusChange(status);
                }
            }
        });
        // Shown until the first sync reports a status through the listener.
        onStatusChange(PF_Status.info("Shared Map\nConnecting to Server..."));
        _executor = executor;
        _executor.submit(createSync(executor, featureSync));
    }

    @Override
    public synchronized void onLeaveSharedMap(final Context context) {
        stopSync();
        onStatusChange(null);
    }

    @Override
    public PF_Status getSharedMapStatus() {
        // Read without the lock; it returns whatever status was last written by a join, a leave or
        // a sync callback.
        return _status;
    }

    @Override
    public int getSharedMapDrawableId() {
        return statusIcon(_status);
    }

    @Override
    public PF_Status getMapsListStatus() {
        return _mapsStatus;
    }

    @Override
    public int getMapsListStatusDrawableId() {
        return statusIcon(_mapsStatus);
    }

    /**
     * Maps are stored by PF_LocalMapsComponent; this component only lists the server's maps.
     */
    @Override
    public void loadPrivateMaps(final Context context, final PF_MapInfos privateMapInfos) {

    }

    @Override
    public void loadSharedMaps(final Context context, final PF_MapInfos sharedMapInfos) {

    }

    /**
     * Merges the shared maps held on the sync server into the list. Runs on a background thread.
     */
    @Override
    public void refreshSharedMaps(final Context context, final PF_MapInfos sharedMapInfos) {
        final PF_OrganisationService organisationService = PF_OrganisationService.getInstance(context);
        final PF_SyncConfig syncConfig = organisationService.getConfigFile().syncServer;
        // With the feature off or no sync server, the status is cleared and the list is left as it
        // is, so no icon state is shown.
        if (!organisationService.getAppFeatures().syncLayers() || syncConfig == null) {
            _mapsStatus = null;
            return;
        }

        // Checked before any request so the list status says why nothing was fetched instead of
        // showing a network exception.
        if (!PF_Device.hasInternet(context)) {
            _mapsStatus = PF_Status.error("Shared Maps\nNo internet connection");
            return;
        }

        try {
            PF_MapSync.getMaps(context, syncConfig, sharedMapInfos);
            // The time is formatted in the device's default locale and stamped only after getMaps
            // returns without throwing.
            String time = DateFormat.getTimeInstance().format(new Date());
            _mapsStatus = PF_Status.success("Shared Maps\nLast Update: " + time);
        } catch (Exception e) {
            PF_Log.e(this, e);
            // Any failure from getMaps is logged and its localised text shown after "Error: ".
            _mapsStatus = PF_Status.error("Shared Maps\nError: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onMapAdd(final Context context, final PF_MapSet mapSet) {

    }

    @Override
    public void onMapDelete(final Context context, final PF_MapID mapID) {

    }

    /**
     * One sync pass, which schedules the next one while its executor is still running.
     */
    private Runnable createSync(final ScheduledExecutorService executor, final PF_FeatureSync featureSync) {
        // Each pass builds the next Runnable itself, so there is only ever one pending pass per
        // executor.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed pass is logged and the loop goes on; only shutdown of the executor
                    // ends it.
                    featureSync.sync();
                } catch (Exception e) {
                    PF_Log.e(this, e);
                }
                // The delay counts from the end of a pass, so a sync that takes 3 seconds starts
                // the next one 8 seconds after it began.
                if (!executor.isShutdown()) {
                    executor.schedule(createSync(executor, featureSync), SYNC_INTERVAL, TimeUnit.SECONDS);
                }
            }
        };
    }

    /**
     * Interrupts a running sync, which ends its wait after an error.
     */
    private void stopSync() {
        if (_executor != null) {
            // shutdownNow interrupts the running pass and drops the pending one; from then on
            // isShutdown is true, which stops both the reschedule and the status callback.
            _executor.shutdownNow();
            _executor = null;
        }
    }

    private void onStatusChange(final PF_Status status) {
        _status = status;
    }

    /**
     * Info, Warning and Success get their own icons; Error, any other level and a null status all
     * show the error icon.
     */
    private static int statusIcon(final PF_Status status) {
        if (status != null) {
            switch (status.level()) {
                case Info:
                    return R.drawable.sync_layers_info;
                case Warning:
                    return R.drawable.sync_layers_warning;
                case Success:
                    return R.drawable.sync_layers_connected;
                default:
                    break;
            }
        }
        return R.drawable.sync_layers_error;
    }
}
