/*
 * Keeps the editor's selected feature in step with map changes, always going through the shared
 * PF_EditorService instance. A new non-null map set clears the selection. A feature update
 * replaces the selected map feature with its updated copy, or clears it if that feature was
 * deleted. A track update selects the same track again on the main thread, so select listeners
 * hear of it again.
 */
package com.brivero.firemapper.component.editor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brivero.firemapper.addons.PF_FeatureUpdateAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_TracksAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.array.PF_MapFeatures;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_Track;

public class PF_EditorComponent extends PF_Component implements PF_MapSetAddon, PF_TracksAddon, PF_FeatureUpdateAddon {

  @Override
  public void onMapSetChange(final Context appContext, final PF_MapSet mapSet) {
    // A null map set leaves the current selection as it is.
    if (mapSet == null){
      return;
    }
    PF_EditorService.getInstance(appContext).clearSelectedFeature();
  }

  @Override
  public void onFeatureUpdate(final Context context, final PF_MapFeatures features) {
    final PF_EditorService editorService = PF_EditorService.getInstance(context);
    final PF_Feature selectedFeature = editorService.getSelectedFeature();
    // Only a selected map feature is matched here; any other kind of selection, including none, is
    // left unchanged.
    if (selectedFeature instanceof PF_MapFeature) {
      final PF_MapFeature selectedFeatureDetails = (PF_MapFeature) selectedFeature;
      for (PF_MapFeature feature : features) {
        // The match is on global feature ID, so an updated copy of the selected feature in the
        // list takes its place.
        if (feature.getGlobalFeatureID() != selectedFeatureDetails.getGlobalFeatureID()) {
          continue;
        }
        if (feature.deleted) {
          editorService.setSelectedFeature(null);
        } else {
          editorService.setSelectedFeature(feature);
        }
        // The first match ends the search, so later entries with the same ID are ignored. With no
        // match the selection is kept.
        return;
      }
    }
  }

  @Override
  public void onTrackUpdate(final Context context, final PF_Track track) {
    final PF_EditorService editorService = PF_EditorService.getInstance(context);
    // This is an identity check, so only the very track object that is selected triggers a
    // re-select.
    if (editorService.getSelectedFeature() != track) {
      return;
    }
    // The call is posted to the main looper so select listeners run on the main thread. Setting
    // the same track again still notifies them, because setSelectedFeature skips only null-to-null
    // changes.
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        editorService.setSelectedFeature(track);
      }
    });
  }
}
