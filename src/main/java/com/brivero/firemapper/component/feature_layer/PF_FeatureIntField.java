package com.brivero.firemapper.component.feature_layer;

import android.text.TextUtils;
import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Integer counterpart of the float field, with the same config forms for reading and writing.
 */
public class PF_FeatureIntField
	{
	private final JsonElement _config;
	private final int  			_defaultValue;

	public PF_FeatureIntField(JsonObject config, String name, int defaultValue)
		{
		_defaultValue = defaultValue;

		if (config.has(name))
			_config = config.get(name);
		else
			_config = null;
		}

	/***
	 * Helper routine to extract the value of an integer field from an entity's properties.
	 *
	 * @return The value or {@link #_defaultValue} if there is a problem extracting it.
	 ***/
	public int getInt(JsonObject featureProperties)
		{
		try
			{
			if (_config != null)
				{
				Integer value = getValue(featureProperties, _config);

				if (value != null)
					{
					return value;
					}
				}
			return _defaultValue;
			}
		catch (Exception e)
			{
			PF_Log.e(this, "Invalid Integer", e);
			return _defaultValue;
			}
		}

	private Integer getValue(JsonObject featureProperties, JsonElement config)
		{
		if (config.isJsonPrimitive())
			{
			String fieldName = config.getAsString();
			if (featureProperties.get(fieldName) instanceof JsonPrimitive)
				return featureProperties.get(fieldName).getAsInt();
			}

		if (config.isJsonArray())
			{
			for (JsonElement entry : config.getAsJsonArray())
				{
				Integer value = getValue(featureProperties, entry);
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
				return value.getAsInt();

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
				// A property value missing from the dictionary returns null, so the next array
				// entry or the default is used.
				JsonElement v = dictionary.get(propertyValue.getAsString());
				if (v == null)
					return null;

				return v.getAsInt();
				}

			}

		return null;
		}


	public void setInt(int value, JsonObject properties)
		{
		if (_config == null)
			return;

		setValue(value, properties, _config);
		}

	private boolean setValue(int value, JsonObject properties, JsonElement config)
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
				// All array entries are written; the result reports whether any of them succeeded.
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
			String entryValue = Integer.toString(value);

			for (Map.Entry<String, JsonElement> dictEntry : lookupDict.entrySet())
				{
				if (TextUtils.equals(entryValue, dictEntry.getValue().getAsString()))
					{
					// The stored property is the dictionary key, a string, not the integer itself.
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
