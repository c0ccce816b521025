/*
 * Finds offline tile layers on the device's storage in a background thread and exposes them as
 * offline base layers, together with any layer errors found along the way. The scan starts when
 * the organisation changes, and it also deletes old layer and tile cache folders. Until the thread
 * has stored its lists, getOfflineLayers and getLayerErrors return null. This component never
 * offers online layers.
 */
package com.brivero.firemapper.component.offline_maps;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_BaseLayerAddon;
import com.brivero.firemapper.addons.PF_OrganisationAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PF_OfflineMapsComponent extends PF_Component implements PF_BaseLayerAddon, PF_OrganisationAddon {

    /**
     * Both lists are set together by the scanning thread and stay null until a scan completes. A
     * non-null _baseLayers stops later scans.
     */
    private List<PF_BaseLayer> _baseLayers = null;
    private List<PF_BaseLayerError> _baseLayerErrors = null;

    @Override
    public List<PF_BaseLayer> getOfflineLayers(Context ctx) {
        return _baseLayers;
    }

    @Override
    public List<PF_BaseLayer> getOnlineLayers(Context ctx) {
        return null;
    }

    @Override
    public List<PF_BaseLayerError> getLayerErrors(Context ctx) {
        return _baseLayerErrors;
    }

    @Override
    public void onOrganisationChanged(final android.content.Context appContext, PF_ConfigFile config) {
        // Once a scan has stored its layers, later organisation changes do not rescan storage.
        if (_baseLayers != null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PF_BaseLayer> layers = new ArrayList<>();
                    List<PF_BaseLayerError> errors;
                    List<PF_StorageDevice> devices = PF_StorageDevice.getDevices(appContext);
                    // On Android API 28 and below, any folder under /storage that contains
                    // firemapper/layers is added as a removable device, alongside the app-specific
                    // base_layers folders.
                    if (Build.VERSION.SDK_INT <= 28) {
                        // on older Android versions also scan legacy firemapper/layers folders under /storage
                        try {
                            PF_Folder root = new PF_Folder("/storage");
                            List<PF_Folder> subfolders = java.util.Arrays.asList(root.getFolders());
                            for (PF_Folder folder : subfolders) {
                                try {
                                    PF_Folder fl = folder.getFolder("firemapper/layers");
                                    if (fl.exists()) {
                                        devices.add(new PF_StorageDevice(fl, true));
                                    }
                                }catch (Exception ex) {
                                    // A folder that cannot be read is logged and skipped, and the
                                    // remaining folders are still checked.
                                    Log.i("OfflineMaps", "Unable to access "+folder.getPath());
                                }
                            }
                        }
                        catch (Exception ex) {
                            Log.i("OfflineMaps", "Unable to access old storage system");
                        }
                    }

                    // Every device appends its errors to this one shared list, so errors from all
                    // devices end up together.
                    errors = new ArrayList<>();
                    // An IOException from any device's getTileLayers skips to the outer catch, so
                    // neither list is stored and the layers stay null.
                    for (PF_StorageDevice device : devices) {
                        layers.addAll(device.getTileLayers(errors));
                    }

                    // delete any old cache folders
                    try {
                        // Old layers and FireMapper/Tiles folders are removed from every existing
                        // external cache directory and from the internal cache directory. A
                        // failure here is only logged and does not stop the layers from being
                        // stored.
                        File[] cacheDirs = appContext.getExternalCacheDirs();
                        if (cacheDirs != null && cacheDirs.length > 0) {
                            for (File cacheDir : cacheDirs) {
                                if (cacheDir.exists()) {
                                    PF_Folder oldLayersFolder = new PF_Folder(cacheDir.getAbsolutePath() + "/layers");
                                    if (oldLayersFolder.exists()) {
                                        oldLayersFolder.deleteFolder();
                                        Log.i("OfflineMaps", "Deleting "+oldLayersFolder.getPath());
                                    }
                                    PF_Folder oldTilesFolder = new PF_Folder(cacheDir.getAbsolutePath()+"/FireMapper/Tiles");
                                    if (oldTilesFolder.exists()) {
                                        oldTilesFolder.deleteFolder();
                                        Log.i("OfflineMaps", "Deleting "+oldTilesFolder.getPath());
                                    }
                                }
                            }
                        }
                        File cacheDir = appContext.getCacheDir();
                        if (cacheDir != null && cacheDir.exists()) {
                            PF_Folder oldLayersFolder = new PF_Folder(cacheDir.getAbsolutePath() + "/layers");
                            if (oldLayersFolder.exists()) {
                                oldLayersFolder.deleteFolder();
                                Log.i("OfflineMaps", "Deleting "+oldLayersFolder.getPath());
                            }
                            PF_Folder oldTilesFolder = new PF_Folder(cacheDir.getAbsolutePath()+"/FireMapper/Tiles");
                            if (oldTilesFolder.exists()) {
                                oldTilesFolder.deleteFolder();
                                Log.i("OfflineMaps", "Deleting "+oldTilesFolder.getPath());
                            }
                        }
                    } catch (Exception iex) {
                        PF_Log.e(this, "unable to delete old cache folders", iex);
                    }

                    // The lists are published only after the cleanup, so callers see either null
                    // or the result of a complete scan.
                    _baseLayers = layers;
                    _baseLayerErrors = errors;


                } catch (Exception e) {
                    PF_Log.e(this, e);
                }
            }
        });
        t.setName("OfflineMaps");
        // The thread is named OfflineMaps and runs at minimum priority, and onOrganisationChanged
        // returns without waiting for it.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }


}
