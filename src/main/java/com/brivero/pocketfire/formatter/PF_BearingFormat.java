/*
 * Converts a bearing in degrees into the nearest compass point of an 8- or 16-point rose, either
 * as an abbreviation or as a full name. Both lookups share one index computation, which wraps the
 * bearing and rounds it to the nearest point.
 */
package com.brivero.pocketfire.formatter;

public class PF_BearingFormat {

    // The 16 compass points clockwise from north, 22.5 degrees apart; 8 and fewer points use every
    // second (fourth, ...) entry.
    private static final String[] LETTERS = {
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
    };

    // The 8-point names also take the "erly" suffix of wind names, e.g. "Southwesterly".
    private static final String[] NAMES = {
            "North", "North-northeast", "Northeast", "East-northeast",
            "East", "East-southeast", "Southeast", "South-southeast",
            "South", "South-southwest", "Southwest", "West-southwest",
            "West", "West-northwest", "Northwest", "North-northwest"
    };

    /**
     * Upper-case abbreviation of the nearest of the given number of points (8 or 16), e.g. 110
     * gives "E" with 8 points and "ESE" with 16.
     */
    public static String getLetter(int points, int bearing) {
        return LETTERS[getIndex(points, bearing)];
    }

    /**
     * Name of the nearest of the given number of points (8 or 16), e.g. 225 gives "Southwest".
     */
    public static String getName(int points, int bearing) {
        return NAMES[getIndex(points, bearing)];
    }

    /**
     * Each point covers a sector centred on its heading, so with 8 points N runs from 337.5 up to
     * 22.5 degrees. The bearing is wrapped into 0 to 359 first, so 360 gives N and -1 gives the
     * sector of 359.
     */
    private static int getIndex(int points, int bearing) {
        // Java's % keeps the sign of the dividend, so -1 % 360 is -1; adding 360 and taking %
        // again gives 359, and 720 gives 0.
        int degrees = ((bearing % 360) + 360) % 360;
        // Rounds to the nearest point, then wraps the top one back to north: with 8 points, 110
        // gives 2.44, which rounds to 2, and 350 gives 7.78, which rounds to 8 and so becomes 0.
        int point = (int) Math.round(degrees * points / 360.0) % points;
        // Steps through the 16-entry tables in strides of 2 for 8 points and 1 for 16, so point 2
        // of 8 lands on "E".
        return point * (LETTERS.length / points);
    }
}
