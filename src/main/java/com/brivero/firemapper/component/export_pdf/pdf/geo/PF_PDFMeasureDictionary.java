/*
 * Builds a GEO measure dictionary that maps a unit square on the page to the rectangle given by
 * the extents' latitude and longitude limits. The constructor fills GPTS, Bounds and LPTS. The
 * constructor leaves GCS unset, so addGCSRef must be called afterwards to attach the geographic
 * coordinate system object.
 */
package com.brivero.firemapper.component.export_pdf.pdf.geo;

import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFArray;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFDictionary;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFName;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFNumber;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFReference;
import com.brivero.pocketfire.writter.image.PF_Extents;

public class PF_PDFMeasureDictionary extends PF_PDFDictionary {
    public PF_PDFMeasureDictionary(PF_Extents pfExtents) {
        this.add("Type", new PF_PDFName("Measure"));
        this.add("Subtype", new PF_PDFName("GEO"));

        // GPTS lists the four corners as latitude, longitude pairs: (minLat, minLon), (maxLat,
        // minLon), (maxLat, maxLon), (minLat, maxLon). This order must stay matched with LPTS
        // below.
        PF_PDFArray pts = new PF_PDFArray();
        pts.add(new PF_PDFNumber(pfExtents.minLatitude));
        pts.add(new PF_PDFNumber(pfExtents.minLongitude));
        pts.add(new PF_PDFNumber(pfExtents.maxLatitude));
        pts.add(new PF_PDFNumber(pfExtents.minLongitude));
        pts.add(new PF_PDFNumber(pfExtents.maxLatitude));
        pts.add(new PF_PDFNumber(pfExtents.maxLongitude));
        pts.add(new PF_PDFNumber(pfExtents.minLatitude));
        pts.add(new PF_PDFNumber(pfExtents.maxLongitude));

        this.add("GPTS", pts);

        // Bounds covers the whole unit square and lists its points in the same order as LPTS.
        pts = new PF_PDFArray();
        pts.add(new PF_PDFNumber(0L));
        pts.add(new PF_PDFNumber(1L));
        pts.add(new PF_PDFNumber(0L));
        pts.add(new PF_PDFNumber(0L));
        pts.add(new PF_PDFNumber(1L));
        pts.add(new PF_PDFNumber(0L));
        pts.add(new PF_PDFNumber(1L));
        pts.add(new PF_PDFNumber(1L));
        this.add("Bounds", pts);

        // LPTS gives, position by position, the unit-square point for each GPTS corner. So
        // (minLatitude, minLongitude) pairs with (0, 1), (maxLatitude, minLongitude) with (0, 0),
        // and (maxLatitude, maxLongitude) with (1, 0).
        pts = new PF_PDFArray();
        pts.add(new PF_PDFNumber(0L));
        pts.add(new PF_PDFNumber(1L));
        pts.add(new PF_PDFNumber(0L));
        pts.add(new PF_PDFNumber(0L));
        pts.add(new PF_PDFNumber(1L));
        pts.add(new PF_PDFNumber(0L));
        pts.add(new PF_PDFNumber(1L));
        pts.add(new PF_PDFNumber(1L));
        this.add("LPTS", pts);
    }

    /**
     * Stores the reference under GCS and replaces any earlier one, since the dictionary keeps one
     * value per key.
     */
    public void addGCSRef(PF_PDFReference geographicCoordinateSystemReferenceObject) {
        this.add("GCS", geographicCoordinateSystemReferenceObject);
    }
}
