/*
 * Holds the symbol sets parsed from a JSON array, with lookup by position or by name.
 */
package com.brivero.pocketfire.profile;

import android.text.TextUtils;

import com.brivero.firemapper.PF_Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

public class PF_SymbolSets {

    private PF_SymbolSet[] symbolSets = new PF_SymbolSet[0];

    public int size() {
        return symbolSets.length;
    }

    public PF_SymbolSet get(int ix) {
        return symbolSets[ix];
    }

    /**
     * Returns the first set whose name matches, skipping null slots, or null when none match.
     */
    public PF_SymbolSet get(String name) {
        for (PF_SymbolSet set : symbolSets) {
            if (set != null && TextUtils.equals(set.getName(), name)) return set;
        }
        return null;
    }

    /**
     * Makes one slot per input element. A non-object element is logged and its slot stays null,
     * while the index still advances so positions match the source array; size and get(int)
     * therefore include those null slots.
     */
    public static PF_SymbolSets fromJson(JsonArray symbolsJson) {
        final PF_SymbolSets symbols = new PF_SymbolSets();
        symbols.symbolSets = new PF_SymbolSet[symbolsJson.size()];
        int ix = 0;
        for (JsonElement json : symbolsJson) {
            if (json.isJsonObject())  {
                symbols.symbolSets[ix] = new PF_SymbolSet(json.getAsJsonObject());
            } else {
                PF_Log.e("PF_SymbolSets", "Unexpected type" + json);
            }
            ix++;
        }
        return symbols;
    }

    public PF_SymbolSet[] asArray() {
        return symbolSets;
    }
}
