/*
 * Displays one PF_ResourceType as a row holding its name and icon, using the resourcetype_item
 * layout inflated into this view.
 */
package com.brivero.firemapper.component.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.type.PF_ResourceType;

public class ResourceTypeItemView extends RelativeLayout {

    private final TextView tvTypeName;
    private final ImageView ivTypeIcon;

    public ResourceTypeItemView(Context context) {
        this(context, null);
    }

    public ResourceTypeItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResourceTypeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Both shorter constructors chain here. The layout is inflated as children of this view,
        // so findViewById on the returned root finds the two controls.
        super(context, attrs, defStyleAttr);

        // Inflate Layout
        final View root = inflate(context, R.layout.resourcetype_item, this);

        // Get Controls
        tvTypeName = root.findViewById(R.id.tvTypeName);
        ivTypeIcon = root.findViewById(R.id.ivTypeIcon);
    }

    /**
     * resourceType must be non-null. The icon comes from its side active drawable resource id.
     */
    public void setResourceType(final PF_ResourceType resourceType) {

        // Update Controls
        tvTypeName.setText(resourceType.name);
        ivTypeIcon.setImageResource(resourceType.getSideActiveDrawableID());
    }
}
