/*
 * Contributes a "Share Feature" button that queues a selected map feature for syncing to a shared
 * map. featureButton creates the button on first use and returns the same instance afterwards.
 * isButtonEnabled decides whether the button is available from the feature's state, its layer and
 * the organisation's app features. onClick queues the feature directly when the current map is
 * already shared. Otherwise it validates the map name and asks the user to convert the private map
 * first. On conversion it sets the map's sharing flags, notifies each share-map addon, and then
 * queues the feature through the same path as the direct case.
 */
package com.brivero.firemapper.component.sync_button;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.addons.PF_ShareMapAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;

import java.util.List;

public class PF_SyncButtonComponent extends PF_Component implements PF_FeatureButtonAddon {

    /**
     * Lazily created by featureButton and reused afterwards, so every caller receives the same
     * button object.
     */
    private PF_FeatureButton _syncButton = null;

    @Override
    public PF_FeatureButton featureButton() {
        if(_syncButton==null) {

            _syncButton = new PF_FeatureButton() {
                @Override
                public boolean isButtonEnabled(final Context context, final PF_Feature selectedFeature) {

                    // The instanceof test also fails for null, so the button is disabled when no
                    // feature is selected.
                    if(!(selectedFeature instanceof  PF_MapFeature)) {
                        // this is not a valid object
                        return false;
                    }

                    PF_MapFeature f = (PF_MapFeature)selectedFeature;
                    // Checks run in sequence and any failure disables the button. To pass, the
                    // feature must not be shared, deleted or a PDF border, and must not be already
                    // queued without an error. Its layer must still resolve to a map set, and the
                    // organisation must allow sync layers.
                    if(f.shared) {
                        return false;
                    }

                    // hide the button if this feature has been deleted
                    if(f.deleted) {
                        return false;
                    }

                    // hide the button if this is a border only
                    if(f.source==PF_Source.PDFBorder) {
                        return false;
                    }

                    // hide the button if this item is already waiting to sync without an error
                    if(f.syncRequired && f.syncError==null) {
                        return false;
                    }

                    if(f.layerInfo==null) {
                        return false;
                    }

                    // The layer is held through a reference whose get can return null. Both a
                    // missing reference and an empty one disable the button.
                    PF_LayerInfo li = f.layerInfo.get();
                    if(li==null) {
                        return false;
                    }

                    if(!(li instanceof PF_MapSet)) {
                        // if this is not a mapset, then we can't sync
                        return false;
                    }

                    PF_OrganisationService orgService = PF_OrganisationService.getInstance(context);
                    if(!orgService.getAppFeatures().syncLayers()) {
                        // no sync layers authority has been defined by AppFeatures
                        return false;
                    }

                    return true;
                }

                @Override
                public int getOrder() {
                    return 100;
                }

                @Override
                public void onClick(final Activity activity, final PF_Feature selectedFeature) {
                    // Works from the currently selected map set, not from the feature's own layer.
                    // With no map selected it only logs and returns. The casts to PF_MapFeature
                    // below rely on isButtonEnabled having accepted only map features.
                    final PF_MapSet currentMap = PF_MapService.getInstance(activity).getMapSet();
                    if (currentMap == null) {
                        PF_Log.e(this, "No Map is currently selected");
                        return;
                    }

                    if (currentMap.isSharing()) {
                        // simple case - the map is already being shared.  Just update the feature
                        shareFeature(activity, (PF_MapFeature)selectedFeature);
                    }
                    else {
                        // slightly more complex.  We need to convert the mapset
                        shareMap(activity, currentMap, (PF_MapFeature)selectedFeature);
                    }
                }

                @Override
                public int getButtonDrawable(final Context context, final PF_Feature selectedFeature) {
                    return R.drawable.sync_selector;
                }

                @Override
                public int getMenuDrawable(final Context context, final PF_Feature selectedFeature) {
                    return R.drawable.sync_item;
                }

                @Override
                public String getText(final Context context, final PF_Feature selectedFeature) {
                    return "Share Feature";
                }
            };

        }
        return _syncButton;
    }

