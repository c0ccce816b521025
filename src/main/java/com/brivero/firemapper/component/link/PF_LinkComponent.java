/*
 * Passes the data URI of an incoming intent to PF_LinkService.processLink and ignores intents that
 * carry no data.
 */
package com.brivero.firemapper.component.link;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brivero.firemapper.addons.PF_IntentAddon;
import com.brivero.firemapper.component.PF_Component;

public class PF_LinkComponent extends PF_Component implements PF_IntentAddon {

    @Override
    public void onIntent(Activity activity, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        PF_LinkService.processLink(activity, uri);
    }
}
