package com.brivero.firemapper.component.feature_layer.geolayer;

import android.content.Context;

import com.brivero.firemapper.component.feature_layer.PF_FeatureLayer;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.sync_layers.PF_PostRequest;
import com.brivero.firemapper.component.sync_layers.PF_ServerException;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Utility to update a ArcGIS feature using an outgoing JSON request
 */

public class PF_FeatureLayerUpdate {

	/**
	 * Update a feature using the JSON HTTP POST request
	 * @param layer The layer object to make the request on
	 * @param context The current context for the app
	 * @param feature Component local feature to use for the update request
	 * @return true if the update was successful. ServerException will be thrown if not
	 * @throws Exception
	 */
	public static boolean update(PF_FeatureLayer layer, Context context, PF_MapFeature feature) throws Exception
	{
		// The ID is read from the feature's own field values under the layer's ID field name, so
		// the feature must already hold its server-side ID there.
		String featureId = feature.fields.get(layer.featureIdField);

		return update(layer, context, feature, featureId);
	}

	/**
	 * Update a feature using the JSON HTTP POST request
	 * @param layer The layer object to make the request on
	 * @param context The current context for the app
	 * @param feature Component local feature to use for the update request
	 * @param featureId The FeatureID used to match the feature to the one on the server
	 * @return true if the update was successful. ServerException will be thrown if not
	 * @throws Exception
	 */
	public static boolean update(PF_FeatureLayer layer, Context context, PF_MapFeature feature, String featureId) throws Exception
	{
		JsonArray features = new JsonArray();
		// Exactly one feature goes into the request, which is why exactly one result is expected
		// back below.
		features.add(getFeatureJson(layer, context, feature, featureId));

		PF_PostRequest request = new PF_PostRequest(layer.layerUrl, "updateFeatures");
		request.authorization(layer.authorization);
		request.token(layer.token);
		request.form("features", features);

		JsonObject response = request.jsonResponse(context);

		JsonArray results = response.getAsJsonArray("updateResults");

		// Any count other than one is treated as failure before any per-feature success flag is
		// checked.
		if(results.size() != 1)
		{
			throw new Exception("Incorrect number of features updated. Some of the features were not updated");
		}

		for(JsonElement featureResult : results)
		{
			JsonObject result = featureResult.getAsJsonObject();
			boolean success = result.get("success").getAsBoolean();

			// A result with success false is raised as a server exception carrying that result's
			// error object, so a true return always means the server accepted the update.
			if(!success)
			{
				throw new PF_ServerException(result.getAsJsonObject("error"));
			}
		}

		return true;
	}

