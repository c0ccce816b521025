/*
 * A white, centred text label placed on the map with the same top-right anchoring and right margin
 * as the record button. Its width, top offset and text size come from large or normal dimension
 * resources, chosen by the profile's large-display flag.
 */
package com.brivero.firemapper.component.recording.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivero.firemapper.R;
import com.brivero.pocketfire.profile.PF_Profile;

/**
 * A label to display under the recording button
 */
public class PF_MapRecordLabel extends AppCompatTextView {

    public PF_MapRecordLabel(final Context context) {
        super(context);
        setup(context);
    }

    public PF_MapRecordLabel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public PF_MapRecordLabel(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    /**
     * All three constructors share this, so a label inflated from XML gets the same layout as one
     * built in code.
     */
    private void setup(final Context context) {
        final Resources resources = context.getResources();
        final PF_Profile profile = PF_Profile.getInstance(context);
        final boolean largeDisplay = profile.isLargeDisplay();
        // The large-display flag chooses between each pair of large and normal resources.
        final int topOffset = resources.getDimensionPixelSize((largeDisplay) ?
                R.dimen.largeRecordingLabelTop : R.dimen.normalRecordingLabelTop);
        final int buttonSize = resources.getDimensionPixelSize((largeDisplay) ?
                R.dimen.largeButtonSize : R.dimen.normalButtonSize);
        final int textSize = resources.getDimensionPixelSize((largeDisplay) ?
                R.dimen.largeRecordLabelTextSize : R.dimen.normalRecordLabelTextSize);
        final int mapPadding = profile.getMapPadding();

        // The width is set to the button size so the centred text spans the button's width, and
        // the height wraps the text.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The right margin comes from the profile's map padding, as on the record button, but the
        // top margin comes from the label's own dimension.
        params.setMargins(0, topOffset, mapPadding, 0);

        setLayoutParams(params);
        setBackground(AppCompatResources.getDrawable(context, R.drawable.record_label_background));
        // The text is white and centred over the record_label_background drawable.
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // The value is read in pixels, so it is applied in pixels to match the resource size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
