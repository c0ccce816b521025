/*
 * Represents one storage location for offline base layers, with its name, its readable and
 * writable flags and its free and total space, and reads the tile layers stored in it. The static
 * factories build devices from the app-specific external files directories, each pointing at its
 * base_layers subfolder. The constructor creates that folder when it is missing, then calls
 * updateState, which sets the fields that getStatus, writeable and usedPercentage read later.
 * getTileLayers turns each subfolder into a PF_TileLayer linked back to this device, and reports
 * invalid folders as PF_BaseLayerError entries.
 */
package com.brivero.firemapper.component.offline_maps;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.layer.PF_TileLayer;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.formatter.PF_MemoryFormat;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PF_StorageDevice {

    /**
     * Holds "Unknown" only until updateState runs from the constructor, which sets a name in every
     * branch.
     */
    private String _name = "Unknown";
    private final PF_Folder _folder;
    private boolean _readable;
    private boolean _writable;
    private final boolean _removable;
    /**
     * Free and total sizes are in bytes, and both are 0 whenever the device is not readable.
     */
    private long _freeSize;
    private long _totalSize;

    /**
     * Returns one device for each external files directory, whether readable or not, and creates
     * base_layers in writable directories. A directory that throws while being examined is logged
     * and left out.
     */
    public static List<PF_StorageDevice> getDevices(Context context) {
        File[] files = context.getExternalFilesDirs(null);
        List<PF_StorageDevice> devices = new ArrayList<>();
        for (File file : files) {
            try {
                boolean isRemovable = Environment.isExternalStorageRemovable(file);
                PF_Folder fl = new PF_Folder(file).getFolder("base_layers");
                devices.add(new PF_StorageDevice(fl, isRemovable));
                if (file.canWrite()) {
                    if (!fl.exists())
                        fl.createFolder();
                }
            } catch (Exception ex) {
                PF_Log.e("PF_StorageDevice", ex);
            }
        }
        return devices;
    }

    /**
     * Picks the writable device with the most available space. On equal space the earlier
     * directory wins, because the comparison is strict, and null is returned when no device is
     * writable.
     */
    public static PF_StorageDevice getDefaultDevice(Context context) {
        File[] files = context.getExternalFilesDirs(null);
        PF_StorageDevice selectedDevice = null;
        for (File file : files) {
            try {
                boolean isRemovable = Environment.isExternalStorageRemovable(file);
                PF_Folder fl = new PF_Folder(file).getFolder("base_layers");
                PF_StorageDevice device = new PF_StorageDevice(fl, isRemovable);
                if (device.writeable()) {
                    if (selectedDevice == null || selectedDevice._freeSize < device._freeSize) {
                        selectedDevice = device;
                    }
                }
            } catch (Exception ex) {
                PF_Log.e("PF_StorageDevice", ex);
            }
        }
        return selectedDevice;
    }

    /**
     * The folder is created before updateState, so the access checks and StatFs see the
     * base_layers folder itself.
     */
    public PF_StorageDevice(PF_Folder folder, boolean isRemovable) {
        _folder = folder;
        _removable = isRemovable;
        try {
            if (!folder.exists())
                folder.createFolder();
        } catch (IOException ex) {
            _writable = false;
            _readable = false;
        }
        updateState();
    }

    /**
     * Returns an empty list for an unreadable device. Each subfolder needs an _alllayers folder
     * and a layer.json, or failing that a layers.json, whose JSON PF_TileLayer accepts. The first
     * missing or bad item adds one error for that folder and skips it.
     */
    public List<PF_TileLayer> getTileLayers(List<PF_BaseLayerError> errors) throws IOException {
        List<PF_TileLayer> layers = new ArrayList<>();
        if (!_readable)
            return layers;
        List<PF_Folder> offlineMapFolders = java.util.Arrays.asList(_folder.getFolders());
        for (PF_Folder offlineMapFolder : offlineMapFolders) {
            try {
                // This relative path is used only in the error messages.
                String offlineMapFolderName = "files/base_layers/"+offlineMapFolder.getName()+"/";
                PF_Folder cache2Folder = offlineMapFolder.getFolder("_alllayers");
                if (!cache2Folder.exists()) {
                    errors.add(new PF_BaseLayerError("Missing '_alllayers' folder in \n'" + offlineMapFolderName + "' folder!\n\nThe _alllayers folder is used to store bundles in compact cache v2 format.", offlineMapFolder.getName()));
                    continue;
                }
                PF_File file = offlineMapFolder.getFile("layer.json");
                if (!file.exists()) {
                    file = offlineMapFolder.getFile("layers.json");
                    if (!file.exists()) {
                        errors.add(new PF_BaseLayerError("Missing layer.json file in \n'" + offlineMapFolderName + "' folder.\n\nThis file is required for each base layer.", offlineMapFolder.getName()));
                        continue;
                    }
                }
                JsonElement json;
                try {
                    json = file.readJson();
                } catch (Exception e) {
                    errors.add(new PF_BaseLayerError("Invalid json content in layer.json in \n'" + offlineMapFolderName + "' folder.\n\nUse a JSON Validator to check the json encoding in this file!", offlineMapFolder.getName()));
                    continue;
                }
                PF_TileLayer layer;
                try {
                    layer = new PF_TileLayer(json.getAsJsonObject());
                } catch (Exception e) {
                    // An exception from the layer constructor becomes an error that carries its
                    // own message.
                    errors.add(new PF_BaseLayerError("Error in layer.json file in \n'" + offlineMapFolderName + "' folder.\n\n" + e.getMessage(), offlineMapFolder.getName()));
                    continue;
                }
                // The layer is linked to this device and its folder before its cache size is
                // computed.
                layer.setStorageDevice(this);
                layer.setFolder(offlineMapFolder);
                layer.updateCacheSize();

                layers.add(layer);
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }
        }
        return layers;
    }

    public PF_Folder getFolder() {
        return _folder;
    }

    /**
     * Checks run in order: unreadable, then read-only, then free space. Whole gigabytes come from
     * integer division, so 1.9 GB free gives gb = 1 and an error, 4.9 GB gives 4 and a warning,
     * and 5 GB or more gives success. The removable and internal branches differ only in their
     * wording.
     */
    public PF_Status getStatus() {
        if (!_readable) {
            return PF_Status.info("Not available for offline maps");
        }
        if (!_writable) {
            return PF_Status.info("Read-only Storage");
        }
        long gb = _freeSize / 1024L / 1024L / 1024L;
        if (_removable) {
            if (gb < 2)
                return PF_Status.error("You have less than " + PF_MemoryFormat.formatBytes(_freeSize) + " remaining on the SD card. You need to free up additional space before downloading additional tiles.");
            if (gb < 5)
                return PF_Status.warning("You have " + PF_MemoryFormat.formatBytes(_freeSize) + " available on the SD card inside this device");
            return PF_Status.success("You have " + PF_MemoryFormat.formatBytes(_freeSize) + " available on the SD card inside this device");
        } else {
            if (gb < 2)
                return PF_Status.error("You have less than " + PF_MemoryFormat.formatBytes(_freeSize) + " remaining in internal storage. You need to free up additional space before downloading additional tiles.");
            if (gb < 5)
                return PF_Status.warning("You have " + PF_MemoryFormat.formatBytes(_freeSize) + " available in internal storage on this device");
            return PF_Status.success("You have " + PF_MemoryFormat.formatBytes(_freeSize) + " available in internal storage on this device");
        }

    }

    public boolean writeable() {
        return _writable;
    }

    public String getName() {
        return _name;
    }

    /**
     * Removable storage is judged by its mount state: only MEDIA_MOUNTED and
     * MEDIA_MOUNTED_READ_ONLY make it readable, and only a mounted, writable folder makes it
     * writable. Internal storage relies on the folder's own read and write permissions.
     */
    private void updateState() {
        if (_removable) {
            String state = Environment.getExternalStorageState(_folder.toFile());
            switch (state) {
                case Environment.MEDIA_BAD_REMOVAL:
                    _name = "Bad Removal";
                    _readable = false;
                    _writable = false;
                    break;
                case Environment.MEDIA_CHECKING:
                    _name = "Checking Disk for Errors";
                    _readable = false;
                    _writable = false;
                    break;
                case Environment.MEDIA_MOUNTED:
                    _name = "SD Card Storage";
                    _readable = true;
                    _writable = _folder.toFile().canWrite();
                    break;
                case Environment.MEDIA_MOUNTED_READ_ONLY:
                    _name = "Read-only Storage";
                    _readable = true;
                    _writable = false;
                    break;
                case Environment.MEDIA_NOFS:
                    _name = "No File System";
                    _readable = false;
                    _writable = false;
                    break;
                case Environment.MEDIA_REMOVED:
                    _name = "Storage Removed";
                    _readable = false;
                    _writable = false;
                    break;
                case Environment.MEDIA_SHARED:
                    _name = "USB Mass Storage";
                    _readable = false;
                    _writable = false;
                    break;
                case Environment.MEDIA_UNMOUNTABLE:
                    _name = "Unmountable Storage";
                    _readable = false;
                    _writable = false;
                    break;
                case Environment.MEDIA_UNMOUNTED:
                    _name = "Unmounted Storage";
                    _readable = false;
                    _writable = false;
                    break;
                default:
                    _name = "Unknown State";
                    _readable = false;
                    _writable = false;
                    break;
            }
        } else {
            _name = "Internal Storage";
            _readable = _folder.toFile().canRead();
            _writable = _folder.toFile().canWrite();
        }
        // StatFs is queried only for readable folders, and otherwise both sizes are zeroed.
        if (_readable) {
            StatFs fsInfo = new StatFs(_folder.getPath());
            _freeSize = fsInfo.getAvailableBytes();
            _totalSize = fsInfo.getTotalBytes();
        } else {
            _freeSize = 0;
            _totalSize = 0;
        }
    }

    /**
     * Returns the percentage of total space in use, truncated toward zero; for example, 64 GB
     * total with 16 GB free gives 75. With both sizes at 0, as on unreadable storage, the float
     * division gives NaN and the cast returns 0.
     */
    public int usedPercentage() {
        return (int) (((float)(_totalSize - _freeSize) * 100) / (float) _totalSize);
    }
}
