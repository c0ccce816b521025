/*
 * Exports the map set's photos: each non-deleted photo is read from the map's image folder,
 * overlaid with data from its photo feature by PF_PhotoOverlay, and collected into a PF_Images
 * builder whose intent is started on the UI thread. Progress goes to the listener as a status per
 * image. isEnabled does not look at the map set; it asks the registered photo addons whether any
 * has files.
 */
package com.brivero.pocketfire.action;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_PhotoAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.download_button.PF_PhotoOverlay;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.intent.PF_Images;

public class PF_ExportPhotoAction extends PF_ExportAction {


    @Override
    public Drawable getIcon(final Context context) {
        return AppCompatResources.getDrawable(context, R.drawable.photo_file);
    }

    @Override
    public void performAction(final PF_MapSet mapSet, final Activity activity, final FragmentBase fragment, final PF_Listener listener) {
        try {
            final PF_Images images = new PF_Images(activity);

            // Counts photo files found, not photos added: it is incremented before the image is
            // read, so a file that fails to decode still counts.
            int i = 0;
            listener.onStatus(PF_Status.info("Processing Images..."));
            PF_Folder imageFolder = mapSet.getMapID().getImageFolder(activity);
            // Without an image folder nothing is processed, and the zero-count check below returns
            // early.
            if (imageFolder.exists()) {
                for (PF_MapPhoto photo : mapSet.getPhotos()) {
                    try {
                        if (photo.deleted)
                            continue;

                        // Looks for the local ID with ".jpg" first, then the global feature ID; a
                        // photo with neither file is logged and skipped.
                        PF_File mapPhoto = imageFolder.getFile(photo.localID + ".jpg");
                        if (!mapPhoto.exists()) {
                            mapPhoto = imageFolder.getFile(photo.getGlobalFeatureID() + ".jpg");
                            if (!mapPhoto.exists()) {
                                PF_Log.e(this, "missing photo!");
                                continue;
                            }
                        }
                        i++;
                        listener.onStatus(PF_Status.info("Processing Image #" + i));
                        Bitmap bitmap = mapPhoto.readImage();
                        Bitmap overlay = new PF_PhotoOverlay(bitmap)
                                .feature(photo)
                                .toBitmap();
                        images.addImage(overlay, photo);
                    } catch (Exception e) {
                        PF_Log.e(this, e);
                    }
                }
            }

            // With nothing found no intent is started; the log entry is the only trace.
            if (i == 0) {
                PF_Log.e(this, "No photos to export");
                return;
            }

            //run this on the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failure building or starting the images intent is shown as a long
                        // toast.
                        activity.startActivity(images.build());
                    } catch (Exception e) {
                        PF_Log.e(this, e);
                        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            PF_ErrorDialog.show(activity, "Unable to export GPS Photos", e);
        }
    }

    @Override
    public boolean isEnabled(Context context, PF_MapSet mapSet) {
        // Returns true on the first photo addon reporting at least one file; an addon that throws
        // is logged and the next is tried, and false follows only when none has files.
        for (PF_PhotoAddon photos : PF_ComponentManager.getAddons(PF_PhotoAddon.class)) {
            try {
                PF_File[] files = photos.getPhotos(context);
                if (files != null && files.length > 0)
                    return true;
            } catch (Exception e) {
                PF_Log.e(photos, e);
            }
        }
        return false;
    }

    @Override
    public String getDescription(final Context context, final PF_MapSet mapSet) {
        return "Save all the geo-referenced photos on the map as individual jpeg files";
    }

    @Override
    public String getName(final Context context, final PF_MapSet mapSet) {
        return "Export GPS Photos";
    }
}
