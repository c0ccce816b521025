/*
 * Converts between latitude/longitude and New Zealand Transverse Mercator easting and northing,
 * using the GRS80 ellipsoid constants below. Three static Create factories build instances. The
 * LatLng one runs the forward series and fills easting and northing. The integer one stores
 * easting and northing as given and runs the inverse series to fill the coordinate. The
 * PF_Location one delegates to the LatLng one. Each factory returns null for input outside its New
 * Zealand limits, and the other methods only read the stored fields to format strings and grid
 * values.
 */
package com.brivero.pocketfire.location;

import com.brivero.firemapper.component.map.object.PF_Location;
import com.google.android.gms.maps.model.LatLng;

public class PF_NZTM {

    // CONSTANTS
    private final static double central_meridian = 3.01941960595019; // Longitude of origin λo (173°, radians)
    private final static double scale_factor = 0.9996; // Central meridian scale factor
    // kο
    private final static double false_easting = 1600000; // False easting (metres)
    // Eo
    private final static double false_northing = 10000000; // False northing (metres)
    // No
    private final static double ellipsoid_semi_major_axis = 6378137; // a (metres)
    /**
     * b is read only by the inverse conversion, for the second eccentricity and radius of
     * curvature.
     */
    private final static double ellipsoid_semi_minor_axis = 6356752.314; // b (metres)

    // VARIABLES
    private int _easting;
    private int _northing;
    /**
     * Only Create(int, int) sets this, so instances made from a LatLng or PF_Location return null
     * from getCoordinate.
     */
    private LatLng _coordinate;


    ///////////////////////////////////////////////////////////////////////////
    //
    // Static Create Methods
    //
    ///////////////////////////////////////////////////////////////////////////



    /**
     * Create NZTM from PF_Location
     */
    public static PF_NZTM Create(PF_Location location) {
        // A null location yields null rather than an exception.
        if (location == null)
            return null;
        return PF_NZTM.Create(location.getLatLng());
    }

    /**
     * Create NZTM from a latitude / longitude, null if outside New Zealand
     */
    public static PF_NZTM Create(LatLng latLng) {
        // Is the location in bounds? IMPORTANT
        {
            // External Bounds

            // Latitude
            if (latLng.latitude > -34.03)
                return null;
            // The input must sit inside the box from -47.53 to -34.03 latitude and 166.31 to
            // 178.61 longitude, or the result is null.
            if (latLng.latitude < -47.53)
                return null;

            // Longitude
            if (latLng.longitude > 178.61)
                return null;
            if (latLng.longitude < 166.31)
                return null;
        }

        // Create NZTM
        PF_NZTM nztm = new PF_NZTM();
        {

            // Latitude and longitude to NZTM (transverse mercator projection)
            {
                // φ
                double L = latLng.latitude * Math.PI / 180;

                // λ
                double lamda = latLng.longitude * Math.PI / 180;

                // λ - λo, wrapped into -π..π
                double delta_lamda = lamda;
                // The first loop pass subtracts the central meridian and later passes subtract 2π.
                // For example, 174.78° is 3.0505 rad, and minus 3.0194 gives 0.0311 rad, so the
                // loop runs once.
                double offset = central_meridian;
                do {
                    delta_lamda -= offset;
                    offset = 2 * Math.PI;
                } while (delta_lamda > Math.PI);
                // Pulls angles below -π back up by 2π so the series always sees a difference
                // within -π..π.
                while (delta_lamda < -Math.PI) {
                    delta_lamda += 2 * Math.PI;
                }

                // Constants (GRS80)
                double e_squared = 0.006694380022900787;
                double one_minus_e_squared = 0.9933056199770992;

                // Meridian distance m
                double m = (0.9983242984445848 * L - 0.0025146070728448195 * Math.sin(2 * L)
                        + 2.6390466202308984e-06 * Math.sin(4 * L) - 3.418046136775213e-09 * Math.sin(6 * L))
                        * ellipsoid_semi_major_axis;

                // Radii of curvature
                double sinL = Math.sin(L);
                double one_minus_e_squared_sin_squared = 1 - e_squared * sinL * sinL;
                // N is the prime vertical radius a/√(1−e²sin²φ), and RHO is the meridian radius
                // (1−e²)N/(1−e²sin²φ).
                double N = ellipsoid_semi_major_axis / Math.sqrt(one_minus_e_squared_sin_squared);
                double RHO = one_minus_e_squared * N / one_minus_e_squared_sin_squared;
                // In the forward series, nuu is the ratio N/RHO, not a radius; the inverse method
                // reuses the name for a radius.
                double nuu = N / RHO;

                // Series terms
                double cosL = Math.cos(L);
                // Both series are polynomials in p² with p = cosφ·Δλ, evaluated in nested Horner
                // form.
                double p = cosL * delta_lamda;
                double p2 = p * p;
                double t = sinL / cosL;
                double t2 = t * t;
                double t4 = t2 * t2;
                double t6 = t2 * t4;
                double c1 = 1 - 6 * t2;
                double two_t2 = 2 * t2;

                // Easting and Northing
                nztm._easting = (int) (scale_factor * N * delta_lamda * cosL * ((((61 - 479 * t2 + 179 * t4 - t6) / 5040 * p2
                        + (((c1 * 4 * nuu + (t2 * 8 + 1)) * nuu - two_t2) * nuu + t4) / 120) * p2 + (nuu - t2) / 6)
                        * p2 + 1) + false_easting);
                // Northing is k0 times the meridian distance m plus the series term, plus the
                // false northing. The (int) cast truncates toward zero, dropping fractional
                // metres; easting is truncated the same way.
                nztm._northing = (int) ((N * t * (((((1385 - t2 * 3111 + t4 * 543 - t6) / 40320 * p2
                        + (((((11 - 24 * t2) * 8 * nuu - c1 * 28) * nuu + (1 - 32 * t2)) * nuu - two_t2) * nuu + t4)
                        / 720) * p2 + ((4 * nuu + 1) * nuu - t2) / 24) * p2 + 0.5) * p2) + m) * scale_factor
                        + false_northing);

                // Dont use results if out of bounds
                if (nztm._easting <= 0 || nztm._northing <= 0) {
                    // A non-positive easting or northing is rejected, so getEasting and
                    // getNorthing are always positive on returned instances.
                    return null;
                }
            }
        }
        return nztm;
    }



