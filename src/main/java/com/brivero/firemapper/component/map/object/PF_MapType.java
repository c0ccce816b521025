/*
 * Lists the map types, each with the integer code stored under MapType in map JSON and a display
 * name; fromCode turns a stored code back into a constant.
 */
package com.brivero.firemapper.component.map.object;

import com.brivero.firemapper.PF_Log;

import java.util.HashMap;
import java.util.Map;

public enum PF_MapType {

    Local(0, "Local Map"),
    Imported(1, "Imported Map"),
    ImportedGPX(2, "Imported GPX"),
    ImportedKML(3, "Imported KML"),
    ImportedKMZ(4, "Imported KMZ"),
    ImportedGeoJson(5, "Imported GeoJson"),
    ImportedPDF(6, "Imported PDF");

    public static Map<Integer, PF_MapType> mapTypes;

    public static PF_MapType fromCode(int typeCode) {

        // The code table is filled from values() on first use; any code absent from it is logged
        // and read as Imported, e.g. code 9 gives Imported.
        if (mapTypes == null) {
            mapTypes = new HashMap<>();
            for (PF_MapType mapType : PF_MapType.values())
                mapTypes.put(mapType.getTypeCode(), mapType);
        }

        PF_MapType mapType = mapTypes.get(typeCode);
        if (mapType == null) {
            PF_Log.e("PF_MapType", "Unknown PF_MapType code with " + typeCode);
            return Imported;
        }

        return mapType;
    }

    private int typeCode;
    private String typeName;

    PF_MapType(int typeCode, String typeName) {
        this.typeCode = typeCode;
        this.typeName = typeName;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public String getTypeName() {
        return typeName;
    }
}
