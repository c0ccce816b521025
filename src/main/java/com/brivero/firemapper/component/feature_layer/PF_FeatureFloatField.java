package com.brivero.firemapper.component.feature_layer;

import android.text.TextUtils;
import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Reads and writes a float property through a config entry: a field name, an ordered list of
 * alternatives, or a single-key lookup dictionary.
 */
public class PF_FeatureFloatField
	{
	private final JsonElement _config;
	private final float  			_defaultValue;

	public PF_FeatureFloatField(JsonObject config, String name, float defaultValue)
		{
		_defaultValue = defaultValue;

		if (config.has(name))
			_config = config.get(name);
		else
			_config = null;
		}

	/**
	 * Helper routine to extract the value of a float field from an entity's properties.
	 *
	 * @return The value or {@link #_defaultValue} if there is a problem extracting it.
	 */
	public float getFloat(JsonObject featureProperties)
		{
		try
			{
			if (_config != null)
				{
				// getAsFloat throws on non-numeric strings; the catch below turns that into the
				// default value.
				Float value = getValue(featureProperties, _config);

				if (value != null)
					{
					return value;
					}
				}
			return _defaultValue;
			}
		catch (Exception e)
			{
			PF_Log.e(this, "Invalid Float", e);
			return _defaultValue;
			}
		}

	private Float getValue(JsonObject featureProperties, JsonElement config)
		{
		if (config.isJsonPrimitive())
			{
			String fieldName = config.getAsString();
			if (featureProperties.get(fieldName) instanceof JsonPrimitive)
				return featureProperties.get(fieldName).getAsFloat();
			}

		if (config.isJsonArray())
			{
			for (JsonElement entry : config.getAsJsonArray())
				{
				Float value = getValue(featureProperties, entry);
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

			if (key.equals("default"))
				return value.getAsFloat();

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
					return mapped.getAsFloat();
				}
			}

		return null;
		}


	public void setFloat(float value, JsonObject properties)
		{
		if (_config == null)
			return;

		setValue(value, properties, _config);
		}

	private boolean setValue(float value, JsonObject properties, JsonElement config)
		{

		if (config.isJsonPrimitive() && config.getAsJsonPrimitive().isString())
			{
      properties.add(config.getAsJsonPrimitive().getAsString(), new JsonPrimitive(value));
			return true;
			}
		if (config.isJsonArray())
			{
			boolean changed = false;
			for (JsonElement entry : config.getAsJsonArray())
				{
				// Every array entry is written, not just the first; changed becomes true once any
				// entry succeeds.
				if (setValue(value, properties, entry) || changed)
					{
					changed = true;
					}
				}
			return changed;
			}
		if (config.isJsonObject())
			{
			JsonObject lookupDict = config.getAsJsonObject();
			if (lookupDict.size() != 1)
				return false;

			Map.Entry<String, JsonElement> entry = lookupDict.entrySet().iterator().next();
			String fieldName = entry.getKey();

			if (!entry.getValue().isJsonObject())
				{
				Log.i("PF_FeatureShortField", "lookupDict must be a dictionary");
				return false;
				}

			lookupDict = entry.getValue().getAsJsonObject();

			// convert the value to a String to be used as a foreign key for lookup.
			String entryValue = Float.toString(value);

			for (Map.Entry<String, JsonElement> dictEntry : lookupDict.entrySet())
				{
				// The first dictionary entry whose value matches supplies the key that is stored;
				// with duplicate values the iteration order decides.
				JsonElement dictValue = dictEntry.getValue();
				if (dictValue.isJsonPrimitive() && dictValue.getAsJsonPrimitive().isNumber()
						? dictValue.getAsFloat() == value
						: TextUtils.equals(entryValue, dictValue.getAsString()))
					{
					properties.addProperty(fieldName, dictEntry.getKey());
					return true;
					}
				}
			Log.d("PF_FeatureShortField", "unable to convert");
			return false;
			}
		Log.d("PF_FeatureShortField", "unable to process " + value + " with config: " + config);
		return false;
		}
	}
