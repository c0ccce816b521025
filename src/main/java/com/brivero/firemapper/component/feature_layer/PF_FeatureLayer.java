/*
 * Turns one feature_layers config entry into an immutable description of a remote feature layer,
 * and then serves as the layer info for each feature that layer supplies. The constructor first
 * validates the server part through PF_LocationSharing, then reads the query and behaviour
 * settings, then builds one field mapper per feature value. All of its fields are final. The
 * colour getters and getDetailFields read the feature's stored attributes through attributes().
 * The edit rules decide what a user may change, and update() hands deleted or changed features to
 * PF_FeatureLayerDelete or PF_FeatureLayerUpdate, passing this layer as an argument.
 */
package com.brivero.firemapper.component.feature_layer;

import android.content.Context;

import com.brivero.firemapper.component.feature_layer.geolayer.PF_FeatureLayerDelete;
import com.brivero.firemapper.component.feature_layer.geolayer.PF_FeatureLayerUpdate;
import com.brivero.firemapper.component.map.object.PF_Default;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.online_tracks.PF_LocationSharing;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * One organisation feature layer (an ArcGIS FeatureServer layer), built from one entry of the
 * config's feature_layers array. It is also the layer info of every feature read from it.
 * <p>
 * Every config key is the snake_case name of the member it fills:
 * <ul>
 * <li>"url", "token", "authorization": the same form as location_sharing (https layer URL ending
 * in /, containing /FeatureServer/, with exactly one of an encrypted token or authorization), read
 * by PF_LocationSharing.fromJson;</li>
 * <li>"layer_name" (required), "layer_description", "where" (default 1=1), "out_fields" (default
 * *), "min_zoom" (default 0), "extents" (PF_Extents JSON, default the whole world),
 * "update_interval" and "expiry_interval" (seconds, default 60 and 3600), "download_all",
 * "allow_upload", "flip_lines", and at least one of "is_point_layer", "is_line_layer",
 * "is_photo_layer", "is_area_layer" (booleans, default false);</li>
 * <li>"feature_id_field", "image_url_field", "zoom_field": attribute names;</li>
 * <li>"name_field", "note_field", ..., "symbol_color_field", ...: how each feature value maps to
 * the layer's attributes, in any form the PF_Feature*Field classes read (an attribute name, an
 * array of them, {"default": v} or {"attribute": {lookup}}). A missing key maps nothing and reads
 * the default;</li>
 * <li>"time_zone": the time zone the date attributes are stored in, default UTC.</li>
 * </ul>
 * Any missing required key, bad URL or bad secret throws, so the entry is skipped.
 */
public class PF_FeatureLayer implements PF_LayerInfo {

    /**
     * Copied from the validated PF_LocationSharing result rather than read from the config
     * directly.
     */
    public final URL layerUrl;
    public final String token;
    public final String authorization;

    public final String layerName;
    public final String layerDescription;
    /**
     * where and outFields hold the query text as given; the constructor does not check it.
     */
    public final String where;
    public final String outFields;
    public final int minZoom;
    public final PF_Extents extents;
    public final long updateInterval;
    public final long expiryInterval;

    public final boolean downloadAll;
    public final boolean allowUpload;
    public final boolean flipLines;
    public final boolean isPointLayer;
    public final boolean isLineLayer;
    public final boolean isPhotoLayer;
    public final boolean isAreaLayer;

    // Attribute names
    public final String featureIdField;
    /**
     * Plain attribute names that are null when not configured. The mapper fields below differ:
     * they are always built and fall back to defaults.
     */
    public final String imageUrlField;
    public final String zoomField;

    // Feature values
    public final PF_FeatureStringField nameField;
    /**
     * Every mapper is constructed even when its key is missing, so none of these fields is ever
     * null.
     */
    public final PF_FeatureStringField noteField;
    public final PF_FeatureStringField addressField;
    public final PF_FeatureShortField versionField;
    public final PF_FeatureShortField sourceField;
    public final PF_FeatureDateField createdField;
    public final PF_FeatureDateField updatedField;
    public final PF_FeatureDateField uploadedField;

    public final PF_FeatureShortField pointTypeField;
    public final PF_FeatureShortField lineTypeField;
    public final PF_FeatureShortField photoTypeField;
    public final PF_FeatureShortField areaTypeField;
    public final PF_FeatureShortField accuracyField;
    public final PF_FeatureShortField altitudeField;
    public final PF_FeatureShortField rotationField;
    public final PF_FeatureShortField elevationAngleField;
    public final PF_FeatureShortField targetAltitudeField;
    public final PF_FeatureFloatField targetLatitudeField;
    public final PF_FeatureFloatField targetLongitudeField;

