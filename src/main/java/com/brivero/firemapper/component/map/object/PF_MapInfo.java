/*
 * Summary record of one map: its identity, name, type, feature counts, timestamps, extents, and
 * sharing and sync flags. It is filled from a PF_MapSet by mergeMapset or read back from the JSON
 * that toJson writes. mergeLocal and mergeRemote reconcile it with another record of the same map,
 * with the newer mapUpdated deciding the content fields. The remaining methods turn these fields
 * into display text and drawable ids: title, summary line, source list and icon. The file, online
 * and network flags are never written to or read from JSON and are never set here, so they hold
 * whatever callers assign.
 */
package com.brivero.firemapper.component.map.object;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.json.PF_Date;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PF_MapInfo {

    // Meta Data standards
    private static final String MAP_ID = "map_id";
    /**
     * Key strings shared by toJson and fromJson. Renaming one makes previously written JSON lose
     * that field, and map_id, map_name, map_created, map_updated and extents are mandatory when
     * reading.
     */
    private static final String MAP_NAME = "map_name";
    private static final String MAP_NOTES = "map_notes";
    private static final String MAP_TYPE = "map_type";
    private static final String MAP_CREATED = "map_created";
    private static final String MAP_UPDATED = "map_updated";
    private static final String POINT_COUNT ="point_count";
    private static final String LINE_COUNT = "line_count";
    private static final String PHOTO_COUNT = "photo_count";
    private static final String AREA_COUNT = "area_count";
    private static final String SUGGESTED_NAME = "suggested_name";
    private static final String EXTENTS = "extents";
    private static final String SHARING = "sharing";
    private static final String SYNC_REQUIRED = "sync_required";
    private static final String SYNC_ERROR =  "sync_error";



    public String mapName = "";
    /**
     * Null after construction. toJson, isLocal and both merge methods use it, so it must be
     * assigned before them.
     */
    public PF_MapID mapID;
    public String mapToken;
    /**
     * May stay null. getTitle checks for null, and toJson writes it as a JSON null, which fromJson
     * skips.
     */
    public String suggestedName;
    public String mapNotes = "";
    public PF_MapType mapType = PF_MapType.Local;
    /**
     * Covers the whole world until mergeMapset or fromJson supplies real extents.
     */
    public PF_Extents extents = PF_Extents.entireWorld();
    public int pointCount = 0;
    public int lineCount = 0;
    public int photoCount = 0;
    public int areaCount = 0;
    public Date mapUpdated;
    public Date mapCreated;
    public boolean syncRequired;
    public boolean syncError;

    public boolean sharing = false;
    /**
     * Origin flags that getSources and getMapIcon read for shared maps only.
     */
    public boolean file = false;
    public boolean online = false;
    public boolean network = false;




    /**
     * Both dates share one Date instance, so a new record starts with equal created and updated
     * times.
     */
    public PF_MapInfo() {
        mapCreated = new Date();
        mapUpdated = mapCreated;
    }


    /**
     * Gives up, after logging, when the sharing flag or the map id differs. Otherwise it always
     * takes the remote created date and syncError and ORs the sync-required flags (local true with
     * remote false stays true). Names, notes, counts and the updated date are copied only when the
     * remote copy is strictly newer; equal timestamps keep the local values.
     */
    public void mergeLocal(PF_MapInfo remote) {
        if (sharing != remote.sharing) {
            PF_Log.e(this, "Unable to merge shared map with private map");
            return;
        }

        if (!remote.mapID.equals(this.mapID)) {
            PF_Log.e (this, "Unable to merge maps with different IDs!");
            return;
        }

        this.mapCreated = remote.mapCreated;
        this.syncError = remote.syncError;
        this.syncRequired = (this.syncRequired || remote.syncRequired);

        if (remote.mapUpdated.after(this.mapUpdated)) {
            this.suggestedName = remote.suggestedName;
            this.mapName = remote.mapName;
            this.mapNotes = remote.mapNotes;
            this.mapUpdated = remote.mapUpdated;
            this.pointCount = remote.pointCount;
            this.lineCount = remote.lineCount;
            this.photoCount = remote.photoCount;
            this.areaCount = remote.areaCount;
        }
    }

    /**
     * Mismatched sharing or ids are logged and the merge still goes on. A strictly newer remote
     * copy replaces the content fields and marks the record as needing sync. suggestedName,
     * created and syncError are left alone.
     */
    public void mergeRemote(PF_MapInfo remote) {
        if (sharing != remote.sharing) {
            PF_Log.e(this, "Unable to merge shared map with private map");
        }

        if (!remote.mapID.equals(this.mapID)) {
            PF_Log.e(this, "Unable to merge maps with different IDs!");
        }

        if (remote.mapUpdated.after(this.mapUpdated)) {
            this.mapName = remote.mapName;
            this.mapNotes = remote.mapNotes;
            this.mapUpdated = remote.mapUpdated;
            this.pointCount = remote.pointCount;
            this.lineCount = remote.lineCount;
            this.photoCount = remote.photoCount;
            this.areaCount = remote.areaCount;
            this.syncRequired = true;
        }
    }

    /**
     * Takes identity, counts, extents and flags from the mapset and stamps mapUpdated with the
     * current time rather than a mapset value. getSuggestedName must return non-null because its
     * length is read.
     */
    public void mergeMapset(PF_MapSet mapset) {
        this.mapName = mapset.getMapName();
        this.mapID = mapset.getMapID();
        this.mapNotes = mapset.getMapNotes();
        this.mapType = mapset.getMapType();
        String name = mapset.getSuggestedName();
        if (name.length() > 0) {
            this.suggestedName = name;
        }
        else {
            // isSharing() reads the value held before this call, because sharing is copied from
            // the mapset only further down.
            if (isSharing()) {
                this.suggestedName = "Shared Map";
            }
            else {
                switch (this.mapType) {
                    case Imported:
                        this.suggestedName = "Imported Map";
                        break;
                    case ImportedGPX:
                        this.suggestedName = "Imported GPX File";
                        break;
                    case ImportedGeoJson:
                        this.suggestedName = "Imported GeoJson File";
                        break;
                    case ImportedKMZ:
                        this.suggestedName = "Imported KMZ File";
                        break;
                    case ImportedKML:
                        this.suggestedName = "Imported KML File";
                        break;
                    case ImportedPDF:
                        this.suggestedName = "Imported PDF File";
                        break;

                    default:
                        this.suggestedName = "Private Map";
                        break;
                }
            }
        }
        this.pointCount = mapset.getPointCount();
        this.lineCount = mapset.getLineCount();
        this.photoCount = mapset.getPhotoCount();
        this.areaCount = mapset.getAreaCount();
        this.mapCreated = mapset.getMapCreated();
        this.mapUpdated = new Date();
        // Extents are rebuilt from the mapset's contents each time, replacing any earlier or
        // default extents.
        this.extents = PF_Extents.fromMapSet(mapset, 0);
        this.sharing = mapset.isSharing();
        this.syncRequired = mapset.isSyncRequired();
        this.syncError = mapset.isSyncError();
    }




    /**
     * The mandatory keys are always written. sharing, sync_required and sync_error are written
     * only when true, so a missing key means false, which matches fromJson leaving those fields at
     * their defaults.
     */
    public JsonObject toJson () {
        JsonObject object = new JsonObject();
        object.addProperty(MAP_NAME, mapName);
        object.addProperty(MAP_NOTES, mapNotes);
        object.addProperty(MAP_ID, mapID.toString());
        object.addProperty(MAP_TYPE, mapType.getTypeCode());
        object.addProperty(SUGGESTED_NAME, suggestedName);
        object.addProperty(POINT_COUNT, pointCount);
        object.addProperty(LINE_COUNT, lineCount);
        object.addProperty(PHOTO_COUNT, photoCount);
        object.addProperty(AREA_COUNT, areaCount);
        object.add(MAP_CREATED, PF_Date.toJson(mapCreated));
        object.add(MAP_UPDATED, PF_Date.toJson(mapUpdated));
        object.add(EXTENTS, extents.toJson());
        if (sharing) {
            object.addProperty(SHARING, true);
        }
        if (syncRequired) {
            object.addProperty(SYNC_REQUIRED, true);
        }
        if (syncError) {
            object.addProperty(SYNC_ERROR, true);
        }


        return object;
    }

    /**
     * Builds a fresh record, then overwrites defaults only for keys that are present. A missing
     * mandatory key throws JsonParseException, and a value of the wrong type makes the Gson
     * getters throw.
     */
    public static PF_MapInfo fromJson (JsonElement raw) throws JsonParseException
    {
        PF_MapInfo mapInfo = new PF_MapInfo();

        JsonObject object = raw.getAsJsonObject();
        if (object.has(MAP_ID)) {

            JsonPrimitive mapIDElement = object.get(MAP_ID).getAsJsonPrimitive();

            if (mapIDElement.isNumber()) {
                Log.w("PF_MapInfo", "Decoding older map ID");
                // Numeric map IDs are the older format
                mapInfo.mapID = PF_MapID.fromLong(mapIDElement.getAsLong(), mapIDElement.getAsLong());
            }
            else {
                mapInfo.mapID = PF_MapID.fromString(object.get(MAP_ID).getAsString());
            }
        }
        else {
            throw new JsonParseException("'map_id' field is required!");
        }

        if (object.has(MAP_NAME)) {
            mapInfo.mapName = object.get(MAP_NAME).getAsString();
        }
        else {
            throw new JsonParseException("'map_name' field is required!");
        }


        // The null check is needed because toJson emits JSON null when suggestedName was never
        // set.
        if (object.has(SUGGESTED_NAME) && !object.get(SUGGESTED_NAME).isJsonNull()) {
            mapInfo.suggestedName = object.get(SUGGESTED_NAME).getAsString();
        }

        if (object.has(MAP_NOTES)) {
            mapInfo.mapNotes = object.get(MAP_NOTES).getAsString();
        }

        if (object.has(MAP_TYPE)) {
            // Decoded with fromCode, the counterpart of the getTypeCode value that toJson writes.
            mapInfo.mapType = PF_MapType.fromCode(object.get(MAP_TYPE).getAsInt());
        }

        if (object.has(POINT_COUNT)) {
            mapInfo.pointCount = object.get(POINT_COUNT).getAsInt();
        }

        if (object.has(LINE_COUNT)) {
            mapInfo.lineCount = object.get(LINE_COUNT).getAsInt();
        }

        if (object.has(PHOTO_COUNT)) {
            mapInfo.photoCount = object.get(PHOTO_COUNT).getAsInt();
        }

        if (object.has(AREA_COUNT)) {
            mapInfo.areaCount = object.get(AREA_COUNT).getAsInt();
        }


        if (object.has(MAP_CREATED)) {
            mapInfo.mapCreated = PF_Date.fromJson(object.get(MAP_CREATED));
        }
        else {
            throw new JsonParseException("'map_created' is a required field!");
        }

        if (object.has(MAP_UPDATED)) {
            mapInfo.mapUpdated = PF_Date.fromJson(object.get(MAP_UPDATED));
        }
        else {
            throw new JsonParseException("'map_updated' is a required field!");
        }

        if (object.has(EXTENTS)) {
            mapInfo.extents = PF_Extents.fromJson(object.get(EXTENTS));
        }
        else {
            throw new JsonParseException("'extents' is a required field!");
        }

        if (object.has(SHARING)) {
            mapInfo.sharing = object.get(SHARING).getAsBoolean();
        }

        if (object.has(SYNC_REQUIRED)) {
            mapInfo.syncRequired = object.get(SYNC_REQUIRED).getAsBoolean();
        }

        if (object.has(SYNC_ERROR)) {
            mapInfo.syncError = object.get(SYNC_ERROR).getAsBoolean();
        }


        return mapInfo;

    }






    public PF_MapID getMapID() {
        return mapID;
    }

    public String getMapName() {
        return mapName;
    }

    public PF_MapType getMapType() {
        return mapType;
    }

    public String getSuggestedName() {
        return suggestedName;
    }

    /**
     * A shared map shows mapName even when it is empty. A private map falls back to the trimmed
     * suggestedName, then "Untitled Map". The emptiness test runs before trimming, so a
     * suggestedName of "  " yields an empty title.
     */
    public String getTitle() {
        if (sharing) {
            return mapName;
        }
        else {
            if (mapName.length() > 0) {
                return mapName;
            }
            else if (suggestedName !=null && suggestedName.length()>0) {
                return "" + suggestedName.trim();
            }
            else {
                return "Untitled Map";
            }
        }
    }

    public String getMapNotes() {
        return mapNotes;
    }

    public Date getMapUpdated() {
        return mapUpdated;
    }

    /**
     * True when the file <filesDir>/maps/<mapID>/map exists on disk, so the result can change
     * between calls.
     */
    public boolean isLocal(Context context) {
        return new File(context.getFilesDir().getAbsoluteFile() + "/maps/" + mapID + "/map").exists();
    }

    /**
     * Private maps report no sources. Shared maps join the set flags in the fixed order Nearby,
     * File, Online, so network plus online gives "Nearby/Online" and no flags gives "".
     */
    public String getSources(){
        if (!sharing) {
            return "";
        }
        else {
            List<String> lst = new ArrayList<>();
            if (network) {
                lst.add("Nearby");
            }
            if (file) {
                lst.add("File");
            }
            if (online) {
                lst.add("Online");
            }
            return TextUtils.join("/", lst);
        }
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isNetwork() {
        return network;
    }

    public boolean isFile() {
        return file;
    }

    public Date getMapCreated() {
        return mapCreated;
    }

    /**
     * Each positive count adds a singular or plural phrase followed by two spaces, and zero or
     * negative counts add nothing. A private map with nothing gets a fixed label; otherwise the
     * sources follow in brackets. One point, three lines, shared and online gives "1 point  3
     * lines  (Online)" after the final trim.
     */
    public String getSummaryString() {
        String res = "";

        if (pointCount == 1) {
            res += "" + 1 + " point  ";
        }
        else if (pointCount > 1) {
            res += "" + pointCount + " points  ";
        }

        if (lineCount == 1) {
            res += "" + 1 + " line  ";
        }
        else if (lineCount > 1) {
            res += "" + lineCount + " lines  ";
        }

        if (photoCount == 1) {
            res += "" + 1 + " photo  ";
        }
        else if (photoCount > 1) {
            res += "" + photoCount + " photos  ";
        }

        if (areaCount == 1) {
            res += "" + 1 + " area  ";
        }
        else if (areaCount > 1) {
            res += "" + areaCount + " areas  ";
        }

        if ((res.length() == 0) && !sharing) {
            if (mapType == PF_MapType.ImportedPDF) {
                res = "Imported PDF File";
            }
            else {
                res = "(Blank Private Map)";
            }
        }
        else {
            String src = getSources();
            if (src.length() > 0) {
                res += "(" + src + ")";
            }
        }

        return res.trim();
    }

    /**
     * Shared maps choose by where the copy lives: on disk (blank or filled), file, or remote.
     * Private PDF imports get their icon before the emptiness test, so an empty PDF map still
     * shows pdf_map. Other empty private maps get the blank icon, and the rest choose by map type.
     */
    public int getMapIcon(Context context) {
        if (isSharing()) {
            if (isLocal(context)) {
                if (isEmpty()) {
                    return R.drawable.shared_blank_map;
                }
                else {
                    return R.drawable.shared_map;
                }
            }

            else if (isFile()) {
                return R.drawable.file_map;
            }
            else {
                return R.drawable.remote_map;
            }
        }
        else {

            if (mapType == PF_MapType.ImportedPDF) {
                return R.drawable.pdf_map;
            }

            if (isEmpty()) {
                return R.drawable.private_blank_map;
            }
            else {
                switch (mapType) {
                    case ImportedGPX:
                        return R.drawable.gpx_map;
                    case Imported:
                        return R.drawable.imported_map;
                    case ImportedGeoJson:
                        return R.drawable.geojson_map;
                    case ImportedKML:
                        return R.drawable.kml_map;
                    case ImportedKMZ:
                        return R.drawable.kmz_map;
                    case Local:
                    default:
                        return R.drawable.private_map;
                }
            }
        }
    }

    public PF_Extents getExtents() {
        return extents;
    }

    /**
     * Only exact zeros count as empty; a negative count makes the map look non-empty here.
     */
    public boolean isEmpty() {
        return (pointCount == 0) && (lineCount == 0) && (photoCount == 0) && (areaCount == 0);
    }

    public boolean isSharing() { return sharing; }

    public boolean isSyncRequired() { return syncRequired; }

    public boolean isSyncError() { return syncError; }

    /**
     * Returns the display title, so lists and logs show the same text as getTitle.
     */
    @Override
    public String toString() {
        return getTitle();
    }
}