	/**
	 * Method that converts a ArcGIS feature into a JSON object
	 * @param layer The layer object to make the request on
	 * @param context The current context for the app
	 * @param feature Component local object that is to be converted
	 * @param featureId The FeatureID used to match the feature to the one on the server
	 * @return A JSON object of the feature
	 * @throws Exception
	 */
	private static JsonObject getFeatureJson(PF_FeatureLayer layer, Context context, PF_MapFeature feature, String featureId) throws Exception
	{
		// This is checked before any JSON is built, so a layer without an ID field never produces
		// a request.
		if(layer.featureIdField == null)
		{
			throw new Exception("Feature ID field is required for update");
		}

		JsonObject object = new JsonObject();

		JsonObject attributes = new JsonObject();
		object.add( "attributes", attributes );

		attributes.addProperty(layer.featureIdField, featureId);

		JsonObject geoRef = new JsonObject();
		// wkid 4326 is WGS 84 latitude/longitude, which matches the degree values taken from
		// LatLng below.
		geoRef.addProperty("wkid", 4326);

		// A feature that is none of these four types is still sent with its attributes but has no
		// geometry.
		if( feature instanceof PF_MapPoint)
		{
			PF_MapPoint pt = (PF_MapPoint) feature;

			layer.pointTypeField.setShort( pt.type.value, attributes );
			layer.accuracyField.setShort( pt.accuracy, attributes );
			layer.altitudeField.setShort( pt.altitude, attributes );
			layer.rotationField.setShort( pt.rotation, attributes );

			JsonObject geometry = new JsonObject();

			// ArcGIS x/y is longitude first, then latitude, which is the opposite of LatLng's
			// field order.
			geometry.addProperty("x", pt.getCoordinate().longitude);
			geometry.addProperty("y", pt.getCoordinate().latitude);

			geometry.add("spatialReference", geoRef);

			object.add( "geometry", geometry );
		}
		else if( feature instanceof PF_MapLine)
		{
			PF_MapLine line = (PF_MapLine) feature;

			layer.lineTypeField.setShort( line.type.value, attributes );

			List<LatLng> points = line.points;

			// The list is copied before reversing so the feature's own point order is left
			// unchanged. For example, points A, B, C are sent as C, B, A.
			if(layer.flipLines)
			{
				points = new ArrayList<LatLng>(points);
				Collections.reverse(points);
			}

			// A polyline is sent as a list of paths holding a single path of [lon, lat] pairs,
			// e.g. [[[lon1,lat1],[lon2,lat2]]].
			JsonArray paths = new JsonArray(1);
			JsonArray atts = new JsonArray(points.size());

			for(LatLng pt : points)
			{
				JsonArray nums = new JsonArray();
				nums.add(pt.longitude);
				nums.add(pt.latitude);
				atts.add(nums);
			}

			paths.add(atts);
			JsonObject geometry = new JsonObject();

			geometry.add("paths", paths);

			geometry.add("spatialReference", geoRef);

			object.add( "geometry", geometry );
		}
		else if( feature instanceof PF_MapPhoto)
		{
			PF_MapPhoto photo = (PF_MapPhoto) feature;

			layer.photoTypeField.setShort( photo.type.value, attributes );

			layer.accuracyField.setShort( photo.accuracy, attributes );
			layer.altitudeField.setShort( photo.altitude, attributes );
			layer.elevationAngleField.setShort( photo.elevationAngle, attributes );
			layer.rotationField.setShort( photo.rotation, attributes );
			layer.targetAltitudeField.setShort( photo.targetAltitude, attributes );

			layer.targetLatitudeField.setFloat( photo.targetLatitude, attributes );
			layer.targetLongitudeField.setFloat( photo.targetLongitude, attributes );

			JsonObject geometry = new JsonObject();

			geometry.addProperty("x", photo.coordinate.longitude);
			geometry.addProperty("y", photo.coordinate.latitude);

			geometry.add("spatialReference", geoRef);

			object.add( "geometry", geometry );
		}
		else if( feature instanceof PF_MapArea)
		{
			PF_MapArea area = (PF_MapArea) feature;

			layer.areaTypeField.setShort( area.type.value, attributes );

			// The area is sent as one ring with the points in their stored order. No closing point
			// is added here.
			JsonArray coords = new JsonArray(area.points.size());
			for(LatLng pt : area.points)
			{
				JsonArray nums = new JsonArray();
				nums.add(pt.longitude);
				nums.add(pt.latitude);
				coords.add(nums);
			}

			JsonArray rings = new JsonArray(1);
			rings.add(coords);

			JsonObject geometry = new JsonObject();

			geometry.add("rings", rings);

			geometry.add("spatialReference", geoRef);

			object.add( "geometry", geometry );
		}

		// These attributes are set for every feature type, after the type-specific ones.
		layer.nameField.setString( feature.name, attributes );
		layer.noteField.setString( feature.notes, attributes );
		layer.addressField.setString( feature.address, attributes );
		layer.createdField.setDate( feature.created, attributes );
		layer.updatedField.setDate( feature.updated, attributes );
		// The uploaded time is the moment this request is built, not a value stored on the
		// feature.
		layer.uploadedField.setDate( new Date(), attributes );

		layer.firstNameField.setString( feature.firstName, attributes );
		layer.lastNameField.setString( feature.lastName, attributes );
		layer.roleField.setString( feature.role, attributes );
		layer.deviceTypeField.setString( feature.deviceType, attributes );
		layer.deviceIDField.setInt( feature.deviceID, attributes );
		layer.deviceNameField.setString( feature.deviceName, attributes );
		layer.appVersionField.setString( feature.appVersion, attributes );
		layer.osVersionField.setString( feature.osVersion, attributes );
		layer.userProximityField.setInt( feature.userProximity, attributes );
		layer.userSpeedField.setFloat( feature.userSpeed, attributes );
		layer.userActivityField.setShort( feature.userActivity.value, attributes );
		layer.userBearingField.setShort( feature.userBearing, attributes );

		layer.resourceNameField.setString( feature.resourceName, attributes );
		layer.resourceRegoField.setString( feature.resourceRego, attributes );
		layer.resourceTypeField.setShort( feature.resourceType.value, attributes );

		layer.versionField.setShort( feature.version, attributes );
		layer.sourceField.setShort( feature.source.value, attributes );

		PF_MapService mapService = PF_MapService.getInstance(context);
		PF_MapSet mapSet = mapService.getMapSet();
		// Map ID and name are only added while a map set is active. Otherwise both are left out of
		// the attributes.
		if( mapSet != null )
		{
			layer.mapIDField.setString( mapSet.getMapID().toString(), attributes );
			layer.mapNameField.setString( mapSet.getMapName(), attributes );
		}

		return object;
	}
}
