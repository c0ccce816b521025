/*
 * Reloads the shared maps whenever the organisation changes, running the load on a new background
 * thread so the caller is not blocked; failures are only logged.
 */
package com.brivero.firemapper.component.maps;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_OrganisationAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;

public class PF_MapsComponent extends PF_Component implements PF_OrganisationAddon {

  @Override
  public void onOrganisationChanged(final Context appContext, PF_ConfigFile configFile) {
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          PF_MapsService.getInstance(appContext).loadSharedMaps();
        } catch (Exception ex) {
          PF_Log.e(this, ex);
        }
      }
    }).start();
  }

}
