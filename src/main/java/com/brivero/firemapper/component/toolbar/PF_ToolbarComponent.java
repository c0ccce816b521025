/*
 * Places a feature-type picker over the map and decides when it is visible. When the layout loads
 * it fills the picker from the profile's symbol sets, falling back to default sets and then to
 * every set. A pick in the picker goes to PF_ToolbarService, which calls onToolbarSelect on each
 * toolbar addon, this one included, to mark the pick in the view. Map, selection and editor
 * callbacks each set one of five flags and call updateToolbar, which shows the picker only while
 * all five are false. Unloading drops the view, so later callbacks only update flags.
 */
package com.brivero.firemapper.component.toolbar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_AreaEditorAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_LineEditorAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.addons.PF_ToolbarAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.type.PF_MapFeatureType;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.toolbar.view.ToolbarAdapter;
import com.brivero.firemapper.component.toolbar.view.ToolbarView;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.profile.PF_SymbolSet;
import com.brivero.pocketfire.profile.PF_SymbolSets;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The aim of the Toolbar Component is to allow a user to select a map feature type
 */
public class PF_ToolbarComponent extends PF_Component implements PF_LayoutAddon, PF_MapViewAddon, PF_SelectFeatureAddon,
        PF_AreaEditorAddon, PF_LineEditorAddon, PF_ToolbarAddon {

    /**
     * Null before the layout loads and after it unloads; every method that touches it checks for
     * null first.
     */
    private ToolbarView _toolbarView;
    private boolean _isZoomedOut;
    private boolean _isFeatureSelected;
    private boolean _isMapMoving;
    private boolean _isLineDrawing;
    private boolean _isAreaDrawing;

    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout mapLayout) {

        // A second load only logs this and then replaces the view reference; it does not remove an
        // earlier view from its layout.
        if (_toolbarView != null) {
            PF_Log.e(this, "Toolbar already exists");
        }

        _toolbarView = new ToolbarView(activity);

        final PF_ToolbarService toolbarService = PF_ToolbarService.getInstance(activity);
        // The previous selection is read from the singleton service, so it survives the view being
        // rebuilt.
        PF_MapFeatureType selectedFeatureType = toolbarService.getSelectedFeatureType();

        PF_SymbolSets symbolSets = PF_OrganisationService.getInstance(activity).getConfigFile().symbolSets;

        List<PF_MapFeatureType> items = new ArrayList<PF_MapFeatureType>();

        String[] profileSymbolSets = PF_Profile.getInstance(activity).getSymbolSets();

        // Add profile symbol sets
        if (profileSymbolSets != null && profileSymbolSets.length > 0) {
            // Names with no matching set in the organisation config are skipped; for each set
            // found, points are added before lines and areas, in the profile's order.
            for (String symbolSetName : profileSymbolSets) {
                PF_SymbolSet symbolSet = symbolSets.get(symbolSetName);
                if (symbolSet != null) {
                    Collections.addAll(items, symbolSet.getPoints());
                    Collections.addAll(items, symbolSet.getLines());
                    Collections.addAll(items, symbolSet.getAreas());
                }
            }
        }

        // Add Default symbols if no symbols were created by the profiles
        if (items.size() == 0) {
            for (PF_SymbolSet symbolSet : symbolSets.asArray()) {
                if (symbolSet != null && symbolSet.isDefault()) {
                    Collections.addAll(items, symbolSet.getFeatures());
                }
            }
        }

        // Add anything we can find if still no symbols
        if (items.size() == 0) {
            PF_Log.e(this, "No Default Symbols in the set! Error in downloaded org config. FireMapper will show all symbol sets");
            // As in the default pass above, a null set is skipped.
            for (PF_SymbolSet symbolSet : symbolSets.asArray()) {
                if (symbolSet != null) Collections.addAll(items, symbolSet.getFeatures());
            }
        }

        _toolbarView.loadToolbarItems(items, selectedFeatureType, new ToolbarAdapter.ToolbarListener() {
            @Override
            public void onToolbarSelect(final PF_MapFeatureType mapFeatureType) {
                // Goes through the service rather than the view so every toolbar addon, including
                // this component's onToolbarSelect, hears of the new selection.
                toolbarService.setSelectedFeatureType(mapFeatureType);
            }
        });

        mapLayout.addView(_toolbarView);

        // Applies the current flags at once, so a view loaded while the map is moving or a feature
        // is selected starts hidden.
        updateToolbar();
    }

    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout mapLayout, GoogleMap googleMap) {
    }

    @Override
    public void onUnloadLayout(Activity activity) {
        // After this, updateToolbar and onToolbarSelect do nothing until onLoadPreLayout creates a
        // new view.
        _toolbarView = null;
    }

    @Override
    public void onMapViewWillMove(Activity activity, GoogleMap googleMap) {
        // The picker stays hidden from the start of a camera move until onMapViewDidMove clears
        // this flag.
        _isMapMoving = true;
        updateToolbar();
    }

    @Override
    public void onMapViewDidMove(Activity activity, GoogleMap googleMap, Projection projection, CameraPosition cameraPosition) {
        _isMapMoving = false;

        // If we have zoomed out
        _isZoomedOut = (cameraPosition.zoom < 10);

        updateToolbar();
    }

    @Override
    public void onMapViewTap(Activity activity, GoogleMap googleMap, LatLng latLng) {
    }

    @Override
    public void onMapViewTapMarker(Activity activity, GoogleMap googleMap, Object marker) {
    }

    @Override
    public void onMapViewLongPress(Activity activity, GoogleMap googleMap, LatLng latLng) {
    }

    @Override
    public void onFeatureSelected(Context context, PF_Feature feature) {
        // A null feature means the selection was cleared, which lets the picker show again.
        _isFeatureSelected = (feature != null);

        updateToolbar();
    }

    @Override
    public void onLineEditorShow() {
    }

    @Override
    public void onLineEditorHide() {
        _isLineDrawing = false;
        updateToolbar();
    }

    @Override
    public void onLineEditorBeginDrawing() {
        _isLineDrawing = true;
        updateToolbar();
    }

    @Override
    public void onAreaEditorShow() {
    }

    @Override
    public void onAreaEditorHide() {
        _isAreaDrawing = false;
        updateToolbar();
    }

    @Override
    public void onAreaEditorBeginDrawing() {
        _isAreaDrawing = true;
        updateToolbar();
    }

    @Override
    public void onToolbarSelect(Context context, PF_MapFeatureType mapFeatureType) {
        if (_toolbarView != null) {
            _toolbarView.setSelectedFeatureType(mapFeatureType);
        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the view's space in the layout while it is hidden.
     */
    private void updateToolbar() {
        if (_toolbarView != null) {
            if (!_isLineDrawing && !_isAreaDrawing && !_isZoomedOut && !_isFeatureSelected && !_isMapMoving) {
                _toolbarView.setVisibility(View.VISIBLE);
            } else {
                _toolbarView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
