/*
 * Supplies a single, lazily created feature button that restores a deleted map feature. The button
 * is enabled only for a PF_MapFeature whose deleted flag is set. A click checks for layer info and
 * then passes the feature to PF_DeleteService.restoreFeature. Any exception during the click is
 * shown to the user in an error dialog.
 */
package com.brivero.firemapper.component.restore;

import android.app.Activity;
import android.content.Context;

import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.delete_button.PF_DeleteService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;

public class PF_RestoreComponent extends PF_Component implements PF_FeatureButtonAddon {

    private PF_FeatureButton _restoreButton = null;

    @Override
    public PF_FeatureButton featureButton() {
        // Built on first request and cached, so every caller gets the same button instance.
        if (_restoreButton == null) {
            _restoreButton = new PF_FeatureButton() {
                @Override
                public int getButtonDrawable(Context context, PF_Feature feature) {
                    return R.drawable.restore_selector;
                }

                @Override
                public String getText(Context context, PF_Feature feature) {
                    return "Restore Feature";
                }

                @Override
                public int getMenuDrawable(Context context, PF_Feature feature) {
                    return R.drawable.restore_item;
                }

                @Override
                public boolean isButtonEnabled(Context context, PF_Feature feature) {
                    // Other feature kinds always show the button disabled.
                    if (!(feature instanceof PF_MapFeature)) {
                        return false;
                    }

                    PF_MapFeature mapFeature = (PF_MapFeature) feature;
                    return mapFeature.deleted;
                }


                @Override
                public void onClick(Activity context, PF_Feature feature) {
                    try {
                        // The cast sits inside the try, so a feature of another type ends in the
                        // error dialog rather than escaping.
                        PF_MapFeature mapFeature = (PF_MapFeature) feature;
                        // Without layer info the restore is abandoned with only a log entry; the
                        // user sees no dialog.
                        if (mapFeature.getLayerInfo() == null) {
                            PF_Log.e(this, "Unable to restore. No layer info");
                            return;
                        }

                        PF_DeleteService deleteService = PF_DeleteService.getInstance(context);
                        // Any exception thrown by the service, as well as the cast, falls through
                        // to the dialog below.
                        deleteService.restoreFeature(mapFeature);
                    } catch (Exception ex) {
                        PF_ErrorDialog.show(context, "Unable to Restore Feature", ex);
                    }
                }

                @Override
                public int getOrder() {
                    return 0;
                }
            };
        }

        return _restoreButton;
    }
}
