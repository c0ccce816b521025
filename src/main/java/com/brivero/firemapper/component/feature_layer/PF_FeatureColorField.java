package com.brivero.firemapper.component.feature_layer;

import android.graphics.Color;

import com.brivero.firemapper.PF_Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Reads a color from feature properties using a config entry that can be a field name, a list of
 * alternatives, or a single-key lookup object.
 */
public class PF_FeatureColorField
	{
	private final JsonElement _config;

	public final int defaultValue;

	public PF_FeatureColorField(JsonObject config, String name, int defaultValue)
		{
		this.defaultValue = defaultValue;

		if (config.has(name))
			_config = config.get(name);
		else
			_config = null;
		}

	/**
	 * Get the color for a field in the supplied feature.
	 *
	 * @param properties the entity properties from which to retrieve a color.
	 *
	 * @return the color. If config doesn't have a value for the field value from the properties then the default value
	 * will be returned. Field value is expected to be an html format hex string, e.g. "#RRGGBB" or "#AARRGGBB".
	 */
	public int getColor(JsonObject properties)
		{
		// Any parse or lookup failure, including a malformed color string, is logged and falls
		// back to defaultValue.
		try
			{
			if (_config != null)
				{
				String value = getValue(properties, _config);

				if (value != null)
					{
					return Color.parseColor(value);
					}
				}
			return defaultValue;
			}
		catch (Exception e)
			{
			PF_Log.e(this, "Invalid Color", e);
			return defaultValue;
			}
		}

	private String getValue(JsonObject featureProperties, JsonElement config)
		{
		if (config.isJsonPrimitive())
			{
			String fieldName = config.getAsString();
			if (featureProperties.get(fieldName) instanceof JsonPrimitive)
				return featureProperties.get(fieldName).getAsString();
			}

		// Array entries are tried in order; the first that yields a non-null value wins.
		if (config.isJsonArray())
			{
			for (JsonElement entry : config.getAsJsonArray())
				{
				String value = getValue(featureProperties, entry);
				if (value != null)
					return value;
				}
			return null;
			}

		if (config.isJsonObject())
			{
			JsonObject object = config.getAsJsonObject();
			// Format must be an association array with a single key. This entry is used to lookup the value of this
			// field from the passed in properties.
			if (object.size() != 1)
				return null;

			// Get the first (and only) entry from the object to use for the lookup
			Map.Entry<String, JsonElement> entry = object.entrySet().iterator().next();

			String key = entry.getKey();
			JsonElement value = entry.getValue();

			// A "default" key returns its value directly, without looking at the properties.
			if (key.equals("default"))
				return value.getAsString();

			// The entry value format must be a dictionary.
			if (!value.isJsonObject())
				{
				PF_Log.e(this,"PF_FieldLayerField: lookup dictionary for " + key + " is not a dictionary. Actual value is " + value);
				return null;
				}

			JsonObject dictionary = value.getAsJsonObject();

			if (!featureProperties.has(key))
				return null;

			JsonElement propertyValue = featureProperties.get(key);
			// Only primitive property values can be used for the lookup.
			if (propertyValue instanceof JsonPrimitive)
				{
				JsonElement mapped = dictionary.get(propertyValue.getAsString());
				if (mapped != null)
					return mapped.getAsString();
				}
			}
		return null;
		}
	}
