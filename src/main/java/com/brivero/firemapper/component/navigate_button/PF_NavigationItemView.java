/*
 * A list row that inflates the navigation_item layout into itself and shows one icon and one
 * label, both set through setItem. All three constructors funnel into the last one, so inflation
 * and view lookups happen once per instance. setItem can then be called repeatedly as the adapter
 * recycles the row.
 */
package com.brivero.firemapper.component.navigate_button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;

/**
 * Displays the Navigation Menu Items
 */
public class PF_NavigationItemView extends RelativeLayout {
    private final View view;
    private final TextView tvTypeName;
    private final ImageView ivTypeIcon;

    public PF_NavigationItemView(Context context) {
        this(context, null, 0);
    }

    public PF_NavigationItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PF_NavigationItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Passing this as the root attaches the layout, so the lookups below search the inflated
        // children.
        view = inflate(context, R.layout.navigation_item, this);

        tvTypeName = view.findViewById(R.id.tvTypeName);
        ivTypeIcon = view.findViewById(R.id.ivTypeIcon);
    }

    public void setItem(int drawable, String text) {
        ivTypeIcon.setImageResource(drawable);
        tvTypeName.setText(text);
    }
}
