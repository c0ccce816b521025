/*
 * Shows and hides an area-drawing overlay on top of the map. Choosing an area type on the toolbar
 * opens it for a new area, and the feature button opens it on an existing editable area. Any other
 * toolbar choice removes it. The chosen type in _areaType outlives a layout unload, so
 * onLoadLayout opens the editor again. The type is cleared when the map set becomes null or the
 * editor is hidden. A listener links the view to the map projection and to the map service for
 * saving, while area-editor addons are told when drawing begins and when the editor shows or
 * hides.
 */
package com.brivero.firemapper.component.area_editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_AreaEditorAddon;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_ToolbarAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.area_editor.view.PF_AreaEditorListener;
import com.brivero.firemapper.component.area_editor.view.PF_AreaEditorView;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_MapAreaType;
import com.brivero.firemapper.component.map.type.PF_MapFeatureType;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public class PF_AreaEditorComponent extends PF_Component implements PF_LayoutAddon, PF_ToolbarAddon, PF_FeatureButtonAddon, PF_MapSetAddon {
    private PF_AreaEditorView _editorView;
    private PF_FeatureButton  _editButton;
    private GoogleMap         _googleMap;
    private RelativeLayout    _container;
    /**
     * Area type the editor should be showing, or null when it should be closed; kept across
     * onUnloadLayout so the next onLoadLayout can restore the editor.
     */
    private PF_MapAreaType    _areaType;

    @Override
    public void onMapSetChange(Context context, PF_MapSet newMapSet) {
        // Only a null map set clears the type; switching to another non-null set leaves it as it
        // was.
        if (newMapSet==null) _areaType=null;
    }

    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout container) {
    }

    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout container, GoogleMap googleMap) {
        _container = container;
        _googleMap = googleMap;
        // The area passed to the earlier call is not stored, so a restored editor always starts a
        // new drawing of the remembered type.
        if (_areaType!=null) showAreaEditor(_areaType, null);
    }

    @Override
    public void onUnloadLayout(Activity activity) {
        // Only the references are dropped and the view is not removed from the container;
        // _areaType is kept so the editor can come back on the next load.
        _editorView=null;
        _googleMap=null;
        _container=null;
    }

    @Override
    public void onToolbarSelect(Context context, PF_MapFeatureType type) {
        // A null type fails instanceof too, so clearing the toolbar selection also hides the
        // editor.
        if (type instanceof PF_MapAreaType)
            showAreaEditor((PF_MapAreaType)type, null);
        else
            hideAreaEditor();
    }

    @Override
    public PF_FeatureButton featureButton() {
        // Built lazily on first request; later calls return the same instance.
        if (_editButton==null) {
            _editButton=new PF_FeatureButton() {
                @Override
                public String getText(Context context, PF_Feature feature) {
                    return "Edit Area";
                }

                @Override
                public int getButtonDrawable(Context context, PF_Feature feature) {
                    return R.drawable.editor_selector;
                }

                @Override
                public int getMenuDrawable(Context context, PF_Feature feature) {
                    return 0;
                }

                @Override
                public boolean isButtonEnabled(Context context, PF_Feature feature) {
                    // Non-area features and areas whose canEdit() is false get a disabled button.
                    if (!(feature instanceof PF_MapArea)) return false;
                    PF_MapArea area=(PF_MapArea)feature;

                    return area.canEdit();
                }

                @Override
                public boolean isMenuEnabled(Context context, PF_Feature feature) {
                    return false;
                }

                @Override
                public void onClick(Activity activity, PF_Feature feature) {
                    try {
                        // A non-area feature makes this cast throw; the catch only logs it, so the
                        // click then has no effect.
                        PF_MapArea area=(PF_MapArea)feature;

                        showAreaEditor(area.type, area);
                    }
                    catch (Exception ex) {
                        PF_Log.e(this,ex);
                    }
                }

                @Override
                public int getOrder() {
                    return 80;
                }
            };
        }
        return _editButton;
    }

    private void showAreaEditor(PF_MapAreaType areaType, PF_MapArea curArea) {
        // Stored before the container checks, so a request made while no layout is loaded is
        // remembered and carried out by onLoadLayout.
        _areaType=areaType;

        if (_container==null) return;
        final Context context=_container.getContext();
        if (context==null) return;

        // One view per loaded layout; its listener keeps the container's context for later service
        // lookups.
        if (_editorView==null) {
            _editorView=new PF_AreaEditorView(context);

            _editorView.setListener(new PF_AreaEditorListener() {
                @Override
                public void onStartDrawing() {
                    // Each addon gets its own try, so one throwing addon does not stop the others
                    // from being notified.
                    for (PF_AreaEditorAddon addon : PF_ComponentManager.getAddons(PF_AreaEditorAddon.class))
                        try {
                            addon.onAreaEditorBeginDrawing();
                        } catch (Exception ex) {
                            PF_Log.e(this, ex);
                        }
                }

                @Override
                public void onSave(PF_MapArea area) {
                    try {
                        PF_MapService map = PF_MapService.getInstance(context);
                        // A null map service skips the save without any message; a thrown
                        // exception is shown to the user and logged.
                        if (map != null) map.updateFeature(area);
                    } catch (Exception ex) {
                        PF_MessageService.error("Unable to save area.\n" + ex.getLocalizedMessage());
                        PF_Log.e(this, ex);
                    }
                }

                @Override
                public LatLng getLatLng(Point point) {
                    // Reads _googleMap at call time and uses the map's current projection, so
                    // results follow pans and zooms.
                    return _googleMap.getProjection().fromScreenLocation(point);
                }

                @Override
                public Point getPoint(LatLng point) {
                    return _googleMap.getProjection().toScreenLocation(point);
                }
            });

            // Index 1 makes the editor the container's second child, above whatever sits at index
            // 0.
            _container.addView(_editorView, 1);
        }

        if (curArea!=null)
            _editorView.openExistingArea(curArea);
        else
            _editorView.drawNewArea(_areaType);
        // Runs after the editor is opened, so no feature stays selected while an area is being
        // edited.
        PF_EditorService.getInstance(context).clearSelectedFeature();

        for (PF_AreaEditorAddon addon : PF_ComponentManager.getAddons(PF_AreaEditorAddon.class))
            try {
                addon.onAreaEditorShow();
            }
            catch (Exception ex) {
                PF_Log.e(this,ex);
            }
    }

    private void hideAreaEditor() {
        // Clearing the type stops a later onLoadLayout from reopening the editor.
        _areaType=null;
        if (_editorView!=null) {
            if (_container!=null) _container.removeView(_editorView);
            _editorView=null;
        }

        // Addons are told of the hide even when no editor view existed.
        for (PF_AreaEditorAddon addon : PF_ComponentManager.getAddons(PF_AreaEditorAddon.class))
            try {
                addon.onAreaEditorHide();
            }
            catch (Exception ex) {
                PF_Log.e(this,ex);
            }
    }
}
