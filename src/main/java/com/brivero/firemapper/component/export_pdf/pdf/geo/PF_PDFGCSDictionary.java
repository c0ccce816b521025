/*
 * Builds a fixed geographic coordinate system dictionary: the constructor stores a Type of GEOGCS
 * and the WGS 84 well-known text, and no other entries, so every instance is identical.
 */
package com.brivero.firemapper.component.export_pdf.pdf.geo;

import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFDictionary;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFName;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFString;

/**
 * Geographic coordinate system dictionary of a geospatial measure. The GPTS of
 * PF_PDFMeasureDictionary are plain WGS 84 latitudes and longitudes in degrees, so the system is
 * given as the WGS 84 geographic system in well-known text.
 */
public class PF_PDFGCSDictionary extends PF_PDFDictionary {

    /**
     * The text is a single string with escaped quotes. It is stored as a PDF string and never
     * parsed here.
     */
    private static final String WGS84_WKT = "GEOGCS[\"WGS 84\","
            + "DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
            + "PRIMEM[\"Greenwich\",0],"
            + "UNIT[\"degree\",0.0174532925199433]]";

    public PF_PDFGCSDictionary() {
        this.add("Type", new PF_PDFName("GEOGCS"));
        this.add("WKT", new PF_PDFString(WGS84_WKT));
    }
}
