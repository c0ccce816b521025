/*
 * Immutable base for map features (points, lines, photos and areas), built from a builder. The
 * constructor validates the builder, turns absent strings into "" and draws a random local ID when
 * none is given. Colour and permission getters ask the layer, held through a weak reference, and
 * fall back to defaults once that layer is null or collected. toJson and the static fromJson form
 * a round trip. toJson writes subtype fields chosen by instanceof and then the base fields.
 * fromJson picks a builder by whichever type key is present. Only layerInfo, syncRequired and
 * syncError stay writable after construction.
 */
package com.brivero.firemapper.component.map.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.json.PF_Date;
import com.brivero.firemapper.component.map.json.PF_LatLngAdapter;
import com.brivero.firemapper.component.map.type.PF_ActivityType;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.map_markers.PF_Symbol;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Random;

public abstract class PF_MapFeature extends PF_Feature {

  //Json Tags
  static final String ADDRESS = "address";
  /**
   * Key names written by toJson and read back by the builders. The four type keys (point, line,
   * photo, area) also decide which subtype fromJson creates.
   */
  static final String AREA_TYPE = "area_type";
  static final String COORDINATE = "coordinate";
  static final String FIRST_NAME = "first_name";
  static final String LAST_NAME = "last_name";
  static final String LINE_TYPE = "line_type";
  static final String POINT_TYPE = "point_type";
  static final String PHOTO_TYPE = "photo_type";
  static final String TARGET_LATITUDE = "target_latitude";
  static final String TARGET_LONGITUDE = "target_longitude";
  static final String TARGET_ALTITUDE = "target_altitude";
  static final String ELEVATION_ANGLE = "elevation_angle";
  static final String ROTATION = "rotation";
  static final String POINTS = "points";
  static final String ID = "id";
  static final String NAME = "name";
  static final String NOTES = "notes";
  static final String ALTITUDE = "altitude";
  static final String ACCURACY = "accuracy";
  static final String VERSION = "version";
  static final String DELETED = "deleted";
  static final String UPLOADED = "uploaded";
  static final String SHARED = "shared";
  static final String SYNC_REQUIRED = "sync_required";
  static final String CREATED = "created";
  static final String UPDATED = "updated";
  static final String USER_ACTIVITY = "user_activity";
  static final String USER_PROXIMITY = "user_proximity";
  static final String USER_SPEED = "user_speed";
  static final String USER_BEARING = "user_bearing";
  static final String SOURCE = "source";
  static final String ORGANISATION = "organisation";
  static final String ROLE = "role";
  static final String DEVICE_NAME = "device_name";
  static final String DEVICE_TYPE = "device_type";
  static final String APP_VERSION = "app_version";
  static final String OS_VERSION = "os_version";
  static final String DEVICE_ID = "device_id";
  static final String RESOURCE_NAME = "resource_name";
  static final String RESOURCE_TYPE = "resource_type";
  static final String RESOURCE_REGO = "resource_rego";

  //Track Properties
  public final short version;
  public final boolean deleted;
  public final boolean uploaded;
  public final boolean shared;
  public final Date updated;
  public final Date created;
  public final PF_Source source;

  //Sync Properties
  public boolean syncRequired = false;
  /**
   * The constructor rejects a non-null syncError while syncRequired is false. Both fields remain
   * public and writable, so that pairing is checked only at construction.
   */
  public String syncError = null;

  /**
   * Every String field below is replaced with "" when the builder holds null. Because of that,
   * getAuthor and toJson call length() on them without null checks.
   */
  public final float userSpeed;
  public final PF_ActivityType userActivity;
  public final int userProximity;
  public final short userBearing;
  public final String firstName;
  public final String lastName;
  public final String organisation;
  public final String role;
  public final String deviceName;
  public final String deviceType;
  public final int deviceID;
  public final String appVersion;
  public final String osVersion;
  public final PF_ResourceType resourceType;
  public final String resourceName;
  public final String resourceRego;

  /**
   * Taken from the builder, or drawn at random when the builder holds 0.
   */
  public final long localID;
  public final String name;
  public final String address;
  public final String notes;

  public final int zoom;
  public final PF_Metadata fields;

