/*
 * Builds a vertical list with one row per location provider addon. Each row shows the provider's
 * status icon and its message, coloured by the status level. The constructors only set the
 * orientation, so the list stays empty until updateStatus is called. Each call discards the old
 * rows and rebuilds them from the current addon list, so the method can be called repeatedly
 * without stacking rows.
 */
package com.brivero.firemapper.component.location;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_LocationProviderAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.search.PF_StatusLevel;

public class PF_LocationProviderStatusView extends LinearLayout {

    public PF_LocationProviderStatusView(Context context) {
        super(context);
        init();
    }

    public PF_LocationProviderStatusView(Context context,
                                         AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PF_LocationProviderStatusView(Context context,
                                         AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    public void updateStatus() {
        // Clearing first makes each call a full rebuild rather than an append.
        removeAllViews();

        // Converting to DP units to support different device densities accordingly.
        int iconDP = 15;
        // applyDimension returns a float that the cast truncates; at a display density of 2.0, 15
        // dp becomes 30 px.
        final int PX15 = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, iconDP, getContext().getResources()
                        .getDisplayMetrics());

        PF_LocationProviderAddon[] providers = PF_ComponentManager.getAddons(PF_LocationProviderAddon.class);
        for (PF_LocationProviderAddon provider : providers) {
            try {
                // Disabled providers, and providers that report a null status, get no row.
                if (provider.enabled()) {
                    PF_Status status = provider.getLocationStatus();
                    if (status != null) {
                        LinearLayout row = new LinearLayout(getContext());
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        // The row is attached before its children, so an exception in a later step
                        // leaves an empty or partly filled row in the list.
                        addView(row);

                        PF_StatusLevel statusLevel = status.level();
                        ImageView img = new ImageView(getContext());
                        img.setImageDrawable(getResources().getDrawable(provider.getLocationStatusIcon()));
                        // Padding on the right and bottom only separates the icon from its text
                        // and from the next row.
                        img.setPadding(0, 0, PX15, PX15);
                        row.addView(img);

                        String errorMessage = status.message();
                        TextView statusMessage = new TextView(getContext());
                        statusMessage.setText(errorMessage);
                        statusMessage.setTextColor(statusLevel.foreColor());
                        statusMessage.setTextSize(14);
                        statusMessage.setGravity(Gravity.START);
                        statusMessage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        row.addView(statusMessage);
                    }
                }
            } catch (Exception e) {
                // A failure in one provider is logged and the loop goes on to the rest, so one bad
                // provider does not blank the whole view.
                PF_Log.e(this, e);
            }
        }
    }
}
