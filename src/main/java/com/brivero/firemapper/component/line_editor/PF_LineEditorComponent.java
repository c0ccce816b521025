/*
 * Shows, hides and wires up the line editor view on the map layout, driven by toolbar selection, a
 * per-feature edit button and map set changes. _lineType records whether editing is on and
 * survives layout unloads, so onLoadLayout reopens a new-line editor once a container exists
 * again. showLineEditor builds the view lazily, gives it a listener that saves through the map
 * service and converts between screen points and coordinates with the current map projection, then
 * notifies every line editor addon. hideLineEditor clears the type, detaches the view and notifies
 * the addons as well.
 */
package com.brivero.firemapper.component.line_editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_LineEditorAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_ToolbarAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_MapFeatureType;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Provide the Line Editor UI
 */
public class PF_LineEditorComponent extends PF_Component
        implements PF_LayoutAddon, PF_ToolbarAddon, PF_FeatureButtonAddon, PF_MapSetAddon {

    /**
     * Parent of the editor view; while it is null, showLineEditor only records the line type and
     * returns.
     */
    private RelativeLayout _container;
    /**
     * Built on first show and dropped on hide or layout unload, so the next show after either
     * builds a fresh view with a fresh listener.
     */
    private PF_LineEditorView _editorView;
    /**
     * Non-null means line editing is enabled; kept across layout reloads and cleared by
     * hideLineEditor or a null map set.
     */
    private PF_MapLineType _lineType;
    private PF_FeatureButton _editButton;
    /**
     * Source of the projection that the listener uses for point and coordinate conversion; set per
     * loaded layout.
     */
    private GoogleMap _googleMap;

    /**
     * Reset the state when the MapSet is changed.
     *
     * @param aContext Any Context
     * @param aMapSet Current Map Set
     */
    @Override
    public void onMapSetChange(Context aContext, PF_MapSet aMapSet) {
        // Only a null map set turns editing off; switching to another set leaves the current line
        // type active.
        if (aMapSet == null)
            _lineType = null;
    }

    /**
     * Add the Line Editor layout to the Map.
     *
     * @param aActivity Current Activity
     * @param aFragment Current Fragment
     * @param aContainer Current Layout
     * @param aGoogleMap Current Map
     */
    @Override
    public void onLoadLayout(Activity aActivity, FragmentBase aFragment, RelativeLayout aContainer, GoogleMap aGoogleMap) {
        // Both fields are stored before the check below because showLineEditor returns early
        // without a container.
        _container = aContainer;
        _googleMap = aGoogleMap;

        // If editing enabled, this will be ! null
        if (_lineType != null)
            showLineEditor(_lineType, null);
    }

    /**
     * Remove the Line Editor layout when changing layouts.
     *
     * @param aActivity Current Activity
     */
    @Override
    public void onUnloadLayout(Activity aActivity) {
        // _lineType is deliberately left alone here, so the next onLoadLayout restarts the editor
        // with a new view.
        _editorView = null;
        _googleMap = null;
        _container = null;
    }

    /**
     * Enable or Disable line editing
     *
     * @param aContext Any Context
     * @param aMapFeatureType The Current MapFeatureType
     */
    @Override
    public void onToolbarSelect(Context aContext, PF_MapFeatureType aMapFeatureType) {
        // Any type that is not a line type, including null, hides the editor.
        if (aMapFeatureType instanceof PF_MapLineType)
            showLineEditor((PF_MapLineType) aMapFeatureType, null);
        else
            hideLineEditor();
    }

    /**
     * Enable line editing for the selected feature.
     *
     * @return A FeatureButton to enable line editing.
     */
    @Override
    public PF_FeatureButton featureButton() {
        // Built once and reused, so every caller gets the same button instance.
        if (_editButton == null)
            _editButton = new PF_FeatureButton() {
                @Override
                public int getOrder() {
                    return 80;
                }

                @Override
                public int getButtonDrawable(Context aContext, PF_Feature aFeature) {
                    return R.drawable.editor_selector;
                }

                @Override
                public int getMenuDrawable(Context aContext, PF_Feature aFeature) {
                    return 0;
                }

                @Override
                public String getText(Context aContext, PF_Feature aFeature) {
                    return "Edit Line";
                }

                @Override
                public boolean isButtonEnabled(Context aContext, PF_Feature aFeature) {
                    // The button is disabled for non-line features, PDF border lines and lines
                    // whose canEdit returns false.
                    if (!(aFeature instanceof PF_MapLine))
                        return false;
                    PF_MapLine line = (PF_MapLine) aFeature;
                    // Don't allow if the line is the PDF border
                    if (line.source == PF_Source.PDFBorder)
                        return false;
                    return line.canEdit();
                }

                @Override
                public boolean isMenuEnabled(Context aContext, PF_Feature aFeature) {
                    return false;
                }

                @Override
                public void onClick(Activity aActivity, PF_Feature aFeature) {
                    try {
                        // A feature that is not a PF_MapLine throws here, and the catch below only
                        // logs it.
                        PF_MapLine mapLine = (PF_MapLine) aFeature;
                        // Passing the line's own type keeps _lineType in step with the line being
                        // edited.
                        showLineEditor(mapLine.type, mapLine);
                    } catch (Exception e) {
                        PF_Log.e(this, e);
                    }
                }
            };
        return _editButton;
    }

    /**
     * Enable the Line Editor and show the UI.
     *
     * @param aMapLineType The type of Line Editor to enable
     * @param aMapLine The Line Editor to start editing.
     */
    private void showLineEditor(PF_MapLineType aMapLineType, PF_MapLine aMapLine) {
        // Recorded before the container checks so that a later onLoadLayout can still open the
        // editor.
        _lineType = aMapLineType;
        // Lazy construction
        if (_container == null)
            return;
        final Context context = _container.getContext();
        if (context == null)
            return;
        // The view and its listener are created only once per view; later calls reuse them and
        // just start a new or existing line.
        if (_editorView == null) {
            _editorView = new PF_LineEditorView(context);
            _editorView.setListener(new PF_LineEditorListener() {
                @Override
                public void onSave(PF_MapLine aMapLine) {
                    try {
                        PF_MapService mapService = PF_MapService.getInstance(context);
                        if (mapService != null)
                            mapService.updateFeature(aMapLine);
                    } catch (Exception e) {
                        // Save failures are reported to the user and logged instead of propagating
                        // back into the view.
                        PF_MessageService.error("Unable to save line.\n" + e.getLocalizedMessage());
                        PF_Log.e(this, e);
                    }
                }

                @Override
                public void onStartDrawing() {
                    // Each addon runs in its own try, so one failing addon does not stop the rest
                    // from being notified.
                    List<PF_LineEditorAddon> lineEditorAddons = java.util.Arrays.asList(PF_ComponentManager.getAddons(PF_LineEditorAddon.class));
                    for (PF_LineEditorAddon addon : lineEditorAddons)
                        try {
                            addon.onLineEditorBeginDrawing();
                        } catch (Exception e) {
                            PF_Log.e(this, e);
                        }
                }

                @Override
                public Point getPoint(LatLng aLatLng) {
                    // The projection is read at call time, so conversions follow the map's current
                    // camera.
                    return _googleMap.getProjection().toScreenLocation(aLatLng);
                }

                @Override
                public LatLng getLatLng(Point aPoint) {
                    return _googleMap.getProjection().fromScreenLocation(aPoint);
                }
            });
            // Index 1 places the editor above the container's first child and below any children
            // after it.
            _container.addView(_editorView, 1);
        }
        // An existing line is opened for editing; otherwise a new line of the recorded type is
        // started.
        if (aMapLine != null)
            _editorView.openExistingLine(aMapLine);
        else
            _editorView.drawNewLine(_lineType);

        // The selected feature is cleared whenever the editor opens, whether for a new or an
        // existing line.
        PF_EditorService.getInstance(context).clearSelectedFeature();
        List<PF_LineEditorAddon> lineEditorAddons = java.util.Arrays.asList(PF_ComponentManager.getAddons(PF_LineEditorAddon.class));
        for (PF_LineEditorAddon addon : lineEditorAddons)
            try {
                addon.onLineEditorShow();
            } catch (Exception e) {
                PF_Log.e(this, e);
            }
    }

    /**
     * Remove the Line Editor View from the Map
     */
    private void hideLineEditor() {
        // Cleared first so that a later onLoadLayout does not reopen the editor.
        _lineType = null;
        if (_editorView != null) {
            // With no layout loaded, only the view reference is dropped.
            if (_container != null)
                _container.removeView(_editorView);
            _editorView = null;
        }
        // Addons are told the editor is hidden even when no view was showing.
        List<PF_LineEditorAddon> lineEditorAddons = java.util.Arrays.asList(PF_ComponentManager.getAddons(PF_LineEditorAddon.class));
        for (PF_LineEditorAddon addon : lineEditorAddons)
            try {
                addon.onLineEditorHide();
            } catch (Exception e) {
                PF_Log.e(this, e);
            }
    }

    /**
     * Nothing to do for this method.
     *
     * @param aActivity Current Activity
     * @param aFragment Current Fragment
     * @param aContainer Current Layout
     */
    @Override
    public void onLoadPreLayout(Activity aActivity, FragmentBase aFragment, RelativeLayout aContainer) {
    }
}
