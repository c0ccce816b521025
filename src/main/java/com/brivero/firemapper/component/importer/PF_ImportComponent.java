/*
 * Passes each intent this component receives to the shared import service, which processes it
 * using the receiving activity.
 */
package com.brivero.firemapper.component.importer;

import android.app.Activity;
import android.content.Intent;

import com.brivero.firemapper.addons.PF_IntentAddon;
import com.brivero.firemapper.component.PF_Component;

public class PF_ImportComponent extends PF_Component implements PF_IntentAddon {

    @Override
    public void onIntent(Activity activity, Intent intent) {
        PF_ImportService importService = PF_ImportService.getInstance(activity);
        importService.processIntent(intent, activity);
    }
}
