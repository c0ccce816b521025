/*
 * Message bar that shows one status text on a background chosen by the status level. Each of the
 * three constructors inflates the message bar layout into this view. It then sets the text size by
 * display size, starts hidden, and sets bottom-centred RelativeLayout params, so it expects a
 * RelativeLayout parent. setStatus then either fills and shows the bar or clears and hides it when
 * given null.
 */
package com.brivero.firemapper.component.message.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.profile.PF_Profile;

public class PF_MessageView extends LinearLayout {
    private TextView textView;

    public PF_MessageView(Context context) {
        super(context);
        setupMessageView();
    }

    public PF_MessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupMessageView();
    }

    public PF_MessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupMessageView();
    }

    private void setupMessageView() {
        inflate(getContext(), R.layout.mapview_messagebar, this);
        textView = findViewById(R.id.messageTextView);
        textView.setText(null);

        boolean largeDisplay = PF_Profile.getInstance(getContext()).isLargeDisplay();
        // setTextSize(float) takes scaled pixels, so large-display profiles get text twice the
        // normal size.
        float textSize = largeDisplay ? 28.0f : 14.0f;

        // update the text size
        textView.setTextSize(textSize);

        // default we are hidden
        setVisibility(INVISIBLE);

        // now position at the bottom middle of the screen
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The margin comes from a dimension resource and is converted to whole pixels for the
        // current screen density.
        layoutParams.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.messageBottom);
        setLayoutParams(layoutParams);
    }

    /**
     * The text is set and the bar shown before the level is checked, so a non-null status is
     * always visible.
     */
    public void setStatus(PF_Status pfStatus) {
        if (pfStatus != null) {
            textView.setText(pfStatus.message());
            setVisibility(VISIBLE);
            switch (pfStatus.level()) {
                case Error:
                    setBackgroundResource(R.drawable.error_bar_background);
                    break;
                case Warning:
                    setBackgroundResource(R.drawable.warning_bar_background);
                    break;
                case Info:
                    setBackgroundResource(R.drawable.message_bar_background);
                    break;
                case Success:
                    setBackgroundResource(R.drawable.success_bar_background);
                    break;
                // A level outside the four cases keeps whatever background the previous status
                // set.
                default:
                    break;
            }

        } else {
            textView.setText(null);
            // INVISIBLE keeps the bar's layout space, while GONE would give it up, so hiding does
            // not move sibling views.
            setVisibility(INVISIBLE);
        }
    }
}
