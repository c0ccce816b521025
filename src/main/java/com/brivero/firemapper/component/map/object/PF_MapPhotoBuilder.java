/*
 * Collects the fields for a PF_MapPhoto: a type, a coordinate, accuracy, altitudes, an elevation
 * angle, a rotation and a target latitude and longitude, plus everything held by the base builder.
 * It can be filled by copying an existing photo, or from JSON or lowercase metadata keys. No range
 * checks happen here; PF_MapPhoto's constructor rejects out-of-range values when the feature is
 * built.
 */
package com.brivero.firemapper.component.map.object;

import com.brivero.firemapper.component.map.json.PF_LatLngAdapter;
import com.brivero.firemapper.component.map.type.PF_MapPhotoType;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

public class PF_MapPhotoBuilder extends PF_MapFeatureBuilder {

    public PF_MapPhotoType type = PF_Default.PHOTO_TYPE;

    public short accuracy = 0;
    public short altitude = 0;
    public short elevationAngle = 0;
    public short rotation = PF_Default.ROTATION;
    public short targetAltitude = 0;
    public float targetLatitude = 0;
    public float targetLongitude = 0;

    /**
     * Must be set before constructing PF_MapPhoto, which throws when it is null.
     */
    public LatLng coordinate = null;

    /**
     * Update the details of this PF_MapPhoto builder with the details of the provided PF_MapPhoto.
     *
     * @param shape PF_MapPhoto to be used as source information
     */
    public void update(PF_MapPhoto shape) {
        super._update(shape);

        this.accuracy = shape.accuracy;
        this.altitude = shape.altitude;
        this.elevationAngle =shape.elevationAngle;
        this.rotation = shape.rotation;
        this.targetAltitude = shape.targetAltitude;
        this.targetLatitude = shape.targetLatitude;
        this.targetLongitude = shape.targetLongitude;

        // The same LatLng instance is shared with the source photo.
        this.coordinate = shape.coordinate;
        this.type = shape.type;
    }


    public void delete(PF_MapPhoto shape, PF_Track track) {
        update(shape);
        this.deleted = true;
        this.track(track);
    }


    public void restore(PF_MapPhoto shape, PF_Track track) {
        update(shape);
        this.deleted = false;
        this.track(track);
    }


    public void uploaded(PF_MapPhoto shape, PF_Track track) {
        update(shape);
        this.track(track);
        this.uploaded = true;
    }

    @Override
    public void fromJson(JsonObject object) {
        super.fromJson(object);
        // Each key is optional; an absent key leaves the current or default value in place.
        // Numeric fields are read with Gson's getAs accessors, which throw on values they cannot
        // convert.
        if (object.has("photo_type")) type = PF_MapPhotoType.fromCode(object.get("photo_type").getAsShort());
        if (object.has("accuracy")) accuracy = object.get("accuracy").getAsShort();
        if (object.has("altitude")) altitude = object.get("altitude").getAsShort();
        if (object.has("elevation_angle")) elevationAngle = object.get("elevation_angle").getAsShort();
        if (object.has("rotation")) rotation = object.get("rotation").getAsShort();
        if (object.has("target_altitude")) targetAltitude = object.get("target_altitude").getAsShort();
        if (object.has("target_latitude")) targetLatitude = object.get("target_latitude").getAsFloat();
        if (object.has("target_longitude")) targetLongitude = object.get("target_longitude").getAsFloat();
        if (object.has("coordinate")) coordinate = PF_LatLngAdapter.fromJson(object.get("coordinate"));
    }

    @Override
    public void metadata(String key, String value) {
        // Keys are matched exactly, in lowercase. Unknown keys go to the base builder. Values are
        // parsed with Short.parseShort or Float.parseFloat, which throw NumberFormatException on
        // bad text or, for shorts, values outside -32768 to 32767.
        switch (key) {
            case "accuracy":
                accuracy = Short.parseShort(value);
                break;
            case "altitude":
                altitude = Short.parseShort(value);
                break;
            case "elevationangle":
                elevationAngle = Short.parseShort(value);
                break;
            // Three key spellings all set the photo type from a numeric code.
            case "phototype": case "type": case "symbolid":
                type = PF_MapPhotoType.fromCode(Short.parseShort(value));
                break;
            case "rotation":
                rotation = Short.parseShort(value);
                break;
            case "targetaltitude":
                targetAltitude = Short.parseShort(value);
                break;
            case "targetlatitude":
                targetLatitude = Float.parseFloat(value);
                break;
            case "targetlongitude":
                targetLongitude = Float.parseFloat(value);
                break;
            default:
                super.metadata(key, value);
        }
    }
}