    // User values
    public final PF_FeatureStringField firstNameField;
    public final PF_FeatureStringField lastNameField;
    public final PF_FeatureStringField roleField;
    public final PF_FeatureIntField userProximityField;
    public final PF_FeatureFloatField userSpeedField;
    public final PF_FeatureShortField userActivityField;
    public final PF_FeatureShortField userBearingField;

    // Device values
    public final PF_FeatureStringField deviceTypeField;
    public final PF_FeatureIntField deviceIDField;
    public final PF_FeatureStringField deviceNameField;
    public final PF_FeatureStringField appVersionField;
    public final PF_FeatureStringField osVersionField;

    // Resource values
    public final PF_FeatureStringField resourceNameField;
    public final PF_FeatureStringField resourceRegoField;
    public final PF_FeatureShortField resourceTypeField;

    // Map values, written on upload only
    public final PF_FeatureStringField mapIDField;
    public final PF_FeatureStringField mapNameField;

    // Colours of the layer info, read from the feature's attributes
    private final PF_FeatureColorField _symbolColorField;
    /**
     * Private, because the colours are reached only through the PF_LayerInfo getters, which pass
     * in the feature's attributes.
     */
    private final PF_FeatureColorField _textColorField;
    private final PF_FeatureColorField _backColorField;
    private final PF_FeatureColorField _glowColorField;
    private final PF_FeatureColorField _selectedColorField;

