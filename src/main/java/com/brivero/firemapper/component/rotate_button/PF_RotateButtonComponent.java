/*
 * Supplies one feature button that rotates an editable map point clockwise in 45-degree steps. The
 * host checks isButtonEnabled before offering the button. onClick copies the point into a
 * PF_MapPointBuilder, sets the new rotation, stores the rebuilt point through PF_MapService and
 * reports the result through PF_MessageService.
 */
package com.brivero.firemapper.component.rotate_button;

import android.app.Activity;
import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;

public class PF_RotateButtonComponent extends PF_Component implements PF_FeatureButtonAddon {

    /**
     * Created on the first featureButton call and returned on every later call, so the host always
     * gets the same instance.
     */
    private PF_FeatureButton _rotateButton = null;

    @Override
    public PF_FeatureButton featureButton() {
        if (_rotateButton == null) {
            _rotateButton = new PF_FeatureButton() {
                @Override
                public boolean isButtonEnabled(Context context, PF_Feature feature) {
                    if (!(feature instanceof PF_MapPoint)) {
                        return false;
                    }
                    PF_MapPoint point = (PF_MapPoint)feature;
                    // A point passes only if its type allows rotation, it can be edited and it is
                    // not flagged deleted; any other feature, or null, disables the button.
                    if (!point.type.isRotatable()) {
                        return false;
                    }
                    return point.canEdit() && !point.deleted;
                }

                @Override
                public void onClick(Activity activity, PF_Feature feature) {
                    try {
                        // The cast is unchecked; a non-point feature throws, and the catch below
                        // logs it and shows the error message instead of rotating.
                        PF_MapPoint point = (PF_MapPoint)feature;

                        PF_MapService mapService = PF_MapService.getInstance(activity);
                        PF_MyTrackService trackService = PF_MyTrackService.getInstance(activity);

                        PF_MapPointBuilder builder = new PF_MapPointBuilder();
                        // Starts from a copy of the existing point's values, then replaces its
                        // track with the current one before the rotation is set.
                        builder.update(point);
                        builder.track(trackService.getTrack());
                        // Rotate by 45 degrees at a time, from 0 when the point has no rotation
                        builder.rotation = (short)(((point.invalidRotation() ? 0 : point.rotation) + 45) % 360);
                        // Worked steps: 315 becomes 360 % 360 = 0, 90 becomes 135, and an invalid
                        // rotation becomes 45.
                        PF_MapPoint updated = new PF_MapPoint(builder);

                        mapService.updateFeature(updated);
                        // Types that report 8 rotations get the new rotation's long name appended
                        // to the message; other types get only the feature type.
                        if (point.type.getRotationsForType() == 8) {
                            PF_MessageService.info(" ↻ Rotated '" + point.getFeatureType() + "' ("
                                    + updated.getRotationLongName() + ")");
                        } else {
                            PF_MessageService.info(" ↻ Rotated '" + point.getFeatureType() + "'");
                        }
                    } catch (Exception e) {
                        PF_Log.e(this, "Unable to rotate point", e);
                        PF_MessageService.error("Unable to rotate point");
                    }
                }

                @Override
                public int getButtonDrawable(Context context, PF_Feature polygon) {
                    // The toolbar button and the menu item use different drawables, and neither
                    // depends on the feature passed in.
                    return R.drawable.cw_selector;
                }

                @Override
                public int getMenuDrawable(Context context, PF_Feature polygon) {
                    return R.drawable.cw_item;
                }

                @Override
                public int getOrder() {
                    return 0;
                }

                @Override
                public String getText(Context context, PF_Feature feature) {
                    return "Rotate Feature";
                }
            };
        }
        return _rotateButton;
    }
}