  /**
   * Rejects three builder states before copying anything: a negative version, a syncError without
   * syncRequired, and deleted on version 1. For example, version 1 with deleted set throws
   * IllegalArgumentException, while version 2 with deleted set is accepted.
   */
  protected PF_MapFeature(PF_MapFeatureBuilder builder) {
    if (builder.version < 0) {
      throw new IllegalArgumentException("Invalid Version!");
    }

    if (builder.syncError != null && !builder.syncRequired) {
      throw new IllegalArgumentException("MapFeature syncError is set without Sync Required set!");
    }

    if (builder.deleted && builder.version == 1) {
      throw new IllegalArgumentException(
          "MapFeature Deleted when it is was " + "created");
    }

    this.layerInfo = builder.layerInfo;

    // A builder ID of 0 means none was supplied. The replacement is Math.abs of an unseeded Random
    // int and is not compared with other features' IDs.
    if (builder.localID==0L)
    {
      //No ID supplied, assign a random positive one
      Random r = new Random();
      this.localID = Math.abs(r.nextInt());
    }
    else
    {
      this.localID = builder.localID;
    }



    // Null text becomes "" so that later length() checks and JSON output never meet null.
    this.name = (builder.name == null) ? "" : builder.name;
    this.address = (builder.address == null) ? "" : builder.address;
    this.notes = (builder.notes == null) ? "" : builder.notes;

    this.created = builder.created;
    this.updated = builder.updated;
    this.deleted = builder.deleted;
    this.uploaded = builder.uploaded;
    this.shared = builder.shared;

    this.zoom = builder.zoom;

    this.syncRequired = builder.syncRequired;
    this.syncError = builder.syncError;

    this.version = builder.version;
    this.source = builder.source;

    this.userSpeed = builder.userSpeed;
    this.userActivity = builder.userActivity;
    this.userProximity = builder.userProximity;
    this.userBearing = builder.userBearing;

    this.firstName = (builder.firstName == null) ? "" : builder.firstName;
    this.lastName = (builder.lastName == null) ? "" : builder.lastName;
    this.organisation = (builder.organisation == null) ? "" : builder.organisation;
    this.role = (builder.role == null) ? "" : builder.role;
    this.deviceName = (builder.deviceName == null) ? "" : builder.deviceName;
    this.deviceType = (builder.deviceType == null) ? "" : builder.deviceType;
    this.deviceID = builder.deviceID;
    this.appVersion = (builder.appVersion == null) ? "" : builder.appVersion;
    this.osVersion = (builder.osVersion == null) ? "" : builder.osVersion;

    // A missing resource type falls back to PF_Default.RESOURCE_TYPE, keeping the field non-null
    // for getAuthor, toJson and getMetadata.
    this.resourceType =
        (builder.resourceType == null) ? PF_Default.RESOURCE_TYPE : builder.resourceType;
    this.resourceName = (builder.resourceName == null) ? "" : builder.resourceName;
    this.resourceRego = (builder.resourceRego == null) ? "" : builder.resourceRego;

    // The builder's metadata object is shared by reference rather than copied.
    this.fields = builder.fields;

  }

  /**
   * A weak reference does not keep the layer reachable. Every accessor below checks both the
   * reference and its target for null, and uses a default when either is missing.
   */
  public WeakReference<PF_LayerInfo> layerInfo;

  /**
   * Offsets the local ID by the layer: localID plus layerID times 3571. For example, localID 5 in
   * layer 2 gives 5 + 7142 = 7147. Without a live layer the plain localID is returned, so the
   * result changes once the layer is collected.
   */
  public long getGlobalFeatureID() {
    PF_LayerInfo layer = getLayerInfo();
    if (layer == null) {
      return localID;
    } else {
      //1st Prime Number Above 3570
      return localID + (layer.getLayerID() * 3571L);
    }
  }

  /**
   * Seconds since the last update, from integer division of the millisecond difference; for
   * example, 125,900 ms gives 125. A null updated date gives 0, the same as a feature updated just
   * now.
   */
  public long getAge() {
    if (updated == null) {
      return 0;
    } else {
      return (System.currentTimeMillis() - updated.getTime()) / 1000;
    }

  }

  /**
   * Returns "" when there is no update date to format.
   */
  public String getIntervalString() {
    if (updated != null) {
      return PF_IntervalFormat.format(updated);
    }
    return "";
  }

  /**
   * Without a live layer, canEdit, canUpload and canDelete all return false, so the feature cannot
   * be edited, uploaded or deleted.
   */
  public boolean canEdit() {
    if(layerInfo != null && layerInfo.get()!=null)
    {
      return layerInfo.get().canEdit(this);
    }
    return false;
  }

