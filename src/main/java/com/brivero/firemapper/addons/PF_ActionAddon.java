/*
 * Hook receiving an intent along with its PF_IntentType and a context.
 */
package com.brivero.firemapper.addons;

import android.content.Context;
import android.content.Intent;

import com.brivero.firemapper.component.intent.PF_IntentType;

public interface PF_ActionAddon {

    public void onIntent(Context context, PF_IntentType action, Intent intent);

}
