/*
 * Builds KML documents as strings, either for one map feature or for a whole map set, and writes
 * them to an OutputStream supplied by the caller. Both exports follow the same order: the XML
 * header and document name, Style definitions, then one Placemark per feature holding a styleUrl,
 * a name, an HTML description inside CDATA, the geometry and the feature's metadata. Style ids
 * come from getStyleIdKML, which both the Style definitions and the styleUrl references call, so
 * the two always agree. Photos are only written when the running object is a
 * PF_ExportKMZComponent. Nothing is closed here; each export flushes and leaves the stream open
 * for the caller.
 */
package com.brivero.firemapper.component.export_kml;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.export_kmz.PF_ExportKMZComponent;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.map.object.PF_Default;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_ExportFileAction;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.formatter.PF_BearingFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.formatter.PF_ProximityFormat;
import com.brivero.pocketfire.formatter.PF_SpeedFormat;
import com.brivero.pocketfire.location.PF_NZTM;
import com.brivero.pocketfire.location.PF_UTM;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * KML export addon. All output is assembled in memory as Strings, and each export call wraps the
 * caller's stream in a new OutputStreamWriter.
 */
public class PF_ExportKMLComponent extends PF_Component implements PF_ExportAddon {

    @Override
    public PF_ExportAction getExportAction() {
        // The anonymous action hands map-set exports back to this instance. getExportAddon returns
        // the outer object, so when the object is a PF_ExportKMZComponent the action reports that
        // subclass instance.
        return new PF_ExportFileAction() {
            @Override
            public PF_ExportAddon getExportAddon() { return PF_ExportKMLComponent.this; }
            @Override
            public void exportMapSet(@NonNull Context context, @NonNull PF_MapSet mapSet,
                                     @NonNull OutputStream outStream, @NonNull PF_Listener listener) throws Exception {
                PF_ExportKMLComponent.this.exportMapSet(context, mapSet, outStream, listener);
            }
        };
    }

    /**
     * Only points, lines and areas are accepted, even on a PF_ExportKMZComponent. A photo is never
     * offered for single-feature export through this check.
     */
    @Override public boolean canExportFeature(@NonNull Context context, @NonNull PF_MapFeature mapFeature) {
        return (mapFeature instanceof PF_MapPoint || mapFeature instanceof PF_MapLine || mapFeature instanceof PF_MapArea);
    }
    @Override public boolean isEnabled(@NonNull PF_AppFeatures features) {
        // Whether this format is available is decided entirely by the organisation feature flag.
        return features.exportKML();
    }
    @Override
    public void exportFeature(@NonNull Context context, @NonNull PF_MapFeature mapFeature,
                              @NonNull OutputStream outStream, @NonNull PF_Listener listener)
            throws Exception {
        // The writer uses the platform default charset, which on Android is UTF-8 and so matches
        // the encoding declared in the XML header.
        OutputStreamWriter out = new OutputStreamWriter(outStream);

        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                "<Document>\n");

        // The name is dereferenced directly, so it must be non-null. An empty name produces no
        // document-level name element.
        if (mapFeature.name.length() > 0) {
            out.write("<name>" + encode(mapFeature.name) + "</name>\n");
        }


        // The same id is written twice: once in the inline Style and again in the Placemark's
        // styleUrl.
        String styleID = getStyleIdKML(mapFeature);

        // This first type chain writes only the Style definition. The geometry comes from a second
        // chain further down that tests the types in the same way.
        boolean isPoint = mapFeature instanceof PF_MapPoint;
        if (isPoint) {
            out.write(getPointStyleKML(styleID, (PF_MapPoint) mapFeature));
        }
        else if (mapFeature instanceof  PF_MapLine) {
            out.write(getLineStyleKML(styleID, (PF_MapLine) mapFeature));
        }
        else if (mapFeature instanceof  PF_MapPhoto && PF_ExportKMLComponent.this instanceof PF_ExportKMZComponent) {
            out.write(getPhotoStyleKML(styleID, (PF_MapPhoto) mapFeature));
        }
        else if (mapFeature instanceof  PF_MapArea) {
            out.write(getAreaStyleKML(styleID, (PF_MapArea) mapFeature));
        }
        else {
            // Thrown before any Placemark is written, so a partial header may already sit in the
            // writer's buffer.
            throw new IllegalStateException("Invalid Feature Type!");
        }


