/*
 * Decodes a tracked contact from two Gson objects into a PF_Track: a geometry object holding x/y/z
 * position and an attributes object keyed by short codes. The read methods pull single values such
 * as track ID, device ID or expiry time without touching a track. decodeTrack fills identity and
 * profile fields only while target.placeholder is true and then clears it, so later calls on the
 * same track refresh just position, timing and motion. Optional keys go through private getters
 * that fall back to a default when the key is absent.
 */
package com.brivero.firemapper.component.online_tracks;

import com.brivero.firemapper.component.map.object.PF_Default;
import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_ActivityType;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.map.type.PF_TrackType;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

public class PF_TrackJsonDecoder {
    /**
     * "id" is required here, so it is read directly with no default, unlike readDeviceID which
     * returns 0 when "di" is absent.
     */
    public int readTrackID(JsonObject attributes) {
        return attributes.get("id").getAsInt();
    }

    public int readDeviceID(JsonObject attributes) {
        return getInt(attributes, "di", 0);
    }

    /**
     * The resource code is read as a byte, widened to short for PF_ResourceType.fromCode, then
     * mapped to a category, so it uses the same default and key as decodeTrack's resourceType.
     */
    public PF_TrackCategory readTrackCategory(JsonObject attributes) {
        return PF_TrackCategory.fromResourceType(
                PF_ResourceType.fromCode((short) getByte(attributes,
                        "rt",
                        (byte) PF_Default.RESOURCE_TYPE.value)));
    }

    public long readExpiryTime(JsonObject attributes) {
        return getLong(attributes, "e", 0L);
    }

    public long readUploadedTime(JsonObject attributes) {
        return getLong(attributes, "x", 0L);
    }

    /**
     * Keys "oi" and "id" and geometry "x", "y" and "z" are read without defaults, so the caller
     * must supply them; every other key is optional.
     */
    public void decodeTrack(PF_Track target, JsonObject geometry, JsonObject attributes) {
        if (target.placeholder) {
            target.objectID = attributes.get("oi").getAsLong();
            target.trackCategory = readTrackCategory(attributes);
            target.trackID = attributes.get("id").getAsInt();
            target.trackType = PF_TrackType.fromCode(getByte(attributes, "tt", PF_Default.TRACK_TYPE.code));
        }

        float lat = geometry.get("y").getAsFloat();
        float lon = geometry.get("x").getAsFloat();

        // Altitude arrives as a float and the cast truncates toward zero, so 12.9 becomes 12.
        target.altitude = (int) geometry.get("z").getAsFloat();
        target.coordinate = new LatLng(lat, lon);

        target.accuracy = getSignedShort(attributes, "ac", (short) 0);
        target.locationType = PF_LocationType.fromCode(getByte(attributes, "lt", PF_Default.LOCATION_TYPE.code()));
        long updatedTime = getLong(attributes, "u", 0L);
        long staleTime = getLong(attributes, "s", 0L);
        long expiresTime = getLong(attributes, "e", 0L);
        target.uploadedTime = getLong(attributes, "x", 0L);
        target.updatedTime = updatedTime;
        // Stale and expiry times are stored as sent only when they equal the update time;
        // otherwise 10,000 is added, so u=1000 and s=61000 gives staleTime 71000, while u=s=5000
        // leaves 5000.
        if (updatedTime == staleTime) {
            target.staleTime = staleTime;
        } else {
            target.staleTime = staleTime + 10_000L;
        }
        if (updatedTime == expiresTime) {
            target.expiresTime = expiresTime;
        } else {
            target.expiresTime = expiresTime + 10_000L;
        }

        // Decode the attributes into a track
        target.activity = PF_ActivityType.fromCode((short) getByte(attributes, "a", (byte) PF_Default.USER_ACTIVITY.value));
        // Bearing and speed default to -1 when absent, while target coordinates and altitude
        // default to 0.
        target.bearing = getSignedShort(attributes, "b", (short) -1);
        target.speed = getFloat(attributes, "sp", -1f);

        target.targetLatitude = getFloat(attributes, "tl", 0f);
        target.targetLongitude = getFloat(attributes, "to", 0F);
        target.targetAltitude = getUnsignedShort(attributes, "ta", 0);

        // Clearing placeholder at the start of this block means a second decode into the same
        // track skips the profile, resource and device fields and keeps their earlier values.
        if (target.placeholder) {
            // We only need to update these details from the database once. The rest can be cached
            target.placeholder = false;

            target.destinationLatitude = getFloat(attributes, "dl", 0F);
            target.destinationLongitude = getFloat(attributes, "do", 0F);
            target.destinationName = getString(attributes, "da", 30, "");
            target.firstName = getString(attributes, "f", 30, "");
            target.lastName = getString(attributes, "l", 30, "");
            target.role = getString(attributes, "r", 30, "");
            target.organisation = getString(attributes, "o", 30, "");

            target.resourceType = PF_ResourceType.fromCode((short) getByte(attributes, "rt", (byte) PF_Default.RESOURCE_TYPE.value));
            target.resourceSubtype = getString(attributes, "st", 20, "");
            target.resourceName = getString(attributes, "rn", 50, "");
            target.resourceRego = getString(attributes, "rr", 30, "");
            target.resourceStatus = getString(attributes, "rs", 20, "");

            target.deviceID = getInt(attributes, "di", 0);
            target.deviceName = getString(attributes, "dn", 30, "");
            target.deviceType = getString(attributes, "dt", 30, "");
            target.appVersion = getString(attributes, "av", 50, "");
            target.osVersion = getString(attributes, "ov", 20, "");
            target.deviceBattery = getByte(attributes, "db", (byte) -1);
            target.deviceStatus = getString(attributes, "ds", 30, "");
            target.phoneNumber = getString(attributes, "p", 20, "");
            target.timeZoneOffset = getInt(attributes, "t", 0);
            target.timeZoneName = getString(attributes, "n", 50, "");
        }
    }