  public boolean canUpload() {
    if(layerInfo != null && layerInfo.get()!=null)
    {
      return layerInfo.get().canUpload(this);
    }
    return false;
  }

  public boolean canDelete() {
    if(layerInfo != null && layerInfo.get()!=null)
    {
      return layerInfo.get().canDelete(this);
    }
    return false;
  }

  /**
   * Returns the Color of the outline of text for this MapFeature
   */
  public int getTextColor() {
    // A layer colour of 0 counts as unset. Both a missing layer and a layer that returns 0 give
    // black text.
    int color = (layerInfo != null && layerInfo.get() != null) ? layerInfo.get()
        .getTextColor(this) : 0;
    return (color != 0) ? color : Color.BLACK;
  }

  /**
   * Returns the Color of the outline of symbol for this MapFeature
   */
  public int getSymbolColor() {
    // Unlike the text, background and selected colours, symbol and glow colours return 0 unchanged
    // when the layer is missing or supplies none.
    return (layerInfo != null && layerInfo.get() != null) ? layerInfo.get()
        .getSymbolColor(this) : 0;
  }

  /**
   * Returns the Color of the outer glow of symbol for this MapFeature
   */
  public int getGlowColor() {
    return (layerInfo != null && layerInfo.get() != null) ? layerInfo.get()
        .getGlowColor(this) : 0;
  }

  /**
   * Returns the Background Color for this MapFeature
   */
  public int getBackColor() {
    int color = (layerInfo != null && layerInfo.get() != null) ? layerInfo.get()
        .getBackColor(this) : 0;
    return (color != 0) ? color : Color.WHITE;
  }

  /**
   * Returns the Background Color for this MapFeature when selected
   */
  public int getSelectedColor() {
    int color = (layerInfo != null && layerInfo.get() != null) ? layerInfo.get()
        .getSelectedColor(this) : 0;
    // The default subtracts 0x11 from each colour channel of Color.WHITE: 0xFFFFFFFF - 0x111111 =
    // 0xFFEEEEEE, a light grey with full alpha.
    return (color != 0) ? color : Color.WHITE-0x111111;
  }

  /**
   * Returns the Map Draw scale based on Zoom Level
   */
  public float getScale(float zoom) {
      // Only lines shrink at low zoom. Zoom up to 11 gives 0.4, above 11 up to 12 gives 0.6 (so
      // 11.5 gives 0.6), and above 12 gives 1.0. Every other subtype draws at 1.0. The parameter
      // hides the zoom field.
      if(this instanceof PF_MapLine) {
        if (zoom <= 11) {
          return 0.4F;
        } else if (zoom <= 12) {
          return 0.6F;
        } else {
          return 1.0F;
        }
      }
      else
      {
        return 1.0F;
      }
  }

  /**
   * Returns the Background Drawable for this MapFeature
   */
  public Drawable getBackground() {
    Drawable normal = new ColorDrawable(this.getBackColor());
    Drawable selected = new ColorDrawable(this.getSelectedColor());

    // StateListDrawable uses the first entry whose state matches, so the wildcard entry must come
    // last. Placed earlier, it would match active and pressed states as well and hide the selected
    // colour.
    StateListDrawable res = new StateListDrawable();
    res.addState(new int[]{android.R.attr.state_active}, selected);
    res.addState(new int[]{android.R.attr.state_pressed}, selected);
    res.addState(StateSet.WILD_CARD, normal);

    return res;
  }

  /**
   * Returns the Drawable for this MapFeature
   */
  public Drawable getDrawable(Context ctx) {
    // When the subtype's resource does not resolve to a drawable, an error is logged and
    // R.drawable.point0 is returned in its place.
    Drawable drawable = AppCompatResources.getDrawable(ctx, getDrawableId(ctx));
    if (drawable != null) {
      return drawable;
    } else {
      PF_Log.e(this, "Using default drawable");
      return AppCompatResources.getDrawable(ctx, R.drawable.point0);
    }
  }

  /**
   * Draws at a fixed scale of 1.0. Without a live layer, both symbol and glow colours are 0.
   */
  public Bitmap getBitmap(Context ctx) {
    return PF_Symbol.getImage(ctx, getDrawableId(ctx), 1.0F, this.getSymbolColor(),
        this.getGlowColor(), 0);
  }

  /**
   * A subtype that does not override this logs an error on every call and gets the same image as
   * getBitmap, only at the given scale.
   */
  public Bitmap getMapBitmap(Context ctx, float scale) {
    PF_Log.e(this, "Using default bitmap for feature. This should be implemented by subtype");
    return PF_Symbol.getImage(ctx, getDrawableId(ctx), scale, this.getSymbolColor(),
        this.getGlowColor(), 0);
  }

