/*
 * Builds a vertical list with one row per track provider that PF_TracksService reports. Each row
 * shows the provider's track status icon and its message, coloured by the status level. Nothing is
 * shown until updateStatus is called, and each call clears the old rows and rebuilds them from the
 * current provider list. No enabled check is made, so every provider is asked for its status, and
 * a null provider array leaves the view empty.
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
import com.brivero.firemapper.addons.PF_TrackProviderAddon;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.firemapper.component.tracks.PF_TracksService;

public class PF_TrackProviderStatusView extends LinearLayout {

    public PF_TrackProviderStatusView(Context context) {
        super(context);
        init();
    }

    public PF_TrackProviderStatusView(Context context,
                                      AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PF_TrackProviderStatusView(Context context,
                                      AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    public void updateStatus() {
        // A rebuild rather than an append, so repeated refreshes do not duplicate rows.
        removeAllViews();

        // Converting to DP units to support different device densities accordingly.
        int iconDP = 15;
        // applyDimension returns a float that the cast truncates; at a display density of 3.0, 15
        // dp becomes 45 px.
        final int PX15 = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, iconDP, getContext().getResources()
                        .getDisplayMetrics());

        PF_TracksService tracksService = PF_TracksService.getInstance(getContext());
        PF_TrackProviderAddon[] providers = tracksService.trackProviders();
        if (providers != null) {
            for (PF_TrackProviderAddon provider : providers) {
                try {
                    PF_Status status = provider.getTrackStatus();
                    // Providers that return a null status are left out.
                    if (status != null) {
                        LinearLayout row = new LinearLayout(getContext());
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        // Added to the parent before its icon and text, so an exception part way
                        // through leaves a partial row in place.
                        addView(row);
                        ImageView img = new ImageView(getContext());
                        img.setImageDrawable(getResources().getDrawable(provider.getTrackStatusIcon()));
                        // Right and bottom padding only spaces the icon from its text and from the
                        // row below.
                        img.setPadding(0, 0, PX15, PX15);
                        row.addView(img);

                        String errorMessage = status.message();
                        PF_StatusLevel statusLevel = status.level();
                        TextView statusMessage = new TextView(getContext());
                        statusMessage.setText(errorMessage);
                        statusMessage.setTextColor(statusLevel.foreColor());
                        statusMessage.setTextSize(14);
                        statusMessage.setGravity(Gravity.START);
                        statusMessage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        row.addView(statusMessage);
                    }
                } catch (Exception e) {
                    // Logged per provider so one failing provider does not hide the rows of the
                    // others.
                    PF_Log.e(this, e);
                }
            }
        }
    }
}
