/*
 * Receives each intent MainActivity gets, at launch or through onNewIntent.
 */
package com.brivero.firemapper.addons;

import android.app.Activity;
import android.content.Intent;

public interface PF_IntentAddon {
    void onIntent(Activity activity, Intent intent);
}
