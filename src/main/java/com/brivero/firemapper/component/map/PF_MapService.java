/*
 * Holds the one map set the user has open and handles opening, closing, saving, feature updates
 * and view changes for it. The three openMap overloads all end in the PF_MapSet one, which checks
 * the licence state, closes any open map, tells map-set addons and shows a MapFragment. Saves and
 * feature writes run on a one-thread executor, so they run off the main thread in the order they
 * were submitted. Feature-update addons and the bus event are then posted back to the main looper.
 * View changes and location moves rewrite the current view settings and tell view-settings addons
 * on the calling thread.
 */
package com.brivero.firemapper.component.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.PF_Bus;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureUpdateAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_ViewSettingsAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.location.PF_LocationService;
import com.brivero.firemapper.component.map.array.PF_MapFeatures;
import com.brivero.firemapper.component.map.event.PF_UpdateFeatureEvent;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapInfo;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.firemapper.component.maps.PF_MapsService;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.firemapper.mapview.MapFragment;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.brivero.pocketfire.location.PF_NZTM;
import com.brivero.pocketfire.location.PF_UTM;
import com.brivero.pocketfire.profile.PF_Profile;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PF_MapService {

    /**
     * Application context, kept instead of the caller's context so the singleton does not hold a
     * passed Activity.
     */
    private final Context _appContext;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PF_MapService MAP_SERVICE;
    /**
     * The open map set, or null when no map is open; most methods return early, log or throw while
     * it is null.
     */
    private PF_MapSet mapSet = null;
    /**
     * One worker thread, so saves and feature updates run one at a time in submission order; a
     * save queued after an update runs after that update's writes.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(1);

    private PF_MapService(Context context) {
        this._appContext = context.getApplicationContext();
    }

    /**
     * The first call's context is the one kept; later calls ignore their argument.
     */
    public static PF_MapService getInstance(Context context) {
        if (PF_MapService.MAP_SERVICE == null) {
            PF_MapService.MAP_SERVICE = new PF_MapService(context);
        }

        return PF_MapService.MAP_SERVICE;
    }

    /**
     * Replaces the current map set directly, with no licence checks, no addon notification and no
     * closing of the previous map.
     */
    public void setMapSet(PF_MapSet mapSet) {
        this.mapSet = mapSet;
    }

    /**
     * Runs in the background: it registers the map set with PF_MapsService, then writes it. A
     * failure is only logged, and the caller is never told.
     */
    public void save(PF_MapSet mapSet) {



        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    PF_MapsService.getInstance(_appContext).add(mapSet);
                    mapSet.saveMap(PF_MapService.this._appContext);
                } catch (Exception e) {
                    PF_Log.e(this, "Unable to save current map", e);
                }
            }
        });
    }

    /**
     * Returns at once when a map with this ID is already open; otherwise it loads the map from
     * storage. On a load failure it logs and clears mapSet, so no map is open afterwards.
     */
    public void openMap(PF_MapID id, Activity activity) {
        try {

            if (mapSet != null && id.equals(mapSet.getMapID())) {
                Log.i("PF_MapService", mapSet.getMapName() + "(" + id + ") is already loaded by the user.");
                return;
            }

            this.openMap(new PF_MapSet.Builder().load(id, this._appContext).build(), activity);
        } catch (Exception e) {
            PF_Log.e(this, "Unable to load map: " + id, e);
            mapSet = null;
        }
    }

    /**
     * Unlike the ID overload, this one also clears mapSet on failure and rethrows the failure
     * wrapped with a readable message, so the caller can show it.
     */
    public void openMap(PF_MapInfo mapInfo, Activity activity)
            throws Exception {
        try {

            if (mapSet != null && mapInfo.getMapID().equals(mapSet.getMapID())) {
                Log.i("PF_MapService", "Map is already loaded");
                return;
            }

            // A local map is built from stored data; otherwise the builder gets only the info and
            // nothing is loaded from the device.
            if (mapInfo.isLocal(this._appContext)) {
                PF_MapSet mapSet = new PF_MapSet.Builder().load(mapInfo, this._appContext).build();

                // Can only set the flag to true, never clear a value the builder already set.
                if (mapInfo.syncRequired) {
                    mapSet.syncRequired = true;
                }

                this.openMap(mapSet, activity);
            } else {
                this.openMap(new PF_MapSet.Builder().mapInfo(mapInfo).build(), activity);
            }
        } catch (Exception e) {
            PF_Log.e(this, "Unable to load map from map info: ", e);
            mapSet = null;
            throw new Exception("Unable to load map! " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Final step of every open path. The checks run in this order: licence required, revoked,
     * expired, sharing allowed. Each failure shows a dialog and returns, and the current map stays
     * open.
     */
    public void openMap(PF_MapSet mapSet, Activity activity) {
        try {

            // Unlike the other overloads this does not return, so the same map is closed and
            // opened again.
            if (this.mapSet != null && Objects.equals(this.mapSet.getMapID(), mapSet.getMapID())) {
                PF_Log.e(this, "Map is already loaded");
            }

            PF_OrganisationService organisationService = PF_OrganisationService.getInstance(_appContext);
            PF_ConfigFile configFile = organisationService.getConfigFile();
            if (organisationService.isLicenseRequired()) {
                new AlertDialog.Builder(activity)
                        .setTitle("Unable to Open Map")
                        .setMessage("FireMapper licence is required!")
                        .setPositiveButton("Close", null)
                        .setCancelable(true)
                        .show();

                return;
            }

            if (configFile.revoked) {
                new AlertDialog.Builder(activity)
                        .setTitle("Unable to Open Map")
                        .setMessage("FireMapper licence has been revoked!")
                        .setPositiveButton("Close", null)
                        .setCancelable(true)
                        .show();

                return;
            }

            if (configFile.isExpired()) {
                new AlertDialog.Builder(activity)
                        .setTitle("Unable to Open Map")
                        .setMessage("FireMapper licence has been expired")
                        .setPositiveButton("Close", null)
                        .setCancelable(true)
                        .show();

                return;
            }

            if (mapSet.isSharing() && !organisationService.getAppFeatures().mapSharing()) {
                new AlertDialog.Builder(activity)
                        .setTitle("Unable to Open Shared Map")
                        .setMessage("Map sharing is not enabled for this account")
                        .setPositiveButton("Close", null)
                        .setCancelable(true)
                        .show();

                return;
            }

            // Closing saves the previous map and pops the whole back stack before the new fragment
            // is added.
            if (this.mapSet != null) {
                this.closeMap(activity);
            }

            // Assigned before the addons are told, so an addon that calls getMapSet sees the new
            // map.
            this.mapSet = mapSet;

            // Each addon's failure is caught on its own, so one failing addon does not stop the
            // rest.
            for (PF_MapSetAddon addon : PF_ComponentManager.getAddons(PF_MapSetAddon.class)) {
                try {
                    addon.onMapSetChange(_appContext, mapSet);
                } catch (Exception e) {
                    PF_Log.e(addon, e);
                }
            }

            ((MainActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MapFragment()).addToBackStack("Map").commit();

        } catch (Exception e) {
            // If the failure happens after the assignment above, mapSet stays set to the new map.
            PF_Log.e(this, "Unable to load map from map info: ", e);
        }
    }


    /**
     * Does nothing when no map is open.
     */
    public void save() {
        if (this.mapSet != null) {
            this.save(this.mapSet);
        }
    }

    public PF_MapID getMapID() {
        if (this.mapSet == null) {
            return null;
        } else {
            return this.mapSet.getMapID();
        }
    }




    /**
     * Pops every back-stack entry even when no map is open. With a map open, it then tells addons
     * with null, queues a save and clears the field.
     */
    public void closeMap(Activity activity) {
        FragmentManager fm = ((MainActivity) activity).getSupportFragmentManager();
        // popBackStackImmediate pops synchronously, so the count drops on each pass and the loop
        // ends.
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }

        if (mapSet == null) {
            return;
        }

        for (PF_MapSetAddon addon : PF_ComponentManager.getAddons(PF_MapSetAddon.class)) {
            try {
                addon.onMapSetChange(_appContext, null);
            } catch (Exception e) {
                PF_Log.e(this, "Unable to unload map " + addon.getClass().getName(), e);
            }
        }

        // The save task holds this object, so clearing the field on the next line does not affect
        // the queued save.
        this.save(this.mapSet);
        this.mapSet = null;
    }

    /**
     * Validates one feature before queuing it. Any failed check throws and nothing is written: the
     * date must be set, the version must be above zero (0 or -1 is rejected), the device ID must
     * be non-zero, and both the layer reference and the layer it refers to must be non-null.
     */
    public void updateFeature(PF_MapFeature feature)
            throws Exception {

        if (mapSet == null) {
            throw new Exception("Attempted to update with no mapset");
        }

        if (feature.updated == null) {
            throw new Exception("Map Feature does not have a date");
        }

        if (feature.version <= 0) {
            throw new Exception("Map Feature can not be updated due to a invalid version number");
        }

        if (feature.deviceID == 0) {
            throw new Exception("Map Feature can not be updated due to invalid User ID");
        }

        if (feature.layerInfo == null) {
            throw new Exception("Map Feature does not belong to a layer");
        }

        if (feature.layerInfo.get() == null) {
            throw new Exception("Map Feature does not belong to a layer");
        }


        this.updateFeatures(PF_MapFeatures.fromFeature(feature));
    }

    /**
     * Does no per-feature validation. If one feature's update throws in the worker, the loop stops
     * and the error is logged, so later features are skipped and no addons or event fire.
     */
    public void updateFeatures(PF_MapFeatures features) {

        if (mapSet == null) {
            PF_Log.e(this, "No MapSet selected to update features");
            return;
        }

        if (features == null || features.size() == 0) {
            PF_Log.e(this, "No features to update.");
            return;
        }

        try {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (PF_MapFeature feature : features) {
                            // Each feature is written by its own layer on the worker thread.
                            feature.layerInfo.get().update(_appContext, feature);
                        }

                        // Addons and the bus event run on the main thread, and only after every
                        // write in the batch has finished.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    for (PF_FeatureUpdateAddon addon : PF_ComponentManager.getAddons(PF_FeatureUpdateAddon.class)) {
                                        try {
                                            addon.onFeatureUpdate(_appContext, features);
                                        } catch (Exception e) {
                                            PF_Log.e(this, "onFeatureUpdate - " + addon.getClass().getSimpleName(), e);
                                        }
                                    }

                                    PF_Bus.post(new PF_UpdateFeatureEvent(features));

                                } catch (Exception e) {
                                    PF_Log.e(this, e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        PF_Log.e(this, e);
                    }
                }
            });
        } catch (Exception e) {
            // Catches a failure from submit itself; the work inside has its own handlers.
            PF_Log.e(this, e);
        }
    }

    /**
     * Ignored when no map is open or the settings equal the current ones, so addons only hear of
     * real changes.
     */
    public void updateView(PF_ViewSettings viewSettings) {

        if (this.mapSet == null) {
            return;
        }

        if (this.mapSet.getViewSettings().equals(viewSettings)) {
            return;
        }

        // Stored before the addons are told, so they read the new settings through the map set.
        this.mapSet.setViewSettings(viewSettings);

        for (PF_ViewSettingsAddon addon : PF_ComponentManager.getAddons(PF_ViewSettingsAddon.class)) {
            try {
                addon.onViewSettingsUpdate(viewSettings);
            } catch (Exception e) {
                PF_Log.e(addon, e);
            }
        }
    }

    public PF_MapSet getMapSet() {
        return mapSet;
    }


    /**
     * True only when a map is open, that map is sharing, and the profile has auto-sharing on.
     */
    public boolean autoSharing() {

        if (mapSet == null) {
            return false;
        }

        if (mapSet.isSharing()) {
            return PF_Profile.getInstance(this._appContext).autoSharing();
        }

        return false;
    }

    /**
     * Copies the current settings and changes only the centre, so zoom and the other settings stay
     * the same. Errors are logged and shown to the user.
     */
    public void moveMapToLocation(LatLng latLng) {
        if (this.mapSet == null) {
            PF_Log.e(this, "No Map Loaded");
            return;
        }

        try {
            this.updateView(
                    new PF_ViewSettings.Builder()
                            .fromViewSettings(this.mapSet.getViewSettings())
                            .viewCenter(latLng)
                            .build()
            );
        } catch (Exception e1) {
            PF_Log.e(this, "Unable to move to current location", e1);
            PF_MessageService.error("Unable to move to current location");
        }
    }

    /**
     * Like moveMapToLocation, but it also zooms in and then shows a status that describes the fix.
     * The location is checked before the map, so the unknown-location message shows even when no
     * map is open.
     */
    public void moveMapToMyLocation() {
        PF_Location location = PF_LocationService.getInstance(this._appContext).getLocation();

        if (location == null || location.getLatLng() == null) {
            PF_MessageService.error("User Location is unknown!");
            return;
        }

        if (this.mapSet == null) {
            PF_Log.e(this, "No Map Loaded");
            return;
        }

        try {
            this.updateView(
                    new PF_ViewSettings.Builder()
                            .fromViewSettings(this.mapSet.getViewSettings())
                            .viewCenter(location.getLatLng()).zoomIn().build()
            );
        } catch (Exception e1) {
            PF_Log.e(this, "Unable to move to current location", e1);
            PF_MessageService.error("Unable to move to current location");
            return;
        }

        // Stale or approximate fixes set this flag, so their status is shown at Error level; a
        // current, precise fix is shown at Info.
        boolean error = false;
        StringBuilder stringBuilder = new StringBuilder();

        // Age is checked first, so an old fix is reported as a previous location even if it was
        // precise.
        if (location.isOld()) {
            error = true;

            stringBuilder.append("My Previous Location ");

            stringBuilder.append(PF_IntervalFormat.format(new Date(location.getTime())));

            stringBuilder.append("\n(");
            stringBuilder.append(location.getLocationType().getName());
            stringBuilder.append(")");
        } else if (!location.isApproximate()) {
            stringBuilder.append("My Location ( ");
            stringBuilder.append(location.getAccuracyString());
            stringBuilder.append(")");

            // The NZTM grid reference is tried first; UTM is used only when NZTM returns null, and
            // if both are null no grid line is added.
            PF_NZTM grid = PF_NZTM.Create(location);

            if (grid != null) {
                stringBuilder.append("\nGrid Ref: ");
                stringBuilder.append(grid.getSixFigGridRefString());
            } else {
                PF_UTM utm = PF_UTM.Create(location);
                if (utm != null) {
                    stringBuilder.append("\nGrid Ref: ");
                    stringBuilder.append(utm.getSixFigGridRefString());
                }
            }

            // The type line is added only when a type is present.
            if (location.getLocationType() != null) {
                stringBuilder.append("\n(");
                stringBuilder.append(location.getLocationType().getName());
                stringBuilder.append(")");
            }
        } else {
            error = true;
            stringBuilder.append("My Approximate Location ( ");
            stringBuilder.append(location.getAccuracyString());
            stringBuilder.append(")");

            stringBuilder.append("\n(");
            stringBuilder.append(location.getLocationType().getName());
            stringBuilder.append(")");
        }

        PF_MessageService.show(new PF_Status(error ? PF_StatusLevel.Error : PF_StatusLevel.Info, stringBuilder.toString()));

    }
}
