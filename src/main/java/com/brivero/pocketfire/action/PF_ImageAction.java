/*
 * Offers the map image export, which is configured in a dialog rather than run directly:
 * performAction only shows a PF_ImageExportFragment through the given FragmentBase on the UI
 * thread. Availability depends solely on the organisation's exportImage feature.
 */
package com.brivero.pocketfire.action;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.writter.image.PF_ImageExportFragment;

public class PF_ImageAction extends PF_ExportAction {


    @Override
    public Drawable getIcon(final Context context) {
        return AppCompatResources.getDrawable(context, R.drawable.street_image_file);
    }

    @Override
    public boolean isEnabled(Context context, PF_MapSet mapSet) {
        PF_AppFeatures appFeatures = PF_OrganisationService.getInstance(context).getAppFeatures();
        // The map set is not consulted, so every map set gets the same answer.
        return appFeatures.exportImage();
    }

    @Override
    public void performAction(final PF_MapSet mapSet, final Activity activity, final FragmentBase fragmentBase, final PF_Listener listener) {
        // mapSet and listener go unused; the fragment is shown via runOnUiThread, and a failure to
        // show it gives a toast plus a log entry.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final PF_ImageExportFragment fragment = new PF_ImageExportFragment();
                    fragmentBase.showDialog(fragment);
                } catch (Exception e) {
                    Toast.makeText(activity, "Unable to show Export Options", Toast.LENGTH_LONG).show();
                    PF_Log.e(this, e);
                }
            }
        });
    }

    @Override
    public String getDescription(final Context context, final PF_MapSet mapSet) {
        return "Save a map image of the map for viewing and printing";
    }

    @Override
    public String getName(final Context context, final PF_MapSet mapSet) {
        return "Export Map Image";
    }
}
