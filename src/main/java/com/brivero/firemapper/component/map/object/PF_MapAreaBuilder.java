/*
 * Holds the editable state of an area feature before a PF_MapArea is built from it. It can be
 * filled from an existing area, from a JSON object, or one key at a time from metadata strings.
 * The delete, restore and uploaded helpers each copy the area first through update, then set their
 * flag and call track. In uploaded the flag is set after track; in the other two it is set before.
 */
package com.brivero.firemapper.component.map.object;

import androidx.annotation.NonNull;

import com.brivero.firemapper.component.map.json.PF_LatLngAdapter;
import com.brivero.firemapper.component.map.type.PF_MapAreaType;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PF_MapAreaBuilder extends PF_MapFeatureBuilder {

    public PF_MapAreaType type = PF_Default.AREA_TYPE;
    public List<LatLng> points = null;
    public int zoom;

    /**
     * Copies the shared fields through _update, then the area type and the points reference. The
     * list itself is assigned, not copied, so builder and area hold the same list object.
     */
    public void update(PF_MapArea feature) {
        _update(feature);
        type = feature.type;
        points = feature.points;
    }

    public void delete(@NonNull PF_MapArea feature, PF_Track createdBy) {
        update(feature);
        this.deleted = true;
        track(createdBy);
    }

    public void restore(@NonNull PF_MapArea feature, PF_Track createdBy) {
        update(feature);
        this.deleted = false;
        track(createdBy);
    }

    public void uploaded(@NonNull PF_MapArea feature, PF_Track createdBy) {
        update(feature);
        track(createdBy);
        this.uploaded = true;
    }


    @Override
    public void fromJson(@NonNull JsonObject jsonObject) {
        super.fromJson(jsonObject);

        if (jsonObject.has(PF_MapFeature.AREA_TYPE)) {
            this.type = PF_MapAreaType.fromCode(jsonObject.get(PF_MapFeature.AREA_TYPE).getAsShort());

        }

        // Points are replaced only when the key is present. The new list is assigned only after
        // the loop, so if PF_LatLngAdapter throws on an element, this.points keeps its previous
        // value.
        if (jsonObject.has(PF_MapFeature.POINTS)) {
            JsonArray lineArray = jsonObject.get(PF_MapFeature.POINTS).getAsJsonArray();
            List<LatLng> _point = new ArrayList<>();
            for (JsonElement element : lineArray) {
                _point.add(PF_LatLngAdapter.fromJson(element));
            }
            this.points = _point;

        }

    }


    @Override
    public void metadata(String key, String value) {
        switch (key) {
            // Both "areatype" and "type" set the area type. Short.parseShort throws
            // NumberFormatException on a non-numeric value such as "abc". Any other key is passed
            // to the base builder.
            case "areatype":
            case "type":
                this.type = PF_MapAreaType.fromCode(Short.parseShort(value));
                break;
            default:
                super.metadata(key, value);
        }

    }

}
