/*
 * Export action that shares a map's features with other users, and behaves differently depending
 * on whether the map is already shared. For a shared map, performAction flags each unshared
 * feature for sync and clears stored sync errors in place. For a private map it opens a
 * confirmation dialog on the UI thread. The dialog checks the map name first. Only on confirmation
 * does it switch the map to sharing, flag all features, notify each share-map addon and post an
 * export status event on the bus. Whether the action is offered depends only on the organisation's
 * layer-sync feature flag.
 */
package com.brivero.pocketfire.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Bus;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ShareMapAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.export.events.ExportStatusEvent;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;

public class PF_SyncMapAction extends PF_ExportAction {

    /**
     * The label and description both switch on isSharing, so the menu text matches the path
     * performAction will take.
     */
    @Override
    public String getName(Context context, PF_MapSet mapSet) {
        if (mapSet.isSharing()) {
            return "Share All Local Features";
        } else {
            return "Convert to Shared Map";
        }
    }

    @Override
    public String getDescription(Context context, PF_MapSet mapSet) {
        if (!mapSet.isSharing()) {
            return "Share all the current map features and convert from private to shared map.";
        } else {
            return "Share all my local map features. This map is already shared with other users.";
        }
    }

    @Override
    public Drawable getIcon(Context context) {
        return AppCompatResources.getDrawable(context, R.drawable.sync_map);
    }

    /**
     * On a shared map, only features whose shared flag is false are queued. The map-level
     * syncRequired is raised only when at least one feature was queued. syncError is reset on
     * every feature, shared or not, so errors recorded earlier are cleared each time the action
     * runs.
     */
    @Override
    public void performAction(PF_MapSet mapSet, final Activity activity, FragmentBase fragment, PF_Listener listener) {
        if (mapSet.isSharing()) {
            for (PF_MapPoint point : mapSet.getPoints()) {
                if (!point.shared) {
                    point.syncRequired = true;
                    mapSet.syncRequired = true;
                }
                point.syncError = null;
            }

            for (PF_MapLine line : mapSet.getLines()) {
                // Lines whose source is PDFBorder are not queued for sync, in this pass or in the
                // conversion dialog, though their syncError is still cleared here.
                if (!line.shared && line.source != PF_Source.PDFBorder) {
                    line.syncRequired = true;
                    mapSet.syncRequired = true;
                }
                line.syncError = null;
            }

            for (PF_MapPhoto photo : mapSet.getPhotos()) {
                if (!photo.shared) {
                    photo.syncRequired = true;
                    mapSet.syncRequired = true;
                }
                photo.syncError = null;
            }

            for (PF_MapArea area : mapSet.getAreas()) {
                if (!area.shared) {
                    area.syncRequired = true;
                    mapSet.syncRequired = true;
                }
                area.syncError = null;
            }
        } else {
            // The private branch only shows the dialog; no feature flags change until the user
            // confirms.
            showDialog(activity, mapSet);
        }
    }

    @Override
    public boolean isEnabled(Context context, PF_MapSet mapSet) {
        // Availability comes from the organisation's app feature flags, not from the map's state.
        return PF_OrganisationService.getInstance(context).getAppFeatures().syncLayers();
    }

    private void showDialog(final Activity activity, final PF_MapSet mapSet) {
        // Android dialogs must be built and shown on the main thread, so all the dialog work is
        // posted through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String mapName = mapSet.getMapName();
                // The name is validated before conversion is offered, and an empty name and a
                // short name each get their own message. For example, "Camp" (4 characters) is
                // rejected, while "Ridge" (5) reaches the confirmation dialog.
                if (mapName.length() == 0) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Map Name Required")
                            .setMessage("You need to provide a valid name for this map before you can share it.\n\nYou must change the map name on the Map Properties screen before sharing this map.")
                            .setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();

                } else if (mapName.length() < 5) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Map Name Too Short")
                            .setMessage("The map name must be at least 5 characters long before you can share it!\n\nYou must change the map name on the Map Properties screen before sharing this map.")
                            .setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();

                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle("Convert to Shared Map?")
                            .setMessage("This is currently a private map.\n\nAre you sure you want to share this map?\n\nIf you continue, this map will be converted to a shared map and all local features will be visible to other users.")
                            .setPositiveButton("Share Map", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Writes back the name read when the dialog was built,
                                        // then turns on sharing before any feature is flagged.
                                        mapSet.setMapName(mapName);
                                        mapSet.setSharing(true);

                                        // Unlike the already-shared path, every feature is flagged
                                        // whatever its shared flag, and the map-level syncRequired
                                        // is not set here.
                                        for (PF_MapPoint point : mapSet.getPoints()) {
                                            point.syncRequired = true;
                                        }

                                        for (PF_MapLine line : mapSet.getLines()) {
                                            if (line.source != PF_Source.PDFBorder) {
                                                line.syncRequired = true;
                                            }
                                        }

                                        for (PF_MapPhoto photo : mapSet.getPhotos()) {
                                            photo.syncRequired = true;
                                        }

                                        for (PF_MapArea area : mapSet.getAreas()) {
                                            area.syncRequired = true;
                                        }

                                        // Each addon's failure is logged and swallowed, so one
                                        // failing addon does not stop the others or abort the
                                        // conversion.
                                        for (PF_ShareMapAddon addon : PF_ComponentManager.getAddons(PF_ShareMapAddon.class)) {
                                            try {
                                                addon.onShareMap(activity);
                                            } catch (Exception e) {
                                                PF_Log.e(this, e);
                                            }
                                        }

                                        // Posted with null arguments once sharing is on and the
                                        // features are flagged.
                                        PF_Bus.post(new ExportStatusEvent(null, null));

                                    } catch (Exception exception) {
                                        // An exception here leaves in place whatever changes were
                                        // made before it, and it is reported through an error
                                        // dialog rather than escaping the click handler.
                                        PF_ErrorDialog.show(activity, "Unable to share map", exception);
                                    }
                                }
                            })
                            .setCancelable(true)
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setIcon(R.drawable.sync_map)
                            .show();
                }
            }
        });
    }
}
