/*
 * Builds one email carrying every export of a map set that the organisation's features allow: a
 * GPX file, a KML or KMZ file depending on photo count, a CSV file, and up to two rendered map
 * pages (PDF, or an image when PDF is unavailable). Each export is written to its own temporary
 * file through the shared listener and attached to a single PF_MapSetEmail intent, which is
 * launched at the end. Every format runs in its own try block, so a failing format is logged and
 * the rest still attach; only errors outside those blocks end in an error dialog.
 */
package com.brivero.pocketfire.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.export_csv.PF_ExportCSVComponent;
import com.brivero.firemapper.component.export_gpx.PF_ExportGPXComponent;
import com.brivero.firemapper.component.export_image.PF_ExportImageComponent;
import com.brivero.firemapper.component.export_kml.PF_ExportKMLComponent;
import com.brivero.firemapper.component.export_kmz.PF_ExportKMZComponent;
import com.brivero.firemapper.component.export_pdf.PF_ExportPDFComponent;
import com.brivero.firemapper.component.export_pdf.PF_PageOptions;
import com.brivero.firemapper.component.export_pdf.PF_PageSize;
import com.brivero.firemapper.component.layer.PF_GoogleLayer;
import com.brivero.firemapper.component.layer.PF_LayerService;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.intent.PF_MapSetEmail;
import com.brivero.pocketfire.intent.PF_TempFile;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.brivero.pocketfire.writter.image.PF_Projection;

import java.io.OutputStream;

public class PF_EmailAction extends PF_ExportAction {

    /**
     * Profile handed to the email intent; within this class it is set once in the constructor and
     * only read by performAction.
     */
    PF_Profile profile;

    public PF_EmailAction(final PF_Profile profile) {
        this.profile = profile;
    }

    @Override
    public Drawable getIcon(final Context context) {
        return AppCompatResources.getDrawable(context, R.drawable.send_as_email);
    }

