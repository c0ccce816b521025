/*
 * Confirmation dialog for deleting a map feature, opened by PF_DeleteButtonComponent when the
 * feature's layer asks for confirmation. show creates the dialog, stores the feature and displays
 * it; onCreate then fills in the title, layer name, image and background colour from that feature.
 * Cancel just closes the dialog, while Delete closes it and calls PF_DeleteService. No success
 * message or animation follows on this path.
 */
package com.brivero.firemapper.component.delete_button;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapFeature;

public class PF_DeleteDialog extends Dialog {

    // Map feature to delete
    private PF_MapFeature _mapFeature;

    public PF_DeleteDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate reads _mapFeature throughout, so the feature must be set before the dialog is
        // shown, as show does.
        setContentView(R.layout.delete_dialog);

        // Show title for feature type
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Delete " + _mapFeature.getFeatureType() + "?");

        // Add layer information
        PF_LayerInfo layerInfo = _mapFeature.getLayerInfo();
        // Without layer info the layer text keeps whatever the layout defines.
        if (layerInfo != null) {
            TextView tvLayer = (TextView) findViewById(R.id.tvFeatureLayer);
            tvLayer.setText(layerInfo.getLayerName() + " Layer");
        }

        // Add image for the feature
        ImageView ivFeatureIcon = (ImageView) findViewById(R.id.ivFeatureIcon);
        ivFeatureIcon.setImageBitmap(_mapFeature.getBitmap(getContext()));
        LinearLayout llBackground = (LinearLayout) findViewById(R.id.llBackground);
        llBackground.setBackgroundColor(_mapFeature.getBackColor());

        // Setup cancel button
        Button bCancel = (Button) findViewById(R.id.bCancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Setup delete button
        Button bDelete = (Button) findViewById(R.id.bDelete);
        bDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed before deleting, so it closes even when the delete
                // throws; the error then appears in a separate error dialog.
                try {

                    // Dismiss dialog
                    PF_DeleteDialog.this.dismiss();

                    // Delete service
                    PF_DeleteService deleteService = PF_DeleteService.getInstance(getContext());

                    // Delete feature
                    deleteService.deleteFeature(_mapFeature);

                } catch (Exception e) {
                    PF_ErrorDialog.show(getContext(), "Unable to Delete", e);
                }
            }
        });
    }

    public static void show(Context context, PF_MapFeature mapFeature) {
        // A null context returns quietly without showing anything.
        if (context == null) {
            return;
        }
        try {
            // Show dialog
            PF_DeleteDialog dialog = new PF_DeleteDialog(context);
            // The feature is assigned before show() because showing triggers onCreate, which reads
            // it.
            dialog._mapFeature = mapFeature;
            dialog.show();
        } catch (Exception e) {
            // A failure to build or display the dialog is logged, and the feature is not deleted.
            PF_Log.e(PF_DeleteDialog.class.getSimpleName(), e);
        }
    }
}
