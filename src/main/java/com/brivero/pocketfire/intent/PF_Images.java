/*
 * Saves photo bitmaps as JPEG files in the app's export folder and gathers them into one share
 * intent. Each addImage call names a temp file after the photo, compresses the bitmap into it at
 * quality 90, writes EXIF from the photo, and records the file's provider Uri in a list that build
 * reads. All images must therefore be added before build is called. Any failure while adding is
 * logged and that image is left out.
 */
package com.brivero.pocketfire.intent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.PF_ExifInfo;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class PF_Images {

    // Context
    private final Activity _activity;

    /**
     * These are provider Uris in the order they were added; the check in addImage keeps each one
     * unique.
     */
    private final ArrayList<Uri> _files;

    public PF_Images(Activity activity) {
        _activity = activity;
        _files = new ArrayList<>();
    }

    /**
     * Add Image to PF_Images list, write EXIF data.
     */
    public void addImage(Bitmap bitmap, PF_MapPhoto photo) {
        try {
            // Create empty file, so we can write
            String filname = PF_FileName.getFileName(photo, "");
            PF_TempFile file = new PF_TempFile(_activity, filname, "jpg", "image/jpeg");

            // Write Image
            FileOutputStream outputStream = file.getOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.close();

            // Write EXIF
            PF_ExifInfo.writeExif(_activity, file.getPath(), photo);

            // Add file url to export
            Uri uri = file.getFileUri(_activity);
            // The same file name yields the same Uri. By this point the file has already been
            // rewritten on disk, but the list keeps only one entry for it.
            if (_files.contains(uri)) {
                throw new Exception("File already added to export");
            }
            _files.add(uri);
        } catch (Exception e) {
            PF_Log.e(this, "Unable to add bitmap", e);
        }
    }

    public Intent build() {
        // SEND or SEND_MULTIPLE
        final Intent sendIntent;
        // One file gives ACTION_SEND with a single Uri, and several give ACTION_SEND_MULTIPLE with
        // the list. With no files the intent carries no stream and no grant flags.
        if (_files.size() > 1) {
            sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        } else {
            sendIntent = new Intent(Intent.ACTION_SEND);
        }
        sendIntent.setType("image/*");
        if (_files.size() > 1) {
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, _files);
        } else if (_files.size() == 1) {
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, _files.get(0));
        }
        return sendIntent;
    }
}
