/*
 * A square button that asks the recording service to switch line type when clicked. It is hidden
 * whenever no line type is set. Pressing it first posts an info message naming the current type.
 * The click does not update the button's own type, so setLineType must be called after the service
 * switches. On large displays the size is capped at one eighth of the screen's shorter side.
 */
package com.brivero.firemapper.component.recording.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.recording.PF_RecordingService;
import com.brivero.pocketfire.profile.PF_Profile;

/**
 * A button to switch the recording line type
 */
public class PF_MapRecordTypeButton extends AppCompatButton {

    /**
     * This is the type currently shown, or null when the button is hidden. The touch listener
     * reads it to name the type in its message.
     */
    private PF_MapLineType lineType;

    public PF_MapRecordTypeButton(final Context context) {
        super(context);

        // Unlike the record button, this one has no right margin and sits flush against the
        // parent's right edge.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize(), buttonSize());
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, buttonTop(), 0, 0);
        setLayoutParams(params);
        // The button starts hidden and with no background until a type is set.
        setLineType(null);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                try {
                    // The message is posted only on the initial press and only when a type is set.
                    // Any exception is logged rather than passed on.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && lineType != null) {
                        PF_MessageService.info("Switch Recording Type to '" + lineType.name + "'?");
                    }
                } catch (Exception e) {
                    PF_Log.e(this, e);
                }
                // Returning false leaves the touch unconsumed, so the click listener below still
                // fires.
                return false;
            }

        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                PF_RecordingService.getInstance(context).switchRecordingType();
            }
        });
    }

    /**
     * Example: on a 1200×1920 large display with largeButtonSize at 200 px, the result is
     * min(1200/8, 200) = 150. Normal displays use the resource size unchanged.
     */
    private int buttonSize() {
        if (PF_Profile.getInstance(getContext()).isLargeDisplay()) {
            final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            final int width = metrics.widthPixels;
            final int height = metrics.heightPixels;
            return Math.min(Math.min(width, height) / 8, getContext().getResources().getDimensionPixelSize(R.dimen.largeButtonSize));
        } else {
            return getContext().getResources().getDimensionPixelSize(R.dimen.normalButtonSize);
        }
    }

    private int buttonTop() {
        final boolean largeDisplay = PF_Profile.getInstance(getContext()).isLargeDisplay();
        // The top margin comes from its own large or normal dimension resource, not from the
        // profile's top offset.
        return getContext().getResources().getDimensionPixelSize((largeDisplay) ?
                R.dimen.largeRecordingButtonTypeTop : R.dimen.normalRecordingButtonTypeTop);
    }

    /**
     * Passing null hides the button. Any other type shows the button and rebuilds its background
     * from that type's drawable.
     */
    public void setLineType(final PF_MapLineType lineType) {
        this.lineType = lineType;

        if (lineType == null) {
            setVisibility(View.GONE);
            setBackground(null);
        } else {
            setVisibility(View.VISIBLE);
            final Drawable lineDrawable = lineType.getDrawable(getContext());

            final Drawable blank = getContext().getResources().getDrawable(R.drawable.blank_selector);
            // Layer 0 is the blank selector and layer 1 is the line drawable drawn on top of it.
            final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{blank, lineDrawable});
            // Each side is inset by a quarter of the size, truncated. With size 150 the inset is
            // 37, so the line drawable fills the middle 76 × 76 px.
            layerDrawable.setLayerInset(1, (int) (buttonSize() * 0.25),
                    (int) (buttonSize() * 0.25),
                    (int) (buttonSize() * 0.25),
                    (int) (buttonSize() * 0.25));
            setBackground(layerDrawable);
        }
    }
}
