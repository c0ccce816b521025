/*
 * Location source started with a listener for its location changes and stopped by context; it also
 * reports whether it is enabled, its status, its accuracy and a status icon.
 */
package com.brivero.firemapper.addons;

import android.app.Activity;
import android.content.Context;

import com.brivero.firemapper.component.search.PF_Status;

public interface PF_LocationProviderAddon {

    void stopLocationProvider(Context context);
    void startLocationProvider(Activity activity, Context context, PF_LocationProviderListener listener);
    boolean enabled();
    PF_Status getLocationStatus();
    int getAccuracy();
    int getLocationStatusIcon();

}
