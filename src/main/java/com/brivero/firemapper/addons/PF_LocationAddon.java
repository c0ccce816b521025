package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_Location;

public interface PF_LocationAddon {

    /**
     * The flag marks whether the location service judges the device to be stationary.
     */
    void onLocationUpdate(Context context, PF_Location location, boolean stationary);

}
