/*
 * Reads and writes one string attribute of a feature's attribute JSON, using a config element
 * taken from a layer config object. The config is a field name, an array of configs tried in
 * order, or a one-entry object. That object either holds a "default" constant or a field name with
 * a lookup dictionary between stored codes and display strings. getString resolves the config
 * recursively and falls back to defaultValue on no match or any exception. setString uses the same
 * shapes to write a non-null value back into the attributes.
 */
package com.brivero.firemapper.component.feature_layer;

import android.text.TextUtils;
import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class 	PF_FeatureStringField {

	public final String defaultValue;
	private final JsonElement _config;

	/**
	 * A missing key leaves _config null, making getString return defaultValue and setString a
	 * no-op.
	 */
	public PF_FeatureStringField(JsonObject config, String key, String defaultValue ) {
		this.defaultValue = defaultValue;
		if ( config.has( key) ) {
			_config = config.get( key );
		} else {
			_config = null;
		}
	}

	public String getString(JsonObject fields )
	{
		try {
			if ( _config != null ) {
				String result = getValue( fields, _config );
				if ( result != null ) {
					return result;
				}
			}
			return defaultValue;

		} catch ( Exception e ) {
			PF_Log.e( this, "Invalid String", e );
			return defaultValue;
		}
	}

	private String getValue( JsonObject fields, JsonElement element )
	{
		if ( element.isJsonPrimitive() ) {
			String field = element.getAsString();
			if ( fields.has( field ) ) {
				JsonElement attrib = fields.get( field );
				// A numeric attribute comes back as its text, e.g. 5 gives "5". A JSON null is not
				// a JsonPrimitive, so it yields null and the caller falls back.
				if ( attrib instanceof JsonPrimitive ) {
					return attrib.getAsString();
				}
			}
		}

		if ( element.isJsonArray() ) {
			for ( JsonElement value : element.getAsJsonArray() ) {
				String result = getValue(fields, value );
				if ( result != null ) {
					return result;
				}
			}
			return null;
		}

		if ( element.isJsonObject() ) {
			JsonObject config = element.getAsJsonObject();
			// Only one-entry objects are understood; any other size matches nothing.
			if ( config.size() != 1 ) { return null; }
			Map.Entry<String,JsonElement> entry = config.entrySet().iterator().next();
			String field = entry.getKey();
			JsonElement value = entry.getValue();

			// Returns the constant whatever the fields hold; useful as the last entry of an array.
			if ( field.equals( "default" ) ) {
				return value.getAsString();
			}

			if ( !value.isJsonObject() ) {
				PF_Log.e(this, "PF_FieldLayerField: lookup dictionary for "+field+" is not a dictionary. Actual value is "+value);
				return null;
			}
			JsonObject dict = value.getAsJsonObject();
			if ( !fields.has( field ) ) {
				return null;
			}
			value = fields.get( field );
			if ( !( value instanceof JsonPrimitive ) ) {
				return null;
			}
			// The attribute's text selects the dictionary entry: config {"KIND": {"1": "Fire"}}
			// with fields {"KIND": 1} returns "Fire".
			value = dict.get( value.getAsString() );
			if ( value == null ) { return null; }
			return value.getAsString();
		}
		return null;
	}

	public void setString(String value, JsonObject fields )
	{
		if ( _config != null ) {
			// A null value leaves the attributes untouched instead of writing a null property.
			if ( value != null ) {
				setValue( value, fields, _config );
			}
		}
	}

	private boolean setValue(String value, JsonObject fields, JsonElement element )
	{
		if ( element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() ) {
			String field = element.getAsJsonPrimitive().getAsString();
			fields.add( field, new JsonPrimitive( value ) );
			return true;
		}

		if ( element.isJsonArray() ) {
			boolean result = false;
			for ( JsonElement subElement : element.getAsJsonArray() ) {
				// The recursive call comes first, so every target in the array is written, not
				// only the first.
				if ( setValue( value, fields, subElement ) || result ) {
					result = true;
				}
			}
			return result;
		}

		if ( element.isJsonObject() ) {
			JsonObject config = element.getAsJsonObject();
			if ( config.size() != 1 ) { return false; }
			Map.Entry<String,JsonElement> entry = config.entrySet().iterator().next();
			String field = entry.getKey();
			JsonElement subElement = entry.getValue();
			if ( !subElement.isJsonObject() ) {
				Log.i("PF_FeatureStringField", "lookupDict must be a dictionary");
				return false;
			}

			JsonObject lookupDict = subElement.getAsJsonObject();
			for ( Map.Entry<String, JsonElement> entry1 : lookupDict.entrySet() ) {
				String str = entry1.getValue().getAsString();
				// Reverse lookup: the first dictionary key whose value equals the given string is
				// written, so {"1": "Fire"} stores "1" for "Fire".
				if ( TextUtils.equals( value, str ) ) {
					fields.addProperty( field, entry1.getKey() );
					return true;
				}
			}
			Log.d("PF_FeatureStringField", "unable to convert" );
			return false;
		} else {
			Log.d("PF_FeatureStringField", "unable to process " + value + " with config: " + element );
			return false;
		}
	}

}