    public PF_FeatureLayer(final JsonObject config) throws Exception {
        // The server details are checked first, so an entry with a bad URL or secret fails before
        // any other key is read.
        final PF_LocationSharing server = PF_LocationSharing.fromJson(config);
        if (server == null) {
            throw new Exception("Invalid feature layer url, token or authorization");
        }
        layerUrl = server.url();
        token = server.token();
        authorization = server.authorization();

        // Gson returns null for a missing member, so a missing layer_name throws a
        // NullPointerException here. This is how the required key is enforced.
        layerName = config.get("layer_name").getAsString();
        layerDescription = getString(config, "layer_description", "");
        where = getString(config, "where", "1=1");
        outFields = getString(config, "out_fields", "*");
        // Numeric values are read only when present; a present value of the wrong type throws from
        // Gson.
        minZoom = config.has("min_zoom") ? config.get("min_zoom").getAsInt() : 0;
        extents = config.has("extents") ? PF_Extents.fromJson(config.get("extents")) : PF_Extents.epsg3857();
        // The intervals are stored as given with no range check, so zero or negative values pass
        // through unchanged.
        updateInterval = config.has("update_interval") ? config.get("update_interval").getAsLong() : 60;
        expiryInterval = config.has("expiry_interval") ? config.get("expiry_interval").getAsLong() : 3600;

        downloadAll = getBoolean(config, "download_all");
        allowUpload = getBoolean(config, "allow_upload");
        flipLines = getBoolean(config, "flip_lines");
        isPointLayer = getBoolean(config, "is_point_layer");
        isLineLayer = getBoolean(config, "is_line_layer");
        isPhotoLayer = getBoolean(config, "is_photo_layer");
        isAreaLayer = getBoolean(config, "is_area_layer");
        // All four flags are read before this check so it can reject an entry that sets none of
        // them. A layer may set several at once.
        if (!isPointLayer && !isLineLayer && !isPhotoLayer && !isAreaLayer) {
            throw new Exception("Invalid Layer Type!");
        }

        // null, not the empty string, marks an unset attribute name. canDelete also treats an
        // empty feature id field as unset.
        featureIdField = getString(config, "feature_id_field", null);
        imageUrlField = getString(config, "image_url_field", null);
        zoomField = getString(config, "zoom_field", null);

        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a misspelled
        // time_zone reads dates as UTC rather than throwing.
        final TimeZone timeZone = TimeZone.getTimeZone(getString(config, "time_zone", "UTC"));

        // Each mapper reads its own key from the config and falls back to the default given here.
        nameField = new PF_FeatureStringField(config, "name_field", PF_Default.NAME);
        noteField = new PF_FeatureStringField(config, "note_field", PF_Default.NOTES);
        addressField = new PF_FeatureStringField(config, "address_field", PF_Default.ADDRESS);
        versionField = new PF_FeatureShortField(config, "version_field", PF_Default.VERSION);
        // Features with no source attribute are shown as coming from a feature layer.
        sourceField = new PF_FeatureShortField(config, "source_field", PF_Source.FeatureLayer.value);
        // All three date mappers share the single time zone read above.
        createdField = new PF_FeatureDateField(config, "created_field", timeZone);
        updatedField = new PF_FeatureDateField(config, "updated_field", timeZone);
        uploadedField = new PF_FeatureDateField(config, "uploaded_field", timeZone);

        // Enum defaults are passed as their .value, so every short mapper receives a plain number.
        pointTypeField = new PF_FeatureShortField(config, "point_type_field", PF_Default.POINT_TYPE.value);
        lineTypeField = new PF_FeatureShortField(config, "line_type_field", PF_Default.LINE_TYPE.value);
        photoTypeField = new PF_FeatureShortField(config, "photo_type_field", PF_Default.PHOTO_TYPE.value);
        areaTypeField = new PF_FeatureShortField(config, "area_type_field", PF_Default.AREA_TYPE.value);
        accuracyField = new PF_FeatureShortField(config, "accuracy_field", PF_Default.ACCURACY);
        altitudeField = new PF_FeatureShortField(config, "altitude_field", PF_Default.ALTITUDE);
        rotationField = new PF_FeatureShortField(config, "rotation_field", PF_Default.ROTATION);
        elevationAngleField = new PF_FeatureShortField(config, "elevation_angle_field", PF_Default.ELEVATION_ANGLE);
        targetAltitudeField = new PF_FeatureShortField(config, "target_altitude_field", PF_Default.TARGET_ALTITUDE);
        targetLatitudeField = new PF_FeatureFloatField(config, "target_latitude_field", PF_Default.TARGET_LATITUDE);
        targetLongitudeField = new PF_FeatureFloatField(config, "target_longitude_field", PF_Default.TARGET_LONGITUDE);

        firstNameField = new PF_FeatureStringField(config, "first_name_field", PF_Default.FIRST_NAME);
        lastNameField = new PF_FeatureStringField(config, "last_name_field", PF_Default.LAST_NAME);
        roleField = new PF_FeatureStringField(config, "role_field", PF_Default.ROLE);
        userProximityField = new PF_FeatureIntField(config, "user_proximity_field", PF_Default.USER_PROXIMITY);
        userSpeedField = new PF_FeatureFloatField(config, "user_speed_field", PF_Default.USER_SPEED);
        userActivityField = new PF_FeatureShortField(config, "user_activity_field", PF_Default.USER_ACTIVITY.value);
        userBearingField = new PF_FeatureShortField(config, "user_bearing_field", PF_Default.USER_BEARING);

        deviceTypeField = new PF_FeatureStringField(config, "device_type_field", PF_Default.DEVICE_TYPE);
        deviceIDField = new PF_FeatureIntField(config, "device_id_field", PF_Default.DEVICE_ID);
        deviceNameField = new PF_FeatureStringField(config, "device_name_field", PF_Default.DEVICE_NAME);
        appVersionField = new PF_FeatureStringField(config, "app_version_field", PF_Default.APP_VERSION);
        osVersionField = new PF_FeatureStringField(config, "os_version_field", PF_Default.OS_VERSION);

        resourceNameField = new PF_FeatureStringField(config, "resource_name_field", PF_Default.RESOURCE_NAME);
        resourceRegoField = new PF_FeatureStringField(config, "resource_rego_field", PF_Default.RESOURCE_REGO);
        resourceTypeField = new PF_FeatureShortField(config, "resource_type_field", PF_Default.RESOURCE_TYPE.value);

        mapIDField = new PF_FeatureStringField(config, "map_id_field", PF_Default.MAP_ID);
        mapNameField = new PF_FeatureStringField(config, "map_name_field", PF_Default.MAP_NAME);

        // The defaults are the colours a map set gives a feature in its plain state.
        _symbolColorField = new PF_FeatureColorField(config, "symbol_color_field", 0);
        // The defaults are ARGB ints: 0xFF000000 is opaque black, 0xFFFFFFFF is opaque white and 0
        // is fully transparent.
        _textColorField = new PF_FeatureColorField(config, "text_color_field", 0xFF000000);
        _backColorField = new PF_FeatureColorField(config, "back_color_field", 0xFFFFFFFF);
        _glowColorField = new PF_FeatureColorField(config, "glow_color_field", 0);
        _selectedColorField = new PF_FeatureColorField(config, "selected_color_field", 0xFFEEEEEE);
    }

