package com.brivero.pocketfire.intent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.fields.PF_FieldsService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.writter.image.PF_MapRender;
import com.brivero.pocketfire.writter.image.PF_Projection;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Builds one share intent that carries the same text as both SMS body and email text, plus
 * rendered map images as attachments.
 */
public class PF_Text {

    private final Context context;
    private final StringBuilder text;
    private final ArrayList<Uri> files;
    private final PF_Profile profile;

    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////
    //
    // C O N S T R U C T O R
    //
    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////

    public PF_Text(Context context) {
        this.context = context;
        text = new StringBuilder();
        files = new ArrayList<>();
        // The profile is fetched once here, and the phone used in build() comes from this
        // instance.
        profile = PF_Profile.getInstance(context);
    }

    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////
    //
    // M E T H O D S
    //
    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Add a map preview image
     */
    private void addPreview(PF_Feature feature) {
        // Default projection
        PF_Projection projection = new PF_Projection(feature, 600, 600, 15);

        // Generate image render
        PF_MapRender render = new PF_MapRender(
                context, // Context
                false, // Retina Display
                false, // Compact Format
                projection, // Projection
                1.f // Alpha
        )
                .drawBackground() // Background
                .drawDefaultTiles((int) projection.getZoom(), false) // Map Tiles
                .drawAreas(feature, 1f) // Areas
                .drawLines(feature, 1f) // Lines
                .drawPhotos(feature, 1f, false) // Photos
                .drawPoints(feature, 1f, false) // Points
                .drawGrid(true, true) // Grid
                .drawBorder() // Border
                .drawSelectedFeature(feature, 2f); // Feature Highlight

        // Add image to pending uploads
        addImage(
                render.toBitmap(),
                PF_FileName.getFileName(feature, "map"));
    }

    /**
     * Add a preview image to the email intent
     */
    private void addImage(Bitmap bitmap, String filename) {
        // Null Check - Sometimes a bitmap is not valid
        if (bitmap == null)
            return;

        // Write to cache and keep a track of file uri's
        try {
            // A null or empty name falls back to "feature" here rather than reaching PF_TempFile's
            // random-name fallback.
            if (filename == null || filename.length() == 0)
                filename = "feature";

            PF_TempFile file = new PF_TempFile(
                    context,
                    filename,
                    "jpg",
                    "image/jpeg");

            // Any write or URI failure is logged and the image is skipped, so the intent may carry
            // fewer images than features added.
            FileOutputStream outputStream = file.getOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.close();

            // Add cache file uri to upload list
            files.add(file.getFileUri(context));

        } catch (Exception e) {
            PF_Log.e(this, "Unable to add bitmap", e);
        }
    }

    /**
     * Null or blank values add nothing, and a blank name leaves the value on its own. E.g.
     * ("Status", "Active") appends "STATUS: Active" followed by a blank line.
     */
    private void addField(String field_name, String value) {
        if (value == null) // ignore if null
            return;

        if (value.trim().length() == 0) // ignore if empty
            return;

        if (field_name != null && field_name.trim().length() > 0) {
            text.append(field_name.toUpperCase());
            text.append(": ");
        }
        text.append(value);
        text.append("\n\n");
    }

    /**
     * field.value must be non-null, because toString is called on it directly.
     */
    private void addField(PF_Field field) {
        addField(field.name, field.value.toString());
    }

    /**
     * Add a feature object and field data to Email Intent
     */
    public PF_Text addFeature(PF_Feature feature) {

        // Map Preview
        addPreview(feature);

        // Populate map text information
        for (PF_Field field : PF_FieldsService.getSummaryFields(context, feature, 6)) {
            // Fields append after any earlier feature's text, so chained addFeature calls build
            // one combined message.
            addField(field);
        }

        // Returns this so addFeature calls can be chained before build().
        return this;
    }

    /**
     * Can be called more than once, since it reads the collected text and files without clearing
     * them.
     */
    public Intent build() {

        // Construction
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);

        // mms address
        sendIntent.putExtra("address", profile.getDefaultPhone());

        // message to the mms
        sendIntent.putExtra("sms_body", text.toString());

        // message to the email recipients (same a sms_body)
        sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());

        // Image
        sendIntent.setType("image/png");

        // An ArrayList stream is used for several files, a single Uri for one, and none when
        // empty. Several files switch the action to ACTION_SEND_MULTIPLE.
        if (files.size() > 1) {
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        } else if (files.size() == 1) {
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        }

        return sendIntent;
    }

}
