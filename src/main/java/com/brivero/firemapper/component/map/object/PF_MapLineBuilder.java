/*
 * Collects the fields for a PF_MapLine: a line type and the point list, plus everything held by
 * the base builder. It can be filled by copying an existing line, or from JSON or key/value
 * metadata. The helper actions copy a line, set its deleted or uploaded flag, and attach a track
 * before a new line is constructed.
 */
package com.brivero.firemapper.component.map.object;

import com.brivero.firemapper.component.map.json.PF_LatLngAdapter;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PF_MapLineBuilder extends PF_MapFeatureBuilder {

    public PF_MapLineType type = PF_MapLineType.Unknown;
    /**
     * Left null until set. PF_MapLine rejects a null list or one with fewer than two points.
     */
    public List<LatLng> points = null;

    /**
     * Update the details of this PF_MapLine builder with the details of the provided PF_MapLine.
     *
     * @param shape PF_MapLine to be used as source information
     */
    public void update(PF_MapLine shape) {
        super._update(shape);
        this.type = shape.type;
        // The line's list instance is shared, not copied.
        this.points = shape.points;
    }

    public void delete(PF_MapLine shape, PF_Track track) {
        update(shape);
        this.deleted = true;
        this.track(track);
    }

    public void restore(PF_MapLine shape, PF_Track track) {
        update(shape);
        this.deleted = false;
        this.track(track);
    }

    public void uploaded(PF_MapLine shape, PF_Track track) {
        update(shape);
        this.track(track);
        this.uploaded = true;
    }

    @Override
    public void fromJson(JsonObject object) {
        super.fromJson(object);
        if (object.has("line_type")) type = PF_MapLineType.fromCode(object.get("line_type").getAsShort());

        // When both keys are present, "addPoints" wins and "points" is ignored. Each element is
        // converted by PF_LatLngAdapter in array order.
        if (object.has("addPoints")) {
            JsonArray pointsElement = object.get("addPoints").getAsJsonArray();
            List<LatLng> points = new ArrayList<>();
            for (JsonElement e : pointsElement) {
                points.add(PF_LatLngAdapter.fromJson(e));
            }
            this.points = points;
        }

        else if (object.has("points")) {
            JsonArray pointsElement = object.get("points").getAsJsonArray();
            List<LatLng> points = new ArrayList<>();
            for (JsonElement e : pointsElement) {
                points.add(PF_LatLngAdapter.fromJson(e));
            }
            this.points = points;
        }
    }

    @Override
    public void metadata(String key, String value) {
        switch (key) {
            // Both key spellings set the type from a numeric code. A non-numeric value makes
            // Short.parseShort throw NumberFormatException.
            case "type": case "linetype":
                type = PF_MapLineType.fromCode(Short.parseShort(value));
                break;
            default:
                super.metadata(key, value);
        }
    }
}