  /**
   * Resource used by getDrawable, getBitmap and getMapBitmap.
   */
  public abstract int getDrawableId(Context ctx);

  @Override
  public Date getUpdated() {
    return updated;
  }

  public String getFeatureType() {
    return "Feature";
  }

  /**
   * Returns the first non-empty choice in this order: "first last" when both names exist, then
   * first name, last name, role, resource name, and the resource type name unless it is None.
   * Device type is the last choice and may itself be "". For example, empty names with role "Crew"
   * give "Crew".
   */
  public String getAuthor() {

    return (this.firstName.length() > 0 && this.lastName.length() > 0) ? String.format("%s %s",
        this.firstName,
        this.lastName) : (this.firstName.length() > 0) ? this.firstName : (this.lastName.length()
        > 0) ? this.lastName : (this.role.length() > 0) ? this.role : (this.resourceName.length()
        > 0) ? this.resourceName : (this.resourceType != PF_ResourceType.None) ?
        this.resourceType.name : this.deviceType;

  }

  /**
   * Returns True If Feature is ready to display but should be hidden
   * This includes Uploaded, Deleted or Shared with a MapCenter
   */
  public boolean isHidden()
  {
      return this.deleted || this.uploaded || (this.source == PF_Source.SharedMapCenter);
  }

  public abstract String getTitle(boolean shortString);

  public PF_LayerInfo getLayerInfo() {
    if (layerInfo != null) {
      return layerInfo.get();
    } else {
      return null;
    }
  }

