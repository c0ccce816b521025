/*
 * Builds candidate place names for a map area by reverse geocoding with Android's Geocoder. It
 * looks up the centre of the area and four points between the centre and each corner. Each centre
 * address is compared field by field, from street down to country code, with each of those other
 * addresses, and the pair with the most agreeing fields supplies the names. generateName joins
 * those names with commas up to a length limit, and the map name is used when no field agrees.
 */
package com.brivero.firemapper.component.importer;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PF_ExtentsNamer {

    /**
     * Builds extents from the map set with 0 as the second argument, and passes the map's name as
     * the fallback.
     */
    public static Collection<String> generateNames(PF_MapSet mapSet, Context context) {
        PF_Extents extents = PF_Extents.fromMapSet(mapSet, 0);
        return generateNames(extents, context, mapSet.getMapName());
    }

    /**
     * Returns null for null or invalid extents. It also returns null when nothing matches and
     * mapName is null. Any exception, including a failed lookup, is swallowed, and whatever result
     * was built so far is returned.
     */
    public static Collection<String> generateNames(PF_Extents pf_extents, Context context, String mapName) {
        if (pf_extents == null) return null;
        if (!pf_extents.isValid()) return null;

        List<String> result = null;

        Geocoder geocoder = new Geocoder(context);
        try {
            // getFromLocation is a blocking call asking for up to 5 addresses, so the five lookups
            // here run one after another.
            List<Address> centre = geocoder.getFromLocation(pf_extents.getCenterLatitude(), pf_extents.getCenterLongitude(), 5);

            // Each point averages one corner's latitude and longitude with the centre's. For
            // example, a minimum latitude of 10 and a centre latitude of 15 give 12.5.
            LatLng centreSW = new LatLng(
                    (pf_extents.minLatitude + pf_extents.getCenterLatitude()) / 2,
                    (pf_extents.minLongitude + pf_extents.getCenterLongitude()) / 2
            );
            LatLng centreNW = new LatLng(
                    (pf_extents.maxLatitude + pf_extents.getCenterLatitude()) / 2,
                    (pf_extents.minLongitude + pf_extents.getCenterLongitude()) / 2
            );
            LatLng centreSE = new LatLng(
                    (pf_extents.minLatitude + pf_extents.getCenterLatitude()) / 2,
                    (pf_extents.maxLongitude + pf_extents.getCenterLongitude()) / 2
            );
            LatLng centreNE = new LatLng(
                    (pf_extents.maxLatitude + pf_extents.getCenterLatitude()) / 2,
                    (pf_extents.maxLongitude + pf_extents.getCenterLongitude()) / 2
            );

            List<Address> locations = new ArrayList<>();
            locations.addAll(geocoder.getFromLocation(centreSW.latitude, centreSW.longitude, 5));
            locations.addAll(geocoder.getFromLocation(centreNW.latitude, centreNW.longitude, 5));
            locations.addAll(geocoder.getFromLocation(centreSE.latitude, centreSE.longitude, 5));
            locations.addAll(geocoder.getFromLocation(centreNE.latitude, centreNE.longitude, 5));

            // Matching needs at least one corner-area address and one centre address; otherwise
            // result stays null and only the map-name fallback can apply.
            if (locations.size() > 0 && centre != null && centre.size() > 0) {
                for (Address adr1 : centre) {

                    adr1.getAddressLine(0);

                    String street = adr1.getThoroughfare();
                    String suburb = adr1.getSubLocality();
                    String city = adr1.getLocality();
                    String district = adr1.getSubAdminArea();
                    String region = adr1.getAdminArea();
                    String country = adr1.getCountryCode();
                    for (Address adr2 : locations) {

                        // A fresh list for each pair records the fields on which the two addresses
                        // agree. Because the size test below is strict, a later pair with the same
                        // count does not replace an earlier one.
                        List<String> match = new ArrayList<>();
                        addString(match, street, adr2.getThoroughfare());
                        addString(match, suburb, adr2.getSubLocality());
                        addString(match, city, adr2.getLocality());
                        addString(match, district, adr2.getSubAdminArea());
                        addString(match, region, adr2.getAdminArea());
                        addString(match, country, adr2.getCountryCode());

                        // Keep the address with the most matching parts
                        if (
                                result == null ||
                                        result.size() < match.size()
                        )
                            result = match;
                    }
                }
            }


            // An empty best match is treated like no match, so the map name becomes the only name.
            if ((result == null || result.size() == 0) && mapName != null) {
                if (result == null) result = new ArrayList<>();
                result.add(mapName);
            }

        } catch (Exception e) {
            // Ignore errors
        }

        return result;
    }

    /**
     * Appends names in order while the joined text stays within nameLength. With names of lengths
     * 6 and 5 and a limit of 12, adding ", " and the second name makes 13, so only the first name
     * is returned. The result is empty when there are no names, or when the first name is already
     * too long. It is null only if an exception escapes.
     */
    public static String generateName(PF_MapSet mapSet, Context context, int nameLength) {
        try {
            Collection<String> cities = generateNames(mapSet, context);
            if (cities == null) return "";
            if (cities.size() == 0) return "";

            String result = "";
            for (String name : cities) {
                String tmp = result + (result.length() > 0 ? ", " : "") + name;
                if (tmp.length() > nameLength) return result;
                result = tmp;
            }
            return result;
        } catch (Exception e) {
            PF_Log.e(PF_ExtentsNamer.class, "Unable to determine address name", e);
            return null;
        }
    }

    /**
     * Adds the shorter value when one contains the other, so "Main" against "Main Street" records
     * "Main". Containment is case-sensitive, and a null on either side adds nothing.
     */
    private static void addString(List<String> match, String str1, String str2) {
        if (str1 == null) return;
        if (str2 == null) return;

        if (str1.contains(str2)) {
            match.add(str2);
        } else if (str2.contains(str1)) {
            match.add(str1);
        }
    }

}
