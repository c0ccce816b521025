/*
 * Row for one storage device, where every constructor calls init to inflate the layout and look up
 * its views. setStorageDevice fills in the name, the status message and a usage bar, and colors
 * the text and bar from the status level.
 */
package com.brivero.firemapper.layers.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.offline_maps.PF_StorageDevice;
import com.brivero.firemapper.component.search.PF_Status;

public class StorageDeviceItemView extends RelativeLayout {

    private View view;
    private TextView tvName;
    private TextView tvStatus;
    private ProgressBar pbStorageSpace;

    public StorageDeviceItemView(Context context) {
        super(context);
        init();
    }

    public StorageDeviceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StorageDeviceItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors, so the child views exist whatever path created the row.
     */
    private void init() {
        view = this.inflate(getContext(), R.layout.storage_device_item, this);
        tvName = view.findViewById(R.id.tvName);
        tvStatus = view.findViewById(R.id.tvStatus);
        pbStorageSpace = view.findViewById(R.id.pbStorageSpace);
    }

    public void setStorageDevice(PF_StorageDevice device) {
        tvName.setText(device.getName());
        PF_Status status = device.getStatus();
        tvStatus.setText(status.message());
        tvStatus.setTextColor(status.level().foreColor());
        // usedPercentage is set directly as progress, so it is measured against the bar's maximum,
        // which is 100 unless the layout changes it.
        pbStorageSpace.setProgress(device.usedPercentage());
        // The bar is tinted with the same level color as the status text, so both show the
        // device's state together.
        pbStorageSpace.setProgressTintList(ColorStateList.valueOf(status.level().foreColor()));
    }
}
