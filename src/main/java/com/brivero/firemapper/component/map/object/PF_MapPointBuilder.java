/*
 * Collects map point values in mutable public fields, then hands them to the PF_MapPoint
 * constructor, which validates them. The fields can start from an existing point through update(),
 * or be overwritten from a JSON object or from name/value metadata strings, with any other names
 * going to the superclass. delete, restore and uploaded each copy a point first, then set one flag
 * and pass on the track.
 */
package com.brivero.firemapper.component.map.object;

import com.brivero.firemapper.component.map.json.PF_LatLngAdapter;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

public class PF_MapPointBuilder extends PF_MapFeatureBuilder {
    public PF_MapPointType type = PF_Default.POINT_TYPE;
    public short rotation = PF_Default.ROTATION;
    /**
     * Accuracy and altitude default to 0, which passes the point's non-negative checks. The
     * coordinate stays null until it is set, and PF_MapPoint rejects a null coordinate.
     */
    public short accuracy = 0;
    public short altitude = 0;
    public LatLng coordinate = null;

    public void update(PF_MapPoint point) {
        // The superclass copy runs first, then the point's own fields are copied over it.
        super._update(point);

        this.coordinate = point.coordinate;
        this.type = point.type;
        this.accuracy = point.accuracy;
        this.altitude = point.altitude;
        this.rotation = point.rotation;
    }

    public void delete(PF_MapPoint point, PF_Track track) {
        update(point);
        this.deleted = true;
        // The deleted flag is set after update(point), so it replaces the value copied from the
        // point.
        track(track);
    }

    public void restore(PF_MapPoint point, PF_Track track) {
        update(point);
        this.deleted = false;
        track(track);
    }

    public void uploaded(PF_MapPoint point, PF_Track track) {
        update(point);
        track(track);
        uploaded = true;
    }

    @Override
    public void fromJson(final JsonObject object) {
        super.fromJson(object);

        // Only keys that are present overwrite a field. Missing keys keep the default or an
        // earlier value, so JSON can be layered on top of update().
        if (object.has("point_type")) {
            this.type = PF_MapPointType.fromCode(object.get("point_type").getAsShort());
        }

        if (object.has("accuracy")) {
            this.accuracy = object.get("accuracy").getAsShort();
        }

        if (object.has("altitude")) {
            this.altitude = object.get("altitude").getAsShort();
        }

        if (object.has("rotation")) {
            this.rotation = object.get("rotation").getAsShort();
        }

        if (object.has("coordinate")) {
            this.coordinate = PF_LatLngAdapter.fromJson(object.get("coordinate"));
        }
    }

    @Override
    public void metadata(final String name, final String value) {
        switch (name) {
            // "type", "symbol_id" and "pointtype" all set the point type from a numeric code.
            case "type":
            case "symbol_id":
            case "pointtype":
                this.type = PF_MapPointType.fromCode(Short.parseShort(value));
                break;
            case "accuracy":
                // Short.parseShort throws NumberFormatException for text that is not numeric or is
                // outside -32768 to 32767.
                this.accuracy = Short.parseShort(value);
                break;
            case "altitude":
                this.altitude = Short.parseShort(value);
                break;
            case "rotation":
                this.rotation = Short.parseShort(value);
                break;
            default:
                super.metadata(name, value);
                break;
        }
    }

}
