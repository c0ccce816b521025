/*
 * Export action that uploads a map's features to the user's organisation through the upload
 * service. The name and description come from the map's sharing state and the organisation config.
 * performAction reports a status message to the listener before handing the features over. The
 * action is enabled only when the organisation allows map upload and the upload service accepts
 * the map's features.
 */
package com.brivero.pocketfire.action;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.upload.PF_UploadService;

public class PF_UploadAction extends PF_ExportAction {

    @Override
    public String getName(Context context, PF_MapSet mapSet) {
        if (mapSet.isSharing()) {
            return "Upload Shared Map";
        } else {
            return "Upload Private Map";
        }

    }

    @Override
    public String getDescription(Context context, PF_MapSet mapSet) {
        PF_ConfigFile configFile = PF_OrganisationService.getInstance(context).getConfigFile();
        // A blank or whitespace-only organisation name falls back to the generic wording, because
        // trim() empties it.
        if (configFile.organisationName.trim().length() > 0) {
            return "Upload map directly to the " + configFile.organisationName;
        } else {
            return "Upload map directly to your organisation";
        }
    }


    @Override
    public Drawable getIcon(Context context) {
        return AppCompatResources.getDrawable(context, R.drawable.upload_file);
    }

    @Override
    public void performAction(PF_MapSet mapSet, Activity activity, FragmentBase fragment, PF_Listener listener) {
        // The status is reported before the upload call, so the listener receives it even if that
        // call throws.
        listener.onStatus(PF_Status.info("Uploading Map..."));
        PF_UploadService.getInstance(activity).uploadFeatures(mapSet.getFeatures());
    }

    @Override
    public boolean isEnabled(Context context, PF_MapSet mapSet) {
        // The feature flag is checked first, so the upload service is consulted only when
        // uploading is allowed.
        if (!PF_OrganisationService.getInstance(context).getAppFeatures().uploadMap()) {
            return false;
        }

        return PF_UploadService.getInstance(context).canUploadFeatures(mapSet.getFeatures());
    }
}
