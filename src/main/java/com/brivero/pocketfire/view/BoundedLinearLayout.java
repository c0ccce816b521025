/*
 * Vertical LinearLayout with its children centred horizontally and its width capped at 400 dp.
 */
package com.brivero.pocketfire.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class BoundedLinearLayout extends LinearLayout {

    private int mMaxWidth;

    public BoundedLinearLayout(Context context) {
        super(context);
        setup();
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Multiplying densityDpi by 400 before dividing by 160 turns dp into pixels in integer math.
     * For example, at 480 dpi the cap is 1200 px.
     */
    private void setup() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 400 dp maximum width
        mMaxWidth = getContext().getResources().getDisplayMetrics().densityDpi * 400 / 160;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is forced EXACTLY to the smaller of the parent's size and the cap. The layout
        // therefore takes the full parent width up to 400 dp, whatever mode the parent passed.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthMeasureSpec), mMaxWidth), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
