/*
 * Puts a GPS photo button on the map that opens the camera dialog on the current fragment once
 * camera and location permissions are granted. The layout callbacks manage shared state.
 * onLoadPreLayout stores the fragment that the click handler needs. onUnloadLayout clears that
 * fragment along with the cached button, so the next mapButton call builds a fresh one. Visibility
 * comes from the organisation's gpsPhoto feature flag, and the button text names the permission
 * that is still missing.
 */
package com.brivero.firemapper.component.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_MapButton;
import com.brivero.firemapper.component.camera.fragment.PF_CameraFragment;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.google.android.gms.maps.GoogleMap;

public class PF_CameraComponent extends PF_Component implements PF_MapButtonAddon, PF_LayoutAddon {
    /**
     * Request codes passed to requestPermissions; the activity gets them back with the permission
     * result, which tells the two requests apart.
     */
    private static final int REQUEST_GPS = 209;
    private static final int REQUEST_CAMERA = 200;
    /**
     * Set by onLoadPreLayout and cleared by onUnloadLayout; stays null until a layout has loaded.
     */
    private @Nullable FragmentBase _fragmentBase;
    private @Nullable
    PF_MapButton _cameraButton = null;

    @Override
    public @Nullable
    PF_MapButton mapButton() {
        // Built lazily and cached until onUnloadLayout discards it.
        if (_cameraButton == null) {
            _cameraButton = new PF_MapButton() {
                @Override
                public boolean isEnabled(Context context) {
                    return PF_OrganisationService.getInstance(context).getAppFeatures().gpsPhoto();
                }

                @Override
                public String getText(Context context) {
                    // The camera is checked before location, so when both are missing the text
                    // names only the camera; location counts as missing if either fine or coarse
                    // is denied.
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
                        return "FireMapper needs permission to access the camera";
                    else if ((ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) ||
                            (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED))
                        return "FireMapper needs permission to access the GPS";
                    else
                        return "Take a GPS Photo";
                }

                @Override
                public void onClick(Activity activity) {
                    // With no stored fragment there is nowhere to show the dialog, so a click
                    // before onLoadPreLayout or after onUnloadLayout is ignored.
                    if (_fragmentBase == null)
                        return;
                    // Each click asks for one permission set: the camera first, then location on a
                    // later click. Only a click made after both are granted opens the camera
                    // dialog.
                    if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        PF_MessageService.error("FireMapper needs permission to access the camera");
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                    } else if ((ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) ||
                            (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)) {
                        PF_MessageService.error("FireMapper needs permission to access the GPS");
                        // Fine and coarse location are requested together because a denial of
                        // either one blocks the photo.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_GPS);
                    } else
                        _fragmentBase.showDialog(new PF_CameraFragment());
                }

                @Override
                public int getButtonDrawable(Context context) {
                    return R.drawable.camera_selector;
                }

                @Override
                public int getOrder() {
                    // Position among the map buttons, compared against the other buttons' getOrder
                    // values.
                    return 5;
                }
            };
        }
        return _cameraButton;
    }

    /**
     * Nothing to do once the map is ready, because the fragment was already captured in
     * onLoadPreLayout.
     */
    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout layout, GoogleMap gMap) {

    }

    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout layout) {
        _fragmentBase = fragment;
    }

    @Override
    public void onUnloadLayout(Activity activity) {
        _fragmentBase = null;
        // Dropping the button makes mapButton build a new one on the next call.
        _cameraButton = null;
    }
}
