/*
 * Adds Romer grid search and popup fields for locations in Quebec. A search is handled only when
 * its extents overlap Quebec. It first tries a tessel-only pattern, then a full reference, and
 * completes with a single map point carrying an accuracy radius; unmatched or out-of-range text
 * leaves the search uncompleted by this component. For map points and tracks inside Quebec, the
 * popup shows the grid reference from PF_Romer.fromLatLng. Any other feature, or any failed
 * conversion, returns null rather than an empty list.
 */
package com.brivero.firemapper.component.romer;

import android.content.Context;

import com.brivero.firemapper.addons.PF_FieldAddon;
import com.brivero.firemapper.addons.PF_SearchAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.firemapper.component.search.PF_Search;
import com.brivero.firemapper.component.search.PF_SearchResults;
import com.brivero.firemapper.component.search.PF_SearchSuggestion;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.search.PF_SearchHelper;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PF_RomerComponent extends PF_Component implements PF_SearchAddon,
                                                               PF_FieldAddon {


    @Override
    public boolean isSearchAuto(Context context) {
        // Returning true lets this search run automatically.
        return true;
    }

    @Override
    public List<PF_SearchSuggestion> searchSuggestions(Context context, LatLng centre) {
        // Always an empty list; this component offers no suggestions.
        return new ArrayList<>();
    }

    @Override
    public void onSearch(Context context, PF_Search search) {
        if (!PF_Extents.quebec().overlaps(search.extents())) {
            return;
        }

        String query = search.text();

        // First check for coarse only
        String pattern = "^\\s*(\\d{2})(\\d{2})[\\s\\-]*(\\d)\\s*$";
        String[] match = PF_SearchHelper.findMatch(pattern, query);
        if (null != match) {
            short lng = Short.parseShort(match[0]);
            short lat = Short.parseShort(match[1]);
            short tessel = Short.parseShort(match[2]);

            // Easting and northing of 0 put the point at the tessel's south-west corner.
            PF_Romer romer = PF_Romer.fromGrid(lat, lng, tessel, 0, 0);
            if (romer == null) {
                return;
            }
            LatLng coord = romer.coordinate();

            // A tessel spans a twelfth of a degree each way
            double errorLat = 1 / 12.0;
            double errorLng = 1 / 12.0;

            // The opposite corner of the tessel, one twelfth of a degree north and east.
            LatLng maxExtent = new LatLng(coord.latitude + errorLat, coord.longitude + errorLng);

            // Get total distance
            double distForQuadrat = PF_DistanceFormat.getDistance(coord, maxExtent);
            // Scales the corner-to-corner distance by 1/√2; the short cast stores whole metres.
            short accuracy = (short) (distForQuadrat * 0.70710678);     // In meters

            // Adjust to the center of search box
            coord = new LatLng(coord.latitude + errorLat / 2, coord.longitude + errorLng / 2);

            PF_MapPointBuilder result = new PF_MapPointBuilder();
            result.coordinate = coord;
            result.name = romer.tesselString();
            result.source = PF_Source.SearchRomer;
            result.accuracy = accuracy;
            result.track(search.track());


            PF_SearchResults searchResult = new PF_SearchResults(search);
            searchResult.title = "Quadrillage Romer";
            searchResult.add(new PF_MapPoint(result));

            // Returns so the full-reference pattern is never tried after a tessel-only match.
            search.complete(searchResult);
            return;
        }


        // Full reference such as "3410-2-5156" or "341025156"; the last two groups are easting
        // then northing.
        pattern = "^\\s*(\\d{2})(\\d{2})[\\s\\-]*(\\d)[\\s\\-]*(\\d{2})(\\d{2})\\s*$";
        match = PF_SearchHelper.findMatch(pattern, query);
        if (null != match) {
            // Calculate the romer result
            short lng = Short.parseShort(match[0]);
            short lat = Short.parseShort(match[1]);
            short tessel = Short.parseShort(match[2]);
            // Adding 0.5 targets the centre of the 100 m cell; 51 becomes 51.5. An input of 100
            // becomes 100.5 and fails fromGrid's range check.
            float easting = 0.5f + Short.parseShort(match[3]);
            float northing = 0.5f + Short.parseShort(match[4]);
            PF_Romer romer = PF_Romer.fromGrid(lat, lng, tessel, easting, northing);
            if (romer == null) {
                return;
            }

            // romer0 and romer1 are the cell's north-east and south-west corners, for example
            // 52/57 and 51/56. If either is out of range, the whole search yields no result.
            PF_Romer romer0 = PF_Romer.fromGrid(lat, lng, tessel, easting + 0.5f, northing + 0.5f);
            if (romer0 == null) {
                return;
            }

            // Back on whole-number values, so its gridRefString reproduces the reference as typed.
            PF_Romer romer1 = PF_Romer.fromGrid(lat, lng, tessel, easting - 0.5f, northing - 0.5f);
            if (romer1 == null) {
                return;
            }

            // For a 100 m cell the corner-to-corner distance is about 141 m, so the accuracy comes
            // out near 100 m.
            double distForQuadrat = PF_DistanceFormat.getDistance(romer1.coordinate(), romer0.coordinate());
            short accuracy = (short) (distForQuadrat * 0.70710678);     // In meters


            PF_MapPointBuilder result = new PF_MapPointBuilder();
            // The pin sits at the cell centre, while the name shows the typed reference.
            result.coordinate = romer.coordinate();
            result.name = romer1.gridRefString();
            result.source = PF_Source.SearchRomer;
            result.accuracy = accuracy;
            result.track(search.track());

            PF_SearchResults searchResult = new PF_SearchResults(search);
            searchResult.title = "Quadrillage Romer";
            searchResult.add(new PF_MapPoint(result));

            search.complete(searchResult);
        }
    }

    @Override
    public List<PF_Field> getSummaryFields(Context context, PF_Feature feature) {
        LatLng coord;
        if (feature instanceof PF_MapPoint) {
            PF_MapPoint point = (PF_MapPoint) feature;
            coord = point.getCoordinate();
        } else if (feature instanceof PF_Track) {
            PF_Track track = (PF_Track) feature;
            coord = track.getLocation().getLatLng();
        } else {
            // Null here and in the checks below, not an empty list.
            return null;
        }

        if (!PF_Extents.quebec().contains(coord)) {
            return null;
        }

        // fromLatLng can still return null inside Quebec when any grid part falls out of range.
        PF_Romer romer = PF_Romer.fromLatLng(coord);
        if (romer == null) {
            return null;
        }

        List<PF_Field> fields = new ArrayList<>();
        PF_Field field = new PF_Field("Quad. Romer", romer.gridRefString(), 115, 95);
        fields.add(field);

        return fields;
    }

    @Override
    public List<PF_Section> getDetailSections(Context context, PF_Feature feature) {
        LatLng coord;
        if (feature instanceof PF_MapPoint) {
            PF_MapPoint point = (PF_MapPoint) feature;
            coord = point.getCoordinate();
        } else if (feature instanceof PF_Track) {
            PF_Track track = (PF_Track) feature;
            coord = track.getLocation().getLatLng();
        } else {
            return null;
        }

        if (!PF_Extents.quebec().contains(coord)) {
            return null;
        }

        PF_Romer romer = PF_Romer.fromLatLng(coord);
        if (romer == null) {
            return null;
        }

        PF_Section section = new PF_Section("Quadrillage Romer", 32);

        // The detail section shows the same reference string as the summary field.
        section.info("Quad. Romer Reference", romer.gridRefString());
        List<PF_Section> sections = new ArrayList<>();
        sections.add(section);
        return sections;
    }
}
