/*
 * Supplies popup fields for map areas and returns empty lists for any other feature type. The
 * summary gives perimeter and area in localized units, while the detail view adds an "Area
 * Information" section with the same two figures labelled by the area's type name.
 */
package com.brivero.firemapper.component.area_fields;

import android.content.Context;

import com.brivero.firemapper.addons.PF_FieldAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.pocketfire.formatter.PF_AreaFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;

import java.util.ArrayList;
import java.util.List;

public class PF_AreaFieldsComponent extends PF_Component implements PF_FieldAddon {

    @Override
    public List<PF_Field> getSummaryFields(Context context, PF_Feature mapFeature) {
        List<PF_Field> fields=new ArrayList<>();

        if (!(mapFeature instanceof PF_MapArea)) return fields;
        PF_MapArea area=(PF_MapArea)mapFeature;

        // Only the summary skips PDF-border areas; getDetailSections has no such check and still
        // lists them.
        if (area.source==PF_Source.PDFBorder) return fields;

        // Perimeter goes through the distance formatter and area through the area formatter, both
        // using the context to choose units.
        fields.add(new PF_Field("Perimeter", PF_DistanceFormat.localizedUnits(context, area.perimeter), 100,30));
        fields.add(new PF_Field("Area",      PF_AreaFormat.localizedUnits(context, area.area), 120,70));

        return fields;
    }

    @Override
    public List<PF_Section> getDetailSections(Context context, PF_Feature mapFeature) {
        List<PF_Section> sections=new ArrayList<>();
        if (!(mapFeature instanceof PF_MapArea)) return sections;
        PF_MapArea area=(PF_MapArea)mapFeature;

        PF_Section section=new PF_Section("Area Information", 10);
        sections.add(section);

        // Labels are prefixed with the type name, so a type named "Burn" yields "Burn Perimeter"
        // and "Burn Area".
        section.info(area.type.name+" Perimeter", PF_DistanceFormat.localizedUnits(context, area.perimeter));
        section.info(area.type.name+" Area",      PF_AreaFormat.localizedUnits(context, area.area));

        return sections;
    }
}
