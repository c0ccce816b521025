/*
 * Turns map features into latitude/longitude display fields, and parses typed coordinate text into
 * map points for search. For popups, getSummaryFields and getDetailSections take the coordinate
 * and accuracy from a point, photo or track. They format these through PF_DegreeFormat and
 * PF_DistanceFormat and flag large accuracy values. onSearch uppercases the query and tests it
 * against nine regular expressions covering decimal degrees, degrees decimal minutes and degrees
 * minutes seconds, each in signed or hemisphere-letter form. Every pattern that matches and passes
 * its range check builds a PF_MapPoint and submits its own PF_SearchResults. searchSuggestions
 * formats a center point as matching examples, and isSearchAuto asks for searches to run
 * automatically.
 */
package com.brivero.firemapper.component.lat_lng;

import android.content.Context;

import com.brivero.firemapper.addons.PF_FieldAddon;
import com.brivero.firemapper.addons.PF_SearchAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.firemapper.component.search.PF_Search;
import com.brivero.firemapper.component.search.PF_SearchFieldType;
import com.brivero.firemapper.component.search.PF_SearchResults;
import com.brivero.firemapper.component.search.PF_SearchSuggestion;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.pocketfire.formatter.PF_DegreeFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.search.PF_SearchHelper;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lat / Lng component of key markers.
 *
 * The Latitude / Longitude component allows DMS, DDM and DD representations of location.
 * The component also supports the conversion of these formats to/from search terms.
 * For example searching: -43.1234 122.45678 will search for a coordinate of 43.1234S 122.45678E.
 *
 */
public class PF_LatLngComponent extends PF_Component implements PF_FieldAddon, PF_SearchAddon {

    private static final String degreeTag = "\u02da";
    /**
     * Hemisphere letters spliced into the pattern character classes and the suggestion templates.
     * The query is uppercased before matching, so lowercase letters typed by the user match these
     * too.
     */
    private static final String n = "N"; // do not localize
    private static final String s = "S"; // do not localize
    private static final String e = "E"; // do not localize
    private static final String w = "W"; // do not localize

    /**
     * Load summary fields.
     *
     * These details are presented for marker summaries (popups) and are intended to
     * convey the most important information for this component.
     *
     * @param context context to load value strings.
     * @param feature feature being evaluated
     * @return a list of verbier fields for a feature.
     */
    @Override
    public List<PF_Field> getSummaryFields(Context context, PF_Feature feature) {
        // Stays empty for feature types other than point, photo or track, so callers get an empty
        // list rather than null.
        List<PF_Field> fields = new ArrayList<>();

        // Each supported feature class carries its own coordinate and accuracy fields instead of a
        // shared accessor, so the two values are copied out per type before any formatting.
        LatLng coordinate;
        // Held as a short here and compared against the same 500 and 50 thresholds that
        // getLatLngSection uses.
        short accuracy;
        // Supports all following map types based on overly complex coordinate + accuracy variables
        if (feature instanceof PF_MapPoint) {
            PF_MapPoint f = (PF_MapPoint) feature;
            coordinate = f.coordinate;
            accuracy = f.accuracy;
        } else if (feature instanceof PF_MapPhoto) {
            PF_MapPhoto f = (PF_MapPhoto) feature;
            coordinate = f.coordinate;
            accuracy = f.accuracy;
        } else if (feature instanceof PF_Track) {
            PF_Track f = (PF_Track) feature;
            coordinate = f.coordinate;
            accuracy = f.accuracy;
        } else {
            return fields;
        }
        // A latitude or longitude of exactly 0 is treated as having no fix, and only an error
        // field is returned, with no formatted coordinates and no accuracy. For example, a point
        // at 0.0, 151.2 shows (UNKNOWN LOCATION).
        if (coordinate.latitude == 0 || coordinate.longitude == 0) {
            fields.add(new PF_Field("Location", "(UNKNOWN LOCATION)", PF_StatusLevel.Error, 100, 10));
            return fields;
        }

        // Both axes share one line in degrees decimal minutes form, separated by three spaces.
        String ddm = "Lat: " + PF_DegreeFormat.toDegreesMinutes(coordinate.latitude) + "   " +
                "Lng: " + PF_DegreeFormat.toDegreesMinutes(coordinate.longitude);
        fields.add(new PF_Field("Latitude/Longitude (DDM)", ddm, 100, 30));

        // The same coordinate in decimal-degree form, added as a second field.
        String dd = "Lat: " + PF_DegreeFormat.toDecimalDegrees(coordinate.latitude) + "   " +
                "Lng: " + PF_DegreeFormat.toDecimalDegrees(coordinate.longitude);
        fields.add(new PF_Field("Latitude/Longitude (DD)", dd, 110, 90));

        // Tiers are checked from largest down, so a value lands in at most one: above 500 is an
        // error marked approximate, 51 to 500 is a warning marked Poor, and 1 to 50 is a plain
        // field. Zero or a negative value adds nothing. For example, 120 gives a Poor warning.
        if (accuracy > 500) {
            // The summary formats distance through localizedUnits with the context, whereas the
            // detail section uses metricUnits.
            fields.add(new PF_Field("Accuracy", "\u00B1 " + PF_DistanceFormat.localizedUnits(context, accuracy) +
                    " (approximate)", PF_StatusLevel.Error, 150, 10));
        } else if (accuracy > 50) {
            fields.add(new PF_Field("Accuracy", "\u00B1 " + PF_DistanceFormat.localizedUnits(context, accuracy) +
                    " (Poor)", PF_StatusLevel.Warning, 150, 10));
        } else if (accuracy > 0) {
            fields.add(new PF_Field("Accuracy", "\u00B1 " + PF_DistanceFormat.localizedUnits(context, accuracy),
                    150, 80));
        }

        return fields;
    }

