/*
 * Adds retardant-drop load estimates to feature popups, both the short summary and the detail
 * section. Results appear only when the organisation's app features enable retardant calculations
 * and the feature is a map line of a retardant type. Each path checks these in the same order and
 * otherwise returns an empty list, never null. Each load count divides the line distance by a
 * fixed length per coverage level and rounds up.
 */
package com.brivero.firemapper.component.retardant_coverage;

import android.content.Context;

import com.brivero.firemapper.addons.PF_FieldAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PF_RetardantCoverageComponent extends PF_Component implements
        PF_FieldAddon {

    @Override
    public List<PF_Field> getSummaryFields(Context context, PF_Feature feature) {
        List<PF_Field> fields = new ArrayList<>();
        // Checked on every call, so toggling the organisation setting takes effect on the next
        // popup.
        PF_OrganisationService orgService = PF_OrganisationService.getInstance(context);
        if (!orgService.getAppFeatures().retardantCalcs()) {
            return fields;
        }

        if (!(feature instanceof PF_MapLine)) {
            return fields;
        }

        PF_MapLine mapLine = (PF_MapLine) feature;
        if (!mapLine.type.isRetardant()) {
            return fields;
        }

        // One field holds all five counts in a single string; see allCoverageLevels for the
        // format.
        fields.add(new PF_Field("Loads",
                                allCoverageLevels(mapLine.distance),
                                109,
                                50));

        return fields;
    }

    @Override
    public List<PF_Section> getDetailSections(Context context, PF_Feature feature) {
        List<PF_Section> sections = new ArrayList<>();
        PF_OrganisationService orgService = PF_OrganisationService.getInstance(context);
        if (!orgService.getAppFeatures().retardantCalcs()) {
            return sections;
        }

        if (!(feature instanceof PF_MapLine)) {
            return sections;
        }
        PF_MapLine mapLine = (PF_MapLine) feature;
        if (!mapLine.type.isRetardant()) {
            return sections;
        }

        PF_Section section = new PF_Section("Retardant Coverage", 11);
        sections.add(section);

        // Each level is computed once here so the same number feeds both the count and its plural
        // check.
        int cl2 = cl2(mapLine.distance);
        int cl3 = cl3(mapLine.distance);
        int cl4 = cl4(mapLine.distance);
        int cl6 = cl6(mapLine.distance);
        int clMax = clMax(mapLine.distance);

        // The word is "load" only when the count is exactly 1; zero and larger counts read
        // "loads", for example "CL2: 0 loads".
        String value = "CL2: " + cl2 + " load" + (cl2 == 1 ? "" : "s") + "\n" +
                       "CL3: " + cl3 + " load" + (cl3 == 1 ? "" : "s") + "\n" +
                       "CL4: " + cl4 + " load" + (cl4 == 1 ? "" : "s") + "\n" +
                       "CL6: " + cl6 + " load" + (cl6 == 1 ? "" : "s") + "\n" +
                       "Max CL: " + clMax + " load" + (clMax == 1 ? "" : "s");

        section.info("Medium Loads (7,770L; 2,000 US gallons)", value);
        return sections;
    }

    /**
     * One load per started 600 m: 1000 m gives ceil(1.67) = 2, and 0 m gives 0. The other levels
     * below differ only in divisor; a smaller divisor yields more loads.
     */
    public static int cl2(double meters) {
        return (int) Math.ceil(meters / 600);
    }

    public static int cl3(double meters) {
        return (int) Math.ceil(meters / 400);
    }

    public static int cl4(double meters) {
        return (int) Math.ceil(meters / 290);
    }

    public static int cl6(double meters) {
        return (int) Math.ceil(meters / 180);
    }

    public static int clMax(double meters) {
        return (int) Math.ceil(meters / 80);
    }

    /**
     * Locale.US keeps the digits ASCII. For example, 1000 m gives "2 (CL2), 3 (CL3), 4 (CL4), 6
     * (CL6), 13 (Max)".
     */
    public static String allCoverageLevels(double meters) {
        return String.format(Locale.US, "%d (CL2), %d (CL3), %d (CL4), %d (CL6), %d (Max)", cl2(meters), cl3(meters), cl4(meters), cl6(meters), clMax(meters));
    }
}
