/*
 * Layout hooks: the pre-layout hook gets no GoogleMap, the load hook also gets the GoogleMap, and
 * unload gets only the activity.
 */
package com.brivero.firemapper.addons;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.google.android.gms.maps.GoogleMap;

public interface PF_LayoutAddon {
    void onLoadPreLayout(Activity activity, FragmentBase fragmentBase, RelativeLayout layout);
    void onLoadLayout(Activity activity, FragmentBase fragmentBase, RelativeLayout layout, GoogleMap map);
    void onUnloadLayout(Activity activity);
}
