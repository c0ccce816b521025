/*
 * Displays one row of the feature options menu as an icon beside a name, inflated from
 * application_item. MapInfoFragment's dialog adapter creates these rows and calls setItem on every
 * bind, so a recycled row takes both values from its new button.
 */
package com.brivero.firemapper.mapinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;

@SuppressWarnings("SpellCheckingInspection")
public class PF_FeatureMenuItemView extends RelativeLayout {

    private final TextView tvName;

    private final ImageView ivIcon;

    public PF_FeatureMenuItemView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("SameParameterValue")
    public PF_FeatureMenuItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PF_FeatureMenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.application_item, this);
        tvName = findViewById(R.id.tvName);
        ivIcon = findViewById(R.id.ivIcon);
    }

    public void setItem(Drawable drawable, String name) {
        // Both text and drawable are replaced on each call; a null drawable leaves the icon empty.
        tvName.setText(name);
        ivIcon.setImageDrawable(drawable);
    }

}
