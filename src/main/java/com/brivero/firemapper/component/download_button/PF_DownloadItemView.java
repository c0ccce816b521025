/*
 * Shows one export format as a list row: each constructor inflates the download_item layout into
 * this view and keeps its text and icon views, and setItem later fills them from an export addon.
 * Because setItem overwrites both, a row can be reused for another format.
 */
package com.brivero.firemapper.component.download_button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;

/***
 * A view that contains a download item type
 */
public class PF_DownloadItemView extends RelativeLayout {

    private final TextView tvTypeName;
    private final ImageView ivTypeIcon;

    /**
     * Chains through the two- and three-argument constructors, so every path inflates the layout.
     */
    public PF_DownloadItemView(Context context) {
        this(context, null);
    }

    public PF_DownloadItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PF_DownloadItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // inflate view contents
        final View v = inflate(context, R.layout.download_item, this);
        // With this view as parent, inflate returns this view, so the lookups search its newly
        // added children.
        tvTypeName = (TextView) v.findViewById(R.id.tvTypeName);
        ivTypeIcon = (ImageView) v.findViewById(R.id.ivTypeIcon);
    }

    /**
     * Sets the item we represent
     *
     *
     * @param export
     */
    public void setItem(PF_ExportAddon export) {
        // set icon
        ivTypeIcon.setImageResource(export.getMenuDrawable(getContext()));

        // display name of export type
        tvTypeName.setText("Download " + export.getFileType().replace(" File", ""));
    }
}