    /**
     * Load details sections.
     *
     * These details presented when a marker is opened in full detail view.
     *
     * @param context context to load value strings.
     * @param feature feature being evaluated
     * @return a list of sections can consist of values and verbiage fields for a feature.
     */
    @Override
    public List<PF_Section> getDetailSections(Context context, PF_Feature feature) {
        // Holds at most one section, and unsupported feature types leave it empty. Unlike the
        // summary, this path makes no zero-coordinate check, so a latitude of 0 is formatted as a
        // number here.
        List<PF_Section> section = new ArrayList<>();

        // Supports all following map types based on overly complex coordinate + accuracy variables
        if (feature instanceof PF_MapPoint) {
            PF_MapPoint f = (PF_MapPoint) feature;
            section.add(getLatLngSection(f.coordinate, f.accuracy));
        } else if (feature instanceof PF_MapPhoto) {
            PF_MapPhoto f = (PF_MapPhoto) feature;
            section.add(getLatLngSection(f.coordinate, f.accuracy));
        } else if (feature instanceof PF_Track) {
            PF_Track f = (PF_Track) feature;
            section.add(getLatLngSection(f.coordinate, f.accuracy));
        }
        return section;
    }

    /**
     * Load a new latitude / longitude section.
     *
     * @param coordinate coordinate to display
     * @param accuracy distance to which coordinate is accurate, zero or less will be ignored
     * @return a new section appropriate for adding to a detailed popup.
     */
    private PF_Section getLatLngSection(LatLng coordinate, int accuracy) {
        // Lists the coordinate in decimal degrees, degrees decimal minutes and degrees minutes
        // seconds, then adds an optional accuracy entry.
        PF_Section section = new PF_Section("Latitude/Longitude", 30);

        // Latitude and longitude are joined by a newline, so each axis shows on its own row within
        // a single entry.
        section.info("Latitude/Longitude (DD)", PF_DegreeFormat.toDecimalDegrees(coordinate.latitude) + "\n" +
                PF_DegreeFormat.toDecimalDegrees(coordinate.longitude));

        section.info("Latitude/Longitude (DDM)", PF_DegreeFormat.toDegreesMinutes(coordinate.latitude) + "\n" +
                PF_DegreeFormat.toDegreesMinutes(coordinate.longitude));

        section.info("Latitude/Longitude (DMS)", PF_DegreeFormat.toDegreesMinutesSeconds(coordinate.latitude) + "\n" +
                PF_DegreeFormat.toDegreesMinutesSeconds(coordinate.longitude));

        // Accuracy
        if (accuracy > 500) {
            // Uses the same thresholds as the summary: above 500 goes through section.error, 51 to
            // 500 through warning, and 1 to 50 through info. Accuracy of zero or less adds no
            // entry, and distances in this method use metricUnits.
            section.error("Accuracy", "\u00B1 " + PF_DistanceFormat.metricUnits(accuracy) + " (approximate)");
        } else if (accuracy > 50) {
            section.warning("Accuracy", "\u00B1 " + PF_DistanceFormat.metricUnits(accuracy) + " (poor)");
        } else if (accuracy > 0) {
            section.info("Accuracy", "\u00B1 " + PF_DistanceFormat.metricUnits(accuracy));
        }
        return section;
    }

