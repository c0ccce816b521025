/*
 * Maps the numeric activity codes 0 to 7 to named activity kinds, with Unknown as the fallback for
 * any other code.
 */
package com.brivero.firemapper.component.map.type;

import com.brivero.firemapper.PF_Log;

public enum PF_ActivityType {

    Unknown((short) 0, "Unknown"),
    Walking((short) 1, "Walking"),
    Running((short) 2, "Running"),
    Vehicle((short) 3, "Vehicle"),
    Bicycle((short) 4, "Bicycle"),
    Helicopter((short) 5, "Helicopter"),
    Aircraft((short) 6, "Aircraft"),
    Stationary((short) 7, "Stationary");

    private static final PF_ActivityType[] activityTypes = values();

    public final short value;
    public final String name;

    PF_ActivityType(short value, String name) {
        this.value = value;
        this.name = name;
    }

    public static PF_ActivityType fromCode(short code) {
        // Indexing the cached values() array works because each constant's value equals its
        // ordinal; a code such as -1 or 8 logs an error and returns Unknown.
        if (code < 0 || code >= activityTypes.length) {
            PF_Log.e("PF_ActivityType", "Unknown Activity Type code with " + code);
            return Unknown;
        }
        return activityTypes[code];
    }
}
