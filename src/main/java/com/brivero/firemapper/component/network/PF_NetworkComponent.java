/*
 * Forwards connectivity-change broadcasts to every registered PF_NetworkAddon while an activity is
 * in the foreground. onActivityResume registers one receiver bound to that activity, and
 * onActivityPause unregisters it, so resume and pause should come in pairs on the same activity.
 * The _receiver field both guards against double registration and marks whether there is anything
 * to unregister.
 */
package com.brivero.firemapper.component.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_ActivityAddon;
import com.brivero.firemapper.addons.PF_NetworkAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;

public class PF_NetworkComponent extends PF_Component implements PF_ActivityAddon {
    private BroadcastReceiver _receiver;


    @Override
    public void onActivityPause(Activity activity) {
        // Unregistering a receiver that was never registered throws, so the null check keeps a
        // pause without a prior resume harmless.
        if(_receiver != null) {
            // Close the Broadcast Receiver
            activity.unregisterReceiver(_receiver);
            _receiver = null;
        }
    }

    @Override
    public void onActivityResume(final Activity activity) {
        // Skip as already running
        if(_receiver != null) {
            return;
        }

        // Skip as finishing!
        if(activity == null || activity.isFinishing()) {
            return;
        }

        // Build the Receiver for network changes
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver captures the activity passed to resume, so a broadcast that arrives
                // while that activity is finishing is logged and dropped.
                if(activity.isFinishing()){
                    PF_Log.e(this,"Activity is finishing!");
                    return;
                }

                // "networkInfo" is the extra key the connectivity broadcast uses for its
                // NetworkInfo; the value may be null, and addons receive it as is.
                NetworkInfo info = intent.getParcelableExtra("networkInfo");

                for(PF_NetworkAddon addon : PF_ComponentManager.getAddons(PF_NetworkAddon.class)) {
                    // Each addon call is wrapped on its own, so a failing addon is logged and the
                    // remaining addons are still notified.
                    try {
                        addon.onConnectionChange(activity, info);
                    } catch (Exception e){
                        PF_Log.e(this,e);
                    }
                }
            }
        };

        // Build an Intent filter
        IntentFilter i = new IntentFilter();
        i.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Register the Broadcast Receiver
        activity.registerReceiver(_receiver, i);
    }

}
