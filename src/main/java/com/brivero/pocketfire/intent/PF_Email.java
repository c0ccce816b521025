/*
 * Collects features or a map into an email intent made of matching HTML and plain-text bodies, a
 * subject, and URIs for the temporary files it writes. Callers chain addFeature, addMap or the
 * other add methods, then call build last, which reads all the gathered state. A name set by
 * addSection stays pending and is written as a heading only before the next field whose label and
 * value are both nonblank. A failure while writing an attachment is logged and only that
 * attachment is skipped.
 */
package com.brivero.pocketfire.intent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_PhotoAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.download_button.PF_PhotoOverlay;
import com.brivero.firemapper.component.export_gpx.PF_ExportGPXComponent;
import com.brivero.firemapper.component.export_kml.PF_ExportKMLComponent;
import com.brivero.firemapper.component.fields.PF_FieldsService;
import com.brivero.firemapper.component.map.PF_ExifInfo;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.pocketfire.action.PF_NullListener;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.writter.image.PF_MapRender;
import com.brivero.pocketfire.writter.image.PF_Projection;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PF_Email {

    private final Context context;
    private final StringBuilder html;
    private final StringBuilder text;
    /**
     * Holds the attachment URIs in the order they were added. build chooses a single or multiple
     * send from how many there are.
     */
    private final ArrayList<Uri> files;
    private String subject;
    private String section;
    private final PF_Profile profile;

    public PF_Email(Context context){
        this.context = context;
        this.html = new StringBuilder();
        this.text = new StringBuilder();
        this.files = new ArrayList<>();
        this.subject = "";
        this.section = null;
        this.profile = PF_Profile.getInstance(context);
    }

    /**
     * Works in a fixed order, so attachments follow it too. First comes a 900 by 900 map preview,
     * then the photo for photo features, then the subject if none is set yet. After that come
     * every detail section and field, KML and GPX exports for map features, and map-app links for
     * points.
     */
    public PF_Email addFeature(PF_Feature feature){
        // Add Image Preview
        addPreview(feature, 900, 900);

        // Add Photo
        if (feature instanceof PF_MapPhoto)
            addPhoto((PF_MapPhoto)feature);

        // Add Email Subject
        if (subject == null || subject.trim().length() == 0)
            addSubject(feature.getTitle(false));

        // Add All Feature Fields
        for (PF_Section s : PF_FieldsService.getDetailSections(context, feature)) {
            // A section whose fields are all blank gets no heading, because the next addSection
            // call replaces the pending name.
            addSection(s.getSectionName());
            for (PF_Field f: s.getFields()){
                addField(f);
            }
        }

        // Add the KML
        if (feature instanceof PF_MapFeature) {
            // Each export writes to its own temporary file named after the feature title. The
            // stream is closed before the URI is added, and a KML failure does not stop the GPX
            // attempt.
            try {
                PF_ExportKMLComponent kml = new PF_ExportKMLComponent();
                PF_TempFile temp = new PF_TempFile(context, feature.getTitle(false), kml.getFileExtension(), kml.getMimeType());
                FileOutputStream stream = temp.getOutputStream();
                kml.exportFeature(context, (PF_MapFeature) feature, stream, new PF_NullListener());
                stream.close();
                files.add(temp.getFileUri(context));
            } catch (Exception err) {
                PF_Log.e(this, err);
            }

            // Add the GPX
            try {
                PF_ExportGPXComponent gpx = new PF_ExportGPXComponent();
                PF_TempFile temp = new PF_TempFile(context, feature.getTitle(false), gpx.getFileExtension(), gpx.getMimeType());
                FileOutputStream stream = temp.getOutputStream();
                gpx.exportFeature(context, (PF_MapFeature) feature, stream, new PF_NullListener());
                stream.close();
                files.add(temp.getFileUri(context));
            } catch (Exception err) {
                PF_Log.e(this, err);
            }
        }

        // Add Mapping App Links
        if (feature instanceof PF_MapPoint) {
            PF_MapPoint point = ((PF_MapPoint) feature);
            String lat = Double.toString(point.getCoordinate().latitude);
            String lon = Double.toString(point.getCoordinate().longitude);

            String encodedTitle = "Feature";
            try {
                encodedTitle = URLEncoder.encode(feature.getTitle(false), "utf-8");
            } catch (UnsupportedEncodingException ignore){
                // If we can't add the title, then we leave with the "Feature"
            }

            // This heading goes straight into both bodies instead of through addSection. It
            // therefore always appears and leaves any pending section untouched.
            text.append("\n\n==========\n");
            text.append("Map Links");
            text.append("\n==========\n");

            html.append("<h3>");
            html.append("Map Links");
            html.append("</h3>");

            addLink("Open in Google Maps", "https://www.google.com/maps/search/?api=1&query=" + lat + "," + lon);
            addLink("Open in Apple Maps", "http://maps.apple.com/?ll="+lat+","+lon+"&q="+encodedTitle);
            addLink("Open in Open Street Maps", "https://www.openstreetmap.org/directions?from=&to="+lat+","+lon+"#map=15/"+lat+"/"+lon+"&layers=C");
            addLink("Open in Waze Maps", "https://waze.com/ul?ll="+lat+","+lon+"&navigate=yes");

            String ozRunwayBase = "ozwpt://"+(point.getCoordinate().latitude > 0 ? "N" : "S") + Math.abs(point.getCoordinate().latitude);
            ozRunwayBase += (point.getCoordinate().longitude > 0 ? "E" : "W") + Math.abs(point.getCoordinate().longitude);
            addLink("Open in OzRunways", ozRunwayBase + "?name=" + encodedTitle);
            addLink("Open in ForeFlight", "foreflightmobile://maps/search?q="+lat+"/"+lon);
        }

        return this;
    }

    /**
     * Only letters and digits are kept before the fixed prefix is added, so a title made only of
     * symbols gives the bare prefix. A stripped name longer than 40 characters is cut to its first
     * 29, while one of exactly 40 stays whole. An empty argument leaves the subject as it was, so
     * addFeature tries again with the next feature.
     */
    public void addSubject(String subject){
        if (subject.length() == 0) return;
        // Remove all non-alphanumeric characters
        subject = subject.replaceAll("[^A-Za-z0-9]+", "");
        if (subject.length() > 40) subject = subject.substring(0, 29);
        this.subject = "FireMapper - " + subject;
    }


    public void addSection(String section) {
        if (section == null) return;
        if (section.trim().length() == 0) return;
        this.section = section;
    }

    public void addField(PF_Field field) {
        addField(field.name, field.value.toString());
    }

    /**
     * A blank label or value drops the whole field. The HTML body escapes label, value and section
     * and removes newlines from the heading. The text body uses the uppercased section and label
     * with the raw value.
     */
    public void addField(String label, String value) {
        if (label.trim().length() == 0) return;
        if (value.trim().length() == 0) return;

        if (section != null) {
            html.append("<h3>");
            html.append(TextUtils.htmlEncode(section).replace("\n", ""));
            html.append("</h3>");

            text.append("\n\n==========\n");
            text.append(section.toUpperCase());
            text.append("\n==========\n");

            section = null;
        }

        html.append("<font style='color:red'><b>");
        html.append(TextUtils.htmlEncode(label));
        html.append(":</b></font><br/>");
        html.append(TextUtils.htmlEncode(value));
        html.append("<br/>");
        html.append("<br/>");

        text.append(label.toUpperCase());
        text.append(": ");
        text.append(value);
        text.append("\n");
    }

    /**
     * The URL serves both as the href and as the visible link text. The text body gets the
     * uppercased title, then the URL and a blank line.
     */
    public void addLink(String title, String url){
        html.append("<b>").append(title).append(":</b><br>");
        html.append("<a href='").append(url).append("'>").append(url).append("</a><br>");
        html.append("<br>");
        text.append(title.toUpperCase()).append(": \n");
        text.append(url).append("\n\n");
    }

    /**
     * A null or empty title falls back to "feature" for the file name. The bitmap is written as
     * JPEG at quality 90, and its URI is added only if no exception was thrown.
     */
    public void addImage(Bitmap bitmap, String title){
        try {
            if (title == null || title.length() == 0)
                title = "feature";
            PF_TempFile temp = new PF_TempFile(context, title, "jpg", "image/jpeg");
            FileOutputStream stream = temp.getOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.close();
            files.add(temp.getFileUri(context));
        } catch (Exception error) {
            PF_Log.e(this, "Unable to add bitmap", error);
        }
    }

    /**
     * Asks each photo addon in turn and stops at the first one that returns a bitmap. If none
     * does, nothing is attached. EXIF data is written after the stream is closed, so it goes onto
     * the finished JPEG.
     */
    public void addPhoto(PF_MapPhoto photo) {
        try {
            Bitmap bitmap = null;
            for (PF_PhotoAddon addon : PF_ComponentManager.getAddons(PF_PhotoAddon.class)) {
                bitmap = addon.getPhoto(context, photo, null);
                if (bitmap != null) break;
            }
            if (bitmap != null) {
                PF_PhotoOverlay overlay = new PF_PhotoOverlay(bitmap)
                        .feature(photo);
                String photoFileName = PF_FileName.getFileName(photo, "");
                PF_TempFile temp = new PF_TempFile(context, photoFileName, "jpg", "image/jpeg");
                FileOutputStream stream = temp.getOutputStream();
                overlay.toStream(stream);
                stream.close();
                PF_ExifInfo.writeExif(context, temp.getPath(), photo);
                files.add(temp.getFileUri(context));
            }
        } catch (Exception error) {
            PF_Log.e(this, "Unable to add bitmap", error);
        }
    }

    /**
     * Layers are drawn in order, so later ones cover earlier ones and the selected feature ends up
     * on top. Tiles use the zoom the projection settled on.
     */
    public void addPreview(PF_Feature feature, int width, int height){
        PF_Projection projection = new PF_Projection(feature, width, height, 15);
        PF_MapRender render = new PF_MapRender(context, false, false, projection, 1);
        addImage(render.drawBackground()
                .drawDefaultTiles((int) projection.getZoom(), false)
                .drawAreas(feature, 1)
                .drawLines(feature, 1)
                .drawPhotos(feature, 1, false)
                .drawPoints(feature, 1, false)
                .drawGrid(true, true)
                .drawBorder()
                .drawSelectedFeature(feature, 2)
                .toBitmap(), feature.getTitle(false));
    }

    public PF_Email addMap(PF_MapSet mapSet) {
        // The Map heading appears only if the name or the notes are nonblank, because addField
        // skips blank values.
        addSection("Map");
        addField("Map Name", mapSet.getMapName());
        addField("Map Description", mapSet.getMapNotes());
        return this;
    }

    /**
     * Two or more attachments give ACTION_SEND_MULTIPLE with a URI list. Exactly one gives
     * ACTION_SEND with a single URI. None gives no stream and no grants. The type is text/html in
     * every case, and EXTRA_EMAIL is set even when the profile has no defaults.
     */
    public Intent build(){
        Intent emailIntent;

        if (files.size() > 1)
            emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        else
            emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, profile.getDefaultEmails());
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
        emailIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, html.toString());
        if (files.size() > 1) {
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        } else if (files.size() == 1) {
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        }
        return emailIntent;
    }

    public PF_Email addFooter() {
        return this;
    }
}
