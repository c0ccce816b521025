/*
 * Shows one upper-cased section title inflated from title_item; every constructor runs init, so
 * tvTitle is set however the view is created.
 */
package com.brivero.firemapper.mainmenu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;

public class TitleItemView extends RelativeLayout {
    TextView tvTitle;

    public TitleItemView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("unused")
    public TitleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("unused")
    public TitleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.title_item, this);
        tvTitle = findViewById(R.id.tvTitle);
    }

    public void setTitle(String title) {
        // The title must not be null, because toUpperCase is called on it directly, and the
        // conversion uses the default locale.
        tvTitle.setText(title.toUpperCase());
    }
}
