/*
 * Keeps two stored lists of map infos and merges their entries into the caller's PF_MapInfos. The
 * private list lives in a fixed file; the shared list lives in a file named per organisation. Each
 * list is read into a field on first load and kept in memory. onMapAdd and onMapDelete update the
 * matching list and write it back at once, and a shared map set is moved out of the private list
 * into the shared one. Shared saves do nothing until loadSharedMaps has set the shared file field.
 */
package com.brivero.firemapper.component.local_maps;

import android.content.Context;
import android.os.Build;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_MapsAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.array.PF_MapInfos;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.object.PF_MapInfo;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.search.PF_Status;
import com.google.android.gms.common.util.Hex;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PF_LocalMapsComponent extends PF_Component implements PF_MapsAddon {

    private final static String PRIVATE_MAPS_FILE = "PF_PrivateMaps";

    private PF_MapInfos _privateMaps = null;
    private PF_MapInfos _sharedMaps = null;
    private PF_File _sharedFile = null;
    private PF_File _privateFile = null;

    /**
     * The private file is read only on the first call; later calls merge the cached list again. A
     * missing file leaves an empty list and calls PF_MapMigration.migrateMaps. An exception
     * anywhere in loading resets the list to empty.
     */
    @Override
    public void loadPrivateMaps(Context context, PF_MapInfos mapInfos) {
        try {
            if (_privateMaps == null) {
                _privateFile = new PF_File(context, PRIVATE_MAPS_FILE);
                if (_privateFile.exists()) {
                    JsonElement json = _privateFile.readJson();
                    _privateMaps = PF_MapInfos.fromJson(json);
                }
            }
            if (_privateMaps == null) {
                _privateMaps = new PF_MapInfos();
                new PF_MapMigration().migrateMaps(context);
            }
            for (PF_MapInfo info : _privateMaps) {
                mapInfos.mergeLocal(info);
            }
        } catch (Exception e) {
            _privateMaps = new PF_MapInfos();
            PF_Log.e("PF_MapService", e);
        }
    }

    @Override
    public PF_Status getMapsListStatus() {
        return null;
    }

    @Override
    public int getMapsListStatusDrawableId() {
        return 0;
    }

    @Override
    public void loadSharedMaps(Context context, PF_MapInfos mapInfos) {
        try {
            PF_OrganisationService organisationService = PF_OrganisationService.getInstance(context);
            PF_ConfigFile config = organisationService.getConfigFile();

            // Without an organisation key both shared fields are cleared, so later shared adds and
            // saves do nothing.
            if (config.organisationKey == null) {
                _sharedFile = null;
                _sharedMaps = null;
                return;
            }

            // The shared maps file is named after a hash of the organisation key and the device model
            String raw = config.organisationKey + "ZhNXSG0DXs6J79t8FTU" + Build.MODEL;

            // The SHA-256 digest is 32 bytes, which becomes 64 lowercase hex characters and gives
            // a fixed-length file name under /shared/.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] result = md.digest(raw.getBytes(StandardCharsets.UTF_8));

            String file = Hex.bytesToStringLowercase(result);

            _sharedFile = new PF_File(context, "/shared/" + file);
            // An absent file is created straight away by saving the new empty list, which writes
            // an empty JSON array.
            if (_sharedFile.exists()) {
                JsonElement json = _sharedFile.readJson();
                _sharedMaps = PF_MapInfos.fromJson(json);
                for (PF_MapInfo info : _sharedMaps) {
                    mapInfos.mergeLocal(info);
                }
            } else {
                _sharedMaps = new PF_MapInfos();
                saveSharedMaps(context);
            }
        } catch (Exception e) {
            PF_Log.e("PF_MapService", "Unable to load shared maps", e);
        }
    }

    @Override
    public void refreshSharedMaps(Context context, PF_MapInfos mapInfos) {

    }

    @Override
    public void onMapAdd(Context context, PF_MapSet mapSet) {
        // A shared map is merged into the shared list and removed from the private one, so it sits
        // in only one list. The private file is rewritten only when the remove found the map.
        if (mapSet.isSharing()) {
            if (_sharedMaps != null) {
                _sharedMaps.mergeMapSet(mapSet);
                saveSharedMaps(context);
            }
            if (_privateMaps != null && _privateMaps.remove(mapSet.getMapID())) {
                savePrivateMaps();
            }
        } else {
            // A map added before the list was first read, such as a file imported at start, is
            // still written to the stored list.
            if (_privateMaps == null) {
                loadPrivateMaps(context, new PF_MapInfos());
            }
            if (_privateMaps != null) {
                _privateMaps.mergeMapSet(mapSet);
                savePrivateMaps();
            }
        }
    }

    /**
     * Removes the map from whichever lists hold it and saves only the lists that changed, then
     * deletes its folder. Nothing is caught here, so any exception from the folder lookup or
     * delete reaches the caller.
     */
    @Override
    public void onMapDelete(Context context, PF_MapID mapID) throws Exception {
        if (_sharedMaps != null && _sharedMaps.remove(mapID)) {
            saveSharedMaps(context);
        }
        if (_privateMaps != null && _privateMaps.remove(mapID)) {
            savePrivateMaps();
        }
        com.brivero.firemapper.component.map.json.PF_Folder folder = mapID.getFolder(context);
        folder.deleteFolder();

    }

    /**
     * Only entries whose isLocal is true are written, so the shared file can hold fewer entries
     * than the in-memory list.
     */
    private void saveSharedMaps(Context context) {
        if (_sharedMaps == null || _sharedFile == null) {
            return;
        }
        JsonArray array = new JsonArray();
        for (PF_MapInfo info : _sharedMaps) {
            if (info.isLocal(context)) {
                array.add(info.toJson());
            }
        }
        _sharedFile.saveJson(array);
    }

    /**
     * The private list is written whole, with no isLocal filter.
     */
    private void savePrivateMaps() {
        if (_privateMaps == null || _privateFile == null) {
            return;
        }
        JsonElement json = _privateMaps.toJson();
        _privateFile.saveJson(json);
    }

}
