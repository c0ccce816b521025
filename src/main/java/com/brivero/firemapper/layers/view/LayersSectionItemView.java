/*
 * Section header row that inflates its layout once and shows the given title in upper case.
 */
package com.brivero.firemapper.layers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;

public class LayersSectionItemView extends RelativeLayout {

    final TextView tvSectionName;

    public LayersSectionItemView(Context context) {
        this(context, null);
    }

    public LayersSectionItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayersSectionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.inflate(this.getContext(), R.layout.layers_section_item, this);
        this.tvSectionName = findViewById(R.id.tvSectionName);
    }

    public void setSectionName(String sectionName) {
        // toUpperCase uses the default locale, and a null name throws a NullPointerException.
        this.tvSectionName.setText(sectionName.toUpperCase());
    }
}
