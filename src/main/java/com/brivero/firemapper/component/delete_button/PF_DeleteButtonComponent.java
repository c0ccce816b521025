/*
 * Provides the delete feature button and, as a layout addon, keeps the map and container needed to
 * animate a deleted point. A click checks the feature's layer for delete permission, then either
 * opens PF_DeleteDialog to confirm or deletes at once through PF_DeleteService. A direct delete
 * shows a success message and, for points, plays an animation on a copy of the point's image at
 * its screen position. The layout callbacks set the container, map and image size that the
 * animation reads, and unloading clears the map and container, which stops later animations.
 */
package com.brivero.firemapper.component.delete_button;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.google.android.gms.maps.GoogleMap;

public class PF_DeleteButtonComponent extends PF_Component implements PF_FeatureButtonAddon, PF_LayoutAddon {

    /**
     * Cached button, created on the first featureButton call and reused afterwards.
     */
    private PF_FeatureButton _deleteButton = null;

    // Values for delete animation
    private int _imageSize;
    /**
     * The animation image is added to this view. It is set in onLoadPreLayout and cleared in
     * onUnloadLayout, while _imageSize is set in onLoadLayout and left unchanged by unloading.
     */
    private RelativeLayout _container;
    /**
     * Used to project a point's coordinate to screen pixels; it is non-null only between
     * onLoadLayout and onUnloadLayout.
     */
    private GoogleMap _googleMap;

    @Override
    public PF_FeatureButton featureButton() {

        // If not already created
        if (_deleteButton == null) {

            // Create Delete Button
            _deleteButton = new PF_FeatureButton() {

                @Override
                public int getOrder() {
                    // Order 0, lower than the value 50 used by the mark-as buttons.
                    return 0;
                }

                @Override
                public String getText(Context context, PF_Feature feature) {
                    return "Delete Feature";
                }

                // Offered only for map features that allow deletion and are not already deleted.
                // No organisation setting is consulted here, unlike the mark-as buttons.
                public boolean isButtonEnabled(Context context, PF_Feature feature) {
                    if (!(feature instanceof PF_MapFeature)) {
                        return false;
                    }
                    PF_MapFeature mapFeature = (PF_MapFeature) feature;
                    return (mapFeature.canDelete() && !mapFeature.deleted);
                }

                @Override
                public void onClick(Activity activity, PF_Feature feature) {

                    // Get map feature from data
                    final PF_MapFeature mapFeature = (PF_MapFeature) feature;

                    // Show indicator that we're deleting
                    PF_MessageService.info("Deleting " + mapFeature.getFeatureType() + " ...");

                    // Get layer for feature
                    PF_LayerInfo layerInfo = mapFeature.getLayerInfo();
                    // The "Deleting" message has already been shown by this point. Without layer
                    // info neither permission nor confirmation can be checked, so the click stops
                    // with only a log entry.
                    if (layerInfo == null) {
                        PF_Log.e(this, "Unable to delete. No layer info");
                        return;
                    }

                    // Check if can delete
                    if (!layerInfo.canDelete(mapFeature)) {
                        // This permission check is at layer level, separate from the feature's own
                        // canDelete used to enable the button. Once it passes, the layer decides
                        // whether the dialog asks first or the delete runs straight away.
                        PF_Log.e(this, "Unable to delete. No delete permission");
                        return;
                    }

                    // Check if need confirmation
                    if (layerInfo.confirmDelete(mapFeature)) {

                        // Ask for confirmation before deleting
                        PF_DeleteDialog.show(activity, mapFeature);

                    } else {

                        // Delete feature
                        deleteFeature(activity, mapFeature);
                    }
                }

                @Override
                public int getButtonDrawable(Context context, PF_Feature feature) {
                    // Button image; the menu entry uses delete_item from getMenuDrawable.
                    return R.drawable.delete_selector;
                }

        @Override
        public int getMenuDrawable(Context context, PF_Feature feature) {
            return R.drawable.delete_item;
        }
            };
        }

        // Return button
        return _deleteButton;
    }

    // onLoadPreLayout/onLoadLayout/onUnloadLayout notifications
    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout container) {
        // The container is captured before layout so the animation has a parent view to add its
        // image to.
        _container = container;
    }

    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout container, GoogleMap googleMap) {
        _googleMap = googleMap;
        // The size is 32 scaled by a truncated density factor. For example, densityDpi 480 gives
        // 480/160 = 3, so 96 px; densityDpi 240 gives 1.5, cut to 1, so 32 px.
        _imageSize = 32 * (int)(activity.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    @Override
    public void onUnloadLayout(Activity activity) {
        // Clearing both fields disables later animations, since showAnimation and its posted
        // runnable test for null before using them.
        _googleMap = null;
        _container = null;
    }

    // Perform the deletion
    private void deleteFeature(Context context, PF_MapFeature feature) {
        // The success message and animation run only if deleteFeature returns normally; any
        // exception opens an error dialog instead.
        try {
            // Perform the delete
            PF_DeleteService.getInstance(context).deleteFeature(feature);
            // Show indicator that delete has succeeded
            PF_MessageService.info("\u2713 " + feature.getFeatureType() + " Deleted");
            // Create animation on map
            showAnimation(context, feature);
        } catch (Exception e) {
            PF_ErrorDialog.show(context, "Unable to Delete Feature", e);
        }
    }

    // Create animation for deleted map point on map
    private void showAnimation(final Context context, final PF_MapFeature mapFeature) {

        // Only points are animated
        if (!(mapFeature instanceof PF_MapPoint)) {
            // Lines and other features are deleted without any animation.
            return;
        }

        // Make sure map initialised
        if (_googleMap == null || _container == null) {
            // Exits early when no layout is loaded, so nothing is posted to the main thread.
            return;
        }

        // Run on UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Make sure map initialised
                    if (_googleMap == null || _container == null) {
                        // Tested again because onUnloadLayout can run between posting this
                        // runnable and its execution.
                        return;
                    }

                    // Load animation
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.delete_point);

                    // Get image location
                    Point p = _googleMap.getProjection().toScreenLocation(mapFeature.getCoordinate());

                    // Setup delete image at location of map point
                    RelativeLayout.LayoutParams params =
                            new RelativeLayout.LayoutParams(_imageSize, _imageSize);
                    // The margins put the image's top-left corner half its size up and left of the
                    // projected point, which centres it there. For example, point (200, 300) with
                    // size 96 gives left 152 and top 252.
                    params.setMargins(p.x - _imageSize / 2, p.y - _imageSize / 2, 0, 0);

                    // Add to container
                    final ImageView iv = new ImageView(context);
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iv.setLayoutParams(params);
                    // The image shows the deleted feature's own bitmap, so the animation plays on
                    // a copy of how the point looked.
                    iv.setImageBitmap(mapFeature.getBitmap(context));
                    _container.addView(iv);

                    // On animation done, hide and remove the image
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // Post clean-up to main thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleanup runs in a later main-thread message. The image is
                                    // hidden and its bitmap dropped first; removal from the
                                    // container happens only if the layout is still loaded.
                                    try {
                                        // Hide image
                                        iv.setVisibility(View.GONE);

                                        // Free image
                                        iv.setImageBitmap(null);

                                        // Remove from layout
                                        if (_container != null) {
                                            _container.removeView(iv);
                                        }
                                    } catch (Exception e) {
                                        PF_Log.e(this, e);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    //And tell it to start
                    iv.startAnimation(anim);

                } catch (Exception e) {
                    // A failure while building or starting the animation is only logged; the
                    // delete has already succeeded by then.
                    PF_Log.e(this, e);
                }
            }
        });
    }
}
