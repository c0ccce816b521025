/*
 * Builds a vertical list of status rows, one for each registered sharing addon that currently
 * reports a shared-map status. Each call to updateStatus throws away the previous rows and
 * rebuilds them from the addons' current status, so callers invoke it again whenever sharing state
 * may have changed. Each row pairs the addon's icon with its status message, coloured according to
 * the status level.
 */
package com.brivero.firemapper.component.sharing.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_SharingAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.search.PF_StatusLevel;

import java.util.List;

public class PF_SharingProviderStatusView extends LinearLayout {

    public PF_SharingProviderStatusView(final Context context) {
        super(context);
        init();
    }

    public PF_SharingProviderStatusView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PF_SharingProviderStatusView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors end here, so the view stacks its rows vertically however it was
     * created or inflated.
     */
    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Rebuilds the view from scratch on every call. Addons that return a null status are skipped,
     * so with no reporting addon the view ends up empty. An exception from one addon is logged,
     * and the loop moves on to the next addon.
     */
    public void updateStatus() {
        // clear the existing view
        removeAllViews();

        int marginDip = 15;

        Resources r = getContext().getResources();
        // Converts the 15 dp margin to pixels for this screen's density. For example, 15 dp
        // becomes 45 px at a density of 3.0. The result is used as right and bottom padding on
        // each icon, which spaces it from its text and from the next row.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                marginDip,
                r.getDisplayMetrics()
        );

        // display status for each sharing addon
        List<PF_SharingAddon> listAddon = java.util.Arrays.asList(PF_ComponentManager.getAddons(PF_SharingAddon.class));

        for (PF_SharingAddon addon : listAddon) {
            try {
                PF_Status status = addon.getSharedMapStatus();
                if (status == null) {
                    continue;
                }

                final LinearLayout line = new LinearLayout(getContext());
                line.setOrientation(LinearLayout.HORIZONTAL);
                addView(line);

                PF_StatusLevel level = status.level();

                ImageView icon = new ImageView(getContext());
                icon.setImageDrawable(getResources().getDrawable(addon.getSharedMapDrawableId()));
                icon.setPadding(0, 0, px, px);
                line.addView(icon);

                TextView message = new TextView(getContext());
                message.setText(status.message());
                message.setTextColor(level.foreColor());
                // With a single argument, setTextSize is in scaled pixels (sp), so the text
                // follows the user's font-size setting.
                message.setTextSize(14);
                message.setGravity(Gravity.START);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                message.setLayoutParams(layoutParams);
                line.addView(message);
            } catch (Exception ex) {
                PF_Log.e(this, ex);
            }
        }
    }
}