    /**
     * Perform a search for the provided search text.
     * All search values must be included in the search response.
     *
     * @param context context to load value strings.
     * @param search search context containing search text and result collector.
     */
    @Override
    public void onSearch(Context context, PF_Search search) {

        // Uppercasing lets lowercase hemisphere letters and the words deg, min and sec match the
        // uppercase-only character classes. Each result is named with the original text, not this
        // copy.
        String query = search.text().toUpperCase();

        // Decimal-degree groups need a dot and at least one digit after it, so a whole number such
        // as 12 cannot match patterns 1 to 3. Latitude allows one or two integer digits and
        // longitude up to three, each with an optional sign.
        String latTag = "([-+]?\\d{1,2}[.]\\d+)";
        String lngTag = "([-+]?\\d{1,3}[.]\\d+)";

        // Lat_Lng 1 - <whole_number+tenths DEG> <lng DEG>
        // -12.121212 123.12312
        String pattern1 = "^" + latTag + "[\\sDEG" + degreeTag + "\u00b0]+" + lngTag + "[\\sDEG" + degreeTag + "\u00b0]*$";
        // Pattern 1 is signed decimal latitude, at least one separator (whitespace, the letters D
        // E G, or a degree mark), then signed decimal longitude with optional trailing marks.
        // findMatch yields null on no match; otherwise the code reads the array as the capture
        // groups in order.
        String[] found1 = PF_SearchHelper.findMatch(pattern1, query);
        if (found1 != null) {
            // Worked example: -43.1234 122.45678 gives found1 of -43.1234 and 122.45678. Both are
            // in range, so a point at 43.1234S 122.45678E is submitted.
            double latitude = Double.parseDouble(found1[0]);
            double longitude = Double.parseDouble(found1[1]);

            // Bounds are exclusive, so exactly 90 or 180 is rejected along with anything larger. A
            // rejected match submits nothing, and the later patterns still run.
            if (latitude >= 90 || latitude <= -90 || longitude >= 180 || longitude <= -180) {
                // do not return results for degrees larger than 90/180;
            } else {
                // The point is named with the raw query text and tagged with the decimal-degree
                // search source. The search's track value is passed through to the builder.
                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                builder.coordinate = new LatLng(latitude, longitude);
                builder.name = search.text();
                builder.source = PF_Source.SearchLatLngDDRef;
                builder.track(search.track());

                // Each matching pattern creates and submits its own results object, so a query
                // that matches more than one pattern yields several results. The field entries
                // record the matched strings as typed, not the parsed numbers.
                PF_SearchResults results = new PF_SearchResults(search);
                results.title = "Latitude/Longitude Reference (DD)";
                results.description = "An unambiguous/unique reference in decimal degrees. (WSG-84)";
                results.field(PF_SearchFieldType.LatitudeDecimalDegrees, found1[0]);
                results.field(PF_SearchFieldType.LongitudeDecimalDegrees, found1[1]);
                results.add(new PF_MapPoint(builder));
                results.submit();
            }
        }

        // Lat_Lng 2 - <whole_number+tenths DEG> N/S <lng DEG> E/W
        // 12.121212 N 123.12312 E
        String pattern2 = "^\\s*(\\d{1,2}[.]\\d+)[\\sDEG" + degreeTag + "\u00b0]*([" + n + "|" + s + "])\\s*" +
                "(\\d{1,3}[.]\\d+)[\\sDEG" + degreeTag + "\u00b0]*([" + e + "|" + w + "])\\s*$";
        // Pattern 2 is unsigned decimal latitude, optional degree marks and N or S, then unsigned
        // decimal longitude and E or W, as in 12.5 S 123.25 W.
        String[] found2 = PF_SearchHelper.findMatch(pattern2, query);
        if (found2 != null) {
            double latitude = Double.parseDouble(found2[0]);
            char n_s = found2[1].charAt(0);
            double longitude = Double.parseDouble(found2[2]);
            char e_w = found2[3].charAt(0);

            // These numbers carry no sign, so both axes must lie strictly between 0 and their
            // limit. A value of 0.0 on either axis submits nothing.
            if (latitude >= 90 || latitude <= 0 || longitude >= 180 || longitude <= 0) {
                // do not return results for degrees larger than 90/180;
            } else {
                // The hemisphere letter sets the sign: 12.5 S 123.25 W becomes latitude -12.5 and
                // longitude -123.25.
                if (n_s == 'S') {
                    latitude = latitude * -1;
                }
                if (e_w == 'W') {
                    longitude = longitude * -1;
                }
                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                builder.coordinate = new LatLng(latitude, longitude);
                builder.name = search.text();
                builder.source = PF_Source.SearchLatLngDDRef;
                builder.track(search.track());

                PF_SearchResults results = new PF_SearchResults(search);
                results.title = "Latitude/Longitude Reference (DD)";
                results.description = "An unambiguous/unique reference in decimal degrees. (WSG-84)";
                // Hemisphere letters are stored as separate fields beside the unsigned degree
                // strings.
                results.field(PF_SearchFieldType.LatitudeDecimalDegrees, found2[0]);
                results.field(PF_SearchFieldType.LatitudeNorthSouth, found2[1]);
                results.field(PF_SearchFieldType.LongitudeDecimalDegrees, found2[2]);
                results.field(PF_SearchFieldType.LongitudeEastWest, found2[3]);
                results.add(new PF_MapPoint(builder)).submit();
            }
        }

        // Lat_Lng 3 - N/S <whole_number+tenths DEG> E/W <lng DEG>
        // N 12.121212 E 123.12312
        String pattern3 = "^\\s*([" + n + "|" + s + "])\\s*(\\d{1,2}[.]\\d+)[\\sDEG" + degreeTag + "]*" +
                "([" + e + "|" + w + "])\\s*(\\d{1,3}[.]\\d+)[\\sDEG" + degreeTag + "]*$";
        String[] found3 = PF_SearchHelper.findMatch(pattern3, query);
        if (found3 != null) {
            char n_s = found3[0].charAt(0);
            double latitude = Double.parseDouble(found3[1]);
            char e_w = found3[2].charAt(0);
            double longitude = Double.parseDouble(found3[3]);

            // Uses the same unsigned range check and sign handling as pattern 2, with the captured
            // groups in letter-first order.
            if (latitude >= 90 || latitude <= 0 || longitude >= 180 || longitude <= 0) {
                // do not return results for degrees larger than 90/180;
            } else {
                if (n_s == 'S') {
                    latitude = latitude * -1;
                }
                if (e_w == 'W') {
                    longitude = longitude * -1;
                }
                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                builder.coordinate = new LatLng(latitude, longitude);
                builder.name = search.text();
                builder.source = PF_Source.SearchLatLngDDRef;
                builder.track(search.track());

                PF_SearchResults results = new PF_SearchResults(search);
                results.title = "Latitude/Longitude Reference (DD)";
                results.description = "An unambiguous/unique reference in decimal degrees. (WSG-84)";
                results.field(PF_SearchFieldType.LatitudeNorthSouth, found3[0]);
                results.field(PF_SearchFieldType.LatitudeDecimalDegrees, found3[1]);
                results.field(PF_SearchFieldType.LongitudeEastWest, found3[2]);
                results.field(PF_SearchFieldType.LongitudeDecimalDegrees, found3[3]);
                results.add(new PF_MapPoint(builder)).submit();
            }
        }

        // Minutes allow up to two whole digits with an optional fraction, so 4, 30 and 21.0123 all
        // match. The later range check rejects 60 and above.
        String minuteTag = "(\\d{1,2}[.]?\\d*)"; // eg. 60.242 / 60
        String latInt = "([-+]?\\d{1,2})"; // eg. -12 / 34
        String lngInt = "([-+]?\\d{1,3})"; // eg. -123 / 116
        String minutesTag = "[\\sMIN`\u2032']"; // eg. ` ....

        // Lat_Lng 4 - <whole_number DEG> <DM min> <whole_number DEG> <DM min>
        // 12 4.12312 123 21.01230
        String pattern4 = "^\\s*" + latInt + "[\\sDEG" + degreeTag + "\u00b0]+" + minuteTag + minutesTag + "+" +
                lngInt + "[\\sDEG" + degreeTag + "\u00b0]+" + minuteTag + minutesTag + "*$";
        // Pattern 4 is signed whole degrees, then decimal minutes, for each axis, as in 12 4.12312
        // 123 21.01230. A degree separator is required, so degrees and minutes cannot run
        // together.
        String[] found4 = PF_SearchHelper.findMatch(pattern4, query);
        if (found4 != null) {
            double lat_deg   = Double.parseDouble(found4[0]);
            double lat_min   = Double.parseDouble(found4[1]);
            double lng_deg   = Double.parseDouble(found4[2]);
            double lng_min  = Double.parseDouble(found4[3]);

            // Degrees must lie strictly inside ±90 and ±180, and minutes in the range 0 up to but
            // not including 60.
            if (lat_deg >= 90 || lat_deg <= -90 || lng_deg >= 180 || lng_deg <= -180 ||
                    lat_min >= 60 || lat_min < 0 || lng_min >= 60 || lng_min < 0) {
                // do not return results for degrees larger than 90/180;
            } else {
                // The sign is applied after the minutes are added, so the minutes move the value
                // away from zero. For example, -12 30.5 gives -1 × (12 + 30.5/60) = -12.508333,
                // and 123 15 gives 123.25. Double.parseDouble of -0 yields negative zero, so
                // copySign still returns -1 for -0 30.
                double latitude = Math.copySign(1, lat_deg) * ((Math.abs(lat_deg)) + (lat_min / 60));
                double longitude = Math.copySign(1, lng_deg) * ((Math.abs(lng_deg)) + (lng_min / 60));

                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                builder.coordinate = new LatLng(latitude, longitude);
                builder.name = search.text();
                // Tagged with the DDM search source rather than the decimal-degree one.
                builder.source = PF_Source.SearchLatLngDMRef;
                builder.track(search.track());

                PF_SearchResults results = new PF_SearchResults(search);
                results.title = "Latitude/Longitude Reference (DDM)";
                results.description = "An unambiguous/unique reference in degrees decimal minutes. (WSG-84)";
                results.field(PF_SearchFieldType.LatitudeWholeDegrees, found4[0]);
                results.field(PF_SearchFieldType.LatitudeDecimalMinutes, found4[1]);
                results.field(PF_SearchFieldType.LongitudeWholeDegrees, found4[2]);
                results.field(PF_SearchFieldType.LongitudeDecimalMinutes, found4[3]);
                results.add(new PF_MapPoint(builder)).submit();
            }
        }

        // Lat_Lng 5 - [N/S] <whole_number DEG> <DM min> [E/W] <whole_number DEG> <DM min>
        // N 12 4.12312 E 123 21.01230
        String pattern5 = "^\\s*([" + n + "|" + s + "])\\s*(\\d{1,2})[\\sDEG" + degreeTag + "\u00b0]+" + minuteTag + minutesTag + "*" +
                "([" + e + "|" + w + "])\\s*(\\d{1,3})[\\sDEG" + degreeTag + "\u00b0]+" + minuteTag + minutesTag + "*$";
        // Pattern 5 puts a hemisphere letter before whole degrees and decimal minutes on each
        // axis, as in N 12 4.12312 E 123 21.01230.
        String[] found5 = PF_SearchHelper.findMatch(pattern5, query.toUpperCase());
        if (found5 != null) {
            char n_s    = found5[0].charAt(0);
            double lat_deg   = Double.parseDouble(found5[1]);
            double lat_min   = Double.parseDouble(found5[2]);
            char e_w    = found5[3].charAt(0);
            double lng_deg   = Double.parseDouble(found5[4]);
            double lng_min  = Double.parseDouble(found5[5]);

            // Degrees are unsigned here and the lower bound is inclusive, so 0 degrees is allowed.
            // The letter alone sets the sign.
            if (lat_deg >= 90 || lat_deg < 0 || lng_deg >= 180 || lng_deg < 0 || lat_min >= 60 || lat_min < 0 || lng_min >= 60 || lng_min < 0) {
                // do not return results for degrees larger than 90/180;
            } else {
                // Worked example: S 12 30 E 123 15 gives latitude (12 + 30/60) × -1 = -12.5 and
                // longitude 123.25.
                double latitude  =  (lat_deg + (lat_min/60)) * (n_s == 'S' ? -1 : 1 );
                double longitude = ((lng_deg + (lng_min/60)) * (e_w == 'W' ? -1 : 1 ));

                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                builder.coordinate = new LatLng(latitude, longitude);
                builder.name = search.text();
                builder.source = PF_Source.SearchLatLngDMRef;
                builder.track(search.track());

                PF_SearchResults results = new PF_SearchResults(search);
                results.title = "Latitude/Longitude Reference (DDM)";
                results.description = "An unambiguous/unique reference in degrees decimal minutes. (WSG-84)";
                results.field(PF_SearchFieldType.LatitudeNorthSouth, found5[0]);
                results.field(PF_SearchFieldType.LatitudeWholeDegrees, found5[1]);
                results.field(PF_SearchFieldType.LatitudeDecimalMinutes, found5[2]);
                results.field(PF_SearchFieldType.LongitudeEastWest, found5[3]);
                results.field(PF_SearchFieldType.LongitudeWholeDegrees, found5[4]);
                results.field(PF_SearchFieldType.LongitudeDecimalMinutes, found5[5]);
                results.add(new PF_MapPoint(builder)).submit();
            }
        }

        // Lat_Lng 6 - <whole_number DEG> <DM min>[N/S] <whole_number DEG> <DM min>[E/W]
        // 12 4.12312N 123 21.01230E
        String pattern6 = "^\\s*(\\d{1,2})[\\sDEG" + degreeTag + "\u00b0]+(\\d{1,2}[.]?\\d*)" + minutesTag + "*" +
                "([" + n + "|" + s + "])\\s*" +
                "(\\d{1,3})[\\sDEG" + degreeTag + "\u00b0]+(\\d{1,2}[.]?\\d*)\\s*" +
                "([" + e + "|" + w + "])" + minutesTag + "*$";
        // Pattern 6 puts the hemisphere letter after the minutes, as in 12 4.12312N 123 21.01230E.
        // Minute marks may appear before the N or S and after the E or W.
        String[] found6 = PF_SearchHelper.findMatch(pattern6, query.toUpperCase());
        if (found6 != null) {
            double lat_deg   = Double.parseDouble(found6[0]);
            double lat_min   = Double.parseDouble(found6[1]);
            char n_s    = found6[2].charAt(0);
            double lng_deg   = Double.parseDouble(found6[3]);
            double lng_min  = Double.parseDouble(found6[4]);
            char e_w    = found6[5].charAt(0);

            // Uses the same unsigned bounds as pattern 5.
            if (lat_deg >= 90 || lat_deg < 0 || lng_deg >= 180 || lng_deg < 0 || lat_min >= 60 || lat_min < 0 || lng_min >= 60 || lng_min < 0) {
                // do not return results for degrees larger than 90/180;
            } else {
                // Worked example: 12 30N 123 45W gives latitude 12.5 and longitude -(123 + 45/60)
                // = -123.75.
                double latitude  = (lat_deg + (lat_min/60)) * (n_s == 'S' ? -1 : 1 );
                double longitude =  (e_w == 'W' ? -1 : 1 ) * ((lng_deg + (lng_min/60)));

                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                builder.coordinate = new LatLng(latitude, longitude);
                builder.name = search.text();
                builder.source = PF_Source.SearchLatLngDMRef;
                builder.track(search.track());

                PF_SearchResults results = new PF_SearchResults(search);
                results.title = "Latitude/Longitude Reference (DDM)";
                results.description = "An unambiguous/unique reference in degrees decimal minutes. (WSG-84)";
                results.field(PF_SearchFieldType.LatitudeWholeDegrees, found6[0]);
                results.field(PF_SearchFieldType.LatitudeDecimalMinutes, found6[1]);
                results.field(PF_SearchFieldType.LatitudeNorthSouth, found6[2]);
                results.field(PF_SearchFieldType.LongitudeWholeDegrees, found6[3]);
                results.field(PF_SearchFieldType.LongitudeDecimalMinutes, found6[4]);
                results.field(PF_SearchFieldType.LongitudeEastWest, found6[5]);
                results.add(new PF_MapPoint(builder)).submit();
            }
        }

        // Seconds take up to two whole digits with an optional fraction. The range checks below
        // cover degrees and minutes only, so seconds are added as parsed, divided by 3600.
        String secondTag = "(\\d{1,2}[.]?\\d*)"; // eg. 12.312 / 12
        String secondsTag = "[\\sSEC\u2033\"]"; // eg. \u2033 / "
        // The A variants allow a leading sign and serve the unlettered pattern. The B variants are
        // unsigned and serve the lettered patterns and the whole-minute groups.
        String latIntA = "([-+]?\\d{1,2})"; // eg -12 / 34
        String latIntB = "(\\d{1,2})"; // eg 12
        String lngIntA = "([-+]?\\d{1,3})"; // eg. -123 / 113
        String lngIntB = "(\\d{1,3})"; // eg. 123 / 113

        // Lat_Lng 7 - <whole_number DEG> <whole_number min> <sec(3.3)> <whole_number DEG> <whole_number min> <sec(3.3)>
        // -34 30 12.312 123 31 12.312
        String pattern7 = "^\\s*" + latIntA + "[\\sDEG" + degreeTag + "\u00b0]+" + latIntB + minutesTag + "+" +
                secondTag + secondsTag + "+" + lngIntA + "[\\sDEG" + degreeTag + "\u00b0]+" +
                latIntB + minutesTag + "+" + secondTag + secondsTag + "*$";
        // Pattern 7 is signed whole degrees, whole minutes and decimal seconds for each axis, as
        // in -34 30 12.312 123 31 12.312. The longitude minutes reuse the two-digit latIntB group.
        String[] found7 = PF_SearchHelper.findMatch(pattern7, query.toUpperCase());
        if (found7 != null) {
            double latitude_degrees = Double.parseDouble(found7[0]);
            double latitude_minutes = Double.parseDouble(found7[1]);
            double latitude_seconds = Double.parseDouble(found7[2]);
            double longitude_degrees = Double.parseDouble(found7[3]);
            double longitude_minutes = Double.parseDouble(found7[4]);
            double longitude_seconds = Double.parseDouble(found7[5]);

            if (latitude_degrees >= 90 || latitude_degrees <= -90 || longitude_degrees >= 180 || longitude_degrees <= -180 ||
                    latitude_minutes >= 60 || latitude_minutes < 0 || longitude_minutes >= 60 || longitude_minutes < 0) {
                // do not return results for degrees larger than 90/180;
            } else {
                // Worked example: -34 30 36 123 31 12 gives -1 × (34 + 30/60 + 36/3600) = -34.51
                // and 123 + 31/60 + 12/3600 = 123.52.
                double latitude = (Math.copySign(1, latitude_degrees) *
                        (Math.abs(latitude_degrees) + (latitude_minutes / 60) + (latitude_seconds / 3600)));
                double longitude = ((Math.abs(longitude_degrees) + (longitude_minutes / 60) + (longitude_seconds / 3600)) *
                        Math.copySign(1, longitude_degrees));

                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                builder.coordinate = new LatLng(latitude, longitude);
                builder.name = search.text();
                // Tagged with the DMS search source. The fields use whole-minute and seconds types
                // instead of decimal minutes.
                builder.source = PF_Source.SearchLatLngDMSRef;
                builder.track(search.track());

                PF_SearchResults results = new PF_SearchResults(search);
                results.title = "Latitude/Longitude Reference (DMS)";
                results.description = "An unambiguous/unique reference in degrees minutes seconds. (WSG-84)";
                results.field(PF_SearchFieldType.LatitudeWholeDegrees, found7[0]);
                results.field(PF_SearchFieldType.LatitudeWholeMinutes, found7[1]);
                results.field(PF_SearchFieldType.LatitudeSeconds, found7[2]);
                results.field(PF_SearchFieldType.LongitudeWholeDegrees, found7[3]);
                results.field(PF_SearchFieldType.LongitudeWholeMinutes, found7[4]);
                results.field(PF_SearchFieldType.LongitudeSeconds, found7[5]);
                results.add(new PF_MapPoint(builder));
                results.submit();
            }
        }

        // Lat_Lng 8 - <whole_number DEG> <whole_number min> <sec(3.3)> [N/S] <whole_number DEG> <whole_number min> <sec(3.3)> [E/W]
        // 34 30 12.312 N 123 31 12.312 E
        String pattern8 = "^\\s*" + latIntB + "[\\sDEG" + degreeTag + "\u00b0]+" + latIntB + minutesTag + "+" +
                secondTag + secondsTag + "*([" + n + "|" + s + "])\\s*" +
                lngIntB + "[\\sDEG" + degreeTag + "\u00b0]+" + latIntB + minutesTag + "+" +
                secondTag + secondsTag + "*([" + e + "|" + w + "])\\s*$";
        // Pattern 8 puts a hemisphere letter after each seconds value, as in 34 30 12.312 N 123 31
        // 12.312 E.
        String[] found8 = PF_SearchHelper.findMatch(pattern8, query.toUpperCase());
        if (found8 != null) {
            double latitude_degrees = Double.parseDouble(found8[0]);
            double latitude_minutes = Double.parseDouble(found8[1]);
            double latitude_seconds = Double.parseDouble(found8[2]);
            char latitude_NS = found8[3].charAt(0);
            double longitude_degrees = Double.parseDouble(found8[4]);
            double longitude_minutes = Double.parseDouble(found8[5]);
            double longitude_seconds = Double.parseDouble(found8[6]);
            char longitude_EW = found8[7].charAt(0);

            // Every part is unsigned, so zero degrees is allowed and the letters decide the sign.
            // The Math.abs calls leave these non-negative values unchanged.
            if (latitude_degrees >= 90 || latitude_degrees < 0 || longitude_degrees >= 180 || longitude_degrees < 0 || latitude_minutes >= 60 ||
                    latitude_minutes < 0 || longitude_minutes >= 60 || longitude_minutes < 0) {
                // do not return results for degrees larger than 90/180;
            } else {
                // Worked example: 34 30 36 S gives (34 + 0.5 + 0.01) × -1 = -34.51.
                double latitude = ((Math.abs(latitude_degrees) + Math.abs(latitude_minutes/60) + Math.abs(latitude_seconds/3600)) *
                        (latitude_NS == 'S' ? -1 : 1 ));
                double longitude = ((Math.abs(longitude_degrees) + Math.abs(longitude_minutes/60) + Math.abs(longitude_seconds/3600))*
                        (longitude_EW == 'W' ? -1 : 1 ));

                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                builder.coordinate = new LatLng(latitude, longitude);
                builder.name = search.text();
                builder.source = PF_Source.SearchLatLngDMSRef;
                builder.track(search.track());

                PF_SearchResults results = new PF_SearchResults(search);
                results.title = "Latitude/Longitude Reference (DMS)";
                results.description = "An unambiguous/unique reference in degrees minutes seconds. (WSG-84)";
                results.field(PF_SearchFieldType.LatitudeWholeDegrees, found8[0]);
                results.field(PF_SearchFieldType.LatitudeWholeMinutes, found8[1]);
                results.field(PF_SearchFieldType.LatitudeSeconds, found8[2]);
                results.field(PF_SearchFieldType.LatitudeNorthSouth, found8[3]);
                results.field(PF_SearchFieldType.LongitudeWholeDegrees, found8[4]);
                results.field(PF_SearchFieldType.LongitudeWholeMinutes, found8[5]);
                results.field(PF_SearchFieldType.LongitudeSeconds, found8[6]);
                results.field(PF_SearchFieldType.LongitudeEastWest, found8[7]);
                results.add(new PF_MapPoint(builder)).submit();
            }
        }

        // Lat_Lng 9 - [N/S] <whole_number DEG> <whole_number min> <sec(3.3)> [E/W] <whole_number DEG> <whole_number min> <sec(3.3)>
        // N 34 30 12.312 E 123 31 12.312
        String pattern9 = "^\\s*([" + n + "|" + s + "])\\s*" + latIntB + "[\\sDEG" + degreeTag + "\u00b0]+" + latIntB + minutesTag + "+" +
                secondTag + secondsTag + "*([" + e + "|" + w + "])\\s*" +
                lngIntB + "[\\sDEG" + degreeTag + "\u00b0]+" + latIntB + minutesTag + "+" +
                secondTag + secondsTag + "*$";
        // Pattern 9 puts a hemisphere letter before each axis, as in N 34 30 12.312 E 123 31
        // 12.312. Parsing mirrors pattern 8, with the groups shifted by the leading letter.
        String[] found9 = PF_SearchHelper.findMatch(pattern9, query.toUpperCase());
        if (found9 != null) {
            char latitude_NS = found9[0].charAt(0);
            double latitude_degrees = Double.parseDouble(found9[1]);
            double latitude_minutes = Double.parseDouble(found9[2]);
            double latitude_seconds = Double.parseDouble(found9[3]);
            char longitude_EW = found9[4].charAt(0);
            double longitude_degrees = Double.parseDouble(found9[5]);
            double longitude_minutes = Double.parseDouble(found9[6]);
            double longitude_seconds = Double.parseDouble(found9[7]);

            if (latitude_degrees >= 90 || latitude_degrees < 0 || longitude_degrees >= 180 || longitude_degrees < 0 || latitude_minutes >= 60 ||
                    latitude_minutes < 0 || longitude_minutes >= 60 || longitude_minutes < 0) {
                // do not return results for degrees larger than 90/180;
            } else {
                // The sign comes from the letter: S 34 30 36 W 123 31 12 gives -34.51 and -123.52.
                double latitude = ((Math.abs(latitude_degrees) + Math.abs(latitude_minutes/60) + Math.abs(latitude_seconds/3600)) *
                        (latitude_NS == 'S' ? -1 : 1 ));
                double longitude = ((Math.abs(longitude_degrees) + Math.abs(longitude_minutes/60) + Math.abs(longitude_seconds/3600))*
                        (longitude_EW == 'W' ? -1 : 1 ));

                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                builder.coordinate = new LatLng(latitude, longitude);
                builder.name = search.text();
                builder.source = PF_Source.SearchLatLngDMSRef;
                builder.track(search.track());

                PF_SearchResults results = new PF_SearchResults(search);
                results.title = "Latitude/Longitude Reference (DMS)";
                results.description = "An unambiguous/unique reference in degrees minutes seconds. (WSG-84)";
                results.field(PF_SearchFieldType.LatitudeNorthSouth, found9[0]);
                results.field(PF_SearchFieldType.LatitudeWholeDegrees, found9[1]);
                results.field(PF_SearchFieldType.LatitudeWholeMinutes, found9[2]);
                results.field(PF_SearchFieldType.LatitudeSeconds, found9[3]);
                results.field(PF_SearchFieldType.LongitudeEastWest, found9[4]);
                results.field(PF_SearchFieldType.LongitudeWholeDegrees, found9[5]);
                results.field(PF_SearchFieldType.LongitudeWholeMinutes, found9[6]);
                results.field(PF_SearchFieldType.LongitudeSeconds, found9[7]);
                results.add(new PF_MapPoint(builder));
                results.submit();
            }
        }

    }