  /**
   * Pretty-prints toJson with a two-space indent. Writing to a StringWriter is not expected to
   * raise IOException, so one is rethrown as AssertionError. An unknown subtype still throws
   * JsonParseException from toJson.
   */
  public String toString() {
    try {
      StringWriter stringWriter = new StringWriter();
      final JsonWriter jsonWriter = new JsonWriter(stringWriter);
      jsonWriter.setLenient(true);
      jsonWriter.setIndent("  ");
      Streams.write(toJson(), jsonWriter);
      return stringWriter.toString();
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public int hashCode() {
    // Hashes only the update date: features updated at the same instant share a hash, and a null
    // date hashes to 1.
    return (updated == null) ? 1 : updated.hashCode();
  }

  /**
   * Writes the subtype fields first, chosen by instanceof in the fixed order point, line, photo,
   * area; any other subtype throws JsonParseException. The base fields follow. Most optional
   * values are left out when they hold their empty or default value, so the JSON carries no key
   * for them.
   */
  public JsonObject toJson() {
    JsonObject jsonObject = new JsonObject();

    if (this instanceof PF_MapPoint) {
      PF_MapPoint point = (PF_MapPoint) this;

      jsonObject.addProperty(PF_MapFeature.POINT_TYPE, point.type.value);

      // For points, accuracy, altitude and rotation are written only when positive, so 0 and
      // negatives are dropped. Photos below use != 0, and rotation != -1.
      if (point.accuracy > 0) {
        jsonObject.addProperty(PF_MapFeature.ACCURACY, point.accuracy);
      }

      if (point.altitude > 0) {
        jsonObject.addProperty(PF_MapFeature.ALTITUDE, point.altitude);
      }

      if (point.rotation > 0) {
        jsonObject.addProperty(PF_MapFeature.ROTATION, point.rotation);
      }

      jsonObject.add(PF_MapFeature.COORDINATE, PF_LatLngAdapter.toJson(point.coordinate));


    } else if (this instanceof PF_MapLine) {
      PF_MapLine line = (PF_MapLine) this;

      jsonObject.addProperty(PF_MapFeature.LINE_TYPE, line.type.value);

      JsonArray lineArray = new JsonArray();

      // Each coordinate is encoded by PF_LatLngAdapter in list order. The points list must be
      // non-null for the loop to run.
      for (LatLng coordinate : line.points) {
        lineArray.add(PF_LatLngAdapter.toJson(coordinate));
      }
      jsonObject.add(PF_MapFeature.POINTS, lineArray);


    } else if (this instanceof PF_MapPhoto) {
      PF_MapPhoto photo = (PF_MapPhoto) this;

      jsonObject.addProperty(PF_MapFeature.PHOTO_TYPE, photo.type.value);


      if (photo.accuracy != 0) {
        jsonObject.addProperty(PF_MapFeature.ACCURACY, photo.accuracy);
      }

      if (photo.altitude != 0) {
        jsonObject.addProperty(PF_MapFeature.ALTITUDE, photo.altitude);
      }

      if (photo.elevationAngle != 0) {
        jsonObject.addProperty(PF_MapFeature.ELEVATION_ANGLE, photo.elevationAngle);
      }

      // -1 is the only rotation left out, so a photo rotation of 0 is written.
      if (photo.rotation != -1) {
        jsonObject.addProperty(PF_MapFeature.ROTATION, photo.rotation);
      }

      if (photo.targetAltitude != 0) {
        jsonObject.addProperty(PF_MapFeature.TARGET_ALTITUDE, photo.targetAltitude);
      }

      if (photo.targetLatitude != 0) {
        jsonObject.addProperty(PF_MapFeature.TARGET_LATITUDE, photo.targetLatitude);
      }

      if (photo.targetLongitude != 0) {
        jsonObject.addProperty(PF_MapFeature.TARGET_LONGITUDE, photo.targetLongitude);
      }

      jsonObject.add(PF_MapFeature.COORDINATE, PF_LatLngAdapter.toJson(photo.coordinate));

    } else if (this instanceof PF_MapArea) {
      PF_MapArea area = (PF_MapArea) this;

      jsonObject.addProperty(PF_MapFeature.AREA_TYPE, area.type.value);


      JsonArray lineArray = new JsonArray();

      for (LatLng coordinate : area.points) {
        lineArray.add(PF_LatLngAdapter.toJson(coordinate));
      }
      jsonObject.add(PF_MapFeature.POINTS, lineArray);


    } else {
      throw new JsonParseException("Unable to encode json for unknown feature type");
    }

    //Base Fields
    jsonObject.addProperty(PF_MapFeature.ID, localID);

    if (name.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.NAME, name);
    }

    if (notes.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.NOTES, notes);
    }

    jsonObject.addProperty(PF_MapFeature.SOURCE, source.value);
    jsonObject.addProperty(PF_MapFeature.VERSION, version);

    if (deleted) {
      jsonObject.addProperty(PF_MapFeature.DELETED, true);
    }

    if (uploaded) {
      jsonObject.addProperty(PF_MapFeature.UPLOADED, true);
    }

    if (shared) {
      jsonObject.addProperty(PF_MapFeature.SHARED, true);
    }

    if (syncRequired) {
      jsonObject.addProperty(PF_MapFeature.SYNC_REQUIRED, true);
    }

    if (created != null) {
      jsonObject.add(PF_MapFeature.CREATED, PF_Date.toJson(created));
    }

    if (updated != null) {
      jsonObject.add(PF_MapFeature.UPDATED, PF_Date.toJson(updated));
    }

    if (address.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.ADDRESS, address);
    }

    // User activity is left out when it equals PF_Default.USER_ACTIVITY.
    if (userActivity != PF_Default.USER_ACTIVITY) {
      jsonObject.addProperty(PF_MapFeature.USER_ACTIVITY, userActivity.value);
    }

    // Negative proximity and negative speed are left out; 0 is written.
    if (userProximity >= 0) {
      jsonObject.addProperty(PF_MapFeature.USER_PROXIMITY, userProximity);
    }

    if (userSpeed >= 0) {
      jsonObject.addProperty(PF_MapFeature.USER_SPEED, userSpeed);
    }

    // Bearing is written only in the range 0 to 359. For example, 360 and -1 are both dropped.
    if (userBearing >= 0 && userBearing < 360) {
      jsonObject.addProperty(PF_MapFeature.USER_BEARING, userBearing);
    }

