/*
 * Holds the attributes shared by map features and fills them from four sources: an existing
 * PF_MapFeature through _update, a JSON object through fromJson, a PF_Track through track, and
 * key/value pairs through the metadata overloads. Every field is public, starts at a default and
 * is simply overwritten by each call, so when several sources set the same field, the last call
 * wins. The Map and JsonObject metadata overloads normalise keys and pass each pair to the
 * single-pair metadata. That method sets the matching field and records the pair in the shared
 * fields collection.
 */
package com.brivero.firemapper.component.map.object;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.json.PF_Date;
import com.brivero.firemapper.component.map.type.PF_ActivityType;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Map;

public abstract class PF_MapFeatureBuilder {


    /**
     * created and updated point at the same Date instance, so a fresh builder starts with equal
     * timestamps.
     */
    protected PF_MapFeatureBuilder() {
        this.created = new Date();
        this.updated = this.created;
    }



    /**
     * Stays 0 until _update, fromJson ("id"/"objectId") or a metadata id key sets it.
     */
    public long localID = 0;
    /**
     * Copied by _update only. It does not keep the layer info alive, so get() may return null.
     */
    public WeakReference<PF_LayerInfo> layerInfo;

    public String name = "";
    public String address = "";
    public String notes = "";

    public boolean deleted = false;
    public boolean uploaded = false;
    public boolean shared = false;

    public int zoom = 0;

    public boolean syncRequired = false;
    public String syncError = null;

    public PF_Source source = PF_Default.SOURCE_TYPE;
    public short version = 0;

    public float userSpeed = PF_Default.USER_SPEED;
    public PF_ActivityType userActivity = PF_Default.USER_ACTIVITY;
    public int userProximity = PF_Default.USER_PROXIMITY;
    public short userBearing = PF_Default.USER_BEARING;

    public String firstName = "";
    public String lastName = "";
    public String organisation = "";
    public String role = "";

    public String deviceName = "";
    public String deviceType = "";
    public int deviceID = 0;
    public String appVersion = "";
    public String osVersion = "";

    public PF_ResourceType resourceType = PF_Default.RESOURCE_TYPE;
    public String resourceName = "";
    public String resourceRego = "";

    /**
     * Null until the first metadata pair is stored. metadata(String, String) creates it on demand.
     */
    public PF_Metadata fields = null;
    /**
     * Set only by track(). _update and fromJson leave it unchanged.
     */
    public PF_Track track = null;

    public Date created;
    public Date updated;


    /**
     * Prepares the next revision of an existing feature: it keeps the feature's created date,
     * stamps updated with the current time and bumps the version. deleted, zoom, track and
     * syncError are not copied, so they keep whatever this builder already held.
     */
    protected void _update(PF_MapFeature feature) {
        this.name = feature.name;
        this.notes = feature.notes;
        this.localID = feature.localID;
        this.layerInfo = feature.layerInfo;
        this.created = feature.created;
        this.updated = new Date();
        this.address = feature.address;
        this.fields = feature.fields;
        // The sum is computed as an int and cast back to short. Version 3 becomes 4, but 32767
        // wraps to -32768.
        this.version = (short) (feature.version + 1);
        this.source = feature.source;
        this.userSpeed = feature.userSpeed;
        this.userProximity = feature.userProximity;
        this.userActivity = feature.userActivity;
        this.userBearing = feature.userBearing;

        this.firstName = feature.firstName;
        this.lastName = feature.lastName;
        this.organisation = feature.organisation;
        this.role = feature.role;

        this.deviceName = feature.deviceName;
        this.deviceType = feature.deviceType;
        this.appVersion = feature.appVersion;
        this.osVersion = feature.osVersion;
        this.deviceID = feature.deviceID;

        this.uploaded = feature.uploaded;
        this.shared = feature.shared;
        this.syncRequired = feature.shared;

        this.resourceName = feature.resourceName;
        this.resourceRego = feature.resourceRego;
        this.resourceType = feature.resourceType;
    }