    /**
     * Provide example search suggestions for the provided center point.
     *
     * @param context context to load value strings.
     * @param center center point for search.
     * @return search suggestions.
     */
    @Override
    public List<PF_SearchSuggestion> searchSuggestions(Context context, LatLng center) {
        // Each suggestion shows the given center in one input form beside a template describing
        // that form.
        double lat = center.latitude;
        double lng = center.longitude;

        // Absolute values pair with a hemisphere letter, and a value of exactly zero counts as N
        // or E.
        double latu = Math.abs(lat);
        double lngu = Math.abs(lng);
        String NS = lat >= 0 ? "N": "S";
        String EW = lng >= 0 ? "E": "W";

        List<PF_SearchSuggestion> suggestions = new ArrayList<>();
        // %.7g in Locale.US prints seven significant digits with a dot as the decimal point
        // whatever the device locale. For example, -33.8688 becomes -33.86880 and 151.2093 stays
        // 151.2093, which fits the dot-only decimal groups of the decimal-degree patterns.
        suggestions.add(new PF_SearchSuggestion("[Latitude] [Longitude]",
                String.format(Locale.US, "%.7g", lat) + " " +
                        String.format(Locale.US, "%.7g", lng)));
        // The same numbers with the ring-above mark appended, a form pattern 1 accepts.
        suggestions.add(new PF_SearchSuggestion("[Latitude]" + degreeTag + " [Longitude]" + degreeTag,
                String.format(Locale.US, "%.7g"+degreeTag, lat) + " " +
                        String.format(Locale.US, "%.7g"+degreeTag, lng)));
        // The letter follows the number, the form pattern 2 accepts, as in 33.86880S 151.2093E.
        suggestions.add(new PF_SearchSuggestion("[Latitude][" + n + "/" + s + "] [Longitude][" + e + "/" + w + "]",
                String.format(Locale.US, "%.7g", latu) + NS + " " +
                        String.format(Locale.US, "%.7g", lngu) + EW));
        // The letter precedes the number, the form pattern 3 accepts.
        suggestions.add(new PF_SearchSuggestion("[" + n + "/" + s + "][Latitude] [" + e + "/" + w + "][Longitude]",
                NS + String.format(Locale.US, "%.7g", latu) + " " +
                        EW + String.format(Locale.US, "%.7g", lngu)));
        // The DDM and DMS examples use PF_DegreeFormat, the same formatter that fills the popup
        // fields.
        suggestions.add(new PF_SearchSuggestion("[Lat Deg]" + degreeTag + " [Min]' [Lng Deg]" + degreeTag + " [Min]'",
                PF_DegreeFormat.toDegreesMinutes(center.latitude) + " " +
                        PF_DegreeFormat.toDegreesMinutes(center.longitude)));
        suggestions.add(new PF_SearchSuggestion("[Lat Deg]" + degreeTag + " [Min]' [Sec]\" [Lng Deg]" + degreeTag + " [Min]' [Sec]\"",
                PF_DegreeFormat.toDegreesMinutesSeconds(center.latitude) + " " +
                        PF_DegreeFormat.toDegreesMinutesSeconds(center.longitude)));
        return suggestions;
    }

    /**
     * Automatically execute the search as new tokens are detected.
     * @param context context to load value strings.
     * @return true to automatically execute search.
     */
    @Override
    public boolean isSearchAuto(Context context) {
        // Returns true whatever the context, so automatic search is never switched off for this
        // component.
        return true;
    }
}
