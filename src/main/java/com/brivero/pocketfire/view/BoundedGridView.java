package com.brivero.pocketfire.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Caps the grid at half the height it is offered.
 */
public class BoundedGridView extends GridView {
    public BoundedGridView(Context context) {
        super(context);
    }

    public BoundedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoundedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Convenience variables.
        int width = widthMeasureSpec;
        // Only the size of the spec is halved; the parent's mode bits are dropped.
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Limit the height so this grid view does not eat all the vertical space available.
        height = MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.AT_MOST);

        // Call parent
        super.onMeasure(width, height);
    }
}
