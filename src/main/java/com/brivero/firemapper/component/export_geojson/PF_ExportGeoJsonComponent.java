/*
 * Turns map points, lines and areas into GeoJSON with Gson. exportMapSet streams a
 * FeatureCollection whose features array holds points, then lines, then areas, while exportFeature
 * writes one bare Feature object. Both paths build each feature with featureJson and close the
 * writer, which also closes the caller's stream. canExportMapSet always returns false, so only
 * single-feature export is reported as available, though getExportAction still connects the
 * map-set path.
 */
package com.brivero.firemapper.component.export_geojson;

import android.content.Context;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_ExportFileAction;
import com.brivero.pocketfire.action.PF_Listener;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class PF_ExportGeoJsonComponent extends PF_Component implements PF_ExportAddon {

    @Override
    public PF_ExportAction getExportAction() {
        // The wrapped file action posts a status and then streams the whole set; the Context and
        // listener are not passed further.
        return new PF_ExportFileAction() {

            @Override
            public PF_ExportAddon getExportAddon() {
                return PF_ExportGeoJsonComponent.this;
            }

            @Override
            public void exportMapSet(Context context, PF_MapSet mapSet, OutputStream outputStream, PF_Listener listener) throws Exception {
                listener.onStatus(PF_Status.info("Exporting Features...."));
                PF_ExportGeoJsonComponent.this.exportMapSet(mapSet, outputStream);
            }

        };
    }

    @Override
    public boolean canExportFeature(Context context, PF_MapFeature feature) {
        return feature instanceof PF_MapPoint || feature instanceof PF_MapLine || feature instanceof PF_MapArea;
    }

    @Override
    public void exportFeature(Context context, PF_MapFeature feature, OutputStream outputStream, PF_Listener listener) throws Exception {
        // OutputStreamWriter uses the platform default charset; closing the JsonWriter flushes the
        // buffered text, so without close the output could be cut short.
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream));
        Streams.write(featureJson(feature), writer);
        writer.close();

    }

    /**
     * Nothing here checks deleted flags: every point, line and area returned by the map set is
     * written.
     */
    public void exportMapSet(PF_MapSet mapSet, OutputStream outputStream) throws Exception {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream));
        writer.beginObject();
        writer.name("type").value("FeatureCollection");
        writer.name("features").beginArray();

        // Streams.write puts each prebuilt JsonObject into the open array, so only one feature's
        // tree is held at a time while the collection itself is streamed.
        for (PF_MapPoint point : mapSet.getPoints()) {
            Streams.write(featureJson(point), writer);
        }

        for (PF_MapLine line : mapSet.getLines()) {
            Streams.write(featureJson(line), writer);
        }

        for (PF_MapArea area : mapSet.getAreas()) {
            Streams.write(featureJson(area), writer);
        }
        // The array and the object must be ended in reverse order of opening before close, or
        // JsonWriter rejects the incomplete document.
        writer.endArray();
        writer.endObject();
        writer.close();
    }

    /**
     * Properties come from the feature's metadata; geometryJson is attached before it is filled,
     * which still works because the object holds a reference, so later additions show up in the
     * result.
     */
    private JsonObject featureJson(PF_MapFeature feature) {
        JsonObject featureJsonObject = new JsonObject();
        featureJsonObject.addProperty("type", "Feature");
        featureJsonObject.add("properties", feature.getMetadata().toJson());
        JsonObject geometryJson = new JsonObject();
        featureJsonObject.add("geometry", geometryJson);

        if (feature instanceof PF_MapPoint) {
            PF_MapPoint point = (PF_MapPoint) feature;
            geometryJson.addProperty("type", "Point");
            JsonArray coordinatesArray = new JsonArray();
            // GeoJSON puts longitude first, so a point at latitude -33.8, longitude 151.2 becomes
            // [151.2, -33.8].
            coordinatesArray.add(point.coordinate.longitude);
            coordinatesArray.add(point.coordinate.latitude);
            geometryJson.add("coordinates", coordinatesArray);
        } else if (feature instanceof PF_MapLine) {
            PF_MapLine line = (PF_MapLine) feature;
            geometryJson.addProperty("type", "LineString");
            JsonArray coordinatesArray = new JsonArray();
            // Each vertex becomes a [longitude, latitude] pair, in the line's stored order.
            for (LatLng point : line.points) {
                JsonArray pointArray = new JsonArray();
                pointArray.add(point.longitude);
                pointArray.add(point.latitude);
                coordinatesArray.add(pointArray);
            }
            geometryJson.add("coordinates", coordinatesArray);
        } else if (feature instanceof PF_MapArea) {
            PF_MapArea area = (PF_MapArea) feature;
            geometryJson.addProperty("type", "Polygon");
            JsonArray coordinatesArray = new JsonArray();
            // Vertices go in as [longitude, latitude] pairs, in stored order, forming a single
            // ring.
            for (LatLng point : area.points) {
                JsonArray pointArray = new JsonArray();
                pointArray.add(point.longitude);
                pointArray.add(point.latitude);
                coordinatesArray.add(pointArray);
            }
            // A Polygon's coordinates are an array of rings, so the one ring is wrapped again,
            // giving [[[lon, lat], ...]] with no holes.
            JsonArray coordinatesArray2 = new JsonArray();
            coordinatesArray2.add(coordinatesArray);

            // Add the coordinates to the geometry json
            geometryJson.add("coordinates", coordinatesArray2);

        } else {
            // Not supported
            throw new IllegalArgumentException("Invalid Feature Type!");
        }
        return featureJsonObject;
    }

    @Override
    public boolean isEnabled(PF_AppFeatures appFeatures) {
        return appFeatures.exportGeoJson();
    }

    @Override
    public boolean canExportMapSet(Context context, PF_MapSet mapSet) {
        // Always false, so map-set export is not offered for this add-on whatever the set
        // contains.
        return false;
    }

    @Override
    public int getMenuDrawable(Context context) {
        return R.drawable.geojson_menu;
    }

    @Override
    public int getFileDrawable(Context context) {
        return R.drawable.geojson_file;
    }

    @Override
    public String getFileExtension() {
        return "geojson";
    }

    @Override
    public String getMimeType() {
        return "application/geo+json";
    }

    @Override
    public String getFileType() {
        return "GeoJSON File";
    }

    @Override
    public String getTypeDescription() {
        return "GeoJSON file with points and line features. Used by some GIS software packages";
    }

    @Override
    public int priority() {
        // Returns 70, higher than the CSV add-on's 60.
        return 70;
    }
}