    /**
     * Sets the sync flags and clears any earlier error before calling updateFeature, so the stored
     * feature carries them. Any exception is shown to the user in an error dialog and is not
     * passed on to the caller.
     */
    private void shareFeature(final Context context, final PF_MapFeature feature) {
        try {
            feature.syncRequired = true;
            feature.syncError = null;
            PF_MapService.getInstance(context).updateFeature(feature);
        } catch (Exception e) {
            PF_ErrorDialog.show(context, "Unable to Share Feature", e);
        }
    }

    private void shareMap(final Context context, final PF_MapSet mapSet, final PF_MapFeature feature) {

        String inputName = mapSet.getMapName();
        // Names shorter than 5 characters are replaced by the map set's suggested name, which then
        // goes through the same checks. For example, "Fire" (4 characters) takes the suggestion,
        // while "Fire Zone 2" is kept. An empty suggestion leads to the first dialog and a short
        // one to the second.
        String mapName = inputName.length()<5?mapSet.getSuggestedName():inputName;

        // Each failed name check shows a dialog that only dismisses and then returns, leaving the
        // map and the feature unchanged.
        if(mapName.length()==0) {
            new AlertDialog.Builder(context)
                    .setTitle("Shared Map Name Required")
                    .setMessage("You need to provide a valid name for this map before you can share it.\n\nYou must change the map name on the Map Properties screen before sharing this map.")
                    .setCancelable(true)
                    .setNegativeButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    )
                    .show();
            return;
        }

        if(mapName.length()<5) {
            new AlertDialog.Builder(context)
                    .setTitle("Map Name Too Short")
                    .setMessage("The map name must be at least 5 characters long before you can share it!\n\nYou must change the map name on the Map Properties screen before sharing this map.")
                    .setCancelable(true)
                    .setNegativeButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    )
                    .show();
            return;
        }

        // Matching is a case-insensitive substring test. "My Private Route" is rejected for
        // containing "private", and "Unshared" is rejected for containing "shared". The first
        // matching word is named in upper case in the message.
        String[] badWords = {"untitled", "shared", "private"};
        for(int s=0; s<badWords.length; s++) {
            String word = badWords[s];
            if (mapName.toLowerCase().contains(word)) {
                new AlertDialog.Builder(context)
                        .setTitle("Invalid Map Name")
                        .setMessage("The map name must not contain the text '" + word.toUpperCase() + "'!\n\nYou must change the map name on the Map Properties screen before sharing this map.")
                        .setCancelable(true)
                        .setNegativeButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }
                        )
                        .show();
                return;
            }
        }

        // Nothing is changed until the user confirms. Cancel leaves the map private and the
        // feature unqueued.
        new AlertDialog.Builder(context)
                .setTitle("Convert to Shared Map?")
                .setMessage("This is currently a private map.\n\nAre you sure you want to share this feature?\n\nIf you continue, this map will be converted to a shared map and only the selected feature will be visible to other users.\n")
                .setPositiveButton("Share Map",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // make the conversion
                                try {
                                    // Stores the validated name, which may be the suggested name
                                    // rather than the one the user entered.
                                    mapSet.setMapName(mapName);
                                    mapSet.setSharing(true);
                                    mapSet.syncRequired = true;

                                    // Every share-map addon is notified after the sharing flags
                                    // are set. An addon that throws is logged and skipped, so the
                                    // remaining addons still run and the feature is still queued
                                    // afterwards.
                                    List<PF_ShareMapAddon> mapAddons = java.util.Arrays.asList(PF_ComponentManager.getAddons(PF_ShareMapAddon.class));

                                    for(PF_ShareMapAddon mapAddon : mapAddons) {
                                        try {
                                            mapAddon.onShareMap(context);
                                        } catch (Exception e) {
                                            PF_Log.e(this, e);
                                            // ignore
                                        }
                                    }

                                    // now sync the feature
                                    shareFeature(context, feature);
                                } catch (Exception e) {
                                    // Reached when setting the name or sharing flags, or fetching
                                    // the addons, fails. Any step after the failure is skipped.
                                    // Failures inside shareFeature are handled there and never
                                    // reach this catch.
                                    PF_ErrorDialog.show(context, "Unable to share map", e);
                                }
                            }
                        }
                )
                .setCancelable(true)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                )
                .setIcon(R.drawable.sync_map)
                .show();
    }
}
