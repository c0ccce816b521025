/*
 * Converts between latitude/longitude and UTM zone, band letter, easting and northing, and formats
 * the result, including the two 100 km grid-square letters. Instances come only from the static
 * Create factories, since the constructor is private and there are no setters. The
 * latitude/longitude factories project forward with a series expansion. The digraph factory turns
 * square letters plus in-square offsets into full metres and passes them to the
 * zone/easting/northing factory. That factory projects back and returns null if the recomputed
 * zone or band differs from its inputs.
 */
package com.brivero.pocketfire.location;

import com.brivero.firemapper.component.map.object.PF_Location;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class PF_UTM
{
    // The central meridian of the zone in degrees
    private int _centralMeridian;

    // The zone number of the coordinate, 1-60
    private int _zoneNumber;

    // The zone letter of the coordinate, C-X
    private char _zoneLetter;

    // The UTM Easting
    private int _easting;

    // The UTM Northing
    private int _northing;

    // The hemisphere of the coordinate, 'S' or 'N'
    private char _hemisphere;

    // LatLng equivalent of the object
    private LatLng _coordinate;

    /**
     * A null location gives null; otherwise the location's LatLng is converted.
     */
    public static PF_UTM Create(PF_Location pfLocation)
    {
        if(pfLocation == null)
        {
            return null;
        }

        return PF_UTM.Create(pfLocation.getLatLng());
    }

    public static PF_UTM Create(double latitude, double longitude)
    {
        LatLng coordinate = new LatLng(latitude,longitude);
        return Create(coordinate);
    }

    private PF_UTM()
    {
    }

    /**
     * Creates a new Zone from a latitude and longitude
     * @param coordinate LatLng coordinate
     * @return UTM coordinate
     */
    public static PF_UTM Create(LatLng coordinate)
    {
        // Bounds checking
        if(coordinate==null)
        {
            return null;
        }

        // Latitudes beyond 84°N or 80°S and longitudes beyond ±180° give null before any object is
        // built.
        if(coordinate.latitude>84)
        {
            return null;
        }

        if(coordinate.latitude<-80)
        {
            return null;
        }

        if(coordinate.longitude<-180)
        {
            return null;
        }

        if(coordinate.longitude>180)
        {
            return null;
        }

        PF_UTM zone =new PF_UTM();

        zone._coordinate = coordinate;

        if(coordinate.latitude<0)
        {
            zone._hemisphere = 'S';
        }
        else
        {
            zone._hemisphere = 'N';
        }


        // Zone 32 is widened over 56–64°N, 3–12°E (the Norway exception). From 72°N to 84°N and
        // 0–42°E, only the odd zones 31, 33, 35 and 37 are used (Svalbard).
        if(coordinate.latitude>=56 && coordinate.latitude<64 && coordinate.longitude>=3 && coordinate.longitude<12)
        {
            zone._zoneNumber = 32;

        }
        else if(coordinate.latitude>=72 && coordinate.latitude<84 && coordinate.longitude>=0 && coordinate.longitude<42)
        {
            if(coordinate.longitude<9)
            {
                zone._zoneNumber = 31;
            }
            else if(coordinate.longitude<21)
            {
                zone._zoneNumber = 33;
            }

            else if(coordinate.longitude<33)
            {
                zone._zoneNumber = 35;
            }
            else
            {
                zone._zoneNumber = 37;
            }
        }
        else
        {
            // Standard 6° zones counted east from 180°W; for example, longitude 151.2 gives
            // (int)(331.2/6)=55, so zone 56.
            zone._zoneNumber = ((int)((coordinate.longitude+180)/6))+1;
        }

        String letterList = "CCCDEFGHJKLMNPQRSTUVWXXX";

        // Bands are 8° tall, starting at 80°S. The list repeats C at the start and X at the end so
        // indices 0–22 all resolve and X stretches to 84°N. For example, latitude -33.87 gives
        // (int)(62.13/8)=7, which is 'H'.
        zone._zoneLetter = letterList.charAt((int)((coordinate.latitude+96)/8));

        // Zone 56 gives 56*6-183 = 153°E.
        zone._centralMeridian = zone._zoneNumber * 6 -183;


        double a = 6378137; // semi-major axis
        double c = 6356752.314; // semi-minor axis
        double E0 = 500000.0; // Easting of origin
        double N0 = 10000000.0; // Northing of origin in the southern hemisphere

        // 0.0174532925 is π/180, converting degrees to radians.
        double phi = coordinate.latitude * 0.0174532925;
        double lambda = coordinate.longitude * 0.0174532925;
        int lambda0 = zone._centralMeridian;

        // Second eccentricity squared; eta scales it by cos²φ for the series terms.
        double eta_s = (Math.pow(a, 2.0) - Math.pow(c, 2.0)) / Math.pow(c, 2.0);
        double eta =  eta_s * Math.pow(Math.cos(phi),2.0);

        // Radius of curvature in the prime vertical at this latitude.
        double N = Math.pow(a, 2.0) / (Math.sqrt(eta+1.0) * c);
        double T = Math.tan(phi);
        double Tpow2 = T*T;
        // Longitude offset from the central meridian in radians; the series below are in powers of
        // this offset.
        double L = lambda - lambda0 * 0.0174532925;
        double Tpow4 = Tpow2*Tpow2;
        double Tpow6 = Tpow4*Tpow2;

        // Distance east of the central meridian before scaling, built from odd powers of L up to
        // the seventh.
        double S = Math.cos(phi) * N * L
                + N/6.0 * Math.pow(Math.cos(phi), 3.0) * (1.0 - Tpow2 + eta) * Math.pow(L, 3.0)
                + N/120.0 * Math.pow(Math.cos(phi), 5.0) * (5.0 - 18.0*Tpow2 + Tpow4 + 14.0*eta - 58.0*Tpow2*eta) * Math.pow(L, 5.0)
                + N/5040.0 * Math.pow(Math.cos(phi), 7.0) * (61.0 - 479.0*Tpow2 + 179.0*Tpow4 - Tpow6) * Math.pow(L, 7.0);

        // Third flattening of the ellipsoid
        double n_s = 0.0016792204056685965;

        // Meridian arc series coefficients
        double alpha = (Math.pow(n_s, 2.0)/4.0 + 1.0 + Math.pow(n_s, 4.0)/64.0) * 6367444.657;
        // The constant here equals -3/2 × n_s, and 6367444.657 above is (a + c)/2.
        double alpha_1 = -0.002518830608502895 + Math.pow(n_s, 3.0)*9.0/16.0 + Math.pow(n_s, 5.0)*-3.0/32.0;
        double alpha_2 = Math.pow(n_s, 2.0)*15.0/16.0 + Math.pow(n_s, 4.0)*-15.0/32.0;
        double alpha_3 = Math.pow(n_s, 3.0)*-35.0/48.0 + Math.pow(n_s, 5.0)*105.0/256.0;
        double alpha_4 = Math.pow(n_s, 4.0)*315.0/512.0;

        // Meridian arc length from the equator to φ plus the even-power corrections in L, giving
        // the distance north before scaling.
        double Y = alpha * (alpha_1*Math.sin(phi*2.0) + phi + alpha_2*Math.sin(phi*4.0) + alpha_3*Math.sin(phi*6.0) + alpha_4*Math.sin(phi*8.0))
                + T/2.0 * N * Math.pow(Math.cos(phi),2.0) * Math.pow(L, 2.0)
                + T/24.0 * N * Math.pow(Math.cos(phi),4.0) * (5.0 - Tpow2 + eta*9.0 + eta*eta*4.0) * Math.pow(L, 4.0)
                + T/720.0 * N * Math.pow(Math.cos(phi),6.0) * (61.0 - 58.0*Tpow2 + Tpow4 + 270.0*eta - 330.0*Tpow2*eta) * Math.pow(L, 6.0)
                + T/40320.0 * N * Math.pow(Math.cos(phi),8.0) * (1385.0 - Tpow2*3111.0 + Tpow4*543.0 - Tpow6) * Math.pow(L, 8.0);

        // 0.9996 is the scale factor on the central meridian, and the 500 km false easting keeps
        // eastings positive across the zone; the cast truncates to whole metres.
        zone._easting = (int)(S * 0.9996 + E0);

        // Southern points get the 10,000 km false northing so their northings stay positive.
        if(coordinate.latitude<0)
        {
            zone._northing = (int)(Y * 0.9996 + N0);
        }
        else
        {
            zone._northing = (int)(Y * 0.9996);
        }

        // Any easting or northing that is not strictly positive gives null.
        if(zone._easting<=0)
        {
            return null;
        }

        if(zone._northing<=0)
        {
            return null;
        }

        return zone;
    }

    /**
     * Builds a position from a 100 km square's two letters plus metre offsets inside it. For
     * example, zone 56, band 'H', letters "LH" and offsets 34567/50000 give easting 334567 and
     * northing 6250000. Here 'L' is in the letter set zone 56 needs and adds 300,000, and 'H' adds
     * 6,200,000. Malformed input throws, but a column letter from another zone's set returns null.
     */
    public static PF_UTM Create(int zoneNumber, char zoneLetter, String diagraph, int easting, int northing) throws Exception {

        // Offsets are metres within one square, so 0–100000 inclusive.
        if(easting <0 || easting >100000)
        {
            throw new Exception("Easting is not valid. Easting '" + easting + "' must be between 0 and 100000");
        }

        if (northing < 0 || northing > 100000) {
            throw new Exception("Northing is not valid. Northing '" + northing + "' must be between 0 and 100000");
        }


        if(zoneNumber<=0 || zoneNumber >60)
        {
            throw new Exception("Zone Number '" + zoneNumber + "' is not Valid");
        }

        String zoneLetters = "CDEFGHJKLMNPQRSTUVWX";
        String zoneLetterString = Character.toString(zoneLetter);

        if(!zoneLetters.contains(zoneLetterString))
        {
            throw new Exception("Zone Letter '" + zoneLetterString + "' is not Valid");
        }

        // Validate the digraph
        String validEastings = "ABCDEFGHJKLMNPQRSTUVWXYZ";


        // diagraph must be non-null, and any length other than two throws.
        if(diagraph.length()!=2)
        {
            throw new Exception("Diagraph '" + diagraph + "' must only be two characters long");
        }

        String eastingChar = diagraph.substring(0,1);

        int validEastingsIndex = validEastings.indexOf(eastingChar);

        if(validEastingsIndex<0)
        {

            throw new Exception("East Diagraph '" + diagraph + "' is an invalid character");
        }

        // Integer division picks the column letter set: indices 0–7 (A–H), 8–15 (J–R) or 16–23
        // (S–Z).
        double eastingsMod8 = validEastingsIndex / 8;

        // Check for the diagraph slope, i.e. as zone number increases, so does the zone digraph character but they reset and loop every 3 zones
        if(Math.floor(eastingsMod8) != ((zoneNumber-1)-Math.floor((zoneNumber-1) /3)*3))
        {
           // The set must equal (zoneNumber-1) mod 3; zone 56 gives 55-18*3 = 1, so only J–R pass.
           return null;
        }

        // The letter's position inside its set, 1–8, gives the hundreds of kilometres east; for
        // example, 'L' at index 10 gives 10+1-8 = 3, so 300,000.
        double eastingsFloorMod8 = validEastingsIndex + 1 - Math.floor(eastingsMod8) * 8;

        int baseEasting = (int)(eastingsFloorMod8 * 100000);

        // The band letter is looked up in the 24-letter column alphabet, where 'C' sits at index
        // 2, so 8*index-96 gives the band's southern latitude; for example, 'H' at index 7 gives
        // -40 to -32.
        int zoneIndex = validEastings.indexOf(zoneLetterString);

        int zoneMin = 8*zoneIndex-96;
        int zoneMax = zoneMin + 8;

        if(zoneIndex<2)
        {
            throw new Exception("UTM Zone Band " + zoneLetterString + " is not supported. (Too far north)");
        }
        else if(zoneIndex==21)
        {
            // Band X spans 12° (72–84°N) instead of 8°.
            zoneMax = 84;
            zoneMin = 72;
        }
        else if (zoneIndex>21)
        {
            throw new Exception("UTM Zone Band " + zoneLetterString + " is not supported. (Too far south)");
        }

        // Latitude times 1.11 approximates hundreds of kilometres, and +100 adds the 10,000 km
        // false northing so indices stay positive. Band H gives 55.6 and 64.48, which become 55
        // and 64.
        double northingsMin = (zoneMin*1.11)+100;
        double northingsMax = (zoneMax*1.11)+100;

        String northingsLetters = "";
        northingsMin = Math.floor(northingsMin);
        northingsMax = Math.round(northingsMax);

        // Even zones start their row letters five places later, so the same window is read five
        // characters further along the 20-letter cycle; the long strings repeat that cycle so any
        // window fits.
        if(zoneNumber%2==0)
        {
            String alphabet = "ABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUV";
            // For band H in zone 56 this yields "ABCDEFGHJ"; in an odd zone the same band yields
            // "RSTUVABCD".
            northingsLetters = alphabet.substring((int)northingsMin+5, (int) (northingsMax)+5);
        }
        else
        {
            String alphabet = "ABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUVABCDEFGHJKLMNPQRSTUV";
            northingsLetters = alphabet.substring((int)northingsMin, (int) (northingsMax));
        }

        String northDiagraph = diagraph.substring(1, 2);

        if(!northingsLetters.contains(northDiagraph))
        {
            throw new Exception("North Diagraph '" + northDiagraph + "' is inconsistent with UTM Zone "+ zoneLetter+". Allowed values for UTM Zone are '"+ northingsLetters+"'");
        }

        // The letter's position in the window plus the window start gives the count of 100 km
        // steps north; for example, 'H' in zone 56, band H gives 55+7 = 62.
        int northingOffset = (int)northingsMin + northingsLetters.indexOf(northDiagraph);


        easting += baseEasting;


        northing += northingOffset * 100000;

        // Northern bands land above 10,000 km because of the +100 shift, so the false northing is
        // taken back off here.
        if(northing > 10000000)
        {
            northing -= 10000000;
        }

        // The delegate re-checks zone and band by projecting back, so letters that don't match the
        // offsets surface here as null.
        return PF_UTM.Create(zoneNumber, zoneLetter, easting, northing);
    }

    /**
     * Creates a UTM object from Zone number, letters and coordinates.
     * @param zoneNumber Zone number
     * @param zoneLetter Zone letter
     * @param easting UTM easting in metres.
     * @param northing UTM northing in metres.
     * @return UTM object
     */
    public static PF_UTM Create(int zoneNumber, char zoneLetter, int easting, int northing)
    {
        // Only non-negative metres, zones 1–60 and the listed band letters get through; the check
        // after projecting back covers the rest.
        if(easting < 0)
        {
            return null;
        }

        if(northing <0)
        {
            return null;
        }

        if(zoneNumber<=0 || zoneNumber >60)
        {
            return null;
        }

        String zoneLetters = "CDEFGHJKLMNPQRSTUVWX";
        String zoneLetterString = Character.toString(zoneLetter);

        if(!zoneLetters.contains(zoneLetterString))
        {
            return null;
        }

        PF_UTM zone =new PF_UTM();

        zone._zoneNumber = zoneNumber;

        zone._zoneLetter = zoneLetter;

        zone._easting = easting;

        zone._northing = northing;

        // Bands N to X are north of the equator and C to M are south.
        if(zone._zoneLetter-'N'>=0)
        {
            zone._hemisphere = 'N';
        }
        else
        {
            zone._hemisphere = 'S';
        }

        zone._centralMeridian = zone._zoneNumber * 6 -183;

        double a = 6378137; // semi-major axis
        double c = 6356752.314; // semi-minor axis
        double E0 = 500000; // Easting of origin

        // Third flattening of the ellipsoid
        double n_s = 0.0016792204056685965;

        // Removing the false easting and dividing by 0.9996 leaves the true distance from the
        // central meridian.
        double eastings = easting;

        eastings -= E0;
        eastings /= 0.9996;

        double northings = northing;

        double lambda0 = (zoneNumber * 6.0 - 183.0) / 180.0 * Math.PI;

        // Remove the false northing in the southern hemisphere
        if(zone._hemisphere != 'N')
        {
            northings -= 10000000.0;
        }

        // Coefficients of the inverse arc series; the leading constant in beta equals 3/2 × n_s.
        double alpha = 6367444.657 * (Math.pow(n_s, 2.0)/4.0 + 1.0 + Math.pow(n_s, 4.0)/64.0);
        double beta = 0.002518830608502895 + Math.pow(n_s, 3.0)*-27.0/32.0 + Math.pow(n_s, 5.0)*269.0/512.0;
        double gamma = Math.pow(n_s, 2.0)*21.0/16.0 + Math.pow(n_s, 4.0)*-55.0/32.0;
        double delta = Math.pow(n_s, 3.0)*151.0/96.0 + Math.pow(n_s, 5.0)*-417.0/128.0;
        double epsilon = Math.pow(n_s, 4.0)*1097.0/512.0;

        northings /= 0.9996;

        // The unscaled northing divided by the mean meridian radius, in radians, which the series
        // then corrects to the footpoint latitude.
        double y = northings / alpha;

        // Footpoint latitude
        double phi1 = y + beta*Math.sin(y*2.0) + gamma*Math.sin(y*4.0) + delta*Math.sin(y*6.0) + epsilon*Math.sin(y*8.0);


        // Curvature terms use the footpoint latitude phi1, not the final latitude.
        double eta_s = (Math.pow(a, 2.0) - Math.pow(c, 2.0)) / Math.pow(c, 2.0);
        double cosPhi = Math.cos(phi1);
        double eta =  eta_s * Math.pow(cosPhi,2.0);

        double N = Math.pow(a, 2.0) / (Math.sqrt(eta+1.0) * c);
        double N_2 = N*N;
        double N_3 = N_2*N;
        double N_4 = N_3*N;
        double N_5 = N_4*N;
        double N_6 = N_5*N;
        double N_7 = N_6*N;

        double tanPhi = Math.tan(phi1);
        double tanPhi2 = tanPhi * tanPhi;
        double tanPhi4 = tanPhi2 * tanPhi2;
        double tanPhi6 = tanPhi4 * tanPhi2;


        // Latitude is phi1 plus even-power corrections in the easting distance, then converted to
        // degrees.
        double phi = (phi1
                + tanPhi/(N_2*2.0)*(-1.0-eta)*(eastings*eastings)
                + tanPhi/(N_4*24.0)*(tanPhi2*3.0+5.0+eta*6.0-tanPhi2*6.0*eta-eta*eta*3.0-tanPhi2*9.0*(eta*eta))*Math.pow(eastings, 4.0)
                + tanPhi/(N_6*720.0)*(-61.0-90.0*tanPhi2-45.0*tanPhi4-107.0*eta+162.0*tanPhi2*eta)*Math.pow(eastings,6.0)
                + tanPhi/(N_7*N*40320.0)*(tanPhi2*3633.0+1385.0+tanPhi4*4095.0+tanPhi6*1575.0)*Math.pow(eastings,8.0))
                * 180.0 / Math.PI;

        if(phi<-90 || phi > 90)
        {
            return null;
        }

        // Longitude is the central meridian plus odd-power terms in the easting distance,
        // converted to degrees.
        double lambda = (lambda0
                + 1.0/(N*cosPhi) * eastings
                + 1.0/(N_3*6.0*cosPhi) * (-1.0-2.0*tanPhi2-eta)*Math.pow(eastings,3.0)
                + 1.0/(120.0*N_5*cosPhi) * (28.0*tanPhi2+5.0+24.0*tanPhi4+eta*6.0+tanPhi2*8.0*eta)*Math.pow(eastings,5.0)
                + 1.0/(5040.0*N_7*cosPhi) * (-61.0-662.0*tanPhi2-1320.0*tanPhi4-720.0*tanPhi6)*Math.pow(eastings,7.0))
                * 180.0 / Math.PI;

        if(lambda <-180 || lambda>180)
        {
            return null;
        }

        String latitudeBands = "CCCDEFGHJKLMNPQRSTUVWXXX";

        // The band is recomputed from the result with the same table as the forward conversion and
        // must equal zoneLetter, so a northing outside the stated band gives null.
        char validZoneLetter = latitudeBands.charAt((int)((phi+96)/8));

        if(validZoneLetter!=zoneLetter)
        {
            return null;
        }

        int zoneMinLat_low  = 56;
        int zoneMinLat_high = 64;
        int zoneMinLong_wide = 3;
        int zoneMinLong_narrow = 12;

        int zoneMaxLat_low  = 72;
        int zoneMaxLat_high = 84;
        int zoneMaxLong_low = 0;
        int zoneMaxLong_high = 42;

        int zoneLow1 = 9;
        int zoneLow2 = 21;
        int zoneLow3 = 33;

        // The zone is recomputed as in the forward conversion, including the Norway and Svalbard
        // exceptions; inside the Svalbard branch, each later if overrides 31 for its own longitude
        // range.
        int validZones = (int)((lambda+180)/6.0)+1;

        if(phi >= zoneMinLat_low && phi < zoneMinLat_high && lambda >= zoneMinLong_wide && lambda < zoneMinLong_narrow)
        {
            validZones = 32;
        }

        else if(phi >= zoneMaxLat_low && phi < zoneMaxLat_high)
        {
            if(lambda >= zoneMaxLong_low && lambda < zoneMaxLong_high)
            {
                validZones = 31;

                if(lambda >= zoneLow1 && lambda < zoneLow2)
                {
                    validZones = 33;
                }

                if(lambda >= zoneLow2 && lambda < zoneLow3)
                {
                    validZones = 35;
                }

                if(lambda >= zoneLow3 && lambda < zoneMaxLong_high)
                {
                    validZones = 37;
                }
            }
        }

        if(validZones != zoneNumber)
        {
            return null;

        }

        // Stores the back-projected point so getCoordinate returns the position that passed the
        // checks.
        zone._coordinate = new LatLng(phi,lambda);

        return zone;
    }

    public int getZoneNumber()
    {
        return _zoneNumber;
    }

    public char getZoneLetter()
    {
        return _zoneLetter;
    }

    public int getEasting()
    {
        return _easting;
    }

    public int getNorthing()
    {
        return _northing;
    }

    /**
     * For example, "56H".
     */
    public String getZoneString()
    {
        return String.format(Locale.US, "%d%c", _zoneNumber, _zoneLetter);
    }

    public String getEastingString()
    {
        // Zero-padded to seven digits, so 334567 becomes "0334567".
        return String.format(Locale.US, "%07d", _easting);
    }

    public String getNorthingString()
    {
        return String.format(Locale.US, "%07d", _northing);
    }

    public String getTwoLineString()
    {
        return getZoneString() + "  " + getEastingString() + "\n" + getNorthingString();
    }

    public String getOneLineString()
    {
        // Unpadded numbers, unlike the two-line form.
        return  getZoneString()+" "+getEasting()+" "+ getNorthing();
    }

    public String getGridRef()
    {
        // For example, "56H LH 345 500" for easting 334567 and northing 6250000.
        return getZoneString()+" "+getDigraphString()+" "+getSixFigGridRefString();
    }

    public String getTenFigGridRefString()
    {
        // Metres within the 100 km square; the eight-, six- and four-figure forms drop one, two
        // and three trailing digits, so easting 334567 gives 34567, 3456, 345 and 34.
        return String.format(Locale.US, "%05d %05d", _easting % 100000, _northing % 100000);
    }

    public String getEightFigGridRefString()
    {
        return String.format(Locale.US, "%04d %04d", (_easting/10) % 10000, (_northing/10) % 10000);
    }

    public String getSixFigGridRefString()
    {
        return String.format(Locale.US, "%03d %03d", (_easting/100) % 1000, (_northing/100) % 1000);
    }

    public String getFourFigGridRefString()
    {
        return String.format(Locale.US, "%02d %02d", (_easting/1000) %100, (_northing/1000) % 100);
    }

    public char getEastDiagraph()
    {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ";
        // Each zone moves the column count on by 8; for example, zone 56 with easting 334567 gives
        // 55*8+3 = 443, then (443-1) mod 24 = 10, which is 'L'.
        int xx =  (int)Math.floor(((_zoneNumber-1)*8) + (_easting/ 100000));

        // Column letters repeat every 24 columns, starting at 1
        xx = ((xx - 1) % 24 + 24) % 24;
        return alphabet.charAt(xx);
    }

    public char getNorthDiagraph()
    {
        String alphabet = "ABCDEFGHJKLMNPQRSTUV";
        // Whole hundreds of kilometres north, so 6250000 gives 62.
        int yy =  (int)Math.floor(_northing/ 100000.0f);

        // Even zones shift the row letters by five, matching the digraph factory: zone 56 turns 62
        // into 67, and 67 mod 20 = 7 picks 'H'.
        if (_zoneNumber%2 ==0)
        {
            yy+=5;
        }

        yy %= 20;
        return alphabet.charAt(yy);
    }

    public String getDigraphString()
    {
        return String.format("%c%c", getEastDiagraph(), getNorthDiagraph());
    }

    public LatLng getCoordinate()
    {
        // Every factory that succeeds sets this: forward conversions keep their input, and the
        // inverse keeps the back-projected point.
        return _coordinate;
    }
}
