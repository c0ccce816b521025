/*
 * Receives each new location along with the provider that produced it.
 */
package com.brivero.firemapper.addons;

import com.brivero.firemapper.component.map.object.PF_Location;

public interface PF_LocationProviderListener {

    public void onProviderLocationChange(PF_LocationProviderAddon locationProvider, PF_Location location);

}
