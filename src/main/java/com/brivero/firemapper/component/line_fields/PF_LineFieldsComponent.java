/*
 * Builds the popup summary fields and detail sections for a map line, and returns empty lists for
 * any other feature and for lines whose source is PDFBorder. Both methods read the line's
 * distance, area, type and isArea flag. Each adds an entry only when a value falls inside its
 * range, and formats the value through PF_DistanceFormat or PF_AreaFormat.
 */
package com.brivero.firemapper.component.line_fields;

import android.content.Context;

import com.brivero.firemapper.addons.PF_FieldAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.pocketfire.formatter.PF_AreaFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;

import java.util.ArrayList;
import java.util.List;

public class PF_LineFieldsComponent extends PF_Component implements PF_FieldAddon {

    @Override
    public List<PF_Field> getSummaryFields(Context context, PF_Feature feature) {
        List<PF_Field> fields = new ArrayList<>();

        // A non-line feature gets an empty list, never null, so callers can add its results
        // directly.
        if (!(feature instanceof PF_MapLine)) {
            return fields;
        }

        PF_MapLine line = (PF_MapLine) feature;

        if (line.source == PF_Source.PDFBorder) {
            return fields;
        }

        // Lengths of 1 or less are left out, so a zero-length line shows no Length field.
        if (line.distance > 1) {
            String distance = PF_DistanceFormat.localizedUnits(context, line.distance);
            fields.add(new PF_Field("Length", distance, 100, 30));
        }

        // Hose lengths are shown only for open, non-retardant lines strictly between 10 and 1500.
        // For example, distance 800 adds both Length and Hose Lengths, while 2000 adds only
        // Length.
        if (line.distance > 10 && line.distance < 1500 && !line.isArea() && !line.type.isRetardant()) {
            String lengths = PF_DistanceFormat.hoseLengths(context, line.distance);
            fields.add(new PF_Field("Hose Lengths", lengths, 110, 320));
        }

        // The summary shows an area above 100, but the detail section below needs more than 10000.
        // So an area of 5000 appears here but not in the details.
        if (line.area > 100 && line.isArea()) {
            String area = PF_AreaFormat.localizedUnits(context, line.area);
            fields.add(new PF_Field("Area", area, 120, 70));
        }


        return fields;
    }

    @Override
    public List<PF_Section> getDetailSections(Context context, PF_Feature feature) {
        List<PF_Section> sections = new ArrayList<>();

        if (!(feature instanceof PF_MapLine)) {
            return sections;
        }

        PF_MapLine line = (PF_MapLine) feature;

        if (line.source == PF_Source.PDFBorder) {
            return sections;
        }

        PF_Section section;
        // The Line Information section is added even if no rows end up in it, as for a non-area
        // line of distance 0.5.
        sections.add(section = new PF_Section("Line Information", 10));

        if (line.distance > 1) {
            section.info(line.type.name + " Length", PF_DistanceFormat.localizedUnits(context, line.distance));
        }
        if (line.area > 10000 && line.isArea()) {
            section.info(line.type.name + " Area", PF_AreaFormat.localizedUnits(context, line.area));
        }

        // Unlike the summary, this check does not exclude retardant lines.
        if (line.distance > 10 && line.distance < 1500 && !line.isArea()) {
            section.info("Hose Lengths", PF_DistanceFormat.hoseLengths(context, line.distance));
        }

        // Walking estimates cover open lines strictly between 100 and 15000. For example, 1200
        // gives Hose Lengths and walking rows, while 5000 gives walking rows only.
        if (line.distance > 100 && line.distance < 15000 && !line.isArea()) {
            sections.add(section = new PF_Section("Walking Estimates", 70));
            section.info("Slow Walking Pace", PF_DistanceFormat.slowWalk(line.distance));
            section.info("Normal Walking Pace", PF_DistanceFormat.normalWalk(line.distance));
            section.info("Fast Walking Pace", PF_DistanceFormat.fastWalk(line.distance));
        }


        return sections;
    }
}
