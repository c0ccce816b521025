/*
 * Converts map positions to NZTM references for search suggestions, popup summary fields and
 * detail sections, and turns typed NZTM text into search results. Each path goes through
 * PF_NZTM.Create, which returns null for positions it cannot represent. When that happens, each
 * method returns an empty or null result instead of a reference. Typed text is first tried as a
 * full seven-digit easting and northing pair. Only when that pattern fails is it read as a shorter
 * grid reference, resolved against the 100 km squares around the user's location and submitted as
 * map points built by point.
 */
package com.brivero.firemapper.component.nztm;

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
import com.brivero.pocketfire.location.PF_NZTM;
import com.brivero.pocketfire.search.PF_SearchHelper;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PF_NZTMComponent extends PF_Component implements PF_SearchAddon, PF_FieldAddon {


    /**
     * Returns two suggestions in order: the plain easting and northing pair, then the six-figure
     * grid reference for the same position.
     */
    @Override
    public List<PF_SearchSuggestion> searchSuggestions(Context ctx, LatLng latLng) {
        // Outside New Zealand there is no NZTM reference to suggest.
        PF_NZTM nztm = PF_NZTM.Create(latLng);
        if (nztm == null) {
            return null;
        }

        List<PF_SearchSuggestion> results = new ArrayList<>();
        results.add(new PF_SearchSuggestion("[NZTM Easting] [Northing]", nztm.getEasting() + " " + nztm.getNorthing()));
        results.add(new PF_SearchSuggestion("[Six Figure NZTM Grid Ref]", nztm.getSixFigGridRefString()));
        return results;
    }

    @Override
    public List<PF_Field> getSummaryFields(Context ctx, PF_Feature feature) {

        // Points, photos and tracks each carry a coordinate and an accuracy; any other feature
        // type gets this empty list.
        List<PF_Field> fields = new ArrayList<>();

        LatLng latLng;
        short accracy;
        if (feature instanceof PF_MapPoint) {
            PF_MapPoint point = (PF_MapPoint) feature;
            latLng = point.coordinate;
            accracy = point.accuracy;
        } else if (feature instanceof PF_MapPhoto) {
            PF_MapPhoto photo = (PF_MapPhoto) feature;
            latLng = photo.coordinate;
            accracy = photo.accuracy;
        } else if (feature instanceof PF_Track) {
            PF_Track track = (PF_Track) feature;
            latLng = track.coordinate;
            accracy = track.accuracy;
        } else {
            return fields;
        }

        // A zero latitude or longitude is taken as having no fix, so only an error-level location
        // field is returned and no NZTM conversion is tried.
        if (latLng.latitude == 0.0 || latLng.longitude == 0.0) {
            fields.add(new PF_Field("Location", "(UNKNOWN LOCATION)", PF_StatusLevel.Error, 100, 10));
            return fields;
        }

        PF_NZTM nztm = PF_NZTM.Create(latLng);
        // If the position cannot be expressed in NZTM, the list stays empty.
        if (nztm == null) {
            return fields;
        }
        fields.add(new PF_Field("NZTM", nztm.getRefString(), 120, 80));
        // The six-figure grid reference is added only when accuracy is under 100, a tighter limit
        // than the 1000 used by getNZTMSection.
        if (accracy < 100) {
            fields.add(new PF_Field("Grid Ref (NZTM)", nztm.getSixFigGridRefString(), 130, 80));
        }

        return fields;
    }

    @Override
    public void onSearch(android.content.Context ctx, PF_Search search) {
        // nztm easting and northing, seven digits each
        String[] matches = PF_SearchHelper.findMatch("^\\s*(\\d{7})[,\\sME]+(\\d{7})[,\\sMN]*$", search.text().toUpperCase());
        // The text is upper-cased before matching so that lowercase m, e and n separators also
        // match, as in 1570000mE 5180000mN; the two captured groups are the easting and northing
        // digits.
        if (matches != null) {
            PF_NZTM nztm = PF_NZTM.Create(Integer.parseInt(matches[0]), Integer.parseInt(matches[1]));
            // A matched pair that Create rejects, or that has no coordinate, submits nothing, and
            // the grid-reference pattern is not tried.
            if (nztm == null || nztm.getCoordinate() == null) {
                return;
            }

            PF_SearchResults results = new PF_SearchResults(search);
            results.title = "NZTM Reference";
            results.description = "This NZTM reference is accurate to 1m x 1m area.";
            results.field(PF_SearchFieldType.Easting1m, matches[0]);
            results.field(PF_SearchFieldType.Northing1m, matches[1]);
            // A full pair locates a 1 m cell, so the point's accuracy is 1.
            results.add(point(nztm, PF_Source.SearchNZFourteenFigRef, 1, search));
            results.submit();
            return;
        }

        // four, six, eight or ten figure grid ref inside the 100km squares around the user
        matches = PF_SearchHelper.findMatch("^\\s*(\\d{2}[\\s\\-]*\\d{2}|\\d{3}[\\s\\-]*\\d{3}|\\d{4}[\\s\\-]*\\d{4}|\\d{5}[\\s\\-]*\\d{5})\\s*$", search.text());
        // Grid references are only resolved relative to a known position, so without a user
        // location, or with one outside NZTM, nothing is submitted.
        if (matches == null || search.userLocation() == null) {
            return;
        }
        PF_NZTM user = PF_NZTM.Create(search.userLocation());
        if (user == null) {
            return;
        }

        // Each figure fewer makes the cell ten times larger; the point sits at the cell's centre.
        String digits = matches[0].replaceAll("[\\s\\-]", "");
        // The pattern allows only equal halves, so figures is 2 to 5 and cell is 1000, 100, 10 or
        // 1 m. For example "123 456" gives digits 123456, figures 3 and cell 100, and
        // sources[figures - 2] picks the six-figure source.
        int figures = digits.length() / 2;
        int cell = (int) Math.pow(10, 5 - figures);
        PF_Source[] sources = {PF_Source.SearchNZTMFourFigRef, PF_Source.SearchNZSixFigRef, PF_Source.SearchNZTMEightFigRef, PF_Source.SearchNZTMTenFigRef};

        PF_SearchResults results = new PF_SearchResults(search);
        // figures * 2 gives back the digit count, so the title reads 4, 6, 8 or 10.
        results.title = "NZTM " + (figures * 2) + " Figure Grid Reference";
        results.description = "This reference is approximate with a " + cell + "m x " + cell + "m area. Grid references repeat every 100km.";
        // The nine candidates cover the user's own 100 km square and its eight neighbours, because
        // the same reference repeats in each of them.
        for (int easting100k = -1; easting100k <= 1; easting100k++) {
            for (int northing100k = -1; northing100k <= 1; northing100k++) {
                // Worked example: user at easting 1573456 and northing 5182000, reference 123 456,
                // centre square. Easting is 15 * 100000 + 123 * 100 + 50 = 1512350. Northing is 51
                // * 100000 + 456 * 100 + 50 = 5145650.
                int easting = (user.getEasting() / 100000 + easting100k) * 100000 + Integer.parseInt(digits.substring(0, figures)) * cell + cell / 2;
                int northing = (user.getNorthing() / 100000 + northing100k) * 100000 + Integer.parseInt(digits.substring(figures)) * cell + cell / 2;

                PF_NZTM grid = PF_NZTM.Create(easting, northing);
                // Candidates that Create does not accept are dropped, so fewer than nine points
                // may be added.
                if (grid == null || grid.getCoordinate() == null) {
                    continue;
                }

                results.add(point(grid, sources[figures - 2], cell, search));
            }
        }
        // The results are submitted even when every candidate was dropped.
        results.submit();
    }

    /** The search result at the reference, as accurate as the reference's cell (in metres). */
    private static PF_MapPoint point(PF_NZTM nztm, PF_Source source, int accuracy, PF_Search search) {
        PF_MapPointBuilder builder = new PF_MapPointBuilder();
        builder.coordinate = nztm.getCoordinate();
        // The point is named by its full NZTM reference string, whatever the precision of the
        // typed text.
        builder.name = nztm.getRefString();
        builder.source = source;
        builder.accuracy = (short) accuracy;
        builder.track(search.track());
        return new PF_MapPoint(builder);
    }

    @Override
    public boolean isSearchAuto(Context ctx) {
        return false;
    }

    @Override
    public List<PF_Section> getDetailSections(Context ctx, PF_Feature feature) {
        // Unsupported feature types yield an empty list, while supported ones always get exactly
        // one NZTM section, even when that section has no rows.
        List<PF_Section> sections = new ArrayList<>();
        if (feature instanceof PF_MapPoint) {
            PF_MapPoint point = (PF_MapPoint) feature;
            sections.add(getNZTMSection(point.coordinate, point.accuracy));
        } else if (feature instanceof PF_MapPhoto) {
            PF_MapPhoto photo = (PF_MapPhoto) feature;
            sections.add(getNZTMSection(photo.coordinate, photo.accuracy));
        } else if (feature instanceof PF_Track) {
            PF_Track track = (PF_Track) feature;
            sections.add(getNZTMSection(track.coordinate, track.accuracy));
        }

        return sections;

    }

    private PF_Section getNZTMSection(LatLng latLng, int accuracy) {
        PF_Section section = new PF_Section("NZTM Coordinates", 0x20);
        PF_NZTM nztm = PF_NZTM.Create(latLng);
        // A position outside NZTM still yields the titled section, just with no info rows.
        if (nztm == null) {
            return section;
        }

        section.info("NZTM", nztm.getRefString());
        // The limit here is 1000, looser than the one used for summary fields.
        if (accuracy < 1000) {
            section.info("Grid Ref", nztm.getSixFigGridRefString()+"  (NZTM)");
        }

        return section;
    }
}