    if (firstName.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.FIRST_NAME, firstName);
    }

    if (lastName.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.LAST_NAME, lastName);
    }

    if (organisation.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.ORGANISATION, organisation);
    }

    if (role.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.ROLE, role);
    }

    if (deviceName.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.DEVICE_NAME, deviceName);
    }

    if (deviceType.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.DEVICE_TYPE, deviceType);
    }

    // A device ID of 0 is left out.
    if (deviceID != 0) {
      jsonObject.addProperty(PF_MapFeature.DEVICE_ID, deviceID);
    }

    if (appVersion.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.APP_VERSION, appVersion);
    }

    if (osVersion.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.OS_VERSION, osVersion);
    }

    if (resourceName.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.RESOURCE_NAME, resourceName);
    }

    // Resource type is compared with PF_ResourceType.None here, while getMetadata compares it with
    // PF_Default.RESOURCE_TYPE.
    if (resourceType != PF_ResourceType.None) {
      jsonObject.addProperty(PF_MapFeature.RESOURCE_TYPE, resourceType.value);
    }

    if (resourceRego.length() > 0) {
      jsonObject.addProperty(PF_MapFeature.RESOURCE_REGO, resourceRego);
    }

    return jsonObject;
  }


  /**
   * Chooses the subtype by the first type key found, checked in the order point, line, photo,
   * area. An object with both point_type and area_type therefore becomes a point. The layer
   * reference goes onto the builder, which the constructor copies into layerInfo. An object with
   * no type key throws JsonParseException with the JSON appended.
   */
  public static PF_MapFeature fromJson(@NonNull JsonObject jsonObject, WeakReference<PF_LayerInfo> layerRef) {

    if (jsonObject.has(PF_MapFeature.POINT_TYPE)) {
      PF_MapPointBuilder builder = new PF_MapPointBuilder();
      builder.layerInfo = layerRef;
      builder.fromJson(jsonObject);
      return new PF_MapPoint(builder);

    } else if (jsonObject.has(PF_MapFeature.LINE_TYPE)) {
      PF_MapLineBuilder builder = new PF_MapLineBuilder();
      builder.layerInfo = layerRef;
      builder.fromJson(jsonObject);
      return new PF_MapLine(builder);


    } else if (jsonObject.has(PF_MapFeature.PHOTO_TYPE)) {
      PF_MapPhotoBuilder builder = new PF_MapPhotoBuilder();
      builder.layerInfo = layerRef;
      builder.fromJson(jsonObject);
      return new PF_MapPhoto(builder);

    } else if (jsonObject.has(PF_MapFeature.AREA_TYPE)) {
      PF_MapAreaBuilder builder = new PF_MapAreaBuilder();
      builder.layerInfo = layerRef;
      builder.fromJson(jsonObject);
      return new PF_MapArea(builder);

    } else {
      throw new JsonParseException("Unable to parse json for an unsupported feature type."
          + jsonObject);
    }
  }

  /**
   * Unlike toJson, most values are added even when empty, zero or false. Only source, resource
   * type, user activity, proximity, speed and bearing are filtered. Source and resource type are
   * compared with their PF_Default values.
   */
  public PF_Metadata getMetadata() {
    PF_Metadata metadata = new PF_Metadata();
    metadata.add("Address", this.address);
    metadata.add("Deleted", this.deleted);
    metadata.add("Shared", this.shared);
    metadata.add("SyncRequired", this.syncRequired);
    metadata.add("Uploaded", this.uploaded);
    metadata.add("FeatureID", this.localID);
    metadata.add("Name", this.name);
    metadata.add("Notes", this.notes);
    metadata.add("Created", this.created);
    metadata.add("Updated", this.updated);
    metadata.add("Zoom", this.zoom);
    metadata.add("Version", this.version);
    if (this.source != PF_Default.SOURCE_TYPE) {
      metadata.add("Source", this.source.value);
    }
    metadata.add("FirstName", this.firstName);
    metadata.add("LastName", this.lastName);
    metadata.add("Organisation", this.organisation);
    metadata.add("Role", this.role);
    metadata.add("ResourceName", this.resourceName);
    metadata.add("ResourceRego", this.resourceRego);
    if (this.resourceType != PF_Default.RESOURCE_TYPE) {
      metadata.add("ResourceType", this.resourceType.value);
    }
    metadata.add("DeviceType", this.deviceType);
    metadata.add("DeviceName", this.deviceName);
    metadata.add("DeviceID", this.deviceID);
    metadata.add("AppVersion", this.appVersion);
    metadata.add("OSVersion", this.osVersion);

    // User activity, proximity, speed and bearing use the same filters as toJson: the default
    // activity, negative proximity or speed, and bearings outside 0 to 359 are skipped.
    if (userActivity != PF_Default.USER_ACTIVITY) {
      metadata.add("UserActivity", this.userActivity.value);
    }

    if (userProximity >= 0) {
      metadata.add("UserProximity", userProximity);
    }

    if (userSpeed >= 0) {
      metadata.add("UserSpeed", userSpeed);
    }

    if (userBearing >= 0 && userBearing < 360) {
      metadata.add("UserBearing", userBearing);
    }

    return metadata;
  }
}