        // Unlike exportMapSet, the single-feature Placemark carries no id attribute.
        out.write("<Placemark>\n");
        out.write(getStyleUrlKML(mapFeature));

        out.write(getNameKML(mapFeature));
        // The image reference is built from localID alone. Unlike exportMapSet, it does not check
        // the image folder or fall back to the global feature id.
        if ((this instanceof PF_ExportKMZComponent) && (mapFeature instanceof PF_MapPhoto)) {
            out.write(getDescriptionKML(mapFeature, mapFeature.localID + ".jpg"));
        }
        else {
            out.write(getDescriptionKML(mapFeature, null));
        }

        // The photo branch here has no KMZ test, because a photo can only reach this point after
        // passing the KMZ check in the style chain above.
        if (isPoint) {
            out.write(getPointKML((PF_MapPoint) mapFeature));
        }
        else if (mapFeature instanceof  PF_MapLine) {
            out.write(getLineKML((PF_MapLine) mapFeature));
        }
        else if (mapFeature instanceof  PF_MapPhoto) {
            out.write(getPhotoKML((PF_MapPhoto) mapFeature));
        }
        else {
            out.write(getAreaKML((PF_MapArea) mapFeature));
        }

        // Feature metadata goes inside the Placemark, after the geometry.
        out.write(mapFeature.getMetadata().toKML());

        out.write("</Placemark>\n");

