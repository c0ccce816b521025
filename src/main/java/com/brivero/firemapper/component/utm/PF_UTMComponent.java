/*
 * Converts map feature positions into UTM grid readouts, and turns typed UTM text into map point
 * search results. getSummaryFields and getDetailSections both read a feature's coordinate and
 * accuracy, ask PF_UTM for formatted strings, and let the accuracy decide which precisions appear.
 * onSearch tests a fixed sequence of regular expressions against the upper-cased query; the first
 * branch that matches builds PF_MapPoint results and submits them, so the order of the branches
 * decides how ambiguous input is read. searchSuggestions builds example queries in several grid
 * reference formats from a single coordinate.
 */
package com.brivero.firemapper.component.utm;

import android.content.Context;
import android.text.Html;

import com.brivero.firemapper.PF_Log;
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
import com.brivero.pocketfire.location.PF_UTM;
import com.brivero.pocketfire.search.PF_SearchHelper;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Declares no fields of its own, so each method here works only from its arguments and PF_UTM, and
 * these methods can be called in any order.
 */
public class PF_UTMComponent
        extends PF_Component
        implements PF_FieldAddon, PF_SearchAddon
{
    /**
     * Returns at most two fields: a UTM string with its middle digits in bold, and a six figure
     * grid reference. The list is empty for any feature that is not a point, photo or track, for
     * accuracy above 100, for coordinates inside the New Zealand extents, and when PF_UTM cannot
     * convert the coordinate.
     */
    @Override
    public List<PF_Field> getSummaryFields(Context context, PF_Feature feature)
    {
        List<PF_Field> list = new ArrayList<>();
        // Each of the three typed branches assigns this, and the final else returns, so it is
        // always set before the extents check below reads it.
        LatLng         coordinate;

        if (feature instanceof PF_MapPoint)
        {
            PF_MapPoint point = (PF_MapPoint) feature;
            coordinate = point.coordinate;
            // The cutoff is strict: an accuracy of exactly 100 still produces fields, while 101
            // returns the empty list. The photo and track branches use the same rule.
            if (point.accuracy > 100)
            {
                return list;
            }
        }
        else if (feature instanceof PF_MapPhoto)
        {
            PF_MapPhoto photo = (PF_MapPhoto) feature;
            coordinate = photo.coordinate;
            if (photo.accuracy > 100)
            {
                return list;
            }
        }
        else if (feature instanceof PF_Track)
        {
            PF_Track track = (PF_Track) feature;
            coordinate = track.coordinate;
            if (track.accuracy > 100)
            {
                return list;
            }
        }
        else
        {
            // Any other feature type gets no UTM fields at all.
            return list;
        }

        // Coordinates inside the New Zealand extents are skipped here even when they are accurate;
        // only the summary applies this exclusion, not the detail sections.
        if (PF_Extents.newZealand().contains(coordinate))
        {
            return list;
        }

        // A null from PF_UTM.Create leaves the list empty instead of failing.
        PF_UTM utm = PF_UTM.Create(coordinate);
        if (utm != null)
        {
            // Each value is split into a two-digit 100km part, a bold three-digit middle, and a
            // two-digit metre part. For example, easting 456789 gives 456789/100000=4 as "04",
            // 456789/100%1000=567 in bold, and 456789%100=89. Northing 6123456 gives "61", bold
            // "234" and "56". The three-space gaps separate the zone, the easting and the
            // northing.
            String utmZonesString = utm.getZoneString() + "   " +
                                    String.format(Locale.US, "%02d", utm.getEasting() / 100000) +
                                    "<b>" + String.format(Locale.US,
                                                          "%03d",
                                                          utm.getEasting() / 100 % 1000) +
                                    "</b>" +
                                    String.format(Locale.US,
                                                  "%02d",
                                                  utm.getEasting() % 100) + "   " +
                                    String.format(Locale.US,
                                                  "%02d",
                                                  utm.getNorthing() / 100000) +
                                    "<b>" + String.format(Locale.US,
                                                          "%03d",
                                                          utm.getNorthing() / 100 % 1000) +
                                    "</b>" +
                                    String.format(Locale.US,
                                                  "%02d",
                                                  utm.getNorthing() % 100);
            // Html.fromHtml turns the b tags into styled text, so the field receives formatted
            // text and not the raw markup.
            list.add(new PF_Field("UTM",
                                  Html.fromHtml(utmZonesString),
                                  PF_StatusLevel.Info,
                                  120,
                                  80));
            // The second field comes from PF_UTM's own six figure formatting, so it follows
            // whatever layout that method produces.
            list.add(new PF_Field("Six Figure Grid Ref",
                                  utm.getSixFigGridRefString(),
                                  PF_StatusLevel.Info,
                                  140,
                                  80));
        }

        return list;
    }

    /**
     * Adds exactly one section for a point, photo or track and nothing for other features. Unlike
     * the summary, there is no New Zealand exclusion and no accuracy cap here; accuracy only
     * decides which rows the section contains.
     */
    @Override
    public List<PF_Section> getDetailSections(Context context, PF_Feature feature)
    {
        List<PF_Section> list = new ArrayList<>();

        if (feature instanceof PF_MapPoint)
        {
            PF_MapPoint point = (PF_MapPoint) feature;
            list.add(this.getUTMSection(point.coordinate, point.accuracy));
        }
        else if (feature instanceof PF_MapPhoto)
        {
            PF_MapPhoto photo = (PF_MapPhoto) feature;
            list.add(this.getUTMSection(photo.coordinate, photo.accuracy));
        }
        else if (feature instanceof PF_Track)
        {
            PF_Track track = (PF_Track) feature;
            list.add(this.getUTMSection(track.coordinate, track.accuracy));
        }

        return list;
    }

    /**
     * Builds the detail section from a coordinate and an accuracy. If PF_UTM cannot convert the
     * coordinate, the section is still returned, but it has no rows.
     */
    private PF_Section getUTMSection(LatLng coordinate, int accuracy)
    {
        PF_Section section = new PF_Section("UTM Coordinates", 34);

        PF_UTM utm = PF_UTM.Create(coordinate);
        if (utm != null)
        {
            // Each row has its own strict accuracy threshold: 1000 for the two-line and four
            // figure rows, 100 for the grid reference and six figure rows, 15 for eight figure and
            // 5 for ten figure. For example, accuracy 50 shows the first four of those rows but
            // not the eight or ten figure rows. Accuracy 1000 or more shows none of them.
            if (accuracy < 1000)
            {
                section.info("UTM Coordinates (1m x 1m)", utm.getTwoLineString());
            }

            if (accuracy < 100)
            {
                section.info("UTM Grid Reference (100m x 100m)", utm.getGridRef());
            }

            if (accuracy < 1000)
            {
                section.info("4 Fig. UTM Grid Ref. (1km x 1km)", utm.getFourFigGridRefString());
            }

            if (accuracy < 100)
            {
                section.info("6 Fig. UTM Grid Ref. (100m x 100m)", utm.getSixFigGridRefString());
            }

            if (accuracy < 15)
            {
                section.info("8 Fig. UTM Grid Ref. (10m x 10m)", utm.getEightFigGridRefString());
            }

            if (accuracy < 5)
            {
                section.info("10 Fig. UTM Grid Ref. (1m x 1m)", utm.getTenFigGridRefString());
            }
        }

        return section;
    }

    /**
     * Tries each pattern in turn. The zoned grid references come first, then digraph-only
     * references, then a full zone with easting and northing, then bare digit pairs, and finally
     * plain easting/northing text. Most branches return once they match, even when they submit
     * nothing. The two plain easting/northing branches are different: they fall through when their
     * range check or conversion fails.
     */
    @Override
    public void onSearch(Context context, PF_Search search) throws Exception
    {
        // May be null. Every branch that has to guess the zone requires it, and those branches are
        // skipped when it is missing, so the text can reach a later pattern.
        LatLng location = search.userLocation();

        String[] matches;

        // four fig
        matches = PF_SearchHelper.findMatch("^\\s*(\\d{1,2})\\s*([C|D|E|F|G|H|J|K|L|M|N|P|Q|R|T|U|V|W|X])\\s*([A-Z]{2})\\s*(\\d{2})[\\s\\-]*(\\d{2})\\s*$",
                                            search.text().toUpperCase());
        // The capture groups are read from index 0: zone number (one or two digits), latitude band
        // letter, two-letter digraph, then two-digit easting and northing. A space or hyphen may
        // separate the last two. For example, "56H LM 12 45" gives 12*1000+500=12500 and 45500,
        // which is the centre of the 1km square.
        if (matches != null)
        {
            PF_UTM utm = PF_UTM.Create(Integer.parseInt(matches[0]),
                                       matches[1].charAt(0),
                                       matches[2],
                                       Integer.parseInt(matches[3]) * 1000 + 500,
                                       Integer.parseInt(matches[4]) * 1000 + 500);
            // If the zone, band and digraph cannot be turned into a position, the method returns
            // without submitting results, and no later pattern is tried.
            if (utm == null)
            {
                return;
            }

            // The point takes the typed text as its name. Its accuracy is set to the square size
            // of the matched precision, so each branch records the precision the user typed.
            PF_MapPointBuilder builder = new PF_MapPointBuilder();
            builder.coordinate = utm.getCoordinate();
            builder.name = search.text();
            builder.source = PF_Source.SearchFourFigRef;
            builder.accuracy = 1000;
            builder.track(search.track());

            // The fields store the digits as typed, not the centred metre values used for the
            // position.
            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "UTM Grid Reference";
            results.description = "This UTM reference is accurate to 1km x 1km area.";
            results.field(PF_SearchFieldType.UTMZoneNumber, matches[0]);
            results.field(PF_SearchFieldType.UTMZoneLetter, matches[1]);
            results.field(PF_SearchFieldType.Diagraph, matches[2]);
            results.field(PF_SearchFieldType.Easting1000m, matches[3]);
            results.field(PF_SearchFieldType.Northing1000m, matches[4]);
            results.add(new PF_MapPoint(builder));
            results.submit();

            return;
        }

        // six fig
        matches = PF_SearchHelper.findMatch("^\\s*(\\d{1,2})\\s*([C|D|E|F|G|H|J|K|L|M|N|P|Q|R|T|U|V|W|X])\\s*([A-Z]{2})\\s*(\\d{3})[\\s\\-]*(\\d{3})\\s*$",
                                            search.text().toUpperCase());
        // Three-digit easting and northing are 100m values, centred by adding 50. For example, 123
        // becomes 12350 and 456 becomes 45650.
        if (matches != null)
        {
            PF_UTM utm = PF_UTM.Create(Integer.parseInt(matches[0]),
                                       matches[1].charAt(0),
                                       matches[2],
                                       Integer.parseInt(matches[3]) * 100 + 50,
                                       Integer.parseInt(matches[4]) * 100 + 50);
            if (utm == null)
            {
                return;
            }

            PF_MapPointBuilder builder = new PF_MapPointBuilder();
            builder.coordinate = utm.getCoordinate();
            builder.name = search.text();
            builder.source = PF_Source.SearchSixFigRef;
            builder.accuracy = 100;
            builder.track(search.track());

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "UTM Grid Reference";
            results.description = "This UTM reference is accurate to 100m x 100m area.";
            results.field(PF_SearchFieldType.UTMZoneNumber, matches[0]);
            results.field(PF_SearchFieldType.UTMZoneLetter, matches[1]);
            results.field(PF_SearchFieldType.Diagraph, matches[2]);
            results.field(PF_SearchFieldType.Easting100m, matches[3]);
            results.field(PF_SearchFieldType.Northing100m, matches[4]);
            results.add(new PF_MapPoint(builder));
            results.submit();

            return;
        }

        // eight fig
        matches = PF_SearchHelper.findMatch("^\\s*(\\d{1,2})\\s*([C|D|E|F|G|H|J|K|L|M|N|P|Q|R|T|U|V|W|X])\\s*([A-Z]{2})\\s*(\\d{4})[\\s\\-]*(\\d{4})\\s*$",
                                            search.text().toUpperCase());
        // Four-digit values are 10m values, centred by adding 5. For example, 1234 becomes 12345.
        if (matches != null)
        {
            PF_UTM utm = PF_UTM.Create(Integer.parseInt(matches[0]),
                                       matches[1].charAt(0),
                                       matches[2],
                                       Integer.parseInt(matches[3]) * 10 + 5,
                                       Integer.parseInt(matches[4]) * 10 + 5);
            if (utm == null)
            {
                return;
            }

            PF_MapPointBuilder builder = new PF_MapPointBuilder();
            builder.coordinate = utm.getCoordinate();
            builder.name = search.text();
            builder.source = PF_Source.SearchEightFigRef;
            builder.accuracy = 10;
            builder.track(search.track());

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "UTM Grid Reference";
            results.description = "This UTM reference is accurate to 10m x 10m area.";
            results.field(PF_SearchFieldType.UTMZoneNumber, matches[0]);
            results.field(PF_SearchFieldType.UTMZoneLetter, matches[1]);
            results.field(PF_SearchFieldType.Diagraph, matches[2]);
            results.field(PF_SearchFieldType.Easting10m, matches[3]);
            results.field(PF_SearchFieldType.Northing10m, matches[4]);
            results.add(new PF_MapPoint(builder));
            results.submit();

            return;
        }

        // ten fig
        matches = PF_SearchHelper.findMatch("^\\s*(\\d{1,2})\\s*([C|D|E|F|G|H|J|K|L|M|N|P|Q|R|T|U|V|W|X])\\s*([A-Z]{2})\\s*(\\d{5})[\\s\\-]*(\\d{5})\\s*$",
                                            search.text().toUpperCase());
        // Five-digit values are already whole metres, so they are passed on with no centring
        // offset and the point gets accuracy 1.
        if (matches != null)
        {
            PF_UTM utm = PF_UTM.Create(Integer.parseInt(matches[0]),
                                       matches[1].charAt(0),
                                       matches[2],
                                       Integer.parseInt(matches[3]),
                                       Integer.parseInt(matches[4]));
            if (utm == null)
            {
                return;
            }

            PF_MapPointBuilder builder = new PF_MapPointBuilder();
            builder.coordinate = utm.getCoordinate();
            builder.name = search.text();
            builder.source = PF_Source.SearchTenFigRef;
            builder.accuracy = 1;
            builder.track(search.track());

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "UTM Grid Reference";
            results.description = "This UTM reference is accurate to 1m x 1m area.";
            results.field(PF_SearchFieldType.UTMZoneNumber, matches[0]);
            results.field(PF_SearchFieldType.UTMZoneLetter, matches[1]);
            results.field(PF_SearchFieldType.Diagraph, matches[2]);
            results.field(PF_SearchFieldType.Easting1m, matches[3]);
            results.field(PF_SearchFieldType.Northing1m, matches[4]);
            results.add(new PF_MapPoint(builder));
            results.submit();

            return;
        }


        // without utm zone

        // four fig
        matches = PF_SearchHelper.findMatch("^\\s*([A-Z]{2})\\s*(\\d{2})[\\s\\-]*(\\d{2})\\s*$",
                                            search.text().toUpperCase());
        // A digraph without a zone needs the user's location to pick candidate zones. Without a
        // location, this branch is skipped and the text goes on to the remaining patterns.
        if (matches != null && location != null)
        {
            String diagraph = matches[0];
            // As in the zoned four figure branch, the two-digit values are scaled to metres and
            // centred. For example, "LM 12 45" gives easting 12500 and northing 45500.
            int    easting  = Integer.parseInt(matches[1]) * 1000 + 500;
            int    northing = Integer.parseInt(matches[2]) * 1000 + 500;

            // A single results object is created before the loop, so every candidate zone's point
            // goes into one submission.
            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "UTM Grid Reference";
            results.description = "No UTM Zone Provided. Make sure the UTM zone is correct.\n\nThis UTM reference is accurate to 1km x 1km area.";
            results.field(PF_SearchFieldType.Diagraph, matches[0]);
            results.field(PF_SearchFieldType.Easting1000m, matches[1]);
            results.field(PF_SearchFieldType.Northing1000m, matches[2]);

            // try the zone at the user's location and the zones either side of it
            for (int i = -1; i <= 1; i++)
            {
                // Each candidate zone has its own try block, so a failure in one zone does not
                // stop the other two.
                try
                {
                    // The longitude is shifted by whole zone widths of six degrees. A user at
                    // longitude 150.5 therefore tests 144.5, 150.5 and 156.5, which is the user's
                    // own zone and one zone on each side.
                    PF_UTM utm = PF_UTM.Create(new LatLng(location.latitude,
                                                          location.longitude + (i * 6)));
                    if (utm == null)
                    {
                        continue;
                    }

                    // Only the zone number and band letter are taken from the location-derived
                    // value. The typed digraph and the centred easting and northing replace its
                    // position.
                    utm = PF_UTM.Create(utm.getZoneNumber(),
                                        utm.getZoneLetter(),
                                        diagraph,
                                        easting,
                                        northing);
                    if (utm != null)
                    {
                        PF_MapPointBuilder builder = new PF_MapPointBuilder();
                        builder.coordinate = utm.getCoordinate();
                        builder.name = search.text();
                        builder.source = PF_Source.SearchFourFigRef;
                        builder.accuracy = 1000;
                        builder.track(search.track());

                        results.add(new PF_MapPoint(builder));
                    }
                }
                catch (Exception e)
                {
                    // do nothing, can't calculate this
                }
            }

            // The results are submitted even when none of the three zones produced a point, so an
            // empty result set is possible.
            results.submit();

            return;
        }

        // six fig
        matches = PF_SearchHelper.findMatch("^\\s*([A-Z]{2})\\s*(\\d{3})[\\s\\-]*(\\d{3})\\s*$",
                                            search.text().toUpperCase());
        // Same three-zone search as the four figure case, with three-digit values scaled by 100
        // and centred by 50.
        if (matches != null && location != null)
        {
            String diagraph = matches[0];
            int    easting  = Integer.parseInt(matches[1]) * 100 + 50;
            int    northing = Integer.parseInt(matches[2]) * 100 + 50;

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "UTM Grid Reference";
            results.description = "No UTM Zone Provided. Make sure the UTM zone is correct.\n\nThis UTM reference is accurate to 100m x 100m area.";
            results.field(PF_SearchFieldType.Diagraph, matches[0]);
            results.field(PF_SearchFieldType.Easting100m, matches[1]);
            results.field(PF_SearchFieldType.Northing100m, matches[2]);

            // Tests the user's zone and the zones six degrees west and east. A null at either
            // conversion step skips only that zone.
            for (int i = -1; i <= 1; i++)
            {
                try
                {
                    PF_UTM utm = PF_UTM.Create(new LatLng(location.latitude,
                                                          location.longitude + (i * 6)));
                    if (utm != null)
                    {
                        utm = PF_UTM.Create(utm.getZoneNumber(),
                                            utm.getZoneLetter(),
                                            diagraph,
                                            easting,
                                            northing);
                        if (utm != null)
                        {
                            PF_MapPointBuilder builder = new PF_MapPointBuilder();
                            builder.coordinate = utm.getCoordinate();
                            builder.name = search.text();
                            builder.source = PF_Source.SearchSixFigRef;
                            builder.accuracy = 100;
                            builder.track(search.track());

                            results.add(new PF_MapPoint(builder));
                        }
                    }
                }
                catch (Exception e)
                {
                    // do nothing, can't calculate this
                }
            }

            // Submitted whether it holds zero, one, two or three candidate points.
            results.submit();

            return;
        }

        // eight fig
        matches = PF_SearchHelper.findMatch("^\\s*([A-Z]{2})\\s*(\\d{4})[\\s\\-]*(\\d{4})\\s*$",
                                            search.text().toUpperCase());
        // Eight figure digraph references follow the same path, with values scaled by 10 and
        // centred by 5.
        if (matches != null && location != null)
        {
            String diagraph = matches[0];
            int    easting  = Integer.parseInt(matches[1]) * 10 + 5;
            int    northing = Integer.parseInt(matches[2]) * 10 + 5;

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "UTM Grid Reference";
            results.description = "No UTM Zone Provided. Make sure the UTM zone is correct.\n\nThis UTM reference is accurate to 10m x 10m area.";
            results.field(PF_SearchFieldType.Diagraph, matches[0]);
            results.field(PF_SearchFieldType.Easting10m, matches[1]);
            results.field(PF_SearchFieldType.Northing10m, matches[2]);

            for (int i = -1; i <= 1; i++)
            {
                try
                {
                    PF_UTM utm = PF_UTM.Create(new LatLng(location.latitude,
                                                          location.longitude + (i * 6)));
                    if (utm != null)
                    {
                        utm = PF_UTM.Create(utm.getZoneNumber(),
                                            utm.getZoneLetter(),
                                            diagraph,
                                            easting,
                                            northing);
                        if (utm != null)
                        {
                            PF_MapPointBuilder builder = new PF_MapPointBuilder();
                            builder.coordinate = utm.getCoordinate();
                            builder.name = search.text();
                            builder.source = PF_Source.SearchEightFigRef;
                            builder.accuracy = 10;
                            builder.track(search.track());

                            results.add(new PF_MapPoint(builder));
                        }
                    }
                }
                catch (Exception e)
                {
                    // do nothing, can't calculate this
                }
            }

            results.submit();

            return;
        }

        // ten fig
        matches = PF_SearchHelper.findMatch("^\\s*([A-Z]{2})\\s*(\\d{5})[\\s\\-]*(\\d{5})\\s*$",
                                            search.text().toUpperCase());
        // Ten figure digraph references use the digits directly as metres, with no centring.
        if (matches != null && location != null)
        {
            String diagraph = matches[0];
            int    easting  = Integer.parseInt(matches[1]);
            int    northing = Integer.parseInt(matches[2]);

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "UTM Grid Reference";
            results.description = "No UTM Zone Provided. Make sure the UTM zone is correct.\n\nThis UTM reference is accurate to 1m x 1m area.";
            results.field(PF_SearchFieldType.Diagraph, matches[0]);
            results.field(PF_SearchFieldType.Easting1m, matches[1]);
            results.field(PF_SearchFieldType.Northing1m, matches[2]);

            for (int i = -1; i <= 1; i++)
            {
                try
                {
                    PF_UTM utm = PF_UTM.Create(new LatLng(location.latitude,
                                                          location.longitude + (i * 6)));
                    if (utm != null)
                    {
                        utm = PF_UTM.Create(utm.getZoneNumber(),
                                            utm.getZoneLetter(),
                                            diagraph,
                                            easting,
                                            northing);
                        if (utm != null)
                        {
                            PF_MapPointBuilder builder = new PF_MapPointBuilder();
                            builder.coordinate = utm.getCoordinate();
                            builder.name = search.text();
                            builder.source = PF_Source.SearchTenFigRef;
                            builder.accuracy = 1;
                            builder.track(search.track());

                            results.add(new PF_MapPoint(builder));
                        }
                    }
                }
                catch (Exception e)
                {
                    // do nothing, can't calculate this
                }
            }

            // As with the other digraph branches, this returns after submitting even when no zone
            // produced a point.
            results.submit();

            return;
        }

        // utm easting and northing
        matches = PF_SearchHelper.findMatch("^\\s*(\\d{1,2})\\s*([C|D|E|F|G|H|J|K|L|M|N|P|Q|R|T|U|V|W|X])\\s+(\\d{1,7})\\s+(\\d{1,7})\\s*$",
                                            search.text().toUpperCase());
        // Unlike the grid patterns, this one needs whitespace between the band letter, the easting
        // and the northing, and it accepts one to seven digits for each number. For example, "56H
        // 456789 6123456" is read as full metres in zone 56, band H.
        if (matches != null)
        {
            PF_UTM utm = PF_UTM.Create(Integer.parseInt(matches[0]),
                                       matches[1].charAt(0),
                                       Integer.parseInt(matches[2]),
                                       Integer.parseInt(matches[3]));
            // A null conversion ends the search with nothing submitted.
            if (utm == null)
            {
                return;
            }

            PF_MapPointBuilder builder = new PF_MapPointBuilder();
            builder.coordinate = utm.getCoordinate();
            builder.name = search.text();
            builder.source = PF_Source.SearchUTM;
            builder.accuracy = 1;
            builder.track(search.track());

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "UTM Grid Reference";
            results.field(PF_SearchFieldType.UTMZoneNumber, matches[0]);
            results.field(PF_SearchFieldType.UTMZoneLetter, matches[1]);
            results.field(PF_SearchFieldType.Easting1m, matches[2]);
            results.field(PF_SearchFieldType.Northing1m, matches[3]);
            results.add(new PF_MapPoint(builder));
            results.submit();

            return;
        }

        // four fig without zone or digraph
        matches = PF_SearchHelper.findMatch("^\\s*(\\d{2})[\\s\\-]*(\\d{2})\\s*$", search.text().toUpperCase());
        // Two bare digits per axis carry no zone or 100km square, so the user's location supplies
        // both. Without a location, the text goes on to later patterns.
        if (matches != null && search.userLocation() != null)
        {
            // These stay as raw two-digit values here; they are scaled to metres inside the loop
            // below.
            int easting  = Integer.parseInt(matches[0]);
            int northing = Integer.parseInt(matches[1]);

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "Four Figure Grid Reference";
            results.description = "This reference is approximate with a 1km x 1km area. Four figure references are ambiguous as they repeat every 100km.\n\n" +
                                  "There are 10,000+ locations on Earth with the same four figure reference.\n\n" +
                                  "This format is suitable for local references only.\n\n" +
                                  "4 Figure Grid References are also different between UTM zones and are not recommended near UTM Zone boundaries\n\n";
            results.field(PF_SearchFieldType.Easting1000m, matches[0]);
            results.field(PF_SearchFieldType.Northing1000m, matches[1]);

            // If the user's location cannot be converted, the loop is skipped and empty results
            // are still submitted.
            PF_UTM utm = PF_UTM.Create(search.userLocation());
            if (utm != null)
            {
                // try the user's 100km square and the squares around it
                for (int easting100k = -1; easting100k <= 1; easting100k++)
                {
                    for (int northing100k = -1; northing100k <= 1; northing100k++)
                    {
                        // The user's position is floored to its 100km square, moved by the offset,
                        // and then the typed kilometres are added and centred. For a user at
                        // easting 456789 with input 12, offset -1 gives floor(4.56789-1)=3, so
                        // 3*100000+12000+500=312500. Offsets 0 and +1 give 412500 and 512500.
                        int utmEasting = (int) (Math.floor(((float) utm.getEasting()) / 100000.0f + easting100k)) * 100000 + easting * 1000 + 500;
                        int utmNorthing = (int) (Math.floor(((float) utm.getNorthing()) / 100000.0f + northing100k)) * 100000 + northing * 1000 + 500;

                        // Near the equator or the zone edge, offset -1 can make the floor
                        // negative. For example, northing 50000 gives floor(0.5-1)=-1, and the
                        // result is skipped because it is not positive.
                        if (utmNorthing <= 0 || utmEasting <= 0)
                        {
                            continue;
                        }

                        // Every candidate uses the user's zone number and band letter. A null here
                        // drops just that square.
                        PF_UTM gridUtm = PF_UTM.Create(utm.getZoneNumber(), utm.getZoneLetter(), utmEasting, utmNorthing);
                        if (gridUtm != null)
                        {
                            try
                            {
                                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                                builder.coordinate = gridUtm.getCoordinate();
                                // Each point is named from its own converted position instead of
                                // the typed text, so the nine candidates can be told apart.
                                builder.name = gridUtm.getOneLineString();
                                builder.source = PF_Source.SearchFourFigRef;
                                builder.accuracy = 1000;
                                builder.track(search.track());

                                results.add(new PF_MapPoint(builder));
                            }
                            catch (Exception e)
                            {
                                // A failure in one square is logged, and the loop goes on to the
                                // remaining squares.
                                PF_Log.e(this, "Unable to add six figure reference point", e);
                            }
                        }
                    }
                }
            }

            results.submit();

            return;
        }

        // six fig without zone or digraph
        matches = PF_SearchHelper.findMatch("^\\s*(\\d{3})[\\s\\-]*(\\d{3})\\s*$", search.text().toUpperCase());
        if (matches != null && search.userLocation() != null)
        {
            // Three-digit values are 100m units; they are scaled inside the loop.
            int easting  = Integer.parseInt(matches[0]);
            int northing = Integer.parseInt(matches[1]);

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "Six Figure Grid Reference";
            results.description = "This reference is approximate with a 100m x 100m area. Six figure references are ambiguous as they repeat every 100km.\n\n" +
                                  "There are 10,000+ locations on Earth with the same six figure reference.\n\n" +
                                  "This format is suitable for local references only.\n\n" +
                                  "6 Figure Grid References are also different between UTM zones and are not recommended near UTM Zone boundaries\n\n";
            results.field(PF_SearchFieldType.Easting100m, matches[0]);
            results.field(PF_SearchFieldType.Northing100m, matches[1]);

            PF_UTM utm = PF_UTM.Create(search.userLocation());
            if (utm != null)
            {
                for (int easting100k = -1; easting100k <= 1; easting100k++)
                {
                    for (int northing100k = -1; northing100k <= 1; northing100k++)
                    {
                        // Same nine-square search with 100m units. For example, input 123 with the
                        // user at easting 456789 and offset 0 gives 400000+12300+50=412350.
                        int utmEasting = (int) (Math.floor(((float) utm.getEasting()) / 100000.0f + easting100k)) * 100000 + easting * 100 + 50;
                        int utmNorthing = (int) (Math.floor(((float) utm.getNorthing()) / 100000.0f + northing100k)) * 100000 + northing * 100 + 50;

                        // Squares whose easting or northing would not be positive are skipped.
                        if (utmNorthing <= 0 || utmEasting <= 0)
                        {
                            continue;
                        }

                        PF_UTM gridUtm = PF_UTM.Create(utm.getZoneNumber(), utm.getZoneLetter(), utmEasting, utmNorthing);
                        if (gridUtm != null)
                        {
                            try
                            {
                                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                                builder.coordinate = gridUtm.getCoordinate();
                                builder.name = gridUtm.getOneLineString();
                                builder.source = PF_Source.SearchSixFigRef;
                                builder.accuracy = 100;
                                builder.track(search.track());

                                results.add(new PF_MapPoint(builder));
                            }
                            catch (Exception e)
                            {
                                PF_Log.e(this, "Unable to add four figure reference point", e);
                            }
                        }
                    }
                }
            }

            results.submit();

            return;
        }

        // eight fig without zone or digraph
        matches = PF_SearchHelper.findMatch("^\\s*(\\d{4})[\\s\\-]*(\\d{4})\\s*$", search.text().toUpperCase());
        if (matches != null && search.userLocation() != null)
        {
            // Four-digit values are 10m units, so each candidate adds value*10+5 to the base of
            // its 100km square.
            int easting  = Integer.parseInt(matches[0]);
            int northing = Integer.parseInt(matches[1]);

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "Eight Figure Grid Reference";
            results.description = "This reference is approximate with a 10m x 10m area. Eight figure references are ambiguous as they repeat every 100km.\n\n" +
                                  "There are 10,000+ locations on Earth with the same eight figure reference.\n\n" +
                                  "This format is suitable for local references only.\n\n" +
                                  "8 Figure Grid References are also different between UTM zones and are not recommended near UTM Zone boundaries\n\n";
            results.field(PF_SearchFieldType.Easting10m, matches[0]);
            results.field(PF_SearchFieldType.Northing10m, matches[1]);

            PF_UTM utm = PF_UTM.Create(search.userLocation());
            if (utm != null)
            {
                for (int easting100k = -1; easting100k <= 1; easting100k++)
                {
                    for (int northing100k = -1; northing100k <= 1; northing100k++)
                    {
                        // For example, input 1234 with the user at easting 456789 and offset 0
                        // gives 400000+12340+5=412345.
                        int utmEasting = (int) (Math.floor(((float) utm.getEasting()) / 100000.0f + easting100k)) * 100000 + easting * 10 + 5;
                        int utmNorthing = (int) (Math.floor(((float) utm.getNorthing()) / 100000.0f + northing100k)) * 100000 + northing * 10 + 5;

                        if (utmNorthing <= 0 || utmEasting <= 0)
                        {
                            continue;
                        }

                        PF_UTM gridUtm = PF_UTM.Create(utm.getZoneNumber(), utm.getZoneLetter(), utmEasting, utmNorthing);
                        if (gridUtm != null)
                        {
                            try
                            {
                                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                                builder.coordinate = gridUtm.getCoordinate();
                                builder.name = gridUtm.getOneLineString();
                                builder.source = PF_Source.SearchEightFigRef;
                                builder.accuracy = 10;
                                builder.track(search.track());

                                results.add(new PF_MapPoint(builder));
                            }
                            catch (Exception e)
                            {
                                PF_Log.e(this, "Unable to add eight figure reference point", e);
                            }
                        }
                    }
                }
            }

            results.submit();

            return;
        }

        // ten fig without zone or digraph
        matches = PF_SearchHelper.findMatch("^\\s*(\\d{5})[\\s\\-]*(\\d{5})\\s*$", search.text().toUpperCase());
        if (matches != null && search.userLocation() != null)
        {
            // Five-digit values are already metres within the 100km square, so no scaling or
            // centring is applied.
            int easting  = Integer.parseInt(matches[0]);
            int northing = Integer.parseInt(matches[1]);

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "Ten Figure Grid Reference";
            results.description = "This reference is approximate with a 1m x 1m area. Eight figure references are ambiguous as they repeat every 100km.\n\n" +
                                  "There are 10,000+ locations on Earth with the same ten figure reference.\n\n" +
                                  "This format is suitable for local references only.\n\n" +
                                  "10 Figure Grid References are also different between UTM zones and are not recommended near UTM Zone boundaries\n\n";
            results.field(PF_SearchFieldType.Easting1m, matches[0]);
            results.field(PF_SearchFieldType.Northing1m, matches[1]);

            PF_UTM utm = PF_UTM.Create(search.userLocation());
            if (utm != null)
            {
                for (int easting100k = -1; easting100k <= 1; easting100k++)
                {
                    for (int northing100k = -1; northing100k <= 1; northing100k++)
                    {
                        // For example, input 12345 with the user at easting 456789 and offset +1
                        // gives floor(5.56789)*100000+12345=512345.
                        int utmEasting = (int) (Math.floor(((float) utm.getEasting()) / 100000.0f + easting100k)) * 100000 + easting;
                        int utmNorthing = (int) (Math.floor(((float) utm.getNorthing()) / 100000.0f + northing100k)) * 100000 + northing;

                        if (utmNorthing <= 0 || utmEasting <= 0)
                        {
                            continue;
                        }

                        PF_UTM gridUtm = PF_UTM.Create(utm.getZoneNumber(), utm.getZoneLetter(), utmEasting, utmNorthing);
                        if (gridUtm != null)
                        {
                            try
                            {
                                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                                builder.coordinate = gridUtm.getCoordinate();
                                builder.name = gridUtm.getOneLineString();
                                builder.source = PF_Source.SearchTenFigRef;
                                builder.accuracy = 1;
                                builder.track(search.track());

                                results.add(new PF_MapPoint(builder));
                            }
                            catch (Exception e)
                            {
                                PF_Log.e(this, "Unable to add ten figure reference point", e);
                            }
                        }
                    }
                }
            }

            results.submit();

            return;
        }

        // utm easting and northing
        matches = PF_SearchHelper.findMatch("^([\\d]+)[,\\sME]+([\\d]+)[,\\sMN]*$",
                                            search.text().toUpperCase());
        if (matches != null && search.userLocation() != null)
        {
            int easting  = Integer.parseInt(matches[0]);
            int northing = Integer.parseInt(matches[1]);

            // Both bounds are exclusive. "456789 6123456" passes, while an easting of 100000 or a
            // northing of 0 does not, and the text then moves on to the spaced pattern below.
            if (easting > 100000 && easting < 900000 && northing > 0 && northing < 10000000)
            {
                PF_UTM utm = PF_UTM.Create(search.userLocation());
                if (utm != null)
                {
                    // The reference is read in the user's own zone and band, which is why the
                    // description warns that the zone must be correct.
                    utm = PF_UTM.Create(utm.getZoneNumber(), utm.getZoneLetter(), easting, northing);
                    if (utm != null)
                    {
                        PF_MapPointBuilder builder = new PF_MapPointBuilder();
                        builder.coordinate = utm.getCoordinate();
                        // The easting and northing are padded to seven digits, so easting 456789
                        // appears as 0456789.
                        builder.name = String.format(Locale.US,
                                                     "%s %07d %07d",
                                                     utm.getZoneString(),
                                                     utm.getEasting(),
                                                     utm.getNorthing());
                        builder.notes = "UTM Easting Northing";
                        builder.source = PF_Source.SearchUTM;
                        builder.accuracy = 1;
                        builder.track(search.track());

                        PF_SearchResults results = new PF_SearchResults(search);
                        results.title = "Easting/Northing Reference";
                        results.description = "This reference is only unique for a each UTM Zone. Make sure the utm zone is correct\n";
                        results.field(PF_SearchFieldType.Easting1m, Integer.toString(easting));
                        results.field(PF_SearchFieldType.Northing1m, Integer.toString(northing));
                        results.add(new PF_MapPoint(builder));
                        results.submit();

                        // This branch returns only after submitting. Any failed check above falls
                        // through to the spaced pattern.
                        return;
                    }
                }
            }
        }

        // utm easting and northing with spaces
        matches = PF_SearchHelper.findMatch("^([\\d\\s]+)\\s*[ME,]+\\s*([\\d\\s]+)[\\sMN]*$",
                                            search.text().toUpperCase());
        // Allows spaces inside each number, so "456 789 E 6 123 456 N" gives 456789 and 6123456
        // once the spaces are removed. A letter M or E, or a comma, must separate the two numbers.
        if (matches != null)
        {
            int easting  = Integer.parseInt(matches[0].replace(" ", ""));
            int northing = Integer.parseInt(matches[1].replace(" ", ""));

            // The same exclusive range check as the unspaced form. Values outside it end the
            // search with nothing submitted.
            if (easting > 100000 && easting < 900000 && northing > 0 && northing < 10000000)
            {
                // The user's zone again supplies the zone number and band letter, and a failed
                // conversion returns without results.
                PF_UTM utm = PF_UTM.Create(search.userLocation());
                if (utm == null)
                {
                    return;
                }

                utm = PF_UTM.Create(utm.getZoneNumber(), utm.getZoneLetter(), easting, northing);
                if (utm == null)
                {
                    return;
                }

                PF_MapPointBuilder builder = new PF_MapPointBuilder();
                builder.coordinate = utm.getCoordinate();
                builder.name = String.format(Locale.US,
                                             "%s %07d %07d",
                                             utm.getZoneString(),
                                             utm.getEasting(),
                                             utm.getNorthing());
                builder.notes = "UTM Easting Northing";
                builder.source = PF_Source.SearchUTM;
                builder.accuracy = 1;
                builder.track(search.track());

                PF_SearchResults results = new PF_SearchResults(search);
                results.title = "Easting/Northing Reference";
                results.description = "This reference is only unique for a each UTM Zone. Make sure the utm zone is correct\n";
                results.field(PF_SearchFieldType.Easting1m, Integer.toString(easting));
                results.field(PF_SearchFieldType.Northing1m, Integer.toString(northing));
                results.add(new PF_MapPoint(builder));
                results.submit();
            }
        }
    }

    /**
     * Returns null when the coordinate cannot be converted, instead of an empty list. Otherwise it
     * returns fourteen label and query pairs.
     */
    @Override
    public List<PF_SearchSuggestion> searchSuggestions(Context context, LatLng coordinate)
    {
        PF_UTM utm = PF_UTM.Create(coordinate);

        if (utm == null)
        {
            return null;
        }

        // Spaces are removed from each grid reference string before it is combined with the zone
        // and the digraph, so each reference becomes a single run of characters.
        String four_fig_ref  = utm.getFourFigGridRefString().replace(" ", "");
        String six_fig_ref   = utm.getSixFigGridRefString().replace(" ", "");
        String eight_fig_ref = utm.getEightFigGridRefString().replace(" ", "");
        String ten_fig_ref   = utm.getTenFigGridRefString().replace(" ", "");
        String zone          = utm.getZoneString();
        String diagraph      = utm.getDigraphString();

        List<PF_SearchSuggestion> results = new ArrayList<>();
        // Each precision gets three suggestions, in order: the reference alone, with the digraph,
        // and with both zone and digraph.
        results.add(new PF_SearchSuggestion("[Four Figure UTM Grid Ref]", four_fig_ref));
        results.add(new PF_SearchSuggestion("[Digraph] [Four Fig Grid Ref]",
                                            diagraph + " " + four_fig_ref));
        results.add(new PF_SearchSuggestion("[UTM Zone] [Digraph] [Four Fig Grid Ref]",
                                            zone + " " + diagraph + " " + four_fig_ref));

        results.add(new PF_SearchSuggestion("[Six Figure UTM Grid Ref]", six_fig_ref));
        results.add(new PF_SearchSuggestion("[Digraph] [Six Fig Grid Ref]",
                                            diagraph + " " + six_fig_ref));
        results.add(new PF_SearchSuggestion("[UTM Zone] [Digraph] [Six Fig Grid Ref]",
                                            zone + " " + diagraph + " " + six_fig_ref));

        results.add(new PF_SearchSuggestion("[Eight Figure UTM Grid Ref]", eight_fig_ref));
        results.add(new PF_SearchSuggestion("[Digraph] [Six Eight Grid Ref]",
                                            diagraph + " " + eight_fig_ref));
        results.add(new PF_SearchSuggestion("[UTM Zone] [Digraph] [Eight Fig Grid Ref]",
                                            zone + " " + diagraph + " " + eight_fig_ref));

        results.add(new PF_SearchSuggestion("[Ten Figure UTM Grid Ref]", ten_fig_ref));
        results.add(new PF_SearchSuggestion("[Digraph] [Ten Eight Grid Ref]",
                                            diagraph + " " + ten_fig_ref));
        results.add(new PF_SearchSuggestion("[UTM Zone] [Digraph] [Ten Fig Grid Ref]",
                                            zone + " " + diagraph + " " + ten_fig_ref));

        // The last two suggestions are the full one-line reference and the raw easting and
        // northing separated by a single space.
        results.add(new PF_SearchSuggestion("[UTM Grid Reference]", utm.getOneLineString()));
        results.add(new PF_SearchSuggestion("[Easting] [Northing]",
                                            utm.getEasting() + " " + utm.getNorthing()));

        return results;
    }

    /**
     * Returns a constant and does not use the context.
     */
    @Override
    public boolean isSearchAuto(Context context)
    {
        return true;
    }
}