    /**
     * Create NZTM
     * returns null if not a valid NZTM entry
     */
    public static PF_NZTM Create(int easting, int northing) {

        // Do the figures validate?

        if (easting < 0)
            return null;
        // Zero passes these checks; only negative values are rejected.
        if (northing < 0)
            return null;

        // Create

        PF_NZTM nztm = new PF_NZTM();
        // The integers are kept exactly as passed in, not recomputed from the derived coordinate.
        nztm._easting = easting;
        nztm._northing = northing;

        // Northing and Easting to Latitude and Longitude
        {

            // Transformation Constants
            double n = 0.0016792204056685965; // third flattening
            // x is the distance from the central meridian, with the false easting removed and the
            // scale factor undone.
            double x = (easting - false_easting) / scale_factor;
            // These values are the coefficients of the footpoint latitude series in powers of n
            // used at the next steps.
            double a_star = 6.367444657E06 * (Math.pow(n, 2.0) / 4 + 1 + Math.pow(n, 4.0) / 64);
            double b_star = 0.002518830608502895 + Math.pow(n, 3.0) * -27 / 32 + Math.pow(n, 5.0) * 269 / 512; // 3n/2 + ...
            double c_star = Math.pow(n, 2.0) * 21 / 16 + Math.pow(n, 4.0) * -55 / 32;
            double d_star = Math.pow(n, 3.0) * 151 / 96 + Math.pow(n, 5.0) * -417 / 128;
            double e_star = Math.pow(n, 4.0) * 1097 / 512;

            // φ'
            double L = (northing - false_northing) / scale_factor / a_star;
            double L_dash = b_star * Math.sin(2 * L) + L + c_star * Math.sin(4 * L) + d_star * Math.sin(6 * L) + e_star * Math.sin(8 * L);
            // This is the second eccentricity squared, (a² − b²)/b².
            double e_dash_squared = (Math.pow(ellipsoid_semi_major_axis, 2.0) - Math.pow(ellipsoid_semi_minor_axis, 2.0)) / Math.pow(ellipsoid_semi_minor_axis, 2.0);
            double cosL = Math.cos(L_dash);
            double eta_squared = e_dash_squared * Math.pow(cosL, 2.0);
            // Here nuu is a radius of curvature, a²/(b·√(1+η²)), so the x/nuu terms below are
            // angles in radians.
            double nuu = Math.pow(ellipsoid_semi_major_axis, 2.0) / (Math.sqrt(eta_squared + 1) * ellipsoid_semi_minor_axis);
            double T = Math.tan(L_dash);
            double T2 = T * T;
            double T4 = T2 * T2;
            double T6 = T4 * T2;

            // Powers of the radius of curvature
            double nuu2 = nuu * nuu;
            double nuu3 = nuu2 * nuu;
            double nuu4 = nuu3 * nuu;
            double nuu5 = nuu4 * nuu;
            double nuu6 = nuu5 * nuu;
            double nuu7 = nuu6 * nuu;

            double eta_squared_6 = eta_squared * 6;
            double eta_4 = eta_squared * eta_squared;

            // Latitude in degrees
            double lat = (L_dash + T / (nuu2 * 2) * (-1 - eta_squared) * (x * x)
                    + T / (nuu4 * 24) * (T2 * 3 + 5 + eta_squared_6 - T2 * 6 * eta_squared - eta_4 * 3 - 9 * T2 * eta_4) * Math.pow(x, 4.0)
                    + T / (nuu6 * 720) * (-61 - 90 * T2 - 45 * T4 - 107 * eta_squared + 162 * T2 * eta_squared) * Math.pow(x, 6.0)
                    + T / (nuu7 * nuu * 40320) * (T2 * 3633 + 1385 + T4 * 4095 + T6 * 1575) * Math.pow(x, 8.0))
                    * 180 / Math.PI;

            // Dont use results if out of bounds
            if (lat < -48 || lat > -33) {
                // This latitude window of -48..-33 is looser than the forward box, so some pairs
                // accepted here map to points that Create(LatLng) would reject.
                return null;
            }

            // Longitude in degrees
            double longitude = (1 / (nuu * cosL) * x + central_meridian
                    + 1 / (nuu3 * 6 * cosL) * (-1 - 2 * T2 - eta_squared) * Math.pow(x, 3.0)
                    + 1 / (120 * nuu5 * cosL) * (28 * T2 + 5 + 24 * T4 + eta_squared_6 + T2 * 8 * eta_squared) * Math.pow(x, 5.0)
                    + 1 / (5040 * nuu7 * cosL) * (-61 - 662 * T2 - 1320 * T4 - 720 * T6) * Math.pow(x, 7.0))
                    * 180 / Math.PI;

            // Dont use results if out of bounds
            if (longitude < 166 || longitude > 179) {
                // Longitude must fall in 166..179 degrees; only when both checks pass is
                // _coordinate set.
                return null;
            }

            // Final results
            nztm._coordinate = new LatLng (lat, longitude);
        }

        return nztm;
    }