    /**
     * Strings longer than length are cut to their first length characters, so a 35-character name
     * read with length 30 keeps 30 characters; shorter values pass through unchanged.
     */
    private String getString(final JsonObject root, final String elementName, final int length, final String defaultValue) {
        if (root.has(elementName)) {
            String value = root.get(elementName).getAsString();
            if (value.length() > length) {
                value = value.substring(0, length);
            }
            return value;
        }
        return defaultValue;
    }

    private short getSignedShort(final JsonObject root, final String elementName, final short defaultValue) {
        if (root.has(elementName)) {
            return root.get(elementName).getAsShort();
        }
        return defaultValue;
    }

    /**
     * Despite the name, no range check is made: the value is returned as an int exactly as Gson
     * parses it.
     */
    private int getUnsignedShort(final JsonObject root, final String elementName, final int defaultValue) {
        if (root.has(elementName)) {
            return root.get(elementName).getAsInt();
        }
        return defaultValue;
    }

    private float getFloat(final JsonObject root, final String elementName, final float defaultValue) {
        if (root.has(elementName)) {
            return root.get(elementName).getAsFloat();
        }
        return defaultValue;
    }

    /**
     * Every typed getter follows the same pattern: the key's presence is checked with has, and the
     * default is returned only when the key is missing, not when its value fails to convert.
     */
    private long getLong(final JsonObject root, final String elementName, final long defaultValue) {
        if (root.has(elementName)) {
            return root.get(elementName).getAsLong();
        }
        return defaultValue;
    }

    private int getInt(final JsonObject root, final String elementName, final int defaultValue) {
        if (root.has(elementName)) {
            return root.get(elementName).getAsInt();
        }
        return defaultValue;
    }

    private byte getByte(final JsonObject root, final String elementName, final byte defaultValue) {
        if (root.has(elementName)) {
            return root.get(elementName).getAsByte();
        }
        return defaultValue;
    }
}
