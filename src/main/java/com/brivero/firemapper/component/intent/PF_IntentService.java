/*
 * Runs on a worker thread for intents sent by notification actions. It turns the type code back
 * into a PF_IntentType and passes the intent to each action addon that the component manager
 * returns.
 */
package com.brivero.firemapper.component.intent;

import android.app.IntentService;
import android.content.Intent;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_ActionAddon;
import com.brivero.firemapper.component.PF_ComponentManager;

// Class that inherits from an IntentService
public class PF_IntentService extends IntentService
{
    public PF_IntentService()
    {
        super("IntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing extra defaults to 0, which maps to Unknown. A code with no matching type gives
        // null, and that null is passed to the addons as is.
        PF_IntentType type = PF_IntentType.fromCode(intent.getIntExtra("IntentType", 0));
        // Each addon is called inside its own try block, so one failing addon only logs the error
        // and the rest still receive the intent.
        for (PF_ActionAddon addon : PF_ComponentManager.getAddons(PF_ActionAddon.class))
            try
            {
                addon.onIntent(getBaseContext(), type, intent);
            }
            catch (Exception ex)
            {
                PF_Log.e(this, "Unable to progress intent", ex);
            }
    }
}
