/*
 * Supplies a single feature button that switches a map point or line to its "completed" type.
 * isButtonEnabled offers it only when three things hold: the organisation's app features turn
 * completion on, the feature's type has a completed counterpart, and the feature is neither
 * deleted nor barred from editing. onClick rebuilds the feature through its builder with the
 * completed type and the current track, and hands the new object to the map service. The button is
 * created on the first featureButton call and that same instance is returned on every later call.
 */
package com.brivero.firemapper.component.completed_button;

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
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;

public class PF_CompletedButtonComponent extends PF_Component implements PF_FeatureButtonAddon {

    /**
     * Cached button: null until the first featureButton call creates it, then reused for the life
     * of this component.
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
                    // This is the same order value as the confirmed and damaged buttons; the
                    // delete button uses 0.
                    return 50;
                }

                @Override
                public String getText(Context context, PF_Feature feature) {
                    return "Mark as Completed";
                }

                // Each failing check returns false at once, in this order: the settings switch,
                // then whether the feature's type defines a completed type, then the deleted and
                // edit state. A feature that is neither a point nor a line never qualifies.
                public boolean isButtonEnabled(Context context, PF_Feature feature) {

                    // Check completed feature enabled in settings
                    if (!PF_OrganisationService.getInstance(context).getAppFeatures().completedFeature()) {
                        return false;
                    }

                    // Get feature type
                    if (feature instanceof PF_MapPoint) {

                        // If not found
                        if (((PF_MapPoint)feature).type.getCompleted() == null) {
                            return false;
                        }
                    } else if (feature instanceof  PF_MapLine) {

                        // If not found
                        if (((PF_MapLine)feature).type.getCompleted() == null) {
                            return false;
                        }
                    } else {
                        return false;
                    }

                    // If feature deleted/cannot edit
                    PF_MapFeature mapFeature = (PF_MapFeature) feature;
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
                            PF_MapPointType type = ((PF_MapPoint) feature).type.getCompleted();
                            // Checked again so that a point whose type has no completed
                            // counterpart is left untouched rather than rebuilt with a null type.
                            if (type == null) {
                                return;
                            }

                            // Replace point
                            PF_MapPointBuilder builder = new PF_MapPointBuilder();
                            // The builder starts as a copy of the existing point, then its track
                            // and type are overwritten. The fresh PF_MapPoint built from it is
                            // what goes to updateFeature; the original object is not changed here.
                            builder.update((PF_MapPoint) feature);
                            builder.track(myTrackService.getTrack());
                            builder.type = type;
                            mapService.updateFeature(new PF_MapPoint(builder));

                        } else if (feature instanceof PF_MapLine) {
                            // Find type
                            PF_MapLineType type = ((PF_MapLine) feature).type.getCompleted();
                            if (type == null) {
                                return;
                            }

                            // Replace line
                            PF_MapLineBuilder builder = new PF_MapLineBuilder();
                            // This is the same rebuild as for points, using the line builder and
                            // the line's completed type.
                            builder.update((PF_MapLine) feature);
                            builder.track(myTrackService.getTrack());
                            builder.type = type;
                            mapService.updateFeature(new PF_MapLine(builder));
                        }

                    } catch (Exception e) {
                        // Any failure, including a service lookup, is only logged, so the click
                        // never throws to its caller.
                        PF_Log.e(this, "Unable to update confirmed state of feature", e);
                    }
                }

                @Override
                public int getButtonDrawable(Context context, PF_Feature feature) {
                    // This is the image for the button itself; getMenuDrawable below supplies the
                    // image for the menu entry.
                    return R.drawable.completed_selector;
                }

        @Override
        public int getMenuDrawable(Context context, PF_Feature feature) {
            return R.drawable.completed_item;
        }
            };
        }

        // Return button
        return _button;
    }
}
