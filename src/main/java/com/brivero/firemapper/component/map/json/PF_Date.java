/*
 * Converts java.util.Date values to and from JSON. Dates are written as epoch milliseconds and
 * read back from either a plain number or a wrapped string form. When reading fails, the error is
 * logged and null is returned instead of an exception.
 */
package com.brivero.firemapper.component.map.json;

import com.brivero.firemapper.PF_Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.util.Date;

public class PF_Date
{


	public static JsonPrimitive toJson(Date date)
	{
		if(date == null) { return null; }
		return new JsonPrimitive(date.getTime());
	}


	public static Date fromJson(JsonElement jsonElement) throws JsonParseException
	{
		if(jsonElement == null) { return null; }

		try
		{
			if(jsonElement.getAsJsonPrimitive().isString())
			{
				// Accepts "/Date(<millis>)/" and "/Date(<millis>+0000)/" strings
				String dateString = jsonElement.getAsString();
				if(dateString != null)
				{
					dateString = dateString.replace("/Date(", "");
				}

				if(dateString != null)
				{
					dateString = dateString.replace("+0000)/", "");
				}

				if(dateString != null)
				{
					dateString = dateString.replace(")/", "");
				}

				// For "/Date(1500)/" or "/Date(1500+0000)/" the replacements leave "1500". Any
				// other leftover text makes parseLong throw, and the catch logs it.
				long dateLong = Long.parseLong(dateString);
				return new Date(dateLong);
			}

			if(jsonElement.getAsJsonPrimitive().isNumber())
			{
				final long dateLong = jsonElement.getAsLong();
				return new Date(dateLong);
			}

			// Boolean primitives end up here. JsonNull, arrays and objects make getAsJsonPrimitive
			// throw, so they land in the catch instead.
			PF_Log.e("PF_Date", "Unable to deserialised date. " + jsonElement);
		}
		catch(Exception e)
		{
			PF_Log.e("PF_Date", "Unable to deserialized date. Unexpected Error", e);
		}

		return null;
	}

}
