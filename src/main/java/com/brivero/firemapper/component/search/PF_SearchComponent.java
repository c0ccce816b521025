/*
 * Places a search button at the map's top-left corner that opens a SearchFragment dialog, and
 * hides the button while a point, line or area editor is open or a feature is selected.
 * onLoadPreLayout supplies the fragment a click needs, onLoadLayout builds the button once, and
 * onUnloadLayout drops both. The editor and selection callbacks set flags that updateSearchButton
 * turns into visibility.
 */
package com.brivero.firemapper.component.search;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_AreaEditorAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_LineEditorAddon;
import com.brivero.firemapper.addons.PF_PointEditorAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.view.PF_Button;
import com.google.android.gms.maps.GoogleMap;

public class PF_SearchComponent extends PF_Component implements PF_LayoutAddon,
        PF_SelectFeatureAddon, PF_PointEditorAddon, PF_LineEditorAddon, PF_AreaEditorAddon {

    private PF_Button _searchButton = null;
    /**
     * These flags persist while no button exists, so state reported before the layout loads is
     * applied once onLoadLayout calls updateSearchButton.
     */
    private boolean _isPointEditing = false;
    private boolean _isLineEditing = false;
    private boolean _isAreaEditing = false;
    private boolean _isFeatureSelected = false;
    private FragmentBase _fragmentBase;

    private void onSearch() {
        // Without a fragment, before onLoadPreLayout or after onUnloadLayout, a click does
        // nothing.
        if (_fragmentBase == null) {
            return;
        }
        _fragmentBase.showDialog(new SearchFragment());
    }

    private void updateSearchButton() {
        if (_searchButton == null) {
            return;
        }
        // The button shows only when all four flags are false; any one of them hides it with GONE,
        // so it also takes no layout space.
        if (_isPointEditing || _isLineEditing || _isAreaEditing || _isFeatureSelected) {
            _searchButton.setVisibility(View.GONE);
        } else {
            _searchButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout parent) {
        _fragmentBase = fragment;
    }

    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout parent, GoogleMap googleMap) {
        // The null check stops a second load from adding a duplicate button to the parent.
        if (_searchButton == null) {
            PF_Profile _profile = PF_Profile.getInstance(activity);

            int buttonSize = _profile.getButtonSize();
            int mapPadding = _profile.getMapPadding();
            int topOffset = _profile.getTopOffset();

            // Add View Button
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Inset from the top-left by the profile's map padding horizontally and its top offset
            // vertically; both sides of the square equal the profile's button size.
            buttonParams.setMargins(mapPadding, topOffset, 0, 0);

            _searchButton = new PF_Button(activity);
            _searchButton.setId(R.id.search_button);
            _searchButton.setBackgroundResource(R.drawable.search_selector);
            _searchButton.setLayoutParams(buttonParams);
            _searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSearch();
                }
            });
            parent.addView(_searchButton);
            // Applies flags set before the button existed; for example, a feature selected earlier
            // keeps the button hidden from the start.
            updateSearchButton();
        }
    }

    @Override
    public void onUnloadLayout(Activity activity) {
        _fragmentBase = null;
        // The next onLoadLayout creates and adds a new button; the flags are kept.
        _searchButton = null;
    }

    @Override
    public void onPointEditorShow() {
        _isPointEditing = true;
        updateSearchButton();
    }

    @Override
    public void onPointEditorHide() {
        _isPointEditing = false;
        updateSearchButton();
    }

    @Override
    public void onFeatureSelected(Context context, PF_Feature selectedFeature) {
        // A null selection clears the flag, so deselecting shows the button again unless an editor
        // is still open.
        _isFeatureSelected = selectedFeature != null;
        updateSearchButton();
    }

    @Override
    public void onLineEditorShow() {
        _isLineEditing = true;
        updateSearchButton();
    }

    @Override
    public void onLineEditorHide() {
        _isLineEditing = false;
        updateSearchButton();
    }

    @Override
    public void onLineEditorBeginDrawing() {

    }

    @Override
    public void onAreaEditorShow() {
        _isAreaEditing = true;
        updateSearchButton();
    }

    @Override
    public void onAreaEditorHide() {
        _isAreaEditing = false;
        updateSearchButton();
    }

    @Override
    public void onAreaEditorBeginDrawing() {

    }
}
