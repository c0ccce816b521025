/*
 * Fetches the list of shared maps from a query endpoint under the configured sync URL and merges
 * each one into the given collection. Each returned record's attributes and envelope geometry
 * become a map info marked as shared and online. A record with a missing field or a wrong type is
 * logged and skipped, so one bad record does not lose the rest. A failed request, or a reply
 * without a features array, fails the whole call.
 */
package com.brivero.firemapper.component.sync_layers;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.array.PF_MapInfos;
import com.brivero.firemapper.component.map.object.PF_MapInfo;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

class PF_MapSync {

    public static PF_MapInfos getMaps(final Context context, final PF_SyncConfig syncConfig, final PF_MapInfos mapInfos) throws Exception {
        // Asks for every record with all of its attributes, using the condition 1=1 and outFields
        // *. "4/query" is appended directly, so the sync URL must already end with a separator.
        final PF_GetRequest request = new PF_GetRequest(syncConfig.url);
        request.appendUrl("4/query");
        request.argument("where", "1=1");
        request.argument("outFields", "*");
        request.token(syncConfig.token);
        request.authorization(syncConfig.authorization);
        final JsonObject features = request.jsonResponse(context);
        JsonArray featureList = features.get("features").getAsJsonArray();
        for (JsonElement feature : featureList) {
            try {
                JsonObject featureObject = feature.getAsJsonObject();
                JsonObject attributes = featureObject.get("attributes").getAsJsonObject();
                JsonObject geometry = featureObject.get("geometry").getAsJsonObject();

                // The envelope's y values are latitudes and its x values are longitudes. They are
                // passed as minimum and maximum latitude, then minimum and maximum longitude.
                PF_Extents extents = PF_Extents.fromLatLng(
                        geometry.get("ymin").getAsDouble(),
                        geometry.get("ymax").getAsDouble(),
                        geometry.get("xmin").getAsDouble(),
                        geometry.get("xmax").getAsDouble()
                );

                PF_MapInfo mapInfo = new PF_MapInfo();
                mapInfo.mapName = attributes.get("map_name").getAsString();
                mapInfo.mapID = PF_MapID.fromString(attributes.get("map_id").getAsString());
                mapInfo.extents = extents;
                mapInfo.sharing = true;
                mapInfo.online = true;
                // The created and updated attributes are read as milliseconds since the epoch,
                // which is what Date(long) expects.
                mapInfo.mapCreated = new Date(attributes.get("map_created").getAsLong());
                mapInfo.mapUpdated = new Date(attributes.get("map_updated").getAsLong());
                mapInfo.pointCount = attributes.get("point_count").getAsInt();
                mapInfo.lineCount = attributes.get("line_count").getAsInt();
                mapInfo.photoCount = attributes.get("photo_count").getAsInt();
                mapInfo.areaCount = attributes.get("area_count").getAsInt();

                mapInfos.mergeRemote(mapInfo);
            } catch (Exception ex) {
                PF_Log.e("getMaps", "Unable to load map", ex);
                // ignore
            }
        }

        // Returns the same collection that was passed in, updated in place, so callers can use
        // either reference.
        return mapInfos;
    }

}