    /**
     * Only keys present in raw overwrite fields; absent keys keep their current values. The getAs*
     * calls throw if a value has the wrong shape, for example a JSON null under "name". The device
     * and user keys guarded by isJsonPrimitive are skipped in that case instead.
     */
    public void fromJson(JsonObject raw) {

        if (raw.has("id")) {
            localID = raw.get("id").getAsLong();
        }

        // Read after "id", so when both keys are present "objectId" decides localID.
        if (raw.has("objectId")) {
            localID = raw.get("objectId").getAsLong();
        }

        if (raw.has("name")) {
            name = raw.get("name").getAsString();
        }

        if (raw.has("notes")) {
            notes = raw.get("notes").getAsString();
        }

        if (raw.has("address")) {
            address = raw.get("address").getAsString();
        }

        if (raw.has("version")) {
            version = raw.get("version").getAsShort();
        }

        if (raw.has("source")) {
            source = PF_Source.fromCode(raw.get("source").getAsShort());
        }


        // Accepts either a number or a boolean. Any non-zero number means deleted (2 gives true, 0
        // gives false). A string such as "true" matches neither check and leaves deleted
        // unchanged.
        if (raw.has("deleted")) {
            JsonPrimitive jElement = raw.getAsJsonPrimitive("deleted");
            if (jElement.isNumber()) {
                deleted = (jElement.getAsInt() != 0);
            }
            if (jElement.isBoolean()) {
                deleted = (raw.get("deleted").getAsBoolean());
            }
        }


        if (raw.has("uploaded")) {
            uploaded = (raw.get("uploaded").getAsBoolean());
        }

        if (raw.has("shared")) {
            shared = (raw.get("shared").getAsBoolean());
        }

        if (raw.has("sync_required")) {
            syncRequired = (raw.get("sync_required").getAsBoolean());
        }

        if (raw.has("created")) {
            created = PF_Date.fromJson(raw.get("created"));
        }

        if (raw.has("updated")) {
            updated = PF_Date.fromJson(raw.get("updated"));
        }

        if (raw.has("first_name")) {
            firstName = raw.get("first_name").getAsString();
        }

        if (raw.has("last_name")) {
            lastName = raw.get("last_name").getAsString();
        }

        if (raw.has("organisation")) {
            organisation = raw.get("organisation").getAsString();
        }

        if (raw.has("role")) {
            role = raw.get("role").getAsString();
        }

        if (raw.has("resource_name")) {
            resourceName = raw.get("resource_name").getAsString();
        }

        if (raw.has("resource_rego")) {
            resourceRego = raw.get("resource_rego").getAsString();
        }

        if (raw.has("resource_type")) {
            resourceType = PF_ResourceType.fromCode(raw.get("resource_type").getAsShort());
        }

        if (raw.has("device_name") && raw.get("device_name").isJsonPrimitive()) {
            deviceName = raw.get("device_name").getAsString();
        }

        if (raw.has("device_type") && raw.get("device_type").isJsonPrimitive()) {
            deviceType = raw.get("device_type").getAsString();
        }

        if (raw.has("device_id") && raw.get("device_id").isJsonPrimitive()) {
            deviceID = raw.get("device_id").getAsInt();
        }

        if (raw.has("app_version") && raw.get("app_version").isJsonPrimitive()) {
            appVersion = raw.get("app_version").getAsString();
        }

        if (raw.has("os_version") && raw.get("os_version").isJsonPrimitive()) {
            osVersion = raw.get("os_version").getAsString();
        }

        if (raw.has("user_proximity")) {
            userProximity = raw.get("user_proximity").getAsInt();
        }

        if (raw.has("user_activity")) {
            userActivity = PF_ActivityType.fromCode(raw.get("user_activity").getAsShort());
        }

        if (raw.has("user_speed") && raw.get("user_speed").isJsonPrimitive()) {
            userSpeed = raw.get("user_speed").getAsFloat();
        }

        if (raw.has("user_bearing") && raw.get("user_bearing").isJsonPrimitive()) {
            userBearing = raw.get("user_bearing").getAsShort();
        }

    }

    /**
     * Copies the activity, speed, bearing, device and resource details from the track.
     * userProximity and the person fields are not touched. track must be non-null because its
     * fields are read directly. A later fromJson or metadata call can overwrite these values.
     */
    public void track(PF_Track track) {
        this.track = track;

        this.userActivity = track.activity;
        this.userSpeed = track.speed;
        this.userBearing = track.bearing;

        this.deviceID = track.deviceID;
        this.deviceName = track.deviceName;
        this.deviceType = track.deviceType;
        this.osVersion = track.osVersion;
        this.appVersion = track.appVersion;

        this.resourceRego = track.resourceRego;
        this.resourceName = track.resourceName;
        this.resourceType = track.resourceType;
    }


