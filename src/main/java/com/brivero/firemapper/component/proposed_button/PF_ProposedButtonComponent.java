/*
 * Provides one feature-action button that switches an editable map point or line to the proposed
 * version of its type. The button is built on the first featureButton call and cached in a field,
 * so later calls return the same instance. Its isButtonEnabled checks the organisation's
 * proposed-feature flag, the feature kind, whether the type has a proposed counterpart, and
 * whether the feature is not deleted and can be edited. Its onClick copies the feature into a
 * builder, applies the user's current track and the proposed type, and hands the rebuilt feature
 * to the map service.
 */
package com.brivero.firemapper.component.proposed_button;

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

public class PF_ProposedButtonComponent extends PF_Component implements PF_FeatureButtonAddon {

    /**
     * Cached button; null until the first featureButton call creates it.
     */
    private PF_FeatureButton _button = null;

    /*
     * PF_FeatureButtonAddon Implementation
     */

    @Override
    public PF_FeatureButton featureButton() {

        // Created lazily on first use; every later call returns this same anonymous instance.
        if (this._button == null) {
            this._button = new PF_FeatureButton() {

                @Override
                public boolean isButtonEnabled(Context context, PF_Feature feature) {

                    // Anything that is not a map feature is rejected first, so the cast to
                    // PF_MapFeature at the end of this method cannot fail.
                    if (feature instanceof PF_MapFeature == false) {
                        return false;
                    }

                    // Organisation-level switch: with the proposed feature turned off, the button
                    // is disabled for every feature.
                    if (PF_OrganisationService.getInstance(context).getAppFeatures().proposedFeature() == false) {
                        return false;
                    }

                    // Only points and lines qualify, and only when their type has a proposed
                    // counterpart; otherwise there is nothing to switch to.
                    if (feature instanceof PF_MapPoint) {

                        PF_MapPoint point = (PF_MapPoint) feature;
                        if (point.type.getProposed() == null) {
                            return false;
                        }
                    }
                    else if (feature instanceof PF_MapLine) {

                        PF_MapLine line = (PF_MapLine) feature;
                        if (line.type.getProposed() == null) {
                            return false;
                        }
                    }
                    else {
                        return false;
                    }

                    PF_MapFeature _feature = (PF_MapFeature) feature;
                    // A feature that passes the type checks is still disabled once it is deleted
                    // or when canEdit refuses it.
                    return _feature.deleted == false && _feature.canEdit();
                }

                @Override
                public void onClick(Activity activity, PF_Feature feature) {

                    // Any exception from the service lookups, building or updating is logged and
                    // swallowed, so a failed click leaves the feature as it was and raises nothing
                    // to the caller.
                    try {

                        PF_MapService mapService = PF_MapService.getInstance(activity);
                        PF_MyTrackService myTrackService = PF_MyTrackService.getInstance(activity);

                        if (feature instanceof PF_MapPoint) {

                            PF_MapPoint point = (PF_MapPoint) feature;
                            PF_MapPointType proposedType = point.type.getProposed();
                            // Checked again here, so a click on a point whose type has no proposed
                            // counterpart changes nothing.
                            if (proposedType == null) {
                                return;
                            }

                            PF_MapPointBuilder pointBuilder = new PF_MapPointBuilder();
                            // update copies the existing point into the builder first; type is
                            // assigned afterwards, so it replaces the copied type with the
                            // proposed one.
                            pointBuilder.update(point);
                            pointBuilder.track(myTrackService.getTrack());
                            pointBuilder.type = proposedType;

                            // The rebuilt point, with its new type and the current user track, is
                            // passed to the map service as the updated feature.
                            mapService.updateFeature(new PF_MapPoint(pointBuilder));
                        }
                        else if (feature instanceof PF_MapLine) {

                            PF_MapLine line = (PF_MapLine) feature;
                            PF_MapLineType proposedType = line.type.getProposed();
                            if (proposedType == null) {
                                return;
                            }

                            PF_MapLineBuilder lineBuilder = new PF_MapLineBuilder();
                            // Same steps as for points: copy the existing line, stamp it with the
                            // current track, then replace its type.
                            lineBuilder.update(line);
                            lineBuilder.track(myTrackService.getTrack());
                            lineBuilder.type = proposedType;

                            mapService.updateFeature(new PF_MapLine(lineBuilder));
                        }
                    }
                    catch (Exception ex) {

                        PF_Log.e(this, ex);
                    }
                }

                @Override
                public int getButtonDrawable(Context context, PF_Feature feature) {
                    // The icons and text are fixed and do not depend on the context or the feature
                    // passed in.
                    return R.drawable.proposed_selector;
                }

                @Override
                public int getMenuDrawable(Context context, PF_Feature feature) {
                    return R.drawable.proposed_item;
                }

                @Override
                public int getOrder() {
                    return 50;
                }

                @Override
                public String getText(Context context, PF_Feature feature) {
                    return "Mark as Proposed";
                }
            };
        }

        return this._button;
    }
}
