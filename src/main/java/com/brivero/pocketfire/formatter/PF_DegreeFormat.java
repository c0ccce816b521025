/*
 * Formats one coordinate value as text in decimal degrees, in degrees and decimal minutes, or in
 * degrees, minutes and seconds.
 */
package com.brivero.pocketfire.formatter;

import java.util.Locale;

public class PF_DegreeFormat {

    /**
     * Prints seven significant digits, so -33.8688 becomes "-33.86880˚".
     */
    public static String toDecimalDegrees(double dddddd) {
        return String.format(Locale.US, "%.7g˚", dddddd);
    }

    /**
     * The sign is taken from the original value and added as a prefix, so -0.5 still prints "-0˚".
     * For example, -33.8688 splits into 33 degrees and 52.128 minutes, giving "-33˚  52.128′".
     */
    public static String toDegreesMinutes(double degrees) {
        double absDegrees = Math.abs(degrees);              // Handle negative latitudes (south) and longitudes (west)
        int dddd = (int) Math.floor(absDegrees);        // dddd
        double minutes = (absDegrees - dddd) * 60;          // MM.MMMMMMM
        return String.format(Locale.US, "%s%d˚  %.5g′", (degrees < 0) ? "-" : "", dddd, minutes);
    }

    /**
     * Splits the minutes again, so -33.8688 becomes 33˚, 52′ and 7.68 seconds, with the seconds
     * printed to three significant digits.
     */
    public static String toDegreesMinutesSeconds(double degrees) {
        double absDegrees = Math.abs(degrees);                      // Handle negative latitudes (south) and longitudes (west)
        int dddd = (int) Math.floor(absDegrees);        // dddd
        double minutes = (absDegrees - dddd) * 60;          // .MMMMMMM
        int MM = (int) Math.floor(minutes);                 // MM
        double seconds = (minutes - MM) * 60;               // .SSSSS

        return String.format(Locale.US, "%s%d˚ %d′ %.3g″", (degrees < 0) ? "-" : "", dddd, MM, seconds);

    }
}