    /**
     * Expects keys already lowercased with underscores removed, as the overloads below produce, so
     * "first_name" must arrive as "firstname". Keys with no case here are only stored in fields.
     * If parsing fails, NumberFormatException propagates before the pair reaches fields.
     */
    public void metadata(String key, String value) {
        switch (key) {

            case "localid":
            case "featureid":
            case "objectid":
                this.localID = Long.parseLong(value);
                break;

            case "address":
                this.address = value;
                break;

            case "name":
                this.name = value;
                break;

            case "notes":
                this.notes = value;
                break;

            case "version":
                this.version = Short.parseShort(value);
                break;


            case "source":
                this.source = PF_Source.fromCode(Short.parseShort(value));
                break;


            case "deleted":
                // Boolean.parseBoolean is true only for "true" in any letter case, so "1" gives
                // false here, unlike the numeric handling in fromJson.
                this.deleted = Boolean.parseBoolean(value);
                break;


            case "uploaded":
                this.uploaded = Boolean.parseBoolean(value);
                break;


            case "created":
                // Values above the threshold are used as milliseconds; anything else is treated as
                // seconds and multiplied by 1000. "1600000000" becomes 1600000000000 ms, while
                // "1600000000000" is used unchanged.
                long raw1 = Long.parseLong(value);
                if (raw1 > 334534490000L) {
                    this.created = new Date(raw1);
                }
                else {
                    this.created = new Date(raw1*1000L);
                }
                break;

            case "updated":
                long raw2 = Long.parseLong(value);
                if (raw2 > 334534490000L) {
                    this.updated = new Date(raw2);
                }
                else {
                    this.updated = new Date(raw2*1000L);
                }
                break;

            case "firstname":
                this.firstName = value;
                break;

            case "lastname":
                this.lastName = value;
                break;

            case "organisation":
                this.organisation = value;
                break;

            case "role":
                this.role = value;
                break;

            case "resourcename":
                this.resourceName = value;
                break;

            case "resourcerego":
                this.resourceRego = value;
                break;

            case "resourcetype":
                this.resourceType = PF_ResourceType.fromCode(Short.parseShort(value));
                break;

            case "devicename":
                this.deviceName = value;
                break;

            case "devicetype":
                this.deviceType = value;
                break;

            case "deviceid":
                this.deviceID = Integer.parseInt(value);
                break;


            case "appversion":
                this.appVersion = value;
                break;

            case "osversion":
                this.osVersion = value;
                break;



            case "userproximity":
                // Parsed as a short even though the field is an int, so "40000" throws
                // NumberFormatException.
                this.userProximity = Short.parseShort(value);
                break;

            case "useractivity":
                this.userActivity = PF_ActivityType.fromCode(Short.parseShort(value));
                break;

            case "userspeed":
                this.userSpeed = Float.parseFloat(value);
                break;

            case "userbearing":
                this.userBearing = Short.parseShort(value);
                break;


        }

        // The pair is recorded whether or not a case above matched, under the key exactly as
        // passed in.
        if (fields == null) {
            fields = new PF_Metadata();
        }
        fields.add(key, value);

    }


    /**
     * Each key is lowercased, trimmed and stripped of underscores, so " Device_ID " becomes
     * "deviceid". A parse failure is logged and that entry skipped, so the remaining entries are
     * still applied. Entries are applied in the map's iteration order.
     */
    public void metadata(Map<String, String> fields) {
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            try {
                metadata(entry.getKey().toLowerCase().trim().replaceAll("_", ""), entry.getValue());
            } catch (Exception e) {
                PF_Log.e(this, e);
            }
        }
    }

    /**
     * Keys are normalised, and a failure on one entry skipped, as in the Map overload. Non-string
     * primitives go through toString(); objects, arrays and nulls are dropped.
     */
    public void metadata(JsonObject fields)
    {
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            JsonElement e = entry.getValue();
            String key = entry.getKey().toLowerCase().trim().replaceAll("_", "");
            try {
                if (e instanceof JsonPrimitive) {
                    if (((JsonPrimitive) e).isString()) {
                        metadata(key, e.getAsString());
                    }
                    else {
                        // A JSON number 1.5 under device_id becomes "1.5", which Integer.parseInt
                        // rejects, so that entry is logged and skipped. A JSON true becomes
                        // "true", which parseBoolean accepts.
                        metadata(key, e.toString());
                    }
                }
            } catch (Exception x) {
                PF_Log.e(this, x);
            }
        }
    }
}
