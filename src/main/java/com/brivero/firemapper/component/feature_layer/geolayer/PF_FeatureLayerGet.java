/*
 * Downloads features from a remote feature layer's "query" endpoint and turns the JSON reply into
 * map feature objects. getByExtents and getByIds build a POST request from the layer's URL, token,
 * authorization, filter and output fields, and ask for coordinates in spatial reference 4326
 * (WGS84 longitude/latitude). Both pass the reply to decodeResponse, which requires a "features"
 * array. decodeFeatures then sends each element to decodeFeature, which picks a builder from the
 * layer's point, line, photo or area flag, fills the shared attributes through featureBuilder and
 * adds one or more results to a PF_MapFeatures collection.
 */
package com.brivero.firemapper.component.feature_layer.geolayer;

import android.content.Context;
import android.util.Log;

import com.brivero.firemapper.component.feature_layer.PF_FeatureLayer;
import com.brivero.firemapper.component.map.array.PF_MapFeatures;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapAreaBuilder;
import com.brivero.firemapper.component.map.object.PF_MapFeatureBuilder;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPhotoBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_Metadata;
import com.brivero.firemapper.component.map.type.PF_ActivityType;
import com.brivero.firemapper.component.map.type.PF_MapAreaType;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_MapPhotoType;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.sync_layers.PF_PostRequest;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PF_FeatureLayerGet {
	/**
	 * Download features from source in the specified bounds
	 */
	public static PF_MapFeatures getByExtents(PF_FeatureLayer layer, Context context, PF_Extents extents) throws Exception {
		PF_PostRequest get = new PF_PostRequest(layer.layerUrl);
		get.appendUrl("query");
		get.token(layer.token);
		get.authorization(layer.authorization);
		get.form("where", layer.where);
		get.form("geometryPrecision", 7L);
		get.form("outFields", layer.outFields);
		get.form("outSR", 4326L);
		// When downloadAll is false, the query is limited to an envelope built from the extents.
		// Otherwise only the where clause filters the features.
		if(!layer.downloadAll) {
			get.form("geometryType", "esriGeometryEnvelope");
			get.form("inSR", 4326L);
			// The envelope order is minX,minY,maxX,maxY, so longitude comes before latitude.
			// Locale.US keeps a dot as the decimal separator on any device. For example,
			// longitudes 150.1..150.2 and latitudes -33.9..-33.8 give
			// "150.100000,-33.900000,150.200000,-33.800000".
			get.form("geometry", String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", extents.minLongitude, extents.minLatitude, extents.maxLongitude, extents.maxLatitude));
		}
		JsonObject json = get.jsonResponse(context);
		return decodeResponse(layer, json);
	}

	/**
	 * Download features by their IDs
	 */
	public static PF_MapFeatures getByIds(PF_FeatureLayer layer, Context context, List<Long> ids) throws Exception {

		PF_PostRequest get = new PF_PostRequest(layer.layerUrl);
		get.appendUrl("query");
		get.token(layer.token);
		get.authorization(layer.authorization);
		get.form("where", layer.where);
		get.form("geometryPrecision", 7L);
		get.form("outFields", layer.outFields);
		get.form("outSR", 4326L);
		// No geometry filter is sent here; the id list goes in as the objectIds form value, next
		// to the where clause.
		get.form("objectIds", ids);
		JsonObject json = get.jsonResponse(context);
		return decodeResponse(layer, json);
	}



	private static PF_MapFeatures decodeResponse(PF_FeatureLayer layer, JsonObject json) throws Exception {
		// A reply without "features" raises an exception. A present but empty array yields an
		// empty PF_MapFeatures.
		if(!json.has("features")) {
			throw new Exception("No Features Returned");
		}
		return decodeFeatures(layer, json.get("features").getAsJsonArray());
	}


	private static PF_MapFeatures decodeFeatures(PF_FeatureLayer layer, JsonArray array) throws Exception {
		PF_MapFeatures features = new PF_MapFeatures();
		for(JsonElement feature : array) {
			decodeFeature(layer, feature.getAsJsonObject(), features);
		}
		return features;
	}

	/**
	 * Fills the attributes that every feature kind shares. decodeFeature calls this before it
	 * reads the geometry, so the localID set here decides whether a geometry hash replaces it
	 * later.
	 */
	private static void featureBuilder(PF_FeatureLayer layer, JsonObject attributes, PF_MapFeatureBuilder fb) {
		// The builder holds the layer only weakly, so decoded features do not by themselves keep
		// the layer reachable.
		fb.layerInfo = new WeakReference<>(layer);
		fb.created = layer.createdField.getDate(attributes);
		fb.updated = layer.updatedField.getDate(attributes);
		// If the id attribute is absent, localID keeps the builder's value, and decodeFeature
		// replaces a 0 with a geometry hash.
		if(layer.featureIdField != null && attributes.has(layer.featureIdField)) {
			try {
				// A non-numeric id makes getAsLong throw, and the JsonElement's hashCode is used
				// instead, so equal id values still map to the same localID.
				fb.localID = attributes.get(layer.featureIdField).getAsLong();
			} catch (Exception e) {
				Log.i("PF_GeoLayerGet", "Generating hashed local ID!!");
				fb.localID = attributes.get(layer.featureIdField).hashCode();
			}
		}

		fb.name = layer.nameField.getString(attributes);
		fb.notes = layer.noteField.getString(attributes);
		fb.address = layer.addressField.getString(attributes);
		fb.source = PF_Source.fromCode(layer.sourceField.getShort(attributes));
		fb.version = layer.versionField.getShort(attributes);
		fb.userProximity = layer.userProximityField.getInt(attributes);
		fb.userSpeed = layer.userSpeedField.getFloat(attributes);
		fb.userActivity = PF_ActivityType.fromCode(layer.userActivityField.getShort(attributes));
		fb.userBearing = layer.userBearingField.getShort(attributes);
		fb.deviceName = layer.deviceNameField.getString(attributes);
		fb.deviceType = layer.deviceTypeField.getString(attributes);
		fb.deviceID = layer.deviceIDField.getInt(attributes);
		fb.appVersion = layer.appVersionField.getString(attributes);
		fb.osVersion = layer.osVersionField.getString(attributes);
		fb.resourceType = PF_ResourceType.fromCode(layer.resourceTypeField.getShort(attributes));
		fb.resourceName = layer.resourceNameField.getString(attributes);
		fb.resourceRego = layer.resourceRegoField.getString(attributes);

		PF_Metadata fields = new PF_Metadata();
		// Copies every primitive attribute into metadata as text, including those already mapped
		// above. It skips nested objects, arrays, JSON nulls (JsonNull is not a JsonPrimitive) and
		// empty strings.
		for(Map.Entry<String, JsonElement> entry : attributes.entrySet()) {
			if(!(entry.getValue() instanceof JsonPrimitive)) {
				continue;
			}
			String str = entry.getValue().getAsString();
			if("".equals(str)) {
				continue;
			}
			fields.add(entry.getKey(), str);
		}
		fb.fields = fields;
		fb.zoom = layer.minZoom;
		// zoom falls back to layer.minZoom and is overridden only when the zoom attribute exists.
		// A non-numeric value makes getAsInt throw, which stops the whole decode.
		if(layer.zoomField != null && attributes.has(layer.zoomField)) {
			fb.zoom = attributes.get(layer.zoomField).getAsInt();
		}
	}

	private static void decodeFeature(PF_FeatureLayer layer, JsonObject feature, PF_MapFeatures features) throws Exception {
		JsonObject attributes = feature.getAsJsonObject("attributes");
		JsonObject geometry = feature.getAsJsonObject("geometry");

		// Only the first flag that is set applies, checked in the order point, line, photo, area.
		// A layer with none of them set adds nothing.
		if(layer.isPointLayer) {
			PF_MapPointBuilder fb = new PF_MapPointBuilder();
			featureBuilder(layer, attributes, fb);
			// With outSR 4326, x is longitude and y is latitude, while LatLng takes latitude
			// first.
			fb.coordinate = new LatLng(geometry.get("y").getAsDouble(), geometry.get("x").getAsDouble());
			// A coordinate hash gives the same ID for the same position when the attributes
			// supplied none.
			if(fb.localID == 0) {
				fb.localID = fb.coordinate.hashCode();
			}
			fb.accuracy = layer.accuracyField.getShort(attributes);
			fb.altitude = layer.altitudeField.getShort(attributes);
			fb.rotation = layer.rotationField.getShort(attributes);
			fb.type = PF_MapPointType.fromCode(layer.pointTypeField.getShort(attributes));
			features.add(new PF_MapPoint(fb));
		}

		else if(layer.isLineLayer) {
			PF_MapLineBuilder fb = new PF_MapLineBuilder();
			featureBuilder(layer, attributes, fb);
			JsonArray paths;
			// Line layers also accept polygon "rings", so polygon data can be shown as outlines.
			if(geometry.has("paths")) {
				paths = geometry.getAsJsonArray("paths");
			}
			else if(geometry.has("rings")) {
				paths = geometry.getAsJsonArray("rings");
			}
			else {
				throw new Exception("Invalid Geometry for Line Layer!");
			}
			fb.type = PF_MapLineType.fromCode(layer.lineTypeField.getShort(attributes));
			// Each path becomes its own PF_MapLine built from the same builder, so all parts share
			// attributes. Once the first path sets localID from its hash, it is no longer 0, so
			// later paths of the same feature keep that ID.
			for(JsonElement pathElement : paths) {
				JsonArray path = pathElement.getAsJsonArray();
				List<LatLng> points = new ArrayList<>();
				for(JsonElement pointElement : path) {
					JsonArray coords = pointElement.getAsJsonArray();
					// Each vertex is [x, y]; any further entries are ignored.
					double x = coords.get(0).getAsDouble();
					double y = coords.get(1).getAsDouble();
					points.add(new LatLng(y, x));
				}
				// Reverses the vertex order of each path, e.g. [A,B,C] becomes [C,B,A].
				if(layer.flipLines) {
					Collections.reverse(points);
				}
				fb.points = points;
				if(fb.localID == 0) {
					fb.localID = points.hashCode();
				}
				features.add(new PF_MapLine(fb));
			}
		}

		else if(layer.isPhotoLayer) {
			PF_MapPhotoBuilder fb = new PF_MapPhotoBuilder();
			featureBuilder(layer, attributes, fb);
			fb.coordinate = new LatLng(geometry.get("y").getAsDouble(), geometry.get("x").getAsDouble());
			if(fb.localID == 0) {
				fb.localID = fb.coordinate.hashCode();
			}

			fb.accuracy = layer.accuracyField.getShort(attributes);
			fb.altitude = layer.altitudeField.getShort(attributes);
			fb.rotation = layer.rotationField.getShort(attributes);

			// Photo layers also carry the camera's elevation angle and target position, read from
			// their own fields.
			fb.elevationAngle = layer.elevationAngleField.getShort(attributes);
			fb.targetAltitude = layer.targetAltitudeField.getShort(attributes);
			fb.targetLatitude = layer.targetLatitudeField.getFloat(attributes);
			fb.targetLongitude = layer.targetLongitudeField.getFloat(attributes);
			fb.type = PF_MapPhotoType.fromCode(layer.photoTypeField.getShort(attributes));
			features.add(new PF_MapPhoto(fb));
		}

		else if(layer.isAreaLayer) {
			PF_MapAreaBuilder fb = new PF_MapAreaBuilder();
			featureBuilder(layer, attributes, fb);
			JsonArray rings = geometry.getAsJsonArray("rings");
			fb.type = PF_MapAreaType.fromCode(layer.areaTypeField.getShort(attributes));
			// Each ring becomes a separate PF_MapArea with the shared attributes, so a polygon
			// with an inner ring yields two areas. localID follows the same first-ring rule as
			// lines.
			for(JsonElement pathElement : rings) {
				JsonArray path = pathElement.getAsJsonArray();
				// These ring points are assigned to fb.points.
				List<LatLng> points = new ArrayList<>();
				for(JsonElement pointElement : path) {
					JsonArray coords = pointElement.getAsJsonArray();
					double x = coords.get(0).getAsDouble();
					double y = coords.get(1).getAsDouble();
					points.add(new LatLng(y, x));
				}
				fb.points = points;
				if(fb.localID == 0) {
					fb.localID = points.hashCode();
				}
				features.add(new PF_MapArea(fb));
			}
		}
	}
}
