/*
 * Supplies a single feature button that switches a map point to its "damaged" type.
 * isButtonEnabled requires three things: damage marking must be on in the organisation's app
 * features, the feature must be a point whose type has a damaged counterpart, and the point must
 * be neither deleted nor locked from editing. onClick builds a replacement point carrying the
 * damaged type and the current track, and passes it to the map service. The button is built once,
 * on the first featureButton call, and the same instance is returned afterwards.
 */
package com.brivero.firemapper.component.damaged_button;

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

public class PF_DamagedButtonComponent extends PF_Component implements PF_FeatureButtonAddon {

    /**
     * Cached button; created on demand by featureButton and kept for reuse.
     */
    private PF_FeatureButton _button = null;

    @Override
    public PF_FeatureButton featureButton() {

        // If not already created
        if (_button == null) {

            // Create Button
            _button = new PF_FeatureButton() {

                @Override
                public int getOrder() {
                    // Same order value 50 as the completed and confirmed buttons.
                    return 50;
                }

                @Override
                public String getText(Context context, PF_Feature feature) {
                    return "Mark as Damaged";
                }

                // Checks run in a fixed order and the first failure returns false: the settings
                // switch, then a point type with a damaged counterpart, then the deleted and edit
                // state. Lines never qualify.
                public boolean isButtonEnabled(Context context, PF_Feature feature) {

                    // Check damaged feature enabled in settings
                    if (!PF_OrganisationService.getInstance(context).getAppFeatures().damagedFeature()) {
                        return false;
                    }

                    // Get feature type
                    if (feature instanceof PF_MapPoint) {

                        // If not found
                        if (((PF_MapPoint)feature).type.getDamaged() == null) {
                            return false;
                        }
                    } else {
                        return false;
                    }

                    // If feature deleted/cannot edit
                    PF_MapFeature mapFeature = (PF_MapFeature) feature;
                    // The button is also hidden for points already marked deleted or whose canEdit
                    // returns false.
                    if (mapFeature.deleted || !mapFeature.canEdit()) {
                        return false;
                    }
                    return true;
                }

                @Override
                public void onClick(Activity activity, PF_Feature feature) {

                    // Update the point type/image
                    try {

                        // Get services
                        PF_MapService mapService = PF_MapService.getInstance(activity);
                        PF_MyTrackService myTrackService = PF_MyTrackService.getInstance(activity);

                        // Replace point
                        if (feature instanceof PF_MapPoint) {
                            // Find type
                            PF_MapPointType type = ((PF_MapPoint) feature).type.getDamaged();
                            // A missing damaged type ends the click with no change, so a null type
                            // is never put into the builder.
                            if (type == null) {
                                return;
                            }

                            // Replace point
                            PF_MapPointBuilder builder = new PF_MapPointBuilder();
                            // The builder copies the current point, and its track and type are
                            // then replaced. A new PF_MapPoint is built from it and passed to
                            // updateFeature as the replacement.
                            builder.update((PF_MapPoint) feature);
                            builder.track(myTrackService.getTrack());
                            builder.type = type;
                            mapService.updateFeature(new PF_MapPoint(builder));
                        }

                    } catch (Exception e) {
                        // Any exception is logged and not rethrown, leaving the caller unaffected.
                        PF_Log.e(this, "Unable to update damaged state of feature", e);
                    }
                }

                @Override
                public int getButtonDrawable(Context context, PF_Feature feature) {
                    // This is the button image; the menu entry uses the drawable from
                    // getMenuDrawable.
                    return R.drawable.damaged_selector;
                }

        @Override
        public int getMenuDrawable(Context context, PF_Feature feature) {
            return R.drawable.damaged_item;
        }
            };
        }

        // Return button
        return _button;
    }
}
