/*
 * Builds the Gson feature object that describes one track: an "attributes" object keyed by short
 * codes and a "geometry" object holding x, y and z. Optional fields are left out when they hold a
 * marker value: an objectID of -1, a null, Unknown or None enum, a bearing or battery level out of
 * range, a zero or out-of-range coordinate, or a null or empty string. Strings are cut to a limit
 * set for each field. The small add helpers all pass straight to addProperty, and their names only
 * reflect the width of the value at the call site.
 */
package com.brivero.firemapper.component.online_tracks;

import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_ActivityType;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.google.gson.JsonObject;

public class PF_TrackJsonEncoder {
  public static JsonObject encodeTrack(PF_Track track) {
    JsonObject jsonFeature = new JsonObject();
    JsonObject jsonAttributes = new JsonObject();
    // The attributes object is attached before it is filled; the feature holds the same instance,
    // so every later addition still shows up in the returned feature.
    jsonFeature.add("attributes", jsonAttributes);

    // An objectID of -1 marks a track with no server object ID yet, so "oi" is left out entirely
    // rather than sent as -1.
    if (track.objectID != -1) {
      addLong(jsonAttributes, "oi", track.objectID);
    }

    // Geometry: position (x, y and z)
    JsonObject jsonGeometry = new JsonObject();
    // Latitude goes to "y" and longitude to "x", so the point is written in x = longitude, y =
    // latitude order.
    jsonGeometry.addProperty("y", track.coordinate.latitude);
    jsonGeometry.addProperty("x", track.coordinate.longitude);
    jsonGeometry.addProperty("z", track.altitude);
    jsonFeature.add("geometry", jsonGeometry);

    addInteger(jsonAttributes, "id", track.trackID);

    addByte(jsonAttributes, "tt", track.trackType.code);
    addByte(jsonAttributes, "c", track.trackCategory.code);

    addInteger(jsonAttributes, "ac", track.accuracy);
    // A null locationType and one of Unknown both omit "lt".
    if ((track.locationType != null) && (track.locationType != PF_LocationType.Unknown))
      addByte(jsonAttributes, "lt", track.locationType.code());

    // Time fields
    addLong(jsonAttributes, "u", track.updatedTime);
    addLong(jsonAttributes, "s", track.staleTime);
    addLong(jsonAttributes, "e", track.expiresTime);
    if ((track.activity != null) && (track.activity != PF_ActivityType.Unknown))
      addByte(jsonAttributes, "a", (byte) track.activity.value);

    // The bounds are inclusive: a bearing of -1 is omitted, while 0 and 360 are both written.
    if (track.bearing >= 0 && track.bearing <= 360)
      addShort(jsonAttributes, "b", track.bearing);
    // Only negative speeds are dropped; a speed of 0 is still written.
    if (track.speed >= 0)
      addFloat(jsonAttributes, "sp", track.speed);

    // Tracking
    if ((track.targetLatitude != 0) && (track.targetLatitude <
        90) && (track.targetLatitude >
        -90) &&
        (track.targetLongitude != 0.0f) &&
        (track.targetLongitude <
            180) && (track.targetLongitude > -180)) {
      // Reached only when both target coordinates are non-zero and strictly inside ±90 and ±180,
      // so a target at latitude 0 or at exactly 90 is omitted; "ta" is only ever sent alongside
      // the target point.
      addFloat(jsonAttributes, "tl", track.targetLatitude);
      addFloat(jsonAttributes, "to", track.targetLongitude);
      addShort(jsonAttributes, "ta", track.targetAltitude);
    }
    if ((track.destinationLatitude != 0) &&
        (track.destinationLatitude <
            90) && (track.destinationLatitude > -90) &&
        (track.destinationLongitude != 0.0f) &&
        (track.destinationLongitude <
            180) &&
        (track.destinationLongitude > -180)) {
      // Uses the same coordinate test as the target but sends no altitude.
      addFloat(jsonAttributes, "dl", track.destinationLatitude);
      addFloat(jsonAttributes, "do", track.destinationLongitude);
    }
    // The destination name is sent on its own, even when the destination coordinates failed the
    // check above.
    addString(jsonAttributes, "da", track.destinationName, 30);

    addString(jsonAttributes, "f", track.firstName, 30);
    addString(jsonAttributes, "l", track.lastName, 30);
    addString(jsonAttributes, "r", track.role, 30);
    addString(jsonAttributes, "o", track.organisation, 30);

    if (track.resourceType != PF_ResourceType.None)
      addByte(jsonAttributes, "rt", (byte) track.resourceType.value);
    addString(jsonAttributes, "st", track.resourceSubtype, 20);
    addString(jsonAttributes, "rn", track.resourceName, 50);
    addString(jsonAttributes, "rr", track.resourceRego, 30);
    addString(jsonAttributes, "rs", track.resourceStatus, 20);

    addInteger(jsonAttributes, "di", track.deviceID);
    addString(jsonAttributes, "dn", track.deviceName, 30);
    addString(jsonAttributes, "dt", track.deviceType, 30);
    addString(jsonAttributes, "av", track.appVersion, 50);
    addString(jsonAttributes, "ov", track.osVersion, 20);
    // The range is inclusive, so the values fit a byte without wrapping; for example, 100 becomes
    // (byte) 100, and the & 0xff changes nothing here.
    if (track.deviceBattery >= 0 && track.deviceBattery <= 100) {
      addByte(jsonAttributes, "db", (byte) (track.deviceBattery & 0xff));
    }
    addString(jsonAttributes, "p", track.phoneNumber, 20);

    addInteger(jsonAttributes, "t", track.timeZoneOffset);
    addString(jsonAttributes, "n", track.timeZoneName, 50);

    return jsonFeature;
  }

  /**
   * Null or empty values add nothing. Longer values keep their first maxLength chars; for example,
   * a 35-char name with a limit of 30 is sent as its first 30 chars.
   */
  private static void addString(JsonObject jsonArray, String field, String value, int maxLength) {
    if ((value != null) && (value.length() != 0)) {
      // truncate the value to maxLength characters
      if (value.length() > maxLength) value = value.substring(0, maxLength);
      jsonArray.addProperty(field, value);
    }
  }

  /**
   * The byte is widened to int, so JSON gets a plain number; a negative byte stays negative.
   */
  private static void addByte(JsonObject jsonArray, String field, byte value) {
    jsonArray.addProperty(field, (int) value);
  }

  private static void addLong(JsonObject jsonArray, String field, long value) {
    jsonArray.addProperty(field, value);
  }

  private static void addInteger(JsonObject jsonArray, String field, int value) {
    jsonArray.addProperty(field, value);
  }

  private static void addFloat(JsonObject jsonArray, String field, float value) {
    jsonArray.addProperty(field, value);
  }

  /**
   * Takes an int and writes it unchanged; nothing is narrowed to short.
   */
  private static void addShort(JsonObject jsonArray, String field, int value) {
    jsonArray.addProperty(field, value);
  }
}
