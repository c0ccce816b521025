/*
 * Holds the one selected feature for the whole process through a lazily created singleton. Setting
 * the selection stores it and notifies every PF_SelectFeatureAddon known to the component manager,
 * passing the application context from the latest getInstance call. isSelected treats a feature as
 * selected if it is the same object, or for map features if the local ID, layer info object and
 * class all match.
 */
package com.brivero.firemapper.component.editor;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;

public class PF_EditorService {

  private static PF_EditorService EDITOR_SERVICE = null;
	private Context _appContext = null;
  private PF_Feature _selectedFeature;

	private PF_EditorService() {}

	public static PF_EditorService getInstance(Context appContext) {
		if (EDITOR_SERVICE == null) {
			EDITOR_SERVICE = new PF_EditorService();
		}
    // This is refreshed on every call, and the application context is used so the singleton never
    // holds an activity.
    EDITOR_SERVICE._appContext = appContext.getApplicationContext();
    return EDITOR_SERVICE;
	}

  public void clearSelectedFeature() {
    setSelectedFeature(null);
  }

  public void setSelectedFeature(final PF_Feature feature) {
    // Only a null-to-null change is skipped; setting the same non-null feature again still
    // notifies every listener.
    if (feature == null && _selectedFeature == null) {
      return;
    }
    _selectedFeature = feature;
    for (PF_SelectFeatureAddon listener : PF_ComponentManager.getAddons(PF_SelectFeatureAddon.class)) {
      // Each listener is called inside its own try, so one failing addon is logged and the rest
      // are still notified.
      try {
        listener.onFeatureSelected(_appContext, _selectedFeature);
      } catch (Exception e) {
        PF_Log.e(listener, e);
      }
    }
  }

  public PF_Feature getSelectedFeature() {
    return _selectedFeature;
  }

  public boolean isSelected(final PF_Feature feature) {
    if (feature == null) {
      return false;
    }
    if (_selectedFeature == null) {
      return false;
    }
    // If it is the same object, it counts as selected whatever its type.
    if (_selectedFeature == feature) {
      return true;
    }

    if (!(feature instanceof PF_MapFeature)) {
      return false;
    }

    if (!(_selectedFeature instanceof PF_MapFeature)) {
      return false;
    }

    final PF_MapFeature selectedMapFeature = (PF_MapFeature)_selectedFeature;
    final PF_MapFeature mapFeature = (PF_MapFeature)feature;
    // Distinct objects count as the same when the local IDs match, the layer info is the same
    // object and the classes are equal. For example, two instances with localID 5 from one layer
    // and of one class match, but a subclass instance with localID 5 does not.
    if (selectedMapFeature.localID == mapFeature.localID && selectedMapFeature.getLayerInfo() == mapFeature.getLayerInfo()
        && selectedMapFeature.getClass() == mapFeature.getClass()) {
      return true;
    }
    return false;
  }
}
