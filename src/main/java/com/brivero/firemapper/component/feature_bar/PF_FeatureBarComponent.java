/*
 * Builds a bar of feature buttons along the bottom of the map fragment's container and shows it
 * only while a feature is selected. onLoadPreLayout creates the bar view and collects one button
 * from each registered button addon. It then sorts those buttons, loads them into the bar and
 * applies any feature selected before the bar existed. onFeatureSelected stores the feature and
 * refreshes or hides the bar. onUnloadLayout drops the bar, but _feature is kept for the next
 * load.
 */
package com.brivero.firemapper.component.feature_bar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Component showing the feature button bar for the selected feature
 */
public class PF_FeatureBarComponent extends PF_Component implements PF_LayoutAddon, PF_SelectFeatureAddon {
    private PF_FeatureButtonBarView _buttonBarView;
    private PF_Feature _feature;

    public void onLoadPreLayout(final Activity activity, final FragmentBase mapFragment, final RelativeLayout fragmentContainer) {
        // A repeated load without an unload is only logged: a second bar is still created and
        // added, and the reference to the first is overwritten.
        if (_buttonBarView != null)
            PF_Log.e(this, "Feature Button bar is already loaded");
        _buttonBarView = new PF_FeatureButtonBarView(fragmentContainer.getContext());
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        _buttonBarView.setLayoutParams(layoutParams);
        _buttonBarView.setId(R.id.feature_bar);
        fragmentContainer.addView(_buttonBarView);

        final List<PF_FeatureButton> buttons = new ArrayList<>();
        // Each addon is asked inside its own try, so an addon that throws is logged and left out
        // while the rest still appear.
        for (final PF_FeatureButtonAddon featureButtonAddon : PF_ComponentManager.getAddons(PF_FeatureButtonAddon.class)) {
            try {
                buttons.add(featureButtonAddon.featureButton());
            } catch (Exception e) {
                PF_Log.e(featureButtonAddon, e);
            }
        }
        // Collections.sort uses the buttons' natural ordering, and that order becomes their
        // left-to-right order in the bar.
        Collections.sort(buttons);
        _buttonBarView.loadButtons(activity, buttons);
        // A feature may have been selected before the layout loaded, so the stored _feature
        // decides the starting visibility and content.
        _buttonBarView.setVisibility(_feature == null ? View.GONE : View.VISIBLE);
        // Keeps the bar drawn above sibling views that were added to the container earlier.
        _buttonBarView.bringToFront();
        if (_feature != null) {
            _buttonBarView.updateButtons(_feature);
        }
    }

    public void onUnloadLayout(Activity activity) {
        if (_buttonBarView != null) {
            _buttonBarView.unloadButtons();
            _buttonBarView = null;
        }
    }

    public void onLoadLayout(Activity activity, FragmentBase mapFragment, RelativeLayout fragmentContainer, GoogleMap googleMap) {
    }

    public void onFeatureSelected(Context context, PF_Feature feature) {
        // A null feature clears the selection and hides the bar.
        _feature = feature;
        updateButtons();
    }

    private void updateButtons() {
        // With no bar loaded, only the stored feature changes, and the next onLoadPreLayout
        // applies it.
        if (_buttonBarView == null)
            return;
        if (_feature != null) {
            _buttonBarView.setVisibility(View.VISIBLE);
            _buttonBarView.updateButtons(_feature);
        } else
            _buttonBarView.setVisibility(View.GONE);
    }
}
