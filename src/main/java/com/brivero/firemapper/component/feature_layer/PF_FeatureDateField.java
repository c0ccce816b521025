package com.brivero.firemapper.component.feature_layer;

import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads and writes dates stored in properties as local-time milliseconds in the given time zone,
 * converting to and from UTC.
 */
public class PF_FeatureDateField
	{
	private final JsonElement _config;
	public final  TimeZone    timeZone;

	public PF_FeatureDateField(JsonObject config, String name, TimeZone timeZone)
		{
		this.timeZone = timeZone;

		JsonElement temp = null;
		if (config.has(name))
			temp = config.get(name);
		_config = temp;
		}

	/***
	 * Helper routine to extract the value of a field from an entity's properties.
	 *
	 * @return The value or null if there is a problem with extracting it.
	 ***/
	public Date getDate(JsonObject properties)
		{

		try
			{
			if (_config != null)
				{
				// Get the date value as milliseconds.
				Long value = getValue(properties, _config);

				// Zero is treated the same as absent, so an epoch-zero date can never be read
				// back.
				if (!(value == null || value == 0))
					{
					// Calculate the time zone offset from UTC at the stored time.
					final long currOffsetFromUTC = timeZone.getOffset(value);

					// Convert the raw local value to UTC by subtracting the offset.
					return new Date(value - currOffsetFromUTC);
					}
				}
			}
		catch (Exception e)
			{
			PF_Log.e(this, "Invalid Date", e);
			}

		return null;
		}

	private Long getValue(JsonObject properties, JsonElement config)
		{
		if (config.isJsonPrimitive())
			{
			String fieldName = config.getAsString();
			if (properties.has(fieldName))
				{
				JsonElement propertyValue = properties.get(fieldName);
				if (propertyValue instanceof JsonPrimitive)
					return propertyValue.getAsLong();
				}
			}

		if (config.isJsonArray())
			{
			for (JsonElement entry : config.getAsJsonArray())
				{
				Long value = getValue(properties, entry);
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

			// A "default" value is returned raw and still goes through the time zone conversion in
			// getDate.
			if (key.equals("default"))
				return value.getAsLong();

			// The entry value format must be a dictionary.
			if (!value.isJsonObject())
				{
				PF_Log.e(this,"PF_FieldLayerField: lookup dictionary for " + key + " is not a dictionary. Actual value is " + value);
				return null;
				}

			JsonObject dictionary = value.getAsJsonObject();

			if (!properties.has(key))
				return null;

			JsonElement propertyValue = properties.get(key);
			// Only primitive property values can be used for the lookup.
			if (propertyValue instanceof JsonPrimitive)
				{
				// Unlike the color and float readers, a missing dictionary entry returns null here
				// instead of throwing.
				JsonElement v = dictionary.get(propertyValue.getAsString());
				if (v == null)
					return null;

				return v.getAsLong();
				}
			}

		return null;
		}

	/***
	 * Helper routine to set the value of a field in an entity's properties.
	 ***/
	public void setDate(Date value, JsonObject properties)
		{
		if (_config == null)
			return;

		if (value == null)
			return;

		// Calculate the time zone offset from UTC at the given time.
		final long currOffsetFromUTC = timeZone.getOffset(value.getTime());

		// Convert the UTC value to local time by adding the offset.
		Calendar cal = Calendar.getInstance();
		cal.setTime(value);
		// The offset is cast to int, which is fine for real time zone offsets (at most a few
		// hours, in ms).
		cal.add(Calendar.MILLISECOND, (int)currOffsetFromUTC);

		setValue(cal.getTimeInMillis(), properties, _config);
		}

	private void setValue(long time, JsonObject properties, JsonElement config)
		{

		// Only a plain string field name is writable; arrays and lookup objects are logged and
		// ignored, so the date is not stored.
		if (config.isJsonPrimitive() && config.getAsJsonPrimitive().isString())
			{
			properties.add(config.getAsJsonPrimitive().getAsString(), new JsonPrimitive(time));
			return;
			}
		Log.d("PF_FeatureStringField", "unable to process " + time + " with config: " + config);
		}
	}
