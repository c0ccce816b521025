/*
 * Supplies a single feature button that switches a map point to its "confirmed" type. It is
 * enabled only when the organisation's app features allow confirmation, the feature is a point
 * whose type has a confirmed counterpart, and the point is not deleted and can be edited. Lines
 * and other features never qualify. Clicking rebuilds the point with the confirmed type and the
 * current track and passes it to the map service in place of the old point. One button instance is
 * made on the first request and reused after that.
 */
package com.brivero.firemapper.component.confirmed_button;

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

public class PF_ConfirmedButtonComponent extends PF_Component implements PF_FeatureButtonAddon {

    /**
     * Cached button, null until the first featureButton call builds it.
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
                    // Shares order value 50 with the completed and damaged buttons.
                    return 50;
                }

                @Override
                public String getText(Context context, PF_Feature feature) {
                    return "Mark as Confirmed";
                }

                // Returns false at the first failing check, in this order: the settings switch,
                // then whether the feature is a point with a confirmed type, then the deleted and
                // edit state.
                public boolean isButtonEnabled(Context context, PF_Feature feature) {

                    // Check confirmed feature enabled in settings
                    if (!PF_OrganisationService.getInstance(context).getAppFeatures().confirmedFeature()) {
                        return false;
                    }

                    // Get feature type
                    if (feature instanceof PF_MapPoint) {

                        // If not found
                        if (((PF_MapPoint) feature).type.getConfirmed() == null) {
                            return false;
                        }
                    } else {
                        return false;
                    }

                    // If feature deleted/cannot edit
                    PF_MapFeature mapFeature = (PF_MapFeature) feature;
                    // Only points reach this test, so a deleted or non-editable point hides the
                    // button even when a confirmed type exists.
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

                        // Replace feature
                        if (feature instanceof PF_MapPoint) {
                            // Find type
                            PF_MapPointType type = ((PF_MapPoint) feature).type.getConfirmed();
                            // A point type with no confirmed counterpart leaves the point
                            // unchanged instead of rebuilding it with a null type.
                            if (type == null) {
                                return;
                            }

                            // Replace point
                            PF_MapPointBuilder builder = new PF_MapPointBuilder();
                            // The builder copies the existing point, then the current track and
                            // the confirmed type overwrite its values. The new point built from it
                            // is handed to updateFeature.
                            builder.update((PF_MapPoint) feature);
                            builder.track(myTrackService.getTrack());
                            builder.type = type;
                            mapService.updateFeature(new PF_MapPoint(builder));

                        }

                    } catch (Exception e) {
                        // Failures are logged and swallowed; the click never throws. Features that
                        // are not points fall through the try block with no change.
                        PF_Log.e(this, "Unable to update confirmed state of feature", e);
                    }
                }

                @Override
                public int getButtonDrawable(Context context, PF_Feature feature) {
                    return R.drawable.confirmed_selector;
                }

        @Override
        public int getMenuDrawable(Context context, PF_Feature feature) {
            return R.drawable.confirmed_item;
        }
            };
        }

        // Return button
        return _button;
    }
}
