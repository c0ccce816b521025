/*
 * Converts between latitude/longitude and a Romer grid reference inside the Quebec extents. Coarse
 * squares are a quarter degree each way, numbered from 1 starting at 44°N and 80°W. Each square is
 * split 3×3 into tessels of 1/12 degree, numbered 1–9 along rows from the south-west. Inside a
 * tessel, easting and northing count 100 m steps. Both factories return null when any part falls
 * outside its range; a returned instance is not changed afterwards.
 */
package com.brivero.firemapper.component.romer;

import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class PF_Romer {

    /**
     * 1111.2 steps of 100 m give 111,120 m per degree of latitude.
     */
    static final double SETS_OF_100m_PER_DEG = 1111.1999999999998;

    /**
     * For fromGrid this is the computed point, not one supplied by the caller.
     */
    private LatLng _coodindate;
    private short _northing, _easting, _tessel;

    private short _coarseLat, _coarseLng;

    public static PF_Romer fromLatLng(LatLng coordinate) {
        if (!PF_Extents.quebec().contains(coordinate)) {
            return null;
        }

        PF_Romer romer = new PF_Romer();
        romer._coodindate = coordinate;

        // Example: latitude 46.3 gives floor(1 + 4 × 2.3) = floor(10.2) = 10.
        romer._coarseLat = (short) Math.floor(1f + (4f * (coordinate.latitude - 44f)));
        if ((romer._coarseLat < 1) || (romer._coarseLat > 99)) {
            return null;
        }

        // Example: longitude -71.6 gives floor(1 + 4 × 8.4) = floor(34.6) = 34.
        romer._coarseLng = (short) Math.floor(1f + (4f * (coordinate.longitude + 80)));
        if ((romer._coarseLng < 1) || (romer._coarseLng > 99)) {
            return null;
        }

        // Work out what third of the coarse square we are in
        short thirds_lng = (short) Math.floor(12 * (coordinate.longitude + 80));
        short thirds_lat = (short) Math.floor(12 * (coordinate.latitude - 44));

        // Column is thirds_lng % 3 and row is thirds_lat % 3, so the example gives 1 + 1 + 3 × 0 =
        // 2. The check below catches a negative remainder.
        romer._tessel = (short) (1 + (thirds_lng % 3) + (3 * (thirds_lat % 3)));
        if (romer._tessel < 1) {
            return null;
        }

        // Work out the height from the bottom of our tessel
        romer._northing = (short) Math.round((coordinate.latitude - (thirds_lat / 12.0 + 44)) * SETS_OF_100m_PER_DEG);
        // The -1..100 range tolerates one step of rounding past either tessel edge.
        if ((romer._northing < -1) || (romer._northing > 100)) {
            return null;
        }

        // Work out the width from the left side of our tessel
        romer._easting = (short) Math.round((coordinate.longitude - (thirds_lng / 12.0 - 80)) * SETS_OF_100m_PER_DEG * Math.cos(coordinate.latitude * Math.PI / 180));
        if ((romer._easting < -1) || (romer._easting > 100)) {
            return null;
        }

        return romer;
    }

    /**
     * Inverse of fromLatLng. Its range checks match fromLatLng's, except that the tessel must be
     * 1–9.
     */
    public static PF_Romer fromGrid(short coarseLat, short coarseLng, short tessel, float easting, float northing) {

        // Check the input coarse grid
        if ((coarseLng < 1) || (coarseLng > 99)) {
            return null;
        }
        if ((coarseLat < 1) || coarseLat > 99) {
            return null;
        }

        // Check the tessel
        if ((tessel < 1) || tessel > 9) {
            return null;
        }

        // Check there is grid
        if ((easting < -1) || (easting > 100)) {
            return null;
        }
        if ((northing < -1) || (northing > 100)) {
            return null;
        }

        int t = tessel - 1;
        // South-west corner of the tessel. For coarse lat 10, lng 34, tessel 2 (t = 1, row 0,
        // column 1): rootLat = 44 + 9/4 = 46.25 and rootLng = 8.25 − 80 + 1/12 ≈ -71.667.
        float rootLat = (float) (44 + (coarseLat - 1) / 4f + Math.floor(t / 3f) / 12);
        float rootLng = (float) (coarseLng - 1) / 4f - 80 + (t % 3) / 12f;

        // 0.25/6 is 1/24 degree, half a tessel north of the corner; the longitude degree length is
        // measured at this mid-latitude.
        float lat = (float) (rootLat + 0.25 / 6);

        // First compute the length of a degree of longitude at this latitude in meters
        float tLat = (float) PF_DistanceFormat.getDistance(new LatLng(lat, 0), new LatLng(lat, 1));

        // Lets work out what fraction of a degree the lat is
        float degLat = (float) PF_DistanceFormat.getDistance(new LatLng(0, 0), new LatLng(1, 0));
        // Northing counts 100 m steps, so it is multiplied by 100 to get metres before dividing.
        float latFraction = (northing * 100) / degLat;

        // Work out what fraction of a degree the lng is
        float fractionsLng = (easting * 100) / tLat;

        // Work out the coordinates
        if (latFraction > 0.08533333333333333) {
            return null;
        }
        if (fractionsLng > 0.08533333333333333) {
            return null;
        }

        LatLng coord = new LatLng(rootLat + latFraction, rootLng + fractionsLng);
        // Rejects grid values that are in range but still land outside Quebec.
        if (!PF_Extents.quebec().contains(coord)) {
            return null;
        }

        PF_Romer romer = new PF_Romer();
        romer._coodindate = coord;
        romer._coarseLat = coarseLat;
        romer._coarseLng = coarseLng;
        romer._tessel = tessel;
        // The casts truncate, so a fractional input such as 51.5 is stored as 51.
        romer._northing = (short) northing;
        romer._easting = (short) easting;

        return romer;
    }

    /**
     * Longitude comes before latitude, each zero-padded to two digits, for example "3410-2-5156".
     */
    public String gridRefString() {
        return String.format(Locale.US,
                             "%02d%02d-%d-%02d%02d",
                             _coarseLng,
                             _coarseLat,
                             _tessel,
                             _easting,
                             _northing);
    }

    /**
     * Coarse square and tessel only, for example "3410-2".
     */
    public String tesselString() {
        return String.format(Locale.US,
                             "%02d%02d-%d",
                             _coarseLng,
                             _coarseLat,
                             _tessel);
    }

    public LatLng coordinate() {
        return _coodindate;
    }
}
