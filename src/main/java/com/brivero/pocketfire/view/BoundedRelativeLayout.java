/*
 * RelativeLayout whose width is capped at 400 dp and otherwise takes the parent's offered width.
 */
package com.brivero.pocketfire.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BoundedRelativeLayout extends RelativeLayout {

    private int mMaxWidth;

    public BoundedRelativeLayout(Context context) {
        super(context);
        setup();
    }

    public BoundedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BoundedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Converts 400 dp to pixels as densityDpi * 400 / 160. For example, at 320 dpi the cap is 800
     * px.
     */
    private void setup() {
        // 400 dp maximum width
        mMaxWidth = getContext().getResources().getDisplayMetrics().densityDpi * 400 / 160;
    }

    /**
     * The mode becomes EXACTLY, so the layout is as wide as the smaller of the parent's size and
     * the cap. Height measuring is left unchanged.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Cap the width at the maximum
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthMeasureSpec), mMaxWidth), MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
