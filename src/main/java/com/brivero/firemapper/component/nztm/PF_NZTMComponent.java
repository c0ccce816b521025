package com.brivero.firemapper.component.nztm;

import android.content.Context;

import com.brivero.firemapper.addons.PF_FieldAddon;
import com.brivero.firemapper.addons.PF_SearchAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.firemapper.component.search.PF_Search;
import com.brivero.firemapper.component.search.PF_SearchSuggestion;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.pocketfire.location.PF_NZTM;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PF_NZTMComponent extends PF_Component implements PF_SearchAddon, PF_FieldAddon {


    @Override
    public List<PF_SearchSuggestion> searchSuggestions(Context ctx, LatLng latLng) {
        return null;
    }

    @Override
    public List<PF_Field> getSummaryFields(Context ctx, PF_Feature feature) {

        List<PF_Field> fields = new ArrayList<>();

        LatLng latLng;
        short accracy;
        // Only points, photos and tracks carry a coordinate and accuracy. Any other feature gets
        // an empty field list.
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

        // A zero in either coordinate is treated as no fix. So a real location on the equator or
        // the prime meridian also shows as unknown.
        if (latLng.latitude == 0.0 || latLng.longitude == 0.0) {
            fields.add(new PF_Field("Location", "(UNKNOWN LOCATION)", PF_StatusLevel.Error, 100, 10));
            return fields;
        }

        PF_NZTM nztm = PF_NZTM.Create(latLng);
        // Create can return null. In that case no NZTM fields are added, rather than showing an
        // error.
        if (nztm == null) {
            return fields;
        }
        fields.add(new PF_Field("NZTM", nztm.getRefString(), 120, 80));
        // The six-figure grid ref is only shown in the summary when accuracy is under 100. The
        // detail section allows up to 1000.
        if (accracy < 100) {
            fields.add(new PF_Field("Grid Ref (NZTM)", nztm.getSixFigGridRefString(), 130, 80));
        }

        return fields;
    }

    @Override
    public void onSearch(android.content.Context ctx, PF_Search search) {

    }

    @Override
    public boolean isSearchAuto(Context ctx) {
        return false;
    }

    @Override
    public List<PF_Section> getDetailSections(Context ctx, PF_Feature feature) {
        List<PF_Section> sections = new ArrayList<>();
        // One section per supported feature type. Other types yield an empty list.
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
        if (nztm == null) {
            return section;
        }

        section.info("NZTM", nztm.getRefString());
        // The detail view uses a looser accuracy limit (under 1000) than the summary (under 100).
        if (accuracy < 1000) {
            section.info("Grid Ref", nztm.getSixFigGridRefString()+"  (NZTM)");
        }

        return section;
    }
}
