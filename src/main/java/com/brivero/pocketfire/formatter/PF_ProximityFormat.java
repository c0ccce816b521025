/*
 * Builds text such as "<method> while Near-by (450 m away)" from a distance in metres and the
 * capture method named by the source; a negative distance gives an empty string.
 */
package com.brivero.pocketfire.formatter;

import com.brivero.firemapper.component.map.type.PF_Source;

public class PF_ProximityFormat {

    public static String withSource(float proximity, PF_Source source) {

        if (proximity < 0) {
            return "";
        }

        String prefix = source.method;

        if (proximity < 10) {
            return prefix + " while On-site";
        } else if (proximity < 200) {
            return prefix + " while On-site (" + (int) proximity + " m away)";
        } else if (proximity < 1000) {
            return prefix + " while Near-by (" + (int) proximity + " m away)";
        } else if (proximity < 2000) {
            // Kilometres are truncated, not rounded, so 1,500 m reads "1 km away".
            return prefix + " while Near-by (" + (int) (proximity / 1000f) + " km away)";
        } else {
            return prefix + " while Off-site (" + (int) (proximity / 1000f) + " km away)";
        }
    }
}
