/*
 * Computes the area of a polygon of latitude/longitude points on a spherical earth, and formats
 * square metres as hectares or acres. Both getArea overloads sum a signed term for each edge
 * through polarTriangleArea and scale the sum to square metres. The localizedUnits overloads pick
 * the hectare or acre formatter from a flag or from the user's profile setting.
 */
package com.brivero.pocketfire.formatter;

import android.content.Context;

import com.brivero.pocketfire.profile.PF_Profile;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

public class PF_AreaFormat {

    /**
     * The polygon is treated as closed by starting from the last point, so n points give n edges;
     * each point is mapped to the tangent of half its colatitude. Edge terms are signed by winding
     * direction, so taking the absolute value gives clockwise and anticlockwise rings the same
     * area. An empty list throws, because get(-1) is out of range.
     */
    public static double getArea(List<LatLng> locations) {
        LatLng previousLocation = locations.get(locations.size() - 1);
        double tan1 = Math.tan((Math.PI / 2 - Math.toRadians(previousLocation.latitude)) / 2.0);
        double theta1 = Math.toRadians(previousLocation.longitude);
        double area = 0.0;
        for (LatLng location : locations) {
            double tan2 = Math.tan((Math.PI / 2 - Math.toRadians(location.latitude)) / 2.0);
            double theta2 = Math.toRadians(location.longitude);
            area += polarTriangleArea(tan2, theta2, tan1, theta1);
            tan1 = tan2;
            theta1 = theta2;
        }

        // Scale the spherical excess by the square of the earth's radius (6,371,009 m) to get square metres
        return Math.abs(area * 4.0589755678081E13);
    }

    /**
     * Same computation as the list version, with the closing vertex taken from index size - 1.
     */
    public static double getArea(LatLng[] locations, int size) {
        LatLng previousLocation = locations[size - 1];
        double tan1 = Math.tan((Math.PI / 2 - Math.toRadians(previousLocation.latitude)) / 2.0);
        double theta1 = Math.toRadians(previousLocation.longitude);
        double area = 0.0;
        for (LatLng location : locations) {
            double tan2 = Math.tan((Math.PI / 2 - Math.toRadians(location.latitude)) / 2.0);
            double theta2 = Math.toRadians(location.longitude);
            area += polarTriangleArea(tan2, theta2, tan1, theta1);
            tan1 = tan2;
            theta1 = theta2;
        }

        // Scale the spherical excess by the square of the earth's radius (6,371,009 m) to get square metres
        return Math.abs(area * 4.0589755678081E13);
    }

    /**
     * Returns the signed spherical excess of the triangle formed by the pole and the two points,
     * computed from their half-colatitude tangents and their difference in longitude.
     */
    private static double polarTriangleArea(double tan1, double theta1, double tan2, double theta2) {
        double deltaTheta = theta1 - theta2;
        double tantan = tan1 * tan2;
        return 2 * Math.atan2(tantan * Math.sin(deltaTheta), 1 + tantan * Math.cos(deltaTheta));
    }

    /**
     * Areas up to 100 m² give an empty string, and precision drops as area grows. For example, 500
     * m² gives "0.05 ha", 5,000 m² gives "0.5 ha", and 12,345,678 m² rounds to "1,235 ha" with
     * grouping separators.
     */
    public static String hectares(double areaMetresSq) {
        if (areaMetresSq <= 100) {
            return "";
        } else if (areaMetresSq < 1000) {
            return String.format(Locale.US, "%.2f ha", (areaMetresSq * 0.0001));
        } else if (areaMetresSq < 10000) {
            return String.format(Locale.US, "%.1f ha", (areaMetresSq * 0.0001));
        } else {
            return String.format(Locale.US, "%,d ha", (int) Math.round(areaMetresSq * 0.0001));
        }

    }

    /**
     * Converts at 0.000247105381 acres per square metre, so 1,000 m² gives "0.2 acres" and 10,000
     * m² gives "2 acres".
     */
    public static String acres(double areaMetresSq) {
        if (areaMetresSq <= 40) {
            // Less than 0.01 acres
            return "";
        } else if (areaMetresSq < 406) {
            // Less than 0.1 acre
            return String.format(Locale.US, "%.2f acres", (areaMetresSq * 0.000247105381));
        } else if (areaMetresSq < 4046) {
            // Less than 1 acre
            return String.format(Locale.US, "%.1f acres", (areaMetresSq * 0.000247105381));
        } else {
            return String.format(Locale.US, "%.0f acres", (areaMetresSq * 0.000247105381));
        }
    }

    /**
     * Reads the metric preference from the user's profile and defers to the boolean overload.
     */
    public static String localizedUnits(Context context, double areaMetresSq) {
        boolean useMetricUnits = PF_Profile.getInstance(context).getUseMetricUnits();
        return localizedUnits(useMetricUnits, areaMetresSq);
    }

    /**
     * Localized nicely formatted area from square meters.
     *
     * @param useMetricUnits Units
     * @param areaMetresSq   Area in square meters
     * @return Nicely formatted text
     */
    public static String localizedUnits(boolean useMetricUnits, double areaMetresSq) {
        if (useMetricUnits) {
            return hectares(areaMetresSq);
        } else {
            return acres(areaMetresSq);
        } // End if
    } // End method

} // End class
