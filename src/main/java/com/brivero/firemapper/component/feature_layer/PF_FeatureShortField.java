/*
 * Reads and writes one short-valued attribute of a feature's attribute JSON, driven by a config
 * element taken from a layer config object. The config can take three forms: a field-name string;
 * an array of configs tried in order; or a one-entry object. The object either gives a "default"
 * constant or pairs a field name with a lookup dictionary that maps stored codes to numbers.
 * getShort walks the config recursively and returns defaultValue when nothing matches or any
 * exception escapes. setShort walks the same shapes to write the value back into the attributes
 * object.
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
public class 	PF_FeatureShortField {

	public final short defaultValue;
	private final JsonElement _config;

	/**
	 * When key is absent, _config stays null, so getShort always returns defaultValue and setShort
	 * writes nothing.
	 */
	public PF_FeatureShortField(JsonObject config, String key, short defaultValue ) {
		this.defaultValue = defaultValue;

		if ( config.has( key) ) {
			_config = config.get( key );
		} else {
			_config = null;
		}
	}

	public short getShort(JsonObject fields )
	{
		try {
			if ( _config != null ) {
				Short result = getValue( fields, _config );
				if ( result != null ) {
					return result;
				}
			}
			return defaultValue;

		} catch ( Exception e ) {
			PF_Log.e( this, "Invalid Integer", e );
			return defaultValue;
		}
	}

	/**
	 * Null means "no match here", which lets an enclosing array go on to its next entry.
	 */
	private Short getValue( JsonObject fields, JsonElement element )
	{
		// If the named attribute is absent, control falls past the array and object checks, both
		// false for a primitive, and returns null.
		if ( element.isJsonPrimitive() ) {
			String field = element.getAsString();
			if ( fields.has( field ) ) {
				JsonElement attribute = fields.get( field );
				if ( !attribute.isJsonPrimitive() ) {
					return null;
				}
				// A string attribute such as "12" is parsed, while "abc" throws
				// NumberFormatException, which is logged and turned into null so array
				// alternatives are still tried.
				try {
					return attribute.getAsShort();
				} catch ( NumberFormatException e ) {
					PF_Log.e( this, "Invalid Integer", e );
					return null;
				}
			}
		}

		if ( element.isJsonArray() ) {
			for ( JsonElement value : element.getAsJsonArray() ) {
				Short result = getValue(fields, value );
				if ( result != null ) {
					return result;
				}
			}
			return null;
		}

		if ( element.isJsonObject() ) {
			JsonObject config = element.getAsJsonObject();
			// Only single-entry objects are understood; an empty or multi-entry object matches
			// nothing.
			if ( config.size() != 1 ) { return null; }
			Map.Entry<String,JsonElement> entry = config.entrySet().iterator().next();
			String field = entry.getKey();
			JsonElement value = entry.getValue();

			// The constant ignores fields, so placing {"default": 0} last in an array gives a
			// config-level fallback. An unparsable constant throws out to getShort's catch, which
			// returns defaultValue.
			if ( field.equals( "default" ) ) {
				return value.getAsShort();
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
			// The attribute's text is the dictionary key: for config {"TYPE": {"A": 3}} and fields
			// {"TYPE": "A"} the result is 3.
			value = dict.get( value.getAsString() );
			if ( value == null ) { return null; }
			return value.getAsShort();
		}
		return null;
	}

	public void setShort(short value, JsonObject fields )
	{
		if ( _config != null ) {
			setValue( value, fields, _config );
		}
	}

	/**
	 * Returns whether any attribute was written.
	 */
	private boolean setValue(short value, JsonObject fields, JsonElement element )
	{
		// Only a string primitive names a target field; a numeric config primitive falls through
		// to the final log branch.
		if ( element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() ) {
			String field = element.getAsJsonPrimitive().getAsString();
			fields.add( field, new JsonPrimitive( value ) );
			return true;
		}

		if ( element.isJsonArray() ) {
			boolean result = false;
			for ( JsonElement subElement : element.getAsJsonArray() ) {
				// setValue runs first in the condition, so every array entry is written even after
				// an earlier one succeeded.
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
				Log.i("PF_FeatureShortField", "lookupDict must be a dictionary");
				return false;
			}
			JsonObject lookupDict = subElement.getAsJsonObject();

			// Reverse lookup: the value's decimal text is compared with each dictionary value, and
			// the first matching key is written. For dict {"A": 3}, value 3 writes "A".
			String value_s = Short.toString( value );
			for ( Map.Entry<String, JsonElement> entry1 : lookupDict.entrySet() ) {
				String str = entry1.getValue().getAsString();
				if ( TextUtils.equals(value_s, str ) ) {
					fields.addProperty( field, entry1.getKey() );
					return true;
				}
			}
			Log.d("PF_FeatureShortField", "unable to convert" );
			return false;
		} else {
			Log.d("PF_FeatureShortField", "unable to process " + value + " with config: " + element );
			return false;
		}
	}

}
