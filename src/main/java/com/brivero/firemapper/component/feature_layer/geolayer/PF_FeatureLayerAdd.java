/*
 * Uploads map features to a remote feature layer's addFeatures endpoint and returns the object IDs
 * the server assigns. add builds the request body with getFeaturesJsonArray, which keeps only the
 * feature kinds the layer accepts. getFeatureJson builds each feature, filling in geometry and
 * writing attributes through the layer's field mappers. The response's addResults must have one
 * entry per feature sent. The first unsuccessful entry raises a PF_ServerException carrying the
 * server's error object.
 */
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
import com.brivero.firemapper.component.photo.PF_PhotoService;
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

public class PF_FeatureLayerAdd {
	/**
	 * IDs follow the order of addResults. Features dropped by filtering have no entry, so
	 * positions need not match the input iterable.
	 */
	public static List<Long> add(PF_FeatureLayer layer, Context context, Iterable<PF_MapFeature> features ) throws Exception
	{
		JsonArray featuresArray = getFeaturesJsonArray(layer, context, features );

		// If filtering leaves nothing, for example only photos without a stored image, this throws
		// instead of sending an empty request.
		if ( featuresArray.size() == 0 ) {
			throw new Exception( "No features to upload" );
		}

		PF_PostRequest poster = new PF_PostRequest(layer.layerUrl, "addFeatures" );
		poster.form( "features", featuresArray );
		poster.authorization(layer.authorization);
		poster.token(layer.token);

		JsonObject json = poster.jsonResponse(context);
		JsonArray results = json.getAsJsonArray( "addResults");

		// The count check runs before per-result checks, so a short response raises this generic
		// exception even when every returned entry succeeded.
		if ( featuresArray.size() != results.size() ) {
			throw new Exception( "Incorrect number of features uploaded. Some of the features were not uploaded" );
		}

		List<Long> featureIds = new ArrayList<>();
		for ( JsonElement result : results ) {
			JsonObject resultObject = result.getAsJsonObject();
			// Stops at the first failure; IDs from earlier successful entries are not returned.
			if ( !resultObject.get( "success" ).getAsBoolean() ) {
				JsonObject error = resultObject.getAsJsonObject("error");
				throw new PF_ServerException( error );
			}
			Long objectID = resultObject.get( "objectId" ).getAsLong();
			featureIds.add( objectID );
		}
		return featureIds;
	}

	private static JsonArray getFeaturesJsonArray(PF_FeatureLayer layer, Context context, Iterable<PF_MapFeature> features )
	{
		JsonArray featuresArray = new JsonArray();
		for ( PF_MapFeature feature : features ) {
			// Each feature is included only when the layer accepts its kind, and continue stops
			// further checks once a kind has matched.
			if ( feature instanceof PF_MapPoint && layer.isPointLayer ) {
				featuresArray.add( getFeatureJson(layer, context, feature ) );
				continue;
			}
			if ( feature instanceof PF_MapLine && layer.isLineLayer ) {
				featuresArray.add( getFeatureJson(layer, context, feature ) );
				continue;
			}
			if ( feature instanceof PF_MapPhoto && layer.isPhotoLayer ) {
				// Photos whose image is not stored locally are skipped silently.
				if ( PF_PhotoService.hasPhoto(context, (PF_MapPhoto) feature ) ) {
					featuresArray.add(getFeatureJson(layer, context, feature));
				}
				continue;
			}
			if ( feature instanceof PF_MapArea && layer.isAreaLayer ) {
				featuresArray.add( getFeatureJson(layer, context, feature ) );
			}
		}
		return featuresArray;
	}

