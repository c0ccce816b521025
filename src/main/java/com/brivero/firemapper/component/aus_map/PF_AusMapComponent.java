/*
 * Adds Australian map references to popups for points and photos; every other feature type gets
 * empty lists. The summary shows a single UBD field when accuracy is at most 250, the coordinate
 * converts to UTM and a UBD map is available there. The detail view returns one "Map Information"
 * section. It holds a long UBD reference when accuracy is below 250, plus 1:25 000, 1:50 000 and
 * 1:100 000 sheet references wherever the lookup returns a non-empty string.
 */
package com.brivero.firemapper.component.aus_map;

import android.content.Context;

import com.brivero.firemapper.addons.PF_FieldAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.pocketfire.index.PF_Map100k;
import com.brivero.pocketfire.index.PF_Map25k;
import com.brivero.pocketfire.index.PF_Map50k;
import com.brivero.pocketfire.location.PF_UBD;
import com.brivero.pocketfire.location.PF_UTM;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PF_AusMapComponent extends PF_Component implements PF_FieldAddon {
    @Override
    public List<PF_Field> getSummaryFields(Context context, PF_Feature mapFeature) {
        List<PF_Field> fields=new ArrayList<>();

        LatLng latlng=null;
        if (mapFeature instanceof PF_MapPoint) {
            PF_MapPoint point=(PF_MapPoint) mapFeature;
            latlng=point.coordinate;
            // Only accuracy above 250 suppresses the field, so a point with accuracy exactly 250
            // still gets a UBD reference.
            if (point.accuracy>250) return fields;
        }
        else if (mapFeature instanceof PF_MapPhoto) {
            PF_MapPhoto photo=(PF_MapPhoto) mapFeature;
            latlng=photo.coordinate;
            if (photo.accuracy>250) return fields;
        }
        else
            return fields;

        PF_UTM utm=PF_UTM.Create(latlng);
        // No UBD field when the coordinate cannot be converted to UTM.
        if (utm==null) return fields;

        PF_UBD ubd=new PF_UBD(utm);
        if (ubd.mapAvailable()) {
            fields.add(new PF_Field("UBD",ubd.getMapReference(),130,80));
        }

        return fields;
    }

    @Override
    public List<PF_Section> getDetailSections(Context context, PF_Feature mapFeature) {
        List<PF_Section> sections=new ArrayList<>();

        // Features other than points and photos get an empty list rather than an empty section.
        if (mapFeature instanceof PF_MapPoint) {
            PF_MapPoint point=(PF_MapPoint) mapFeature;
            sections.add(getMapSection(context, point.coordinate, point.accuracy));
        }
        else if (mapFeature instanceof PF_MapPhoto) {
            PF_MapPhoto photo=(PF_MapPhoto) mapFeature;
            sections.add(getMapSection(context, photo.coordinate,photo.accuracy));
        }

        return sections;
    }

    private PF_Section getMapSection(Context context, LatLng latlng, int accuracy) {
        PF_Section section=new PF_Section("Map Information",60);

        // The cutoff here is strict, so accuracy 250 shows a UBD field in the summary but no UBD
        // line in the detail section.
        if (accuracy<250) {
            PF_UTM utm=PF_UTM.Create(latlng);
            PF_UBD ubd=new PF_UBD(utm);
            if (ubd.mapAvailable()) {
                section.info("UBD Reference", ubd.getLongReference());
            }
        }

        // The sheet lookups run whatever the accuracy, and a scale is listed only when its
        // reference string is non-empty.
        String mapref25k=PF_Map25k.getMapReference(context, latlng);
        if (mapref25k.length()>0) section.info("1:25 000 Map",mapref25k);

        String mapref50k=PF_Map50k.getMapReference(context, latlng);
        if (mapref50k.length()>0) section.info("1:50 000 Map",mapref50k);

        String mapref100k=PF_Map100k.getMapReference(context, latlng);
        if (mapref100k.length()>0) section.info("1:100 000 Map",mapref100k);

        return section;
    }
}