    @Override
    public void performAction(final PF_MapSet mapSet, final Activity _activity, final FragmentBase fragment, final PF_Listener listener) {
        try {


            // Created first so each successful export below can be attached with addFile; this
            // same intent is the one started at the end.
            final PF_MapSetEmail intent = new PF_MapSetEmail(mapSet, _activity, profile);

            // Base name for all attachments, keeping only ASCII letters and digits, e.g. "Fire #2
            // (North)" becomes "Fire2North"; the attachments differ only by extension.
            final String fileName = mapSet.getMapName().replaceAll("[^a-zA-Z0-9]", "");

            //get our app features
            PF_AppFeatures appFeatures = PF_OrganisationService.getInstance(_activity).getAppFeatures();


            // GPX export is written only when the map set can be exported and the feature is
            // enabled; the stream is closed before the file is attached.
            try {
                PF_ExportGPXComponent exportGPX = new PF_ExportGPXComponent();
                if (exportGPX.canExportMapSet(_activity, mapSet) && exportGPX.isEnabled(appFeatures)) {
                    final String extension = exportGPX.getFileExtension();
                    final String mimeType = exportGPX.getMimeType();
                    final PF_TempFile file = new PF_TempFile(_activity, fileName, extension, mimeType);
                    final OutputStream out = file.getOutputStream();
                    exportGPX.exportMapSet(mapSet, out, listener);
                    out.close();
                    intent.addFile(file);
                }
            } catch (Exception e) {
                PF_Log.e(this, e);
            }

            try {
                final int photoCount = mapSet.getPhotoCount();
                // Photo count picks the format: 1 to 10 photos give a KMZ, while 0 photos or more
                // than 10 give a plain KML, e.g. 3 photos give KMZ and 12 give KML.
                if (photoCount == 0 || photoCount > 10) {
                    PF_ExportKMLComponent exportKML = new PF_ExportKMLComponent();
                    if (exportKML.canExportMapSet(_activity, mapSet) && exportKML.isEnabled(appFeatures)) {
                        final String extension = exportKML.getFileExtension();
                        final String mimeType = exportKML.getMimeType();
                        final PF_TempFile file = new PF_TempFile(_activity, fileName, extension, mimeType);
                        final OutputStream out = file.getOutputStream();
                        exportKML.exportMapSet(_activity, mapSet, out, listener);
                        out.close();
                        intent.addFile(file);
                    }
                } else {
                    PF_ExportKMZComponent exportKMZ = new PF_ExportKMZComponent();
                    if (exportKMZ.canExportMapSet(_activity, mapSet) && exportKMZ.isEnabled(appFeatures)) {
                        final String extension = exportKMZ.getFileExtension();
                        final String mimeType = exportKMZ.getMimeType();
                        final PF_TempFile file = new PF_TempFile(_activity, fileName, extension, mimeType);
                        final OutputStream out = file.getOutputStream();
                        exportKMZ.exportMapSet(_activity, mapSet, out, listener);
                        out.close();
                        intent.addFile(file);
                    }
                }
            } catch (Exception e) {
                PF_Log.e(this, e);
            }

            // CSV export follows the same check, write, close and attach steps as GPX.
            try {
                PF_ExportCSVComponent exportCSV = new PF_ExportCSVComponent();
                if (exportCSV.canExportMapSet(_activity, mapSet) && exportCSV.isEnabled(appFeatures)) {
                    final String extension = exportCSV.getFileExtension();
                    final String mimeType = exportCSV.getMimeType();
                    final PF_TempFile file = new PF_TempFile(_activity, fileName, extension, mimeType);
                    final OutputStream out = file.getOutputStream();
                    exportCSV.exportMapSet(mapSet, out, listener);
                    out.close();
                    intent.addFile(file);
                }
            } catch (Exception e) {
                PF_Log.e(this, e);
            }


            // Page settings shared by both rendered pages below: landscape A3 with both landscape
            // flags set.
            final PF_PageSize pageSize = PF_PageSize.LandscapeA3;
            final boolean innerLandscape = true;
            final boolean outerLandscape = true;

            // Extents come from the map set and are then padded; both page attempts below reuse
            // these same extents.
            PF_Extents mapExtents = PF_Extents.fromMapSet(mapSet, 5).addPadding(30);

            final int MIN_ZOOM = 16;

            // Projection over those extents at 842 by 595 with a minimum zoom of 16; here it is
            // used only to choose the base layer.
            PF_Projection projection = new PF_Projection(mapExtents, 842, 595, MIN_ZOOM);


            try {
                //try and get a good layer
                PF_LayerService layerService = PF_LayerService.getInstance(_activity);
                // Asks the layer service for a base layer covering the projected extents, with the
                // projection's zoom narrowed to an int by the cast.
                final PF_BaseLayer layer = layerService.nextAvailableLayer(null, projection.getExtents(), (int) projection.getZoom());
                final PF_PageOptions pageOptions = new PF_PageOptions(layer, mapExtents, pageSize, innerLandscape, outerLandscape);
                PF_ExportPDFComponent exportPDF = new PF_ExportPDFComponent();
                PF_ExportImageComponent exportImage = new PF_ExportImageComponent();
                // PDF is preferred; the image exporter runs only when PDF export is unavailable or
                // disabled, so this block attaches at most one file.
                if (exportPDF.canExportMapSet(_activity, mapSet) && exportPDF.isEnabled(appFeatures)) {
                    final String extension = exportPDF.getFileExtension();
                    final String mimeType = exportPDF.getMimeType();
                    final PF_TempFile file = new PF_TempFile(_activity, fileName, extension, mimeType);
                    final OutputStream out = file.getOutputStream();
                    exportPDF.exportPDF(_activity, mapSet, out, listener, pageOptions);
                    out.close();
                    intent.addFile(file);
                } else if (exportImage.canExportMapSet(_activity, mapSet) && exportImage.isEnabled(appFeatures)) {
                    final String extension = exportImage.getFileExtension();
                    final String mimeType = exportImage.getMimeType();
                    final PF_TempFile file = new PF_TempFile(_activity, fileName, extension, mimeType);
                    final OutputStream out = file.getOutputStream();
                    exportImage.exportImage(_activity, mapSet, out, listener, pageOptions);
                    out.close();
                    intent.addFile(file);
                }
            } catch (Exception e) {
                PF_Log.e(this, e);
            }

            try {
                //try generating it again with a Google layer
                PF_GoogleLayer layer = new PF_GoogleLayer(4);
                PF_PageSize pageSizeA3 = PF_PageSize.LandscapeA3;
                final

                PF_PageOptions pageOptionsGoogleMaps = new PF_PageOptions(layer, mapExtents, pageSizeA3, innerLandscape, outerLandscape);

                PF_ExportPDFComponent exportPDF = new PF_ExportPDFComponent();
                PF_ExportImageComponent exportImage = new PF_ExportImageComponent();
                if (exportPDF.canExportMapSet(_activity, mapSet) && exportPDF.isEnabled(appFeatures)) {
                    final String extension = exportPDF.getFileExtension();
                    final String mimeType = exportPDF.getMimeType();
                    final PF_TempFile file = new PF_TempFile(_activity, fileName, extension, mimeType);
                    final OutputStream out = file.getOutputStream();
                    exportPDF.exportPDF(_activity, mapSet, out, listener, pageOptionsGoogleMaps);
                    out.close();
                    intent.addFile(file);
                } else if (exportImage.canExportMapSet(_activity, mapSet) && exportImage.isEnabled(appFeatures)) {
                    final String extension = exportImage.getFileExtension();
                    final String mimeType = exportImage.getMimeType();
                    final PF_TempFile file = new PF_TempFile(_activity, fileName, extension, mimeType);
                    final OutputStream out = file.getOutputStream();
                    exportImage.exportImage(_activity, mapSet, out, listener, pageOptionsGoogleMaps);
                    out.close();
                    intent.addFile(file);
                }
            } catch (Exception e) {
                PF_Log.e(this, e);
            }

            // runOnUiThread runs the launch directly when already on the UI thread and queues it
            // otherwise; the email starts even if every export above failed, carrying only the
            // files that were attached.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _activity.startActivity(intent);
                }
            });

        } catch (Exception e) {
            // Reached only by failures outside the per-format blocks, such as building the intent,
            // the extents or the projection; the message is captured here and shown in an alert on
            // the UI thread.
            PF_Log.e(this, "Unable to Export File", e);
            final String message = e.getMessage();
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(_activity).create();
                    dialog.setTitle("Unable to Export File");
                    dialog.setMessage(message);
                    dialog.show();
                }
            });
        }

    }

    @Override
    public String getDescription(final Context context, final PF_MapSet mapSet) {
        return "Send the map via email (with a GPX, KML, CSV & Image attachments)";
    }

    @Override
    public String getName(final Context context, final PF_MapSet mapSet) {
        return "Send Map as Email";
    }

    @Override
    public boolean isEnabled(Context context, PF_MapSet mapSet) {
        // Always offered, whatever the map set or app features; each format is checked separately
        // inside performAction.
        return true;
    }
}
