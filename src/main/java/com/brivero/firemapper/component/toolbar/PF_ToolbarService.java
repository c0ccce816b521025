/*
 * Holds the app-wide selected map feature type as a lazily created singleton and tells every
 * toolbar addon when it changes. Each getInstance call with a context refreshes the stored
 * application context that is passed to those addons. The typed getters turn the general selection
 * into a point or line type, giving that type's Unknown value when the selection is null or of
 * another kind.
 */
package com.brivero.firemapper.component.toolbar;

import android.content.Context;

import com.brivero.firemapper.PF_Bus;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_ToolbarAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.type.PF_MapFeatureType;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_MapPointType;

/**
 * A singleton class intended to provide a centralised point for a selected map feature and map point types.
 *
 * When the map feature type is set, this class notifies every PF_ToolbarAddon of the new selection.
 *
 */
public class PF_ToolbarService {
    /**
     * Replaced on each getInstance call with a non-null context; the application context is kept
     * rather than the caller's context.
     */
    private Context _appContext;

    private PF_MapFeatureType _selectedFeatureType = null;

    private static PF_ToolbarService TOOLBAR_SERVICE;

    public static PF_ToolbarService getInstance(Context context) {
        // Validation
        if (context == null) {
            PF_Log.e(PF_ToolbarService.class, "Context used to access PF_ToolbarService must not be null");
            // With a null context no instance is created, so this returns null if getInstance has
            // never succeeded before.
            return TOOLBAR_SERVICE;
        }

        if (TOOLBAR_SERVICE == null) {
            TOOLBAR_SERVICE = new PF_ToolbarService();
        }

        // Runs on every call, not just the first, so addons receive the most recent caller's
        // application context.
        TOOLBAR_SERVICE._appContext = context.getApplicationContext();
        return TOOLBAR_SERVICE;
    }

    private PF_ToolbarService() {
        // Register with the event bus
        PF_Bus.register(this);
    }

    public PF_MapFeatureType getSelectedFeatureType() {
        return _selectedFeatureType;
    }

    public void setSelectedFeatureType(final PF_MapFeatureType selectedFeatureType) {
        // The field is set before addons are notified, so an addon that reads
        // getSelectedFeatureType during its callback sees the new value.
        _selectedFeatureType = selectedFeatureType;

        // Notify the toolbar of the selection
        for (PF_ToolbarAddon toolbar : PF_ComponentManager.getAddons(PF_ToolbarAddon.class)) {
            // Each addon is called in its own try, so one that throws is logged and the rest are
            // still notified.
            try {
                toolbar.onToolbarSelect(_appContext, _selectedFeatureType);
            }
            catch (Exception e) {
                PF_Log.e(this, "Unable to update toolbar selection. " + toolbar.getClass().getName(), e);
            }
        }
    }

    public void clearMapFeatureType() {
        // Clearing goes through the setter, so addons are told about a null selection in the same
        // way as any other change.
        setSelectedFeatureType(null);
    }



    // Augmented Methods ---------------------------------------------------------------------------
    public PF_MapPointType getSelectedPointType() {

        // instanceof is false for null, so a cleared selection also gives Unknown.
        if (_selectedFeatureType instanceof PF_MapPointType) {
            return (PF_MapPointType) _selectedFeatureType;
        } else {
            return PF_MapPointType.Unknown;
        }
    }

    public boolean isPointType() {
        return _selectedFeatureType instanceof PF_MapPointType;
    }

    public PF_MapLineType getSelectedLineType() {
        // Like getSelectedPointType: null or any non-line selection, such as a point, gives
        // PF_MapLineType.Unknown.
        if (_selectedFeatureType instanceof PF_MapLineType) {
            return (PF_MapLineType) _selectedFeatureType;
        } else {
            return PF_MapLineType.Unknown;
        }
    }

    public boolean isLineType() {
        return _selectedFeatureType instanceof PF_MapLineType;
    }
}
