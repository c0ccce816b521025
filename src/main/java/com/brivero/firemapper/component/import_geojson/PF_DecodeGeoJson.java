/*
 * Reads a GeoJSON stream with Gson and turns it into a PF_MapSet of imported points, lines and
 * areas. decode parses the whole stream into a JSON tree, closes the reader, checks that the root
 * is an object, and starts a map set builder with the given name and the imported-GeoJSON type.
 * decodeObj walks FeatureCollections recursively and passes each Feature's geometry and properties
 * to decodeGeometry. decodeGeometry adds one point, line or area to the same shared builder.
 * Geometries that fail the coordinate checks are dropped, either silently or with a log entry, so
 * the result can hold fewer features than the input.
 */
package com.brivero.firemapper.component.import_geojson;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapAreaBuilder;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_MapType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PF_DecodeGeoJson {

    /**
     * Decode a InputStream with GeoJSON into Pocket Fire Maps
     *
     * @param inputStream stream containing GeoJSON
     * @param mapName name of the map
     * @return PF_MapSet with all the points, areas and lines
     * @throws Exception problem decoding feature
     */
    static public PF_MapSet decode( InputStream inputStream, String mapName) throws Exception {

        // Open GeoJSON
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(in);
        JsonElement geoJSON;
        try {
            // parseReader reads the whole stream at once. Any parse failure is replaced by an
            // IOException with a fixed message, so the original cause is not kept.
            geoJSON = JsonParser.parseReader(reader);
        } catch (Exception x) {
            throw new IOException("Unable to decode json in file. ");
        } finally {
            // Closing the InputStreamReader also closes the wrapped stream. This runs on both
            // success and failure.
            in.close();
        }

        // root must be a JSON object
        if (!(geoJSON instanceof JsonObject)) {
            throw new IOException("Root object is not a dictionary!");
        }
        PF_MapSet.Builder builder = new PF_MapSet.Builder();
        builder.mapName(mapName);
        builder.mapType(PF_MapType.ImportedGeoJson);
        // Exceptions thrown while walking the tree are not caught, so one malformed feature aborts
        // the whole import. Examples are a missing "type" or a non-object element where an object
        // is expected.
        decodeObj((JsonObject) geoJSON, builder);

        // build map
        return builder.build();
    }

    private static void decodeObj(JsonObject feature, PF_MapSet.Builder builder) {

        // get type
        String type = feature.get("type").getAsString();

        // feature collection
        if ( "FeatureCollection".equals( type )) {
            // If "features" is not an array, getAsJsonArray throws. If it is missing, the for loop
            // fails on null. Each element is cast to JsonObject, and nested collections are
            // handled by recursion.
            JsonArray features = feature.getAsJsonArray( "features" );
            for ( JsonElement f : features ) {
                decodeObj( (JsonObject) f, builder );
            }
        }

        // feature
        else if ( "Feature".equals( type )) {
            JsonElement props = feature.get( "properties" );
            // Missing or non-object properties are replaced by an empty object, so metadata always
            // receives an object.
            JsonObject properties = props != null && props.isJsonObject() ? props.getAsJsonObject() : new JsonObject();
            JsonElement geom = feature.get( "geometry" );
            // GeoJSON allows a null geometry; such a feature is skipped without a log entry.
            if ( geom == null || !geom.isJsonObject() )
                return;
            decodeGeometry( geom.getAsJsonObject(), properties, builder );
        }
    }

    private static void decodeGeometry(JsonObject geometry, JsonObject properties, PF_MapSet.Builder builder) {

        // get geometry type
        String type = geometry.get("type").getAsString();

        // Point
        if ( "Point".equals( type )) {
            JsonArray coord = geometry.getAsJsonArray( "coordinates" );
            // A position with fewer than two numbers has no latitude, so the point is skipped.
            if ( coord.size() < 2 )
                return;
            // GeoJSON positions are ordered longitude first. For [151.2, -33.9], index 1 gives
            // latitude -33.9 and index 0 gives longitude 151.2.
            double latitude = coord.get( 1 ).getAsDouble();
            // An exact zero is rejected along with out-of-range values, so points lying on the
            // equator or the prime meridian are dropped.
            if ( latitude < -90 || latitude > 90 || latitude == 0 )
                return;
            double longitude = coord.get( 0 ).getAsDouble();
            if ( longitude < -180 || longitude > 180 || longitude == 0 )
                return;
            PF_MapPointBuilder b = new PF_MapPointBuilder();
            b.source = PF_Source.FilePDF;
            b.metadata( properties );
            b.coordinate = new LatLng( latitude, longitude );
            builder.addPoint( new PF_MapPoint( b ));
        }

        // LineString
        else if ( "LineString".equals( type )) {

            // decode coordinates
            JsonArray coord = geometry.getAsJsonArray( "coordinates" );

            // too few points?
            if ( coord.size() < 2 )
                return;

            // add all the coordinates
            int n = coord.size();
            List<LatLng> points = new ArrayList<LatLng>();
            // A single bad position logs an error and discards the whole line, not just that
            // position.
            for ( int i = 0; i < n; ++i ) {

                // get coord
                JsonArray elem = coord.get( i ).getAsJsonArray();
                // Any third value in a position, such as altitude, is ignored.
                double latitude = elem.get( 1 ).getAsDouble();
                if ( latitude < -90 || latitude > 90 || latitude == 0 ) {
                    PF_Log.e( "PF_DecodeGeoJson", "Invalid Latitude: " + latitude );
                    return;
                }
                double longitude = elem.get( 0 ).getAsDouble();
                if ( longitude < -180 || longitude > 180 || longitude == 0 ) {
                    PF_Log.e( "PF_DecodeGeoJson", "Invalid Longitude: " + longitude );
                    return;
                }

                // add the point
                points.add( new LatLng( latitude, longitude ));
            }

            // add line
            PF_MapLineBuilder b = new PF_MapLineBuilder();
            b.source = PF_Source.FilePDF;
            b.points = points;
            b.metadata( properties );
            builder.addLine( new PF_MapLine( b ));
        }

        // Polygon
        else if ( "Polygon".equals( type )) {

            // decode coordinates (only the first ring is used)
            JsonArray coord = geometry.getAsJsonArray( "coordinates" ).get( 0 ).getAsJsonArray();

            // invalid polygon?
            if ( coord.size() < 2 )
                return;

            // add all the coordinates
            int n = coord.size();
            // A conforming GeoJSON ring repeats its first position at the end, and that closing
            // duplicate is kept in points.
            List<LatLng> points = new ArrayList<LatLng>();
            for ( int i = 0; i < n; ++i ) {

                // get coord
                JsonArray elem = coord.get( i ).getAsJsonArray();
                double latitude = elem.get( 1 ).getAsDouble();
                if ( latitude < -90 || latitude > 90 || latitude == 0 ) {
                    PF_Log.e( "PF_DecodeGeoJson", "Invalid Latitude: " + latitude );
                    return;
                }
                double longitude = elem.get( 0 ).getAsDouble();
                if ( longitude < -180 || longitude > 180 || longitude == 0 ) {
                    PF_Log.e( "PF_DecodeGeoJson", "Invalid Longitude: " + longitude );
                    return;
                }

                // add the point
                points.add( new LatLng( latitude, longitude ));
            }

            // add polygon
            PF_MapAreaBuilder b = new PF_MapAreaBuilder();
            b.source = PF_Source.FilePDF;
            b.points = points;
            b.metadata( properties );
            builder.addArea( new PF_MapArea( b ));
        }

        // default case
        else {
            // Types such as MultiPoint, MultiLineString, MultiPolygon and GeometryCollection are
            // only logged; nothing is added for them.
            PF_Log.e( "PF_DecodeGeoJson", "Geometry not supported" );
        }
    }

}
