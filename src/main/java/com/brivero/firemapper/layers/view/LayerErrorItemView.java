/*
 * Row view for one layer error, which inflates its layout in the constructor and shows the error's
 * layer name and message in two text views.
 */
package com.brivero.firemapper.layers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.offline_maps.PF_BaseLayerError;

public class LayerErrorItemView extends RelativeLayout {

    final TextView tvLayerName;
    final TextView tvLayerError;

    public LayerErrorItemView(Context context) {
        this(context, null);
    }

    public LayerErrorItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerErrorItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root places the layout's children inside this view, so
        // findViewById finds the two text views.
        this.inflate(getContext(), R.layout.layer_error_item, this);
        this.tvLayerName = findViewById(R.id.tvLayerName);
        this.tvLayerError = findViewById(R.id.tvLayerError);
    }

    public void setLayerError(PF_BaseLayerError layerError) {
        this.tvLayerName.setText(layerError.layerName);
        this.tvLayerError.setText(layerError.layerError);
    }
}
