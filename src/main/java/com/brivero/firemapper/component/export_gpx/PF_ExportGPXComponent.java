/*
 * Writes map data as GPX 1.1 XML and describes that export option (icon, extension, MIME type and
 * which features it handles) to the export addon framework. Exporting either one feature through
 * exportFeature or a whole map set through exportMapSet writes the same GPX header, then a
 * metadata block, then one element per feature. Points become wpt elements, while lines and areas
 * both become a trk with one trkseg. The per-feature builders return strings that the export
 * methods write in turn through one OutputStreamWriter, and all free text passes through encode
 * before it enters the XML.
 */
package com.brivero.firemapper.component.export_gpx;

import android.content.Context;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_ExportFileAction;
import com.brivero.pocketfire.action.PF_Listener;
import com.google.android.gms.maps.model.LatLng;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PF_ExportGPXComponent extends PF_Component implements PF_ExportAddon {

    /**
     * Returns a file action whose map set export calls exportMapSet on this component without
     * passing the Context on, and whose getExportAddon hands back this component.
     */
    @Override
    public PF_ExportAction getExportAction() {
        return new PF_ExportFileAction() {
            @Override
            public PF_ExportAddon getExportAddon() {
                return PF_ExportGPXComponent.this;
            }
            @Override
            public void exportMapSet(Context context, PF_MapSet mapSet, OutputStream stream, PF_Listener listener) throws Exception {
                PF_ExportGPXComponent.this.exportMapSet(mapSet, stream, listener);
            }
        };
    }

    @Override
    public int getMenuDrawable(Context context) {
        return R.drawable.gpx_menu;
    }

    /**
     * GPX export is offered only where the organisation's exportGPX() feature flag returns true.
     */
    @Override
    public boolean isEnabled(PF_AppFeatures appFeatures) {
        return appFeatures.exportGPX();
    }

    /**
     * Accepts exactly the three feature types that exportFeature has a GPX builder for; any other
     * type would reach its Unsupported Feature Type exception.
     */
    @Override
    public boolean canExportFeature(Context context, PF_MapFeature feature) {
        if (feature instanceof PF_MapPoint) {
            return true;
        } else if (feature instanceof PF_MapLine) {
            return true;
        } else if (feature instanceof PF_MapArea) {
            return true;
        }
        return false;
    }

    @Override
    public void exportFeature(Context context, PF_MapFeature feature, OutputStream outputStream, PF_Listener listener) throws Exception {
        listener.onStatus(PF_Status.info("Generating GPX file..."));
        // The writer is flushed at the end but never closed, so the caller keeps ownership of the
        // underlying stream.
        OutputStreamWriter os = new OutputStreamWriter(outputStream);
        // A new SimpleDateFormat per export is passed down to every builder, so all timestamps in
        // one file share one pattern and no formatter instance is shared between exports;
        // Locale.US fixes the digits and symbols used.
        DateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        // Header fragments are written with no newlines between them; each attribute string
        // carries its own surrounding spaces so the pieces join into one start tag.
        os.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
        os.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" ");
        os.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        os.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" ");
        os.write(" creator=\"FireMapper Android - Example Vendor\" ");
        os.write(" version=\"1.1\">");

        os.write("<metadata>");
        // A single feature has no map name, so its layer name serves as the metadata name; with no
        // layer info the name element is left out.
        PF_LayerInfo layerInfo = feature.getLayerInfo();
        if (layerInfo != null) {
            os.write("<name>" + encode(layerInfo.getLayerName()) + "</name>");
        }
        // The link follows the name, in the element order the GPX schema expects.
        os.write("<link href=\"http://www.vendor.example\"></link>");
        // The metadata time is the moment of export, not the feature's update time.
        os.write("<time>" + encode(iso8601DateFormat.format(new Date())) + "</time>");
        os.write("</metadata>");
        // Type dispatch mirrors canExportFeature; the exception for other types comes after the
        // header and metadata have already been written to the stream.
        if (feature instanceof PF_MapPoint) {
            os.write(getPointGPX((PF_MapPoint) feature, iso8601DateFormat));
        } else if (feature instanceof PF_MapLine) {
            os.write(getLineGPX((PF_MapLine) feature, iso8601DateFormat));
        } else if (feature instanceof PF_MapArea) {
            os.write(getAreaGPX((PF_MapArea) feature, iso8601DateFormat));
        } else {
            throw new Exception("Unsupported Feature Type!");
        }
        // The flush pushes everything buffered in the writer out to the underlying stream.
        os.write("</gpx>\n");
        os.flush();
    }

    /**
     * Uses the same header as exportFeature, but fills metadata from the map set and writes
     * features grouped as all points, then all lines, then all areas, sending a status message
     * before each group.
     */
    public void exportMapSet(PF_MapSet mapSet, OutputStream outputStream, PF_Listener listener) throws Exception {
        listener.onStatus(PF_Status.info("Generating GPX file..."));
        OutputStreamWriter os = new OutputStreamWriter(outputStream);
        DateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        os.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
        os.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" ");
        os.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        os.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" ");
        os.write(" creator=\"FireMapper Android - Example Vendor\" ");
        os.write(" version=\"1.1\">");

        os.write("<metadata>");
        String name = mapSet.getMapName();
        // An empty name or empty notes leaves its element out rather than writing an empty one.
        if (name.length() > 0) {
            os.write("<name>" + encode(name) + "</name>");
        }
        String notes = mapSet.getMapNotes();
        if (notes.length() > 0) {
            os.write("<desc>" + encode(notes) + "</desc>");
        }
        // The link follows the name and notes, in the element order the GPX schema expects.
        os.write("<link href=\"http://www.vendor.example\"></link>");
        os.write("<time>" + encode(iso8601DateFormat.format(new Date())) + "</time>");
        // The map set's own metadata is inserted as GPX text at the end of the metadata block,
        // after the time.
        os.write(mapSet.getMetadata().toGPX());
        os.write("</metadata>");
        listener.onStatus(PF_Status.info("Writing Points to GPX file..."));
        for (PF_MapPoint point : mapSet.getPoints()) {
            if (point.deleted)
                continue;
            // Besides deleted points, points whose source is the shared map center are left out of
            // the file.
            if (point.source == PF_Source.SharedMapCenter)
                continue;
            os.write(getPointGPX(point, iso8601DateFormat));
        }
        listener.onStatus(PF_Status.info("Writing Lines to GPX file..."));
        for (PF_MapLine line : mapSet.getLines()) {
            if (line.deleted)
                continue;
            // Besides deleted lines, lines whose source is a PDF border are skipped.
            if (line.source == PF_Source.PDFBorder)
                continue;
            os.write(getLineGPX(line, iso8601DateFormat));
        }
        listener.onStatus(PF_Status.info("Writing Areas to GPX file..."));
        // Areas are filtered only on the deleted flag; no source is excluded.
        for (PF_MapArea area : mapSet.getAreas()) {
            if (area.deleted)
                continue;
            os.write(getAreaGPX(area, iso8601DateFormat));
        }
        os.write("</gpx>\n");
        os.flush();
    }

    /**
     * Builds one wpt element with the coordinates as attributes, e.g. latitude -33.8688 and
     * longitude 151.2093 give lat="-33.8688" lon="151.2093"; then come the optional time, name and
     * desc, then type and hdop on every point, then the point's metadata.
     */
    private String getPointGPX(PF_MapPoint point, DateFormat iso8601DateFormat) {
        StringBuilder sb = new StringBuilder();
        LatLng latlng = point.coordinate;
        sb.append("<wpt lat=\"").append(latlng.latitude).append("\"");
        sb.append(" lon=\"").append(latlng.longitude).append("\">");
        // The time comes first inside wpt, following the element order the GPX schema expects.
        if (point.updated != null) {
            sb.append("<time>").append(encode(iso8601DateFormat.format(point.updated))).append("</time>");
        }
        String name = point.name;
        if (name.length() > 0) {
            sb.append("<name>").append(encode(name)).append("</name>");
        }
        String notes = point.notes;
        if (notes.length() > 0) {
            sb.append("<desc>").append(encode(notes)).append("</desc>");
        }
        sb.append("<type>").append(encode(point.type.name)).append("</type>");
        // The point's accuracy value is written into hdop as it is, with no conversion.
        sb.append("<hdop>").append(point.accuracy).append("</hdop>");
        sb.append(point.getMetadata().toGPX());

        sb.append("</wpt>\n");
        return sb.toString();
    }

    /**
     * Builds one trk whose single trkseg holds the line's vertices in stored order; an empty
     * points list yields an empty trkseg.
     */
    private String getLineGPX(PF_MapLine line, DateFormat iso8601DateFormat) {
        StringBuilder sb = new StringBuilder();
        sb.append("<trk>");
        String name = line.name;
        if (name.length() > 0) {
            sb.append("<name>").append(encode(name)).append("</name>");
        }
        String notes = line.notes;
        if (notes.length() > 0) {
            sb.append("<desc>").append(encode(notes)).append("</desc>");
        }
        sb.append("<type>").append(encode(line.type.name)).append("</type>");
        // GPX allows no time in trk, so each track point carries the update time.
        String time = line.updated != null ? "<time>" + encode(iso8601DateFormat.format(line.updated)) + "</time>" : "";
        sb.append(line.getMetadata().toGPX());
        sb.append("<trkseg>");
        // Each vertex gets the same time string, e.g. a three-point line with an update time gives
        // three trkpt elements carrying identical time elements, or none when updated is null.
        for (LatLng latLng : line.points) {
            sb.append("<trkpt").append(" lat=\"").append(latLng.latitude).append("\" ").append("lon=\"").append(latLng.longitude).append("\">").append(time).append("</trkpt>");
        }

        sb.append("</trkseg>").append("</trk>");
        return sb.toString();
    }

    /**
     * An area uses the same trk layout as a line, so only its listed vertices are written; no
     * extra point is added to close the ring.
     */
    private String getAreaGPX(PF_MapArea area, DateFormat iso8601DateFormat) {
        StringBuilder sb = new StringBuilder();
        sb.append("<trk>");
        String name = area.name;
        if (name.length() > 0) {
            sb.append("<name>").append(encode(name)).append("</name>");
        }
        String notes = area.notes;
        if (notes.length() > 0) {
            sb.append("<desc>").append(encode(notes)).append("</desc>");
        }
        sb.append("<type>").append(encode(area.type.name)).append("</type>");
        // The update time here comes from getUpdated(), whereas lines read the updated field
        // directly.
        String time = area.getUpdated() != null ? "<time>" + encode(iso8601DateFormat.format(area.getUpdated())) + "</time>" : "";
        sb.append(area.getMetadata().toGPX());
        sb.append("<trkseg>");
        for (LatLng latLng : area.points) {
            sb.append("<trkpt").append(" lat=\"").append(latLng.latitude).append("\" ").append("lon=\"").append(latLng.longitude).append("\">").append(time).append("</trkpt>");
        }

        sb.append("</trkseg>").append("</trk>");
        return sb.toString();
    }

    // Escapes the XML special characters in the given text
    private String encode(String value) {
        // A null value throws, so callers check before calling. Escaping all five characters makes
        // the result usable in both text and attribute values, e.g. a<b&"c" becomes
        // a&lt;b&amp;&quot;c&quot;.
        int ix = 0, length = value.length();
        char ch;
        StringBuilder sb = new StringBuilder();
        // Walks the string one char at a time; surrogate pairs pass through unchanged because
        // neither half matches an escaped character.
        while (ix < length) {
            ch = value.charAt(ix);
            if (ch == '<') {
                sb.append("&lt;");
            } else if (ch == '>') {
                sb.append("&gt;");
            } else if (ch == '&') {
                sb.append("&amp;");
            } else if (ch == '"') {
                sb.append("&quot;");
            } else if (ch == '\'') {
                sb.append("&apos;");
            } else {
                sb.append(ch);
            }
            ix++;
        }
        return sb.toString();
    }

    /**
     * Every map set is accepted; one whose features are all deleted or filtered out yields a GPX
     * file holding only metadata.
     */
    @Override
    public boolean canExportMapSet(Context context, PF_MapSet mapSet) {
        return true;
    }

    @Override
    public int getFileDrawable(Context context) {
        return R.drawable.gpx_file;
    }

    @Override
    public String getFileExtension() {
        return "gpx";
    }

    @Override
    public String getFileType() {
        return "GPX File";
    }

    /**
     * The MIME type and the gpx extension identify the written file to whatever receives it.
     */
    @Override
    public String getMimeType() {
        return "application/gpx+xml";
    }

    @Override
    public String getTypeDescription() {
        return "GPX map file for importing into GIS software applications";
    }

    @Override
    public int priority() {
        return 40;
    }

}
