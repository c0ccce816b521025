/*
 * Holds one symbol set parsed from a JSON object: a name, a priority, a default flag, and three
 * arrays of map feature types decoded from short codes. All fields are final and set once in the
 * constructor. getFeatures and size treat the three arrays as one list in the order points, lines,
 * areas.
 */
package com.brivero.pocketfire.profile;

import com.brivero.firemapper.component.map.type.PF_MapAreaType;
import com.brivero.firemapper.component.map.type.PF_MapFeatureType;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PF_SymbolSet {

    private final String name;
    private final int priority;
    private final boolean isDefault;
    private final PF_MapPointType[] points;
    private final PF_MapLineType[] lines;
    private final PF_MapAreaType[] areas;


    /**
     * "name" and "priority" must be present. "default" falls back to false and each missing
     * feature array to an empty one, so later length checks never see null. Every array element
     * must be a number that fits a short.
     */
    public PF_SymbolSet(final JsonObject json) {
        this.name = json.get("name").getAsString();
        this.priority = json.get("priority").getAsInt();
        if( json.has("default") ) {
            this.isDefault = json.get("default").getAsBoolean();
        } else {
            this.isDefault = false;
        }

        if( json.has("points") ) {
            JsonArray points = json.get("points").getAsJsonArray();
            this.points = new PF_MapPointType[points.size()];
            int ix = 0;
            for (JsonElement point : points) {
                this.points[ix++] = PF_MapPointType.fromCode(point.getAsShort());
            }
        } else {
            this.points = new PF_MapPointType[0];
        }

        if( json.has("lines") ) {
            this.lines = new PF_MapLineType[json.get("lines").getAsJsonArray().size()];
            int ix = 0;
            for (JsonElement line : json.get("lines").getAsJsonArray()) {
                this.lines[ix++] = PF_MapLineType.fromCode(line.getAsShort());
            }
        } else {
            this.lines = new PF_MapLineType[0];
        }

        if( json.has("areas") ) {
            this.areas = new PF_MapAreaType[json.get("areas").getAsJsonArray().size()];
            int ix = 0;
            for (JsonElement area : json.get("areas").getAsJsonArray()) {
                this.areas[ix++] = PF_MapAreaType.fromCode(area.getAsShort());
            }
        } else {
            this.areas = new PF_MapAreaType[0];
        }
    }


    public PF_MapPointType[] getPoints() {
        return points;
    }

    public PF_MapLineType[] getLines() {
        return lines;
    }

    public PF_MapAreaType[] getAreas() {
        return areas;
    }

    /**
     * Copies the three arrays end to end; with 2 points, 1 line and 3 areas, the result has 6
     * entries, with the line at index 2 and the areas at 3 to 5.
     */
    public PF_MapFeatureType[] getFeatures() {
        PF_MapFeatureType[] features = new PF_MapFeatureType[points.length + lines.length + areas.length];
        System.arraycopy(points, 0, features, 0, points.length);
        System.arraycopy(lines, 0, features, points.length, lines.length);
        System.arraycopy(areas, 0, features, points.length+lines.length, areas.length);
        return features;
    }

    /**
     * Gives the same count as getFeatures().length without building the array.
     */
    public int size() {
        return points.length + lines.length + areas.length;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isDefault() {
        return isDefault;
    }

}