        out.write("</Document></kml>");
        // Flushing pushes the buffered characters into outStream. The stream itself stays open.
        out.flush();
    }
    @Override
    public boolean canExportMapSet(@NonNull Context context, @NonNull PF_MapSet mapSet) {
        // True as soon as any one of the counted kinds is non-empty. Photos count only for a
        // PF_ExportKMZComponent, which matches the filtering that exportMapSet applies.
        return mapSet.getPointCount() > 0 || mapSet.getLineCount() > 0 ||
                (mapSet.getPhotoCount() > 0 && PF_ExportKMLComponent.this instanceof PF_ExportKMZComponent) ||
                mapSet.getAreaCount() > 0;
    }
    public void exportMapSet(@NonNull Context context, @NonNull PF_MapSet mapSet,
                             @NonNull OutputStream outStream, @NonNull PF_Listener listener)
            throws Exception {
        OutputStreamWriter out = new OutputStreamWriter(outStream);

        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                "<Document>\n");

        String mapName = mapSet.getMapName();
        // An empty map name or empty notes is left out rather than written as an empty element.
        if (mapName.length() > 0) {
            out.write("<name>" + encode(mapName) + "</name>\n");
        }
        String mapNotes = mapSet.getMapNotes();
        if (mapNotes.length() > 0) {
            out.write("<description>" + encode(mapNotes) + "</description>\n");
        }

        // Map-set metadata is written at Document level, ahead of the styles and placemarks.
        out.write(mapSet.getMetadata().toKML());;

        // Every style is emitted before any Placemark, so each styleUrl refers to a definition
        // that appears earlier in the file.
        out.write(getStylesKML(mapSet));

        List<PF_MapFeature> features = new ArrayList<>();
        for (PF_MapPoint point : mapSet.getPoints()) {
            // Deleted features are dropped, and so are points whose source is SharedMapCenter and
            // lines whose source is PDFBorder. Areas are filtered only on their deleted flag.
            if (point.deleted || point.source == PF_Source.SharedMapCenter) { continue; }
            features.add(point);
        }
        for (PF_MapLine line : mapSet.getLines()) {
            if (line.deleted || line.source == PF_Source.PDFBorder) { continue; }
            features.add(line);
        }
        for (PF_MapArea area : mapSet.getAreas()) {
            if (area.deleted) { continue; }
            features.add(area);
        }
        // This flag controls both whether photos are collected and how they are written in the
        // Placemark loop below.
        boolean includeImages = PF_ExportKMLComponent.this instanceof PF_ExportKMZComponent;
        if (includeImages) {
            for (PF_MapPhoto photo : mapSet.getPhotos()) {
                if (photo.deleted) { continue; }
                features.add(photo);
            }
        }
        // Features with no updated date sort after all dated ones, and dated ones run oldest
        // first. Two undated features compare as equal, so they keep their original relative
        // order.
        Collections.sort(features, (t1, t2) -> {
            Date d1 = t1.getUpdated(), d2 = t2.getUpdated();
            if (d1 == null) { return d2 == null ? 0 : 1; }
            if (d2 == null) { return -1; }
            return d1.compareTo(d2);
        });


        // The image folder is resolved once and then reused for every photo lookup.
        PF_Folder imageFolder = mapSet.getMapID().getImageFolder(context);


        for (PF_MapFeature f : features) {
            String localFile = null;
            boolean isPhoto = f instanceof PF_MapPhoto;
            if (isPhoto && includeImages) {
                // The image file is looked up under localID first and under the global feature id
                // second. If neither file exists, localFile stays null and the description gets no
                // img tag.
                if (imageFolder.getFile(f.localID + ".jpg").exists()) {
                    localFile = f.localID + ".jpg";
                }
                else if (imageFolder.getFile(f.getGlobalFeatureID() + ".jpg").exists()) {
                    localFile = f.getGlobalFeatureID() + ".jpg";
                }
            }

            // localID is written unescaped into the attribute, so it is expected to hold no quote
            // characters.
            out.write("<Placemark id=\"" + f.localID + "\">\n");
            out.write(getStyleUrlKML(f));
            out.write(getNameKML(f));
            out.write(getDescriptionKML(f, localFile));

            // Points and lines are tested first, and photos before areas. A feature matching none
            // of the branches still gets a Placemark, just without geometry.
            if (f instanceof PF_MapPoint) {
                out.write(getPointKML((PF_MapPoint) f));
            }
            else if (f instanceof  PF_MapLine) {
                out.write(getLineKML((PF_MapLine) f));
            }
            else if (isPhoto && includeImages) {
                out.write(getPhotoKML((PF_MapPhoto) f));
            }
            else if (f instanceof  PF_MapArea) {
                out.write(getAreaKML((PF_MapArea) f));
            }

            out.write(f.getMetadata().toKML());

            out.write("</Placemark>\n");
        }

        out.write("</Document></kml>");
        out.flush();
    }

    /**
     * The id is written exactly as getStyleIdKML returns it, with nothing added in front.
     */
    protected String getStyleUrlKML(@NonNull PF_MapFeature feature) {
        return "<styleUrl>" + getStyleIdKML(feature) + "</styleUrl>\n";
    }
    /**
     * The id combines a kind prefix, the integer type value, an optional bearing suffix and a
     * label flag. For example, a named, rotatable point of type 12 with rotation 90 gives
     * "point12_" followed by the bearing letter and "_label". The same point unnamed with rotation
     * 0 gives just "point12".
     */
    protected String getStyleIdKML(@NonNull PF_MapFeature feature) {

        String idAppend = "";
        // The label flag keeps named and unnamed features of the same type in separate styles. The
        // matching style writers show the label only for named features, and whichever feature
        // first produces a key decides its style.
        if (feature.name.length() > 0) { idAppend = "_label"; }

        if (feature instanceof PF_MapPoint) {
            PF_MapPoint point = (PF_MapPoint) feature;
            String bearing = "";
            // "_nodir" takes priority, and only for types that require a rotation. It is decided
            // by invalidRotation, whatever the raw rotation value is.
            if (point.type.requireRotation() && point.invalidRotation()) {
                 bearing = "_nodir";
            }
            else if (point.type.isRotatable() && point.rotation > 0 && point.rotation <= 360) {
                bearing = "_" + PF_BearingFormat.getLetter(8, point.rotation);
            }

            return "point" + (int)point.type.value + bearing + idAppend;
        }
        else if (feature instanceof PF_MapLine) {
            return "line" + (int)((PF_MapLine) feature).type.value + idAppend;
        }
        else if (feature instanceof PF_MapPhoto && this instanceof PF_ExportKMZComponent) {
            PF_MapPhoto photo = (PF_MapPhoto) feature;
            String bearing = "";
            // Photos have no rotatability test on their type. Only the rotation value itself
            // decides between "_nodir", a bearing letter or no suffix.
            if (photo.invalidRotation()) {
                bearing = "_nodir";
            }
            else if (photo.rotation > 0 && photo.rotation <= 360) {
                bearing = "_" + PF_BearingFormat.getLetter(8, photo.rotation);
            }

            return "photo" + (int)photo.type.value + bearing + idAppend;
        }
        else if (feature instanceof PF_MapArea) {
            return "area" + (int) ((PF_MapArea) feature).type.value + idAppend;
        }
        else {
            throw new IllegalStateException("Invalid Feature");
        }
    }
    protected String getNameKML(@NonNull PF_MapFeature feature) {
        return "<name>" + encode(feature.getTitle(false)) + "</name>\n";
    }
    protected String getDescriptionKML(@NonNull PF_MapFeature feature, @Nullable  String photoFile) {
        // CDATA lets the HTML markup below pass through unescaped. Free text such as the notes is
        // still run through encode.
        String descriptionKML = "<description><![CDATA[";
        // Source description for features not from the default source
        if (feature.source != PF_Default.SOURCE_TYPE) {
            descriptionKML += "<b>" + feature.source.description + "</b> ";
        }
        if (feature instanceof PF_MapPoint || feature instanceof PF_MapPhoto) {

            double accuracy = (feature instanceof PF_MapPoint) ?
                    ((PF_MapPoint) feature).accuracy :
                    ((PF_MapPhoto) feature).accuracy;


            // Accuracy is shown in three colour bands: above 500 red, above 50 amber, and above 0
            // grey. For example, 75 falls in the amber band, while 0 or a negative value shows
            // nothing.
            if (accuracy > 500) {
                descriptionKML += "<span style='color:#c00;background:#fdd;'> (\u00B1 " +
                        PF_DistanceFormat.metricUnits(accuracy) + ")</span>";
            }
            else if (accuracy > 50){
                descriptionKML += "<span style='color:#c90;background:#ffc;'> (\u00B1 " +
                        PF_DistanceFormat.metricUnits(accuracy) + ")</span>";
            }
            else if (accuracy > 0){
                descriptionKML += "<span style='color:#999'> (\u00B1 " +
                        PF_DistanceFormat.metricUnits(accuracy) + ")</span>";
            }

        }

        descriptionKML += "<br/>";

        // The timestamp shown is the updated date, the same one used to sort features in
        // exportMapSet. A null date leaves this block out entirely.
        Date created = feature.getUpdated();
        if (created != null) {
            // A fresh formatter is created on each call because SimpleDateFormat is not
            // thread-safe. It formats in the device's default time zone, and Locale.US keeps the
            // month names in English.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm, d MMMM yyyy  (Z)", Locale.US);
            descriptionKML += "<span style='color:#999'>";
            descriptionKML += dateFormatter.format(created);
            descriptionKML += "</span><br/><br/>";
        }

        // The feature type is always written, even when the other optional parts are empty.
        descriptionKML += feature.getFeatureType();
        descriptionKML += "<br/>";

        String notes = feature.notes;
        // The notes must be non-null, because length() is called on them.
        if (notes.length() > 0) {
            descriptionKML += "<br/>";
            descriptionKML += encode(notes);
            descriptionKML += "<br/><br/>";
        }

        int proximity = feature.userProximity;
        // A negative proximity leaves out the whole proximity and activity block. Above 5000 it is
        // shown in red; from 0 up to 5000 it is shown in green. For example, 6200 is red.
        if (feature.userProximity >= 0) {
            if (proximity > 5000) {
                descriptionKML += "<span style='color:#c00;background:#fdd;'>" +
                        PF_ProximityFormat.withSource(feature.userProximity, feature.source) +
                        "</span>";
            }
            else {
                descriptionKML += "<span style='color:#383;background:#efe;'>" +
                        PF_ProximityFormat.withSource(feature.userProximity, feature.source) +
                        "</span>";
            }
            float speed = feature.userSpeed;
            // Activity is shown only when it differs from the default. The speed is appended only
            // when it is above zero.
            if (feature.userActivity != PF_Default.USER_ACTIVITY) {
                descriptionKML += "<i color='#999'>, " + feature.userActivity.name;
                String activityDesc = speed > 0 ? " (" + PF_SpeedFormat.metric(speed) + ")" : "";
                descriptionKML += activityDesc + "</i>";
            }
            descriptionKML += "<br/>";
        }

        if (feature instanceof PF_MapPoint || feature instanceof PF_MapPhoto) {

            // The raw latitude and longitude printed here are not rounded, unlike the values in
            // the coordinates elements.
            LatLng coordinate = (feature instanceof PF_MapPoint) ? ((PF_MapPoint) feature).coordinate : ((PF_MapPhoto) feature).coordinate;

            descriptionKML += "<br/>";
            descriptionKML += "<span style='width:120px;display:inline-block;'>Latitude: </span>"
                    + coordinate.latitude + "&deg;<br/>";
            descriptionKML += "<span style='width:120px;display:inline-block;'>Longitude: </span>"
                    + coordinate.longitude + "&deg;<br/>";
            descriptionKML += "<br/>";

            // Points inside the New Zealand extents get NZTM grid values, and all others get UTM.
            // Only the grid system for the region is shown, never both.
            if (PF_Extents.newZealand().contains(coordinate)) {
                PF_NZTM location = PF_NZTM.Create(coordinate);

                // If creating the grid location returns null, its lines are left out and only
                // latitude and longitude remain.
                if (location != null) {
                    descriptionKML += "<span style='width:120px;display:inline-block;'>NZTM Easting: </span>"
                            + "<i>" + location.getEastingString() + "</i><br/>";
                    descriptionKML += "<span style='width:120px;display:inline-block;'>NZTM Northing: </span>"
                            + "<i>" + location.getNorthingString() + "</i><br/><br/>";
                    descriptionKML += "<span style='width:120px;display:inline-block;'>NZTM Grid Ref: </span>"
                            + "<i>" + location.getSixFigGridRefString() + "</i><br/><br/>";
                }
            }
            else {
                PF_UTM location = PF_UTM.Create(coordinate);
                if (location != null) {
                    descriptionKML += "<span style='width:120px;display:inline-block;'>UTM Zone: </span>"
                            + "<i>" + location.getZoneString() + "</i><br/>";
                    descriptionKML += "<span style='width:120px;display:inline-block;'>Easting: </span>"
                            + "<i>" + location.getEastingString() + "</i><br/>";
                    descriptionKML += "<span style='width:120px;display:inline-block;'>Northing: </span>"
                            + "<i>" + location.getNorthingString() + "</i><br/><br/>";
                    descriptionKML += "<span style='width:120px;display:inline-block;'>UTM Grid Ref: </span>"
                            + "<i>" + location.getSixFigGridRefString() + "</i><br/><br/>";
                }
            }

        }

        // Image
        if (photoFile != null) {
            // The img source is a bare file name, resolved relative to the KML document.
            descriptionKML += "<img style='max-width:300px; max-height:300px' src='" + photoFile + "'/>";
        }


        descriptionKML += "]]></description>";

        return  descriptionKML;
    }
    protected String getPointKML(@NonNull PF_MapPoint point) {
        // KML writes coordinates as longitude, latitude, altitude, and altitude is fixed at 0.
        // Each value is rounded to six decimals: 174.77623449 becomes 174776234.49, rounds to
        // 174776234, and is printed as 174.776234. Multiplying back by 1E-6 can add floating-point
        // digits to the printed text.
        return "<Point><coordinates>" + Math.round(point.coordinate.longitude * 1E6) * 1E-6 +
                "," + Math.round(point.coordinate.latitude * 1E6) * 1E-6 + ",0</coordinates></Point>\n";
    }
    protected String getLineKML(@NonNull PF_MapLine line) {
        StringBuilder ret = new StringBuilder();

        ret.append("<LineString>\n");
        // Tessellate asks viewers to drape the line over the terrain.
        ret.append("<tessellate>1</tessellate>\n");
        ret.append("<coordinates>\n");
        // Points are written in list order, one longitude,latitude,0 triple per line, with the
        // same six-decimal rounding as getPointKML.
        for (LatLng coordinate : line.points) {
            double longitude = Math.round(coordinate.longitude * 1E6) * 1E-6;
            double latitude = Math.round(coordinate.latitude * 1E6) * 1E-6;
            ret.append(longitude); ret.append(",");
            ret.append(latitude); ret.append(",");
            ret.append("0\n");
        }
        ret.append("</coordinates>\n");
        ret.append("</LineString>\n");

        return ret.toString();
    }
    protected String getPhotoKML(@NonNull PF_MapPhoto photo) {
        return "<Point><coordinates>" + Math.round(photo.coordinate.longitude * 1E6) * 1E-6 +
                "," + Math.round(photo.coordinate.latitude * 1E6) * 1E-6 + ",0</coordinates></Point>\n";
    }
    protected String getAreaKML(@NonNull PF_MapArea area) {
        StringBuilder ret = new StringBuilder();

        ret.append("<Polygon>");
        ret.append("<outerBoundaryIs>");
        ret.append("<LinearRing>");
        ret.append("<coordinates>\n");
        // The ring's coordinates are the area's points in list order, rounded in the same way as
        // lines.
        for (LatLng coordinate : area.points) {
            double longitude = Math.round(coordinate.longitude * 1E6) * 1E-6;
            double latitude = Math.round(coordinate.latitude * 1E6) * 1E-6;
            ret.append(longitude); ret.append(",");
            ret.append(latitude); ret.append(",");
            ret.append("0\n");
        }
        ret.append("</coordinates>\n");
        ret.append("</LinearRing>");
        ret.append("</outerBoundaryIs>");
        ret.append("</Polygon>\n");

        return ret.toString();
    }
    /**
     * The set holds the style ids already emitted, so each id appears once. The first feature to
     * produce an id decides the definition, and later features with that id only reference it.
     * Deleted and filtered features are not skipped here.
     */
    protected String getStylesKML(@NonNull PF_MapSet mapSet) {
        StringBuilder ret = new StringBuilder();

        Set<String> styles = new HashSet<>();

        for (PF_MapPoint point : mapSet.getPoints()) {
            String key = getStyleIdKML(point);
            if (styles.contains(key)) { continue;}
            styles.add(key);
            ret.append(getPointStyleKML(key, point));
        }
        for (PF_MapLine line : mapSet.getLines()) {
            String key = getStyleIdKML(line);
            if (styles.contains(key)) { continue;}
            styles.add(key);
            ret.append(getLineStyleKML(key, line));
        }
        // Photo styles are included under the same KMZ condition that decides whether photos are
        // exported at all.
        if (PF_ExportKMLComponent.this instanceof PF_ExportKMZComponent) {
            for (PF_MapPhoto photo : mapSet.getPhotos()) {
                String key = getStyleIdKML(photo);
                if (styles.contains(key)) {
                    continue;
                }
                styles.add(key);
                ret.append(getPhotoStyleKML(key, photo));
            }
        }
        for (PF_MapArea area : mapSet.getAreas()) {
            String key = getStyleIdKML(area);
            if (styles.contains(key)) { continue;}
            styles.add(key);
            ret.append(getAreaStyleKML(key, area));
        }

        return ret.toString();
    }
    protected String getPointStyleKML(final String key, final PF_MapPoint point) {
        StringBuilder ret = new StringBuilder();
        // The icon file name follows the same bearing branches as getStyleIdKML, so the icon
        // suffix always matches the suffix in the style id.
        String imageURL = "https://s.kmlstyles.example/icons/point" + (int)point.type.value;

        if (point.type.requireRotation() && point.invalidRotation()) {
            imageURL += "_nodir_63.png";
        }
        else if (point.type.isRotatable() && point.rotation > 0 && point.rotation <= 360) {
            imageURL += "_" + PF_BearingFormat.getLetter(8, point.rotation) + "_63.png";
        }
        else {
            imageURL += "_63.png";
        }

        ret.append("<Style id=\"");
        ret.append(key);
        ret.append("\">");
        ret.append("<IconStyle>");

        ret.append("<Icon><href>");
        ret.append(imageURL);
        ret.append("</href>\n</Icon>");
        ret.append("<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>");
        ret.append("<scale>0.7</scale>");
        ret.append("<heading>");
        // The heading is 0 when the rotation is -1 or the type cannot rotate, and 360 in every
        // other case.
        if (point.rotation == -1 || !point.type.isRotatable()) {
            ret.append(0);
        }
        else {
            ret.append(360);
        }
        ret.append("</heading>");
        ret.append("</IconStyle>");
        ret.append("<LabelStyle>");

        // A named point gets an opaque label in its type's light colour. An unnamed point gets
        // scale 0 so no label is drawn, which matches the "_label" split in getStyleIdKML.
        if (point.name.length() > 0) {
            int color = point.type.colorLight;
            ret.append("<color>ff");
            ret.append(getKMLColor(color));
            ret.append("</color>");
        }
        else {
            ret.append("<scale>0</scale>");
        }
        ret.append("</LabelStyle>");
        ret.append("</Style>");

        return ret.toString();
    }
    protected String getLineStyleKML(final String key, final PF_MapLine line) {
        StringBuilder ret = new StringBuilder();
        String iconURL = "https://s.kmlstyles.example/icons/line" + (int)line.type.value + "_63.png";

        ret.append("<Style id=\"");
        ret.append(key);
        ret.append("\">");
        ret.append("<LineStyle>");
        // The alpha byte comes first in KML colours; "aa" draws the line at about two-thirds
        // opacity.
        ret.append("<color>aa");
        ret.append(getKMLColor(line.type.color));
        ret.append("</color>");
        ret.append("<width>4</width>");
        ret.append("</LineStyle>");
        ret.append("<ListStyle>");
        ret.append("<ItemIcon><href>");
        ret.append(iconURL);
        ret.append("</href></ItemIcon>");
        ret.append("</ListStyle>");
        ret.append("</Style>");

        return ret.toString();
    }
    protected String getPhotoStyleKML(final String key, final PF_MapPhoto photo) {
        StringBuilder ret = new StringBuilder();
        String imageURL = "https://s.kmlstyles.example/icons/photo" + (int)photo.type.value;

        if (photo.invalidRotation()) {
            imageURL += "_nodir_63.png";
        }
        else if (photo.rotation > 0 && photo.rotation <= 360) {
            imageURL += "_" + PF_BearingFormat.getLetter(8, photo.rotation) + "_63.png";
        }
        else {
            imageURL += "_63.png";
        }

        ret.append("<Style id=\"");
        ret.append(key);
        ret.append("\">");
        ret.append("<IconStyle>");

        ret.append("<Icon><href>");
        ret.append(imageURL);
        ret.append("</href>\n</Icon>");
        ret.append("<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>");
        ret.append("<scale>0.7</scale>");
        ret.append("<heading>");
        if (photo.rotation == -1) {
            ret.append(0);
        }
        else {
            ret.append(360);
        }
        ret.append("</heading>");
        ret.append("</IconStyle>");
        ret.append("<LabelStyle>");

        if (photo.name.length() > 0) {
            // Photo labels always use black instead of a colour taken from the photo's type.
            int color = Color.BLACK;
            ret.append("<color>ff");
            ret.append(getKMLColor(color));
            ret.append("</color>");
        }
        else {
            ret.append("<scale>0</scale>");
        }
        ret.append("</LabelStyle>");
        ret.append("</Style>");

        return ret.toString();
    }
    protected String getAreaStyleKML(final String key, final PF_MapArea area) {
        StringBuilder ret = new StringBuilder();
        String iconURL = "https://s.kmlstyles.example/icons/area" + (int)area.type.value + "_63.png";
        ret.append("<Style id=\"");
        ret.append(key);
        ret.append("\">");
        ret.append("<LineStyle>");
        ret.append("<color>aa");
        ret.append(getKMLColor(area.type.color));
        ret.append("</color>");
        ret.append("<width>4</width>");
        ret.append("</LineStyle>");
        ret.append("<PolyStyle>");
        // The polygon fill uses alpha "44", roughly a quarter opacity, while its outline reuses
        // the "aa" line alpha.
        ret.append("<color>44");
        ret.append(getKMLColor(area.type.color));
        ret.append("</color>");
        ret.append("</PolyStyle>");
        ret.append("<ListStyle>");
        ret.append("<ItemIcon><href>");
        ret.append(iconURL);
        ret.append("</href></ItemIcon>");
        ret.append("</ListStyle>");
        ret.append("</Style>");

        return ret.toString();
    }
    /**
     * Returns only the six hex digits for blue, green and red; callers put the alpha byte in
     * front. For example, red 0x11, green 0x22 and blue 0x33 give "332211", which becomes
     * "aa332211" on a line. The alpha of the Android colour itself is ignored.
     */
    protected String getKMLColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // KML colours are written in blue, green, red order
        return String.format("%02X%02X%02X", blue, green, red);
    }
    /**
     * Escapes the five XML special characters so text can go into element content or quoted
     * attributes. For example, "A & B" becomes "A &amp; B", and a null input becomes an empty
     * string.
     */
    private String encode(String input) {
        if (input == null) { return ""; }
        StringBuilder out = new StringBuilder();
        int len = input.length();
        for (int i = 0; i < len; i++) {
            char ch = input.charAt(i);
            if (ch == '<') { out.append("&lt;"); }
            else if (ch == '>') { out.append("&gt;"); }
            else if (ch == '&') { out.append("&amp;"); }
            else if (ch == '"') { out.append("&quot;"); }
            else if (ch == '\'') { out.append("&apos;"); }
            else { out.append(ch); }
        }

        return out.toString();
    }

    /**
     * The fixed format details returned through the PF_ExportAddon interface.
     */
    @Override public String getMimeType()            { return "application/vnd.google-earth.kml+xml"; }
    @Override public String getFileExtension()       { return "kml"; }
    @Override public String getFileType()            { return "KML File"; }
    @Override public String getTypeDescription()     { return "KML map file for importing into Google Earth and other GIS software."; }
    @Override public int getFileDrawable(@NonNull Context context) { return R.drawable.kml_file; }
    @Override public int getMenuDrawable(@NonNull Context context) { return R.drawable.kml_menu; }
    @Override public int priority()                 { return 30; }
}
