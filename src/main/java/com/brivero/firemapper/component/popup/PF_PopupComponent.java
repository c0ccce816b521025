/*
 * Keeps one popup view in the main layout in step with the selected feature and the user's
 * location. onLoadPreLayout creates the view, seeds it with the editor service's selected feature
 * and adds it. onFeatureSelected and onLocationUpdate then push changes into it, and
 * onUnloadLayout drops the reference so that later updates are ignored.
 */
package com.brivero.firemapper.component.popup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_LocationAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.popup.view.PopupView;
import com.google.android.gms.maps.GoogleMap;

public class PF_PopupComponent
    extends PF_Component
    implements PF_SelectFeatureAddon, PF_LayoutAddon, PF_LocationAddon {

    /**
     * Null before the layout loads and after it unloads; every update path checks it first.
     */
    private PopupView _popupView = null;

    @Override
    public void onFeatureSelected(Context context, PF_Feature feature) {
        if(_popupView != null){
            _popupView.setFeature(context, feature);
        }

    }

    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase frag, RelativeLayout mainLayout) {
        final PF_EditorService editorService = PF_EditorService.getInstance(activity);
        PF_Feature selectedFeature = editorService.getSelectedFeature();

        // A leftover view is only logged, and the new view then replaces the reference.
        if(_popupView != null){
            PF_Log.e(this, "Popup view already exists");
        }

        _popupView = new PopupView(activity);
        _popupView.setFragment(frag);
        _popupView.setFeature(activity, selectedFeature);
        mainLayout.addView(_popupView);
    }

    @Override
    public void onLoadLayout(Activity activity,
                      FragmentBase frag,
                      RelativeLayout relativeLayout,
                      GoogleMap map){}

    @Override
    public void onUnloadLayout(Activity activity) {
        // Only the reference is dropped; this method does not remove the view from the layout.
        _popupView = null;
    }

    @Override
    public void onLocationUpdate(Context context,
                                 final PF_Location location,
                                 boolean stationary) {

        if(_popupView == null){
            // Expected
            return;
        }

        // Update the popup on the UI thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    // Checked again because onUnloadLayout may clear the view between the post and
                    // the run.
                    if(_popupView == null){
                        // Expected
                        return;
                    }

                    _popupView.setUserLocation(location);
                }catch(Exception ex){
                    PF_Log.e(this, ex);
                }
            }
        });
    }
}
