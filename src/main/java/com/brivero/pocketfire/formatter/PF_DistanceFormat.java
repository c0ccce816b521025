/*
 * Measures great-circle distances between coordinates and turns metre values into display strings:
 * metric or imperial units, hose lengths and walking times. The list and array path lengths sum
 * the LatLng pair distance over consecutive points. Methods taking a Context read the metric
 * preference from the user's profile and pass it to their boolean overloads.
 */
package com.brivero.pocketfire.formatter;

import android.content.Context;
import android.location.Location;

import com.brivero.pocketfire.profile.PF_Profile;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

public class PF_DistanceFormat {

    public static double getDistance(Location lo1, Location lo2) {
        return lo1.distanceTo(lo2);
    }

    //Returns distance in metres
    public static double getDistance(LatLng ll1, LatLng ll2) {
        // A missing endpoint counts as zero distance, so path sums skip over null entries instead
        // of failing.
        if (ll1 == null) {
            return 0;
        }

        if (ll2 == null) {
            return 0;
        }

        final int R = 6371000; // Radius of the earth in metres
        double latDistance = (ll2.latitude - ll1.latitude) * Math.PI / 180F;
        double lonDistance = (ll2.longitude - ll1.longitude) * Math.PI / 180F;
        double lat1 = ll1.latitude * Math.PI / 180F;
        double lat2 = ll2.latitude * Math.PI / 180F;
        // Haversine formula: a is the squared half-chord between the points and c is the central
        // angle in radians, so R * c is metres along the surface.
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * An empty or single-point list gives 0.
     */
    public static double getDistance(List<LatLng> coords) {
        LatLng previousLatLng = null;
        float distance = 0;
        for (LatLng latLng : coords) {
            if (previousLatLng != null) {
                distance += getDistance(latLng, previousLatLng);
            }
            previousLatLng = latLng;
        }
        return distance;
    }

    /**
     * Only the first size entries are used, so a partly filled array can be measured; a size of 0
     * or 1 gives 0.
     */
    public static double getDistance(LatLng[] coords, int size) {
        float distance = 0;
        for (int i = 1; i < size; i++) {
            distance += getDistance(coords[i], coords[i - 1]);
        }
        return distance;
    }

    public static double getDistance(LatLng[] coords) {
        return getDistance(coords, coords.length);
    }

    public static String metricUnits(double distanceMetres) {
        if (distanceMetres < 0) {
            return "";
        } else if (distanceMetres < 1000) {
            return String.format(Locale.US, "%.0f m", distanceMetres);
        } else if (distanceMetres == 1000) {
            return "1 km";
        } else if (distanceMetres < 10000) {
            return String.format(Locale.US, "%.1f km", distanceMetres / 1000f);
        } else {
            return String.format(Locale.US, "%.0f km", distanceMetres / 1000f);
        }
    }

    public static String imperialUnits(double distanceMetres) {
        if (distanceMetres < 0) {
            return "";
        } else if (distanceMetres < 500) {
            // Below 500 m the result is in feet, so 100 m gives "328 ft"; from 500 m it switches
            // to miles, so 500 m gives "0.3 mi".
            return String.format(Locale.US, "%.0f ft", distanceMetres * 3.2808399);
        } else if (distanceMetres < 16000) {
            return String.format(Locale.US, "%.1f mi", distanceMetres * 0.000621371192);
        } else {
            return String.format(Locale.US, "%.0f mi", distanceMetres * 0.000621371192);
        }
    }

    /**
     * Localized nicely formatted distance from meters.
     *
     * @param useMetricUnits Units
     * @param distanceMetres Distance in meters
     * @return Nicely formatted text
     */
    public static String localizedUnits(Boolean useMetricUnits, double distanceMetres) {
        // useMetricUnits is unboxed here, so a null Boolean throws NullPointerException.
        if (useMetricUnits) {
            return metricUnits(distanceMetres);
        } else {
            return imperialUnits(distanceMetres);
        }
    }

    public static String localizedUnits(Context context, double distanceMetres) {
        return localizedUnits(PF_Profile.getInstance(context).getUseMetricUnits(), distanceMetres);
    }

    public static String metres(double distanceMetres) {
        if (distanceMetres < 0) {
            return "";
        }
        return String.format(Locale.US, "%.0f m", distanceMetres);

    }

    public static String hoseLengths(Context context, double distanceMetres) {
        Boolean useMetricUnits = PF_Profile.getInstance(context).getUseMetricUnits();
        return hoseLengths(useMetricUnits, distanceMetres);
    }

    /**
     * Counts whole hose lengths, rounding up, with 15.24 m being 50 ft. For example, 100 m needs
     * "4 x 30m" (ceil of 3.33) or "7 x 50ft" (ceil of 6.56). Negative distances and distances over
     * 1,500 m give an empty string.
     */
    public static String hoseLengths(Boolean useMetricUnits, double distanceMetres) {
        if (distanceMetres < 0 || distanceMetres > 1500) {
            return "";
        } else if (useMetricUnits) {
            double lengths = Math.ceil(distanceMetres / 30.0);
            return String.format(Locale.US, "%.0f x 30m", lengths);

        } else {
            double lengths = Math.ceil(distanceMetres / 15.24);
            return String.format(Locale.US, "%.0f x 50ft", lengths);
        }
    }

    public static String walkAtSpeed(int kmPerHour, double distanceMetres) {
        if (distanceMetres < 0 || distanceMetres > 10000) {
            // Invalid or too far to walk
            return "";
        }

        double hoursRaw = (distanceMetres / kmPerHour) / 1000.0;     // metres/(km/hour) > hours
        int hours = (int) Math.floor(hoursRaw);
        // The cast applies before the modulo, so minutes are the whole minutes of the fraction.
        // For example, 7,000 m at 2 km/h is 3.5 hours, giving "3 hr 30 min (at 2km/hr)", and 2,500
        // m at 4 km/h is 0.625 hours, giving "37 min (at 4km/hr)".
        int minutes = (int) (hoursRaw * 60) % 60;
        if (hours < 1) {
            return minutes + " min (at " + kmPerHour + "km/hr)";
        } else {
            return hours + " hr " + minutes + " min (at " + kmPerHour + "km/hr)";
        }
    }

    /**
     * slowWalk, normalWalk and fastWalk fix the speed at 2, 4 and 6 km/h.
     */
    public static String slowWalk(double distanceMetres) {
        return walkAtSpeed(2, distanceMetres);
    }

    public static String normalWalk(double distanceMetres) {
        return walkAtSpeed(4, distanceMetres);
    }

    public static String fastWalk(double distanceMetres) {
        return walkAtSpeed(6, distanceMetres);
    }
}
