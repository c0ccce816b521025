/*
 * Formats a speed in metres per second as rounded km/hr or mph, treating anything under 1 m/s as
 * "Stationary" and negative speeds as empty. For example, 10 m/s gives "36 km/hr" or "22 mph".
 */
package com.brivero.pocketfire.formatter;

public class PF_SpeedFormat {

    public static String metric(float metresPerSec) {

        if (metresPerSec < 0) {
            return "";
        } else if (metresPerSec < 1) {
            return "Stationary";
        } else {
            return Math.round(metresPerSec * 3.6f) + " km/hr";
        }
    }

    public static String imperial(float metresPerSec) {

        if (metresPerSec < 0) {
            return "";
        } else if (metresPerSec < 1) {
            return "Stationary";
        } else {
            return Math.round(metresPerSec * 2.23694f) + " mph";
        }
    }

}
