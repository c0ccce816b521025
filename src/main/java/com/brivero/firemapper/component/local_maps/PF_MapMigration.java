/*
 * Reads a map set stored in an older JSON layout with capitalised keys and rebuilds it as a
 * PF_MapSet through PF_MapSet.Builder. Map-level values are copied into the builder first. Each
 * point and line object then has its capitalised keys copied onto lowercase keys in place, before
 * PF_MapPoint.fromJson or PF_MapLine.fromJson parses it. Progress steps are written to the given
 * Writer along the way.
 */
package com.brivero.firemapper.component.local_maps;

import android.content.Context;

import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.json.PF_Date;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Writer;
import java.lang.ref.WeakReference;

public class PF_MapMigration {

    public void migrateMaps(Context context) {}

    // Converts a map set from the legacy JSON layout into a PF_MapSet
    private PF_MapSet migrateMap(PF_File file, Writer writer) throws Exception {

        // A missing MapId, MapSetName, MapSetNotes, Points, Lines or ViewSettings key makes get
        // return null, and the call on it throws, ending the conversion.
        JsonElement json = file.readJson();
        JsonObject root = json.getAsJsonObject();
        writer.write("\n-> Opened");
        PF_MapSet.Builder builder = new PF_MapSet.Builder();
        // Points and lines get only a weak reference to the builder's map set, so they do not by
        // themselves keep it reachable.
        WeakReference<com.brivero.firemapper.component.map.object.PF_LayerInfo> weakMapSet = new WeakReference<>(builder.mapSet);

        builder.mapID(PF_MapID.fromString(root.get("MapId").getAsString()));
        builder.created(PF_Date.fromJson(root.get("MapCreated")));
        builder.updated(PF_Date.fromJson(root.get("MapUpdated")));
        // MapSetName feeds both the suggested name and the map name.
        builder.suggestedName(root.get("MapSetName").getAsString());
        builder.mapName(root.get("MapSetName").getAsString());
        builder.mapNotes(root.get("MapSetNotes").getAsString());

        writer.write("\n--> Converting Points");
        for (JsonElement item : root.get("Points").getAsJsonArray()) {
            JsonObject point = item.getAsJsonObject();
            // Type and Id are required on every point. The old keys stay in place, and the
            // lowercase copies are added beside them, changing the input JSON tree.
            point.addProperty("point_type", point.get("Type").getAsString());
            point.addProperty("id", point.get("Id").getAsString());
            if (point.has("Coordinate")) {
                point.add("coordinate", point.get("Coordinate").getAsJsonArray());
            }
            if (point.has("Created")) {
                point.add("created", point.get("Created"));
            }
            if (point.has("Updated")) {
                point.add("updated", point.get("Updated"));
            }
            if (point.has("Notes")) {
                point.add("notes", point.get("Notes"));
            }
            if (point.has("Name")) {
                point.add("name", point.get("Name"));
            }
            if (point.has("Address")) {
                point.add("address", point.get("Address"));
            }
            if (point.has("Rotation")) {
                point.add("rotation", point.get("Rotation"));
            }
            if (point.has("Source")) {
                point.add("source", point.get("Source"));
            }
            // Every migrated point gets accuracy 1; no Accuracy key is read.
            point.addProperty("accuracy", 1);

            PF_MapPoint mapPoint = (PF_MapPoint) PF_MapPoint.fromJson(point, weakMapSet);
            builder.addPoint(mapPoint);
        }

        writer.write("\n--> Converting Lines");
        for (JsonElement item : root.get("Lines").getAsJsonArray()) {
            JsonObject line = item.getAsJsonObject();

            line.addProperty("line_type", line.get("Type").getAsString());
            line.addProperty("id", line.get("Id").getAsString());
            // Points is required on each line. Unlike points, lines get no coordinate, rotation or
            // accuracy mapping.
            line.add("points", line.get("Points").getAsJsonArray());

            if (line.has("Created")) {
                line.add("created", line.get("Created"));
            }
            if (line.has("Updated")) {
                line.add("updated", line.get("Updated"));
            }
            if (line.has("Notes")) {
                line.add("notes", line.get("Notes"));
            }
            if (line.has("Name")) {
                line.add("name", line.get("Name"));
            }
            if (line.has("Address")) {
                line.add("address", line.get("Address"));
            }
            if (line.has("Source")) {
                line.add("source", line.get("Source"));
            }

            // The cast relies on fromJson yielding a PF_MapLine for line JSON.
            PF_MapLine mapLine = (PF_MapLine) PF_MapLine.fromJson(line, weakMapSet);

            builder.addLine(mapLine);
        }

        PF_ViewSettings viewSettings = PF_ViewSettings.fromJson(root.get("ViewSettings").getAsJsonObject());
        builder.viewSettings(viewSettings);

        // The Writer is left open for the caller to close.
        return builder.build();
    }
}
