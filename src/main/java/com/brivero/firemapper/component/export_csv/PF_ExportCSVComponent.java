/*
 * Writes map points and photos as CSV rows for the export add-on framework. getExportAction wraps
 * this component in a file action whose exportMapSet calls back into this class. Both exportMapSet
 * and exportFeature write the same 13-column header before any row, and getFeatureCSV builds every
 * row from the feature's fields, quoting each one through encode. A map set export takes the
 * non-deleted points and photos sorted newest first, while a single-feature export accepts only
 * points.
 */
package com.brivero.firemapper.component.export_csv;

import android.content.Context;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_ExportFileAction;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.location.PF_UTM;
import com.google.android.gms.maps.model.LatLng;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Export add-on that writes map points and photos to a CSV file
 */
public class PF_ExportCSVComponent extends PF_Component implements PF_ExportAddon {

    @Override
    public PF_ExportAction getExportAction() {
        // The returned action keeps no state of its own; getExportAddon reports this component,
        // and the Context given to exportMapSet is not passed on.
        return new PF_ExportFileAction() {

            @Override
            public PF_ExportAddon getExportAddon() {
                return PF_ExportCSVComponent.this;
            }

            @Override
            public void exportMapSet(Context context, PF_MapSet mapSet, OutputStream outputStream, PF_Listener listener) throws Exception {
                PF_ExportCSVComponent.this.exportMapSet(mapSet, outputStream, listener);
            }

        };
    }

    @Override
    public boolean isEnabled(PF_AppFeatures appFeatures) {
        return appFeatures.exportCSV();
    }

    @Override
    public boolean canExportFeature(Context context, PF_MapFeature feature) {
        return feature instanceof PF_MapPoint;
    }

    @Override
    public void exportFeature(Context context, PF_MapFeature feature, OutputStream outputStream, PF_Listener listener) throws Exception {
        // Only points are exported singly, matching canExportFeature; any other type throws before
        // anything is written to the stream.
        if (feature instanceof PF_MapPoint) {
            listener.onStatus(PF_Status.info("Generating CSV File"));
            outputStream.write("Name,Type,Notes,Latitude,Longitude,Zone,Easting,Northing,Grid Reference,Source,Address,Updated,Rotation\n".getBytes());
            // A default-locale date-time format, made once here and passed to getFeatureCSV to
            // fill the Updated column.
            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
            PF_MapPoint point = (PF_MapPoint) feature;
            outputStream.write(getFeatureCSV(point, dateFormat));
        } else {
            throw new Exception("Map Feature Type Not Supported!");
        }
    }

    public void exportMapSet(PF_MapSet mapSet, OutputStream outputStream, PF_Listener listener) throws Exception {
        listener.onStatus(PF_Status.info("Generating CSV File"));

        // Write the header into the file
        outputStream.write("Name,Type,Notes,Latitude,Longitude,Zone,Easting,Northing,Grid Reference,Source,Address,Updated,Rotation\n".getBytes());

        // Sort all of the points by their updated date
        ArrayList<PF_MapFeature> allFeatures = new ArrayList<>();
        // Deleted points and photos are filtered out here, and lines and areas are never added, so
        // they never reach the CSV.
        for (PF_MapPoint point : mapSet.getPoints()) {
            if (!point.deleted) {
                allFeatures.add(point);
            }
        }
        for (PF_MapPhoto photo : mapSet.getPhotos()) {
            if (!photo.deleted) {
                allFeatures.add(photo);
            }
        }

        // Orders by updated date, newest first, with undated features last: for dates 2 s and 5 s,
        // compare(2 s, 5 s) returns positive, so the 5 s feature comes first; a null first date
        // returns 1, placing it after any dated feature. Collections.sort is stable, so undated
        // features keep their points-then-photos order.
        Collections.sort(allFeatures, new Comparator<PF_MapFeature>() {
            @Override
            public int compare(PF_MapFeature first, PF_MapFeature second) {
                Date firstDate = first.getUpdated();
                Date secondDate = second.getUpdated();
                if (firstDate == null) {
                    return secondDate == null ? 0 : 1;
                } else if (secondDate == null) {
                    return -1;
                } else {
                    return secondDate.compareTo(firstDate);
                }
            }
        });

        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
        // Each row is written as its own byte array in sorted order, straight after the header.
        for (PF_MapFeature point : allFeatures) {
            outputStream.write(getFeatureCSV(point, dateFormat));
        }
    }