	private static JsonObject getFeatureJson(PF_FeatureLayer layer, Context context, PF_MapFeature feature)
	{
		JsonObject featureJSon = new JsonObject();
		JsonObject attributes = new JsonObject();
		featureJSon.add( "attributes", attributes );

		JsonObject spatialReference = new JsonObject();
		// WKID 4326 is WGS 84 longitude/latitude, so x carries longitude and y latitude
		// throughout.
		spatialReference.addProperty( "wkid", 4326 );

		if ( feature instanceof PF_MapPoint ) {
			PF_MapPoint point = (PF_MapPoint) feature;
			// Each setter writes only when the layer config names a target field; unconfigured
			// attributes are left out of the JSON.
			layer.pointTypeField.setShort(point.type.value, attributes);

			layer.accuracyField.setShort( point.accuracy, attributes );
			layer.altitudeField.setShort( point.altitude, attributes );
			layer.rotationField.setShort( point.rotation, attributes );

			JsonObject geometry = new JsonObject();
			geometry.addProperty("x", point.coordinate.longitude);
			geometry.addProperty("y", point.coordinate.latitude);

			geometry.add( "spatialReference", spatialReference );

			featureJSon.add( "geometry", geometry );
		} else if ( feature instanceof PF_MapLine ) {
			PF_MapLine line = (PF_MapLine) feature;
			layer.lineTypeField.setShort( line.type.value, attributes );

			List<LatLng> coords = line.points;
			// Reversal works on a copy, so line.points keeps its order: stored A, B, C is sent as
			// C, B, A.
			if ( layer.flipLines ) {
				coords = new ArrayList<>( coords );
				Collections.reverse( coords );
			}

			JsonArray innerPath = new JsonArray();
			for ( LatLng coord : coords ) {
				JsonArray point = new JsonArray();
				point.add( coord.longitude );
				point.add( coord.latitude );
				innerPath.add( point );
			}
			// A line is sent as one path, shaped [[[lon, lat], ...]].
			JsonArray path = new JsonArray();
			path.add( innerPath );

			JsonObject geometry = new JsonObject();
			geometry.add( "paths", path );

			geometry.add( "spatialReference", spatialReference );

			featureJSon.add( "geometry", geometry );
		} else if ( feature instanceof PF_MapPhoto ) {
			PF_MapPhoto photo = (PF_MapPhoto) feature;
			layer.photoTypeField.setShort( photo.type.value, attributes );
			layer.accuracyField.setShort( photo.accuracy, attributes );
			layer.altitudeField.setShort( photo.altitude, attributes );
			layer.elevationAngleField.setShort( photo.elevationAngle, attributes );
			layer.rotationField.setShort(photo.rotation, attributes);
			layer.targetAltitudeField.setShort(photo.targetAltitude, attributes);
			layer.targetLatitudeField.setFloat(photo.targetLatitude, attributes);
			layer.targetLongitudeField.setFloat(photo.targetLongitude, attributes);

			JsonObject geometry = new JsonObject();
			geometry.addProperty( "x", photo.coordinate.longitude);
			geometry.addProperty( "y", photo.coordinate.latitude);

			geometry.add( "spatialReference", spatialReference );

			featureJSon.add( "geometry", geometry );
		} else if ( feature instanceof PF_MapArea ) {
			PF_MapArea area = (PF_MapArea) feature;
			layer.areaTypeField.setShort(area.type.value, attributes);

			// The ring holds the stored points as they are, wrapped in a single-ring array.
			JsonArray innerRings = new JsonArray( area.points.size() );
			for ( LatLng coord : area.points ) {
				JsonArray point = new JsonArray();
				point.add( coord.longitude );
				point.add( coord.latitude );
				innerRings.add( point );
			}
			JsonArray rings = new JsonArray( 1 );
			rings.add( innerRings );

			JsonObject geometry = new JsonObject();
			geometry.add("rings", rings);

			geometry.add( "spatialReference", spatialReference );

			featureJSon.add( "geometry", geometry );
		}

		// String setters skip null values, so unset text fields are omitted rather than sent as
		// null.
		layer.nameField.setString( feature.name, attributes );
		layer.noteField.setString( feature.notes, attributes );
		layer.addressField.setString( feature.address, attributes );

		layer.createdField.setDate( feature.created, attributes );
		layer.updatedField.setDate( feature.updated, attributes );
		// The upload time is taken when the JSON is built, before the request is sent.
		layer.uploadedField.setDate(new Date(), attributes);

		// user attributes
		layer.firstNameField.setString( feature.firstName, attributes );
		layer.lastNameField.setString(feature.lastName, attributes);
		layer.roleField.setString(feature.role, attributes);

		// device attributes
		layer.deviceTypeField.setString(feature.deviceType, attributes);
		layer.deviceIDField.setInt(feature.deviceID, attributes);
		layer.deviceNameField.setString( feature.deviceName, attributes );
		layer.appVersionField.setString(feature.appVersion, attributes);
		layer.osVersionField.setString(feature.osVersion, attributes);

		// user attributes
		layer.userProximityField.setInt(feature.userProximity, attributes);
		layer.userSpeedField.setFloat(feature.userSpeed, attributes);
		layer.userActivityField.setShort(feature.userActivity.value, attributes);
		layer.userBearingField.setShort(feature.userBearing, attributes);

		// resource
		layer.resourceNameField.setString(feature.resourceName, attributes);
		layer.resourceRegoField.setString(feature.resourceRego, attributes);
		layer.resourceTypeField.setShort(feature.resourceType.value, attributes);

		layer.versionField.setShort(feature.version, attributes);
		layer.sourceField.setShort(feature.source.value, attributes);

		// Map ID and name are added only while a map set is available from the service.
		PF_MapService service = PF_MapService.getInstance( context );
		PF_MapSet set = service.getMapSet();
		if ( set != null ) {
			layer.mapIDField.setString(set.getMapID().toString(), attributes);
			layer.mapNameField.setString(set.getMapName(), attributes);
		}

		return featureJSon;
	}
}
