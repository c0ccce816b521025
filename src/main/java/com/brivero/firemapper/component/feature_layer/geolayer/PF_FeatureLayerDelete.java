/*
 * Deletes a single feature from the remote layer through deleteFeatures, using the object ID
 * stored in the feature's metadata. Four checks run before any request, and each failure throws a
 * plain Exception. The layer must name an ID field. The feature must have layer info, and that
 * info must be this exact layer object. Its metadata must be present. The response must hold
 * exactly one delete result, and a failed result raises a PF_ServerException built from the
 * server's error object.
 */
package com.brivero.firemapper.component.feature_layer.geolayer;

import android.content.Context;

import com.brivero.firemapper.component.feature_layer.PF_FeatureLayer;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_Metadata;
import com.brivero.firemapper.component.sync_layers.PF_PostRequest;
import com.brivero.firemapper.component.sync_layers.PF_ServerException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PF_FeatureLayerDelete {
    public static void delete(PF_FeatureLayer layer, Context context, PF_MapFeature feature) throws Exception
    {
        if ( layer.featureIdField == null || layer.featureIdField.length() == 0 ) {
            throw new Exception( "Feature Ids are required to delete" );
        }

        PF_LayerInfo featureLayerInfo = feature.getLayerInfo();
        if ( featureLayerInfo == null ) {
            throw new Exception("Layer Info is null. Unable to delete");
        }
        // The comparison is by reference, so an equal but separate layer object is rejected.
        if ( featureLayerInfo != layer ) {
            throw new Exception("Feature is part of a different layer. Unable to delete");
        }
        PF_Metadata fields = feature.fields;
        if ( fields == null ) {
            throw new Exception("Metadata is not available for feature");
        }
        List<Long> featureIds = new ArrayList<>();
        // A stored ID that is not a valid long makes parseLong throw NumberFormatException before
        // any request is made.
        Long featureID = Long.parseLong(fields.get(layer.featureIdField));
        featureIds.add(featureID);

        PF_PostRequest poster = new PF_PostRequest(layer.layerUrl);
        poster.appendUrl( "deleteFeatures" );

        poster.form( "objectIds", featureIds );
        poster.token(layer.token);
        poster.authorization(layer.authorization);
        JsonObject json = poster.jsonResponse(context);

        JsonArray results = json.getAsJsonArray( "deleteResults");

        // Exactly one result is expected because exactly one ID was sent.
        if ( results.size() != 1 ) {
            throw new Exception( "Invalid number of delete results returned" );
        }

        for ( JsonElement result : results ) {
            JsonObject resultObject = result.getAsJsonObject();
            if ( !resultObject.get( "success" ).getAsBoolean() ) {
                JsonObject error = resultObject.getAsJsonObject("error");
                throw new PF_ServerException( error );
            }
        }
    }
}