    @Override
    public boolean canExportMapSet(Context context, PF_MapSet mapSet) {
        // True when the set has at least one point or photo; lines or areas alone do not enable
        // CSV export.
        return (mapSet.getPointCount() > 0 || mapSet.getPhotoCount() > 0);
    }

    /**
     * Builds one row in header order and throws IllegalArgumentException for anything but a point
     * or photo. Coordinates go out both as decimal degrees and as UTM zone, easting, northing and
     * six-figure grid reference; when PF_UTM.Create returns null those four become empty unquoted
     * fields, as does Updated when there is no date. encode doubles quotes and turns commas into
     * spaces before quoting, so a,"b becomes "a ""b".
     */
    private static byte[] getFeatureCSV(PF_MapFeature feature, DateFormat dateFormat) {
        final LatLng latLng;
        final String rotation;
        if (feature instanceof PF_MapPoint) {
            PF_MapPoint point = (PF_MapPoint) feature;
            latLng = point.coordinate;
            rotation = encode(point.getRotationShortName());
        } else if (feature instanceof PF_MapPhoto) {
            PF_MapPhoto photo = (PF_MapPhoto) feature;
            latLng = photo.coordinate;
            rotation = encode(photo.getRotationShortName());
        } else {
            throw new IllegalArgumentException("Unsupported Type");
        }
        final PF_UTM utm = PF_UTM.Create(latLng);
        String featureName = encode(feature.name);
        String featureType = encode(feature.getFeatureType());
        String featureLatitude = encode(Double.toString(latLng.latitude));
        String featureLongitude = encode(Double.toString(latLng.longitude));
        String featureZone = utm == null ? "" : encode(utm.getZoneString());
        String featureEasting = utm == null ? "" : encode(Integer.toString(utm.getEasting()));
        String featureNorthing = utm == null ? "" : encode(Integer.toString(utm.getNorthing()));
        String featureSixFigGridRef = utm == null ? "" : encode(utm.getSixFigGridRefString());
        String featureDataSource = encode(feature.source.description);
        String featureAddress = encode(feature.address);
        String featureUpdated = feature.getUpdated() != null ? encode(dateFormat.format(feature.getUpdated())) : "";

        // Notes is the only field encoded inline here; the thirteen fields are joined by commas
        // and end with a newline, lining up with the header columns.
        String output = featureName + "," + featureType + "," + encode(feature.notes) + "," + featureLatitude + ","
                + featureLongitude + "," + featureZone + "," + featureEasting + "," + featureNorthing + ","
                + featureSixFigGridRef + "," + featureDataSource + "," + featureAddress + "," + featureUpdated
                + "," + rotation + "\n";

        // getBytes uses the platform default charset, the same one used for the header.
        return output.getBytes();
    }

    /**
     * Function to encode the given string to escape all of the quotes and surround it with them (to make a valid CSV property)
     */
    private static String encode(String value) {
        // Replace all of the double quotes with an escaped version
        value = value.replace("\"", "\"\"");
        // Replace the commas with spaces
        value = value.replace(",", " ");
        // Surround it in double quotes
        return "\"" + value + "\"";
    }

    @Override
    public int getMenuDrawable(Context context) {
        return R.drawable.csv_menu;
    }

    @Override
    public int getFileDrawable(Context context) {
        return R.drawable.csv_file;
    }

    @Override
    public String getFileExtension() {
        return "csv";
    }

    @Override
    public String getMimeType() {
        return "text/csv";
    }

    @Override
    public String getFileType() {
        return "CSV File";
    }

    @Override
    public String getTypeDescription() {
        return "CSV file with a table of map points (for Excel and other spreadsheet applications)";
    }

    @Override
    public int priority() {
        // Returns 60, lower than the GeoJSON add-on's 70.
        return 60;
    }
}
