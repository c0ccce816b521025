/*
 * Converts map coordinates to and from a two-element JSON array with latitude first, rounding each
 * value to seven decimal places on output.
 */
package com.brivero.firemapper.component.map.json;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class PF_LatLngAdapter
{


	public static JsonElement toJson(LatLng src)
	{
		JsonArray jsonArray = new JsonArray();
		// For example, 51.12345678 times 10^7 rounds to 511234568, which gives 51.1234568.
		final double latitudeDouble = Math.round(src.latitude * 10000000) / 10000000.0;
		jsonArray.add(new JsonPrimitive(latitudeDouble));
		final double longitudeDouble = Math.round(src.longitude * 10000000) / 10000000.0;
		jsonArray.add(new JsonPrimitive(longitudeDouble));

		return jsonArray;
	}


	/**
	 * Reads only indices 0 and 1; any extra entries are ignored.
	 */
	public static LatLng fromJson(JsonElement jElement)
	{
		JsonArray jsonArray = jElement.getAsJsonArray();

		final double latitude = jsonArray.get(0).getAsDouble();
		final double longitude = jsonArray.get(1).getAsDouble();

		return new LatLng(latitude, longitude);
	}

}
