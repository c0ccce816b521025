/*
 * Keeps string metadata for a map object, cleaning each value as it is added, and writes it out as
 * KML ExtendedData, GPX extensions or a flat JSON object. Each typed add overload treats its empty
 * case (null, false or zero) as absent and stores nothing, so those values never reach any output.
 * Every stored value is a string. fromJson sends primitive members back through the string add, so
 * imported values are cleaned the same way.
 */
package com.brivero.firemapper.component.map.object;

import android.text.Html;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class PF_Metadata {
    private final ArrayMap<String, String> map;

    public PF_Metadata() {
        map = new ArrayMap<>();
    }
    public PF_Metadata(PF_Metadata metadata) {
        map = new ArrayMap<>();
        map.putAll(metadata.map);
    }

    /**
     * Cleaning runs in a fixed order: drop literal "(null)", turn tags into spaces, replace each
     * run of characters outside letters, digits and _ ( ) space : / . - with one space, collapse
     * whitespace, cut to 1000 characters, then trim. Example: "<b>Crew</b> #4" becomes " Crew  4"
     * and is stored as "Crew 4". A value left empty is not stored, and any earlier entry for the
     * key stays.
     */
    public PF_Metadata add(String key, String value) {
        if (value == null) return this;
        value = value.replace("(null)","");
        value = value.replaceAll("<.*?>", " ");
        value = value.replaceAll("[^a-zA-Z0-9_() :/.-]+"," ");
        value = value.replaceAll("\\s+", " ");
        if (value.length() > 1000) value = value.substring(0,1000);
        value = value.trim();
        if (value.length() == 0) return this;
        map.put(key, value);
        return this;
    }

    public PF_Metadata add(String key, boolean value) {
        if (!value) return this;
        map.put(key, "true");
        return this;
    }

    /**
     * Stored as epoch milliseconds.
     */
    public PF_Metadata add(String key, Date value) {
        if (value == null) return this;
        map.put(key, Long.toString(value.getTime()));
        return this;
    }

    public PF_Metadata add(String key, long value) {
        if (value == 0) return this;
        map.put(key, Long.toString(value));
        return this;
    }

    /**
     * Zero counts as unset, so 0.0 and -0.0 are both skipped.
     */
    public PF_Metadata add(String key, double value) {
        if (value == 0f) return this;
        map.put(key, Double.toString(value));
        return this;
    }

    public String get(String key) {
        return map.get(key);
    }

    public int size() {
        return map.size();
    }

    public Collection<String> values() {
        return map.values();
    }

    public String toKML() {
        final StringBuilder sb = new StringBuilder();

        sb.append("<ExtendedData>\n");
        // Keys are escaped for the quoted attribute; values go through escapeHtml.
        for (String key : map.keySet()) {
            sb.append("<Data name=\"");
            sb.append(TextUtils.htmlEncode(key));
            sb.append("\"><value>");
            sb.append(Html.escapeHtml(map.get(key)));
            sb.append("</value></Data>");
        }
        sb.append("</ExtendedData>\n");
        return sb.toString();
    }

    /**
     * The element must be a JSON object, or Gson's getAsJsonObject throws. Only primitive members
     * are kept; nested objects, arrays and JSON null are skipped.
     */
    public static PF_Metadata fromJson(JsonElement json) {
        PF_Metadata metadata = new PF_Metadata();

        JsonObject object = json.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                metadata.add(entry.getKey(), entry.getValue().getAsString());
            }
        }

        return metadata;
    }

    /**
     * Every value goes out as a JSON string, so numbers added through the long or double overloads
     * come back from fromJson as strings.
     */
    public JsonObject toJson() {
        JsonObject holder = new JsonObject();

        for (String key : map.keySet()) {
            holder.addProperty(key, map.get(key));
        }

        return holder;
    }

    public String toGPX() {
        final StringBuilder sb = new StringBuilder();

        sb.append("<extensions>\n");
        // The key itself becomes the element name; only the value is escaped.
        for (String key : map.keySet()) {
            sb.append("<").append(key).append(">").append(Html.escapeHtml(map.get(key))).append("</").append(key).append(">");
        }
        sb.append("</extensions>\n");
        return sb.toString();
    }
}