    /**
     * Only a missing key gets the default. A key present with a JSON null value throws, because
     * getAsString is unsupported on JsonNull.
     */
    private static String getString(final JsonObject config, final String key, final String defaultValue) {
        return config.has(key) ? config.get(key).getAsString() : defaultValue;
    }

    /**
     * A missing key gives false; a present value that is not a boolean throws.
     */
    private static boolean getBoolean(final JsonObject config, final String key) {
        return config.has(key) && config.get(key).getAsBoolean();
    }

    /**
     * The feature's attributes as kept in its metadata (primitive attributes, as text).
     */
    private static JsonObject attributes(final PF_MapFeature feature) {
        // A feature without fields gives an empty object, so every colour getter returns its
        // default and getDetailFields returns an empty list.
        return (feature.fields != null) ? feature.fields.toJson() : new JsonObject();
    }

    @Override
    public int getBackColor(PF_MapFeature feature) {
        // The attribute JSON is rebuilt on every call, so drawing one feature converts its fields
        // once for each colour requested.
        return _backColorField.getColor(attributes(feature));
    }

    @Override
    public int getGlowColor(PF_MapFeature feature) {
        return _glowColorField.getColor(attributes(feature));
    }

    @Override
    public int getSelectedColor(PF_MapFeature feature) {
        return _selectedColorField.getColor(attributes(feature));
    }

    @Override
    public int getSymbolColor(PF_MapFeature feature) {
        return _symbolColorField.getColor(attributes(feature));
    }

    @Override
    public int getTextColor(PF_MapFeature feature) {
        return _textColorField.getColor(attributes(feature));
    }

    @Override
    public String getLayerName() {
        return layerName;
    }

    /**
     * Taken from the layer URL text (not URL.hashCode, which resolves the host), so it stays the
     * same across config loads, though two URLs may share a value.
     */
    @Override
    public long getLayerID() {
        // Example: String.hashCode gives an int, which is widened to long, so the ID always lies
        // in int range and may be negative. The same URL text always gives the same ID.
        return layerUrl.toString().hashCode();
    }

    /**
     * Deleting and editing change the server feature, found by its id attribute, so both need a
     * layer that allows upload and has a feature id field.
     */
    @Override
    public boolean canDelete(PF_MapFeature feature) {
        // An empty string counts as no feature id field. The result depends only on the layer and
        // never on the feature passed in.
        return allowUpload && featureIdField != null && featureIdField.length() != 0;
    }

    @Override
    public boolean canEdit(PF_MapFeature feature) {
        // A feature already marked deleted can still pass canDelete but never canEdit.
        return canDelete(feature) && !feature.deleted;
    }

    /**
     * Features of a feature layer are already on its server.
     */
    @Override
    public boolean canUpload(PF_MapFeature feature) {
        return false;
    }

    @Override
    public List<PF_Field> getSummaryFields(PF_MapFeature feature) {
        // Returns null rather than an empty list.
        return null;
    }

    /**
     * Every attribute kept in the feature's metadata, by its attribute name.
     */
    @Override
    public List<PF_Field> getDetailFields(PF_MapFeature feature) {
        final List<PF_Field> fields = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : attributes(feature).entrySet()) {
            // Fields appear in the order of the attribute object, which Gson keeps in insertion
            // order.
            fields.add(new PF_Field(entry.getKey(), entry.getValue().getAsString(), PF_StatusLevel.Info, 0, 0));
        }
        return fields;
    }

    /**
     * A delete removes the feature from the organisation's server, so it is always confirmed.
     */
    @Override
    public boolean confirmDelete(PF_MapFeature feature) {
        return true;
    }

    /**
     * A deleted feature is deleted on the server (deleteFeatures), any other is sent as an update
     * (updateFeatures); a failure is thrown, so the map service skips the change.
     */
    @Override
    public void update(Context context, PF_MapFeature feature) throws Exception {
        // The deleted flag alone picks the request: a deleted feature is sent as a delete even if
        // it also has edits. Exceptions from either call propagate unchanged.
        if (feature.deleted) {
            PF_FeatureLayerDelete.delete(this, context, feature);
        } else {
            PF_FeatureLayerUpdate.update(this, context, feature);
        }
    }
}
