/*
 * Supplies a feature button that switches a map point to the "destroyed" point type defined by its
 * current type. The button is created once, on first request, and reused. isButtonEnabled allows
 * it only when three things hold: the organisation's app features turn destroyed features on, the
 * feature is a point whose type defines a destroyed type, and the point is not deleted and can be
 * edited. onClick rebuilds the point with that type and the current track, then gives the new
 * point to the map service.
 */
package com.brivero.firemapper.component.destroyed_button;

import android.app.Activity;
import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;

public class PF_DestroyedButtonComponent extends PF_Component implements PF_FeatureButtonAddon {

    /**
     * Null until featureButton is first called; the same anonymous instance is returned from then
     * on.
     */
    private PF_FeatureButton _button;

    @Override
    public PF_FeatureButton featureButton() {
        if (_button == null) {
            _button = new PF_FeatureButton() {

                @Override
                public String getText(Context context, PF_Feature feature) {
                    return "Mark as Destroyed";
                }

                @Override
                public int getOrder() {
                    return 50;
                }

                @Override
                public int getMenuDrawable(Context context, PF_Feature item) {
                    return R.drawable.destroyed_item;
                }

                @Override
                public int getButtonDrawable(Context context, PF_Feature feature) {
                    return R.drawable.destroyed_selector;
                }

                @Override
                public boolean isButtonEnabled(Context context, PF_Feature feature) {

                    //Are we using destroyed trees in this app
                    if (!PF_OrganisationService.getInstance(context).getAppFeatures().destroyedFeature()) {
                        // When the organisation's app features turn this off, the button is
                        // disabled for every feature.
                        return false;
                    }

                    //Does this feature have destroyed field enabled?
                    if (feature instanceof PF_MapPoint) {
                        // A null destroyed type means this point's type has nothing to switch to.
                        if (((PF_MapPoint) feature).type.getDestroyed() == null) {
                            return false;
                        }
                    } else {
                        // Only points can be marked destroyed; any other feature kind disables the
                        // button.
                        return false;
                    }

                    //Check we can edit the feature
                    return !((PF_MapFeature) feature).deleted && ((PF_MapFeature) feature).canEdit();

                }

                @Override
                public void onClick(Activity activity, PF_Feature feature) {
                    try {
                        //Get Services
                        PF_MapService mapService = PF_MapService.getInstance(activity);
                        PF_MyTrackService trackService = PF_MyTrackService.getInstance(activity);

                        //Update Feature
                        if (feature instanceof PF_MapPoint) {

                            //Switch state
                            PF_MapPointType type = ((PF_MapPoint) feature).type.getDestroyed();
                            // Checked again because onClick does not itself call isButtonEnabled;
                            // with no destroyed type the click does nothing.
                            if (type == null) {
                                return;
                            }

                            //Update Feature
                            PF_MapPointBuilder builder = new PF_MapPointBuilder();
                            // The track and type are assigned after update, so they are what the
                            // new point is built with.
                            builder.update((PF_MapPoint) feature);
                            builder.track(trackService.getTrack());
                            builder.type = type;

                            //Update map service
                            mapService.updateFeature(new PF_MapPoint(builder));
                        }
                    } catch (Exception ex) {
                        // Errors are only logged here; no dialog is shown to the user.
                        PF_Log.e(this, "Unable to update destroyed state on feature", ex);
                    }
                }
            };
        }
        return _button;
    }
}