    ///////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ///////////////////////////////////////////////////////////////////////////

    public int getEasting() {
        return _easting;
    }
    public int getNorthing() {
        return _northing;
    }
    /**
     * This is null unless the instance came from Create(int, int).
     */
    public LatLng getCoordinate() {
        return _coordinate;
    }

    /**
     * Easting String with spaces
     */
    public String getEastingString() {
        // The value is grouped in threes, so 1748735 becomes "1 748 735". Zero or negative values
        // give "".
        if (_easting >= 1000000) {
            return String.format("%d %03d %03d",
                    (int) Math.floor(_easting / 1000000),
                    (_easting / 1000) % 1000,
                    _easting % 1000);
        } else if (_easting > 0) {
            // For values below a million, 748735 becomes "748 735".
            return String.format("%d %03d", (int) Math.floor(_easting / 1000), _easting % 1000);
        }
        return "";
    }

    /**
     * Northing String with spaces
     */
    public String getNorthingString() {
        // Northings follow the same pattern, so 5428123 becomes "5 428 123", and zero or negative
        // values give "".
        if (_northing >= 1000000) {
            return String.format("%d %03d %03d", (int) Math.floor(_northing / 1000000), (_northing / 1000) % 1000, _northing % 1000);
        } else if (_northing > 0) {
            return String.format("%d %03d", (int) Math.floor(_northing / 1000), _northing % 1000);
        }
        return "";
    }

    public double getGridColumn() {
        // This is the position in kilometres inside the current 100 km square, so 1748735 gives
        // 48.735.
        return (_easting % 100000) / 1000.0;
    }

    public double getGridRow() {
        // This is the northing counterpart, so 5428123 gives 28.123.
        return (_northing % 100000) / 1000.0;
    }

    /**
     * Grid reference string
     */
    public String getRefString() {
        // The two values are separated by four spaces, for example "1748735 mE    5428123 mN".
        return "" + getEasting() + " mE" + "    " + getNorthing() + " mN";
    }

    /**
     * Grid reference string
     */
    public String getSixFigGridRefString() {
        // Each half is the whole kilometres padded to two digits followed by the tenths digit, so
        // column 48.735 and row 28.123 give "487 281".
        return String.format("%02d%d %02d%d",
                (int) Math.floor(getGridColumn()), (int) (getGridColumn() * 10) % 10,
                (int) Math.floor(getGridRow()), (int) (getGridRow() * 10) % 10);
    }


}
