package com.brivero.firemapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivero.firemapper.addons.PF_ActivityAddon;
import com.brivero.firemapper.addons.PF_IntentAddon;
import com.brivero.firemapper.addons.PF_IntervalAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.mainmenu.fragment.MainMenuFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Single host activity that passes lifecycle events to addons from PF_ComponentManager and keeps
 * the current map across recreation. Intents go to every PF_IntentAddon and pause and resume go to
 * every PF_ActivityAddon; while the activity is resumed, a Timer drives PF_IntervalAddon
 * callbacks. A fresh start shows the main menu, while recreation rebuilds the map set from the id
 * saved in onSaveInstanceState and hands it to PF_MapService. Each addon call is wrapped so an
 * exception in one addon is logged and the rest still run.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Bundle key under which the current map id string is saved and restored.
     */
    public static final String MAP_ID = "map_id";

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        for (PF_IntentAddon addon : PF_ComponentManager.getAddons(PF_IntentAddon.class)) {
            try {
                addon.onIntent(this, newIntent);
            } catch (Exception e) {
                PF_Log.e(addon, e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main_activity);

        // The launch intent is dispatched only on a fresh start; on recreation it was already
        // delivered, and later intents arrive through onNewIntent.
        if (savedInstanceState == null) {
            for (PF_IntentAddon addon : PF_ComponentManager.getAddons(PF_IntentAddon.class)) {
                try {
                    addon.onIntent(this, this.getIntent());
                } catch (Exception e) {
                    PF_Log.e(addon, e);
                }
            }
        }

        if (savedInstanceState == null) {
            // If first run then load the Main Menu
            MainMenuFragment mainMenu = new MainMenuFragment();
            // On recreation the system restores the existing fragments, so adding the menu only
            // here avoids stacking a second copy.
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, mainMenu);
            fragmentTransaction.commit();
        } else {
            // Check for a previous map
            if (savedInstanceState.containsKey(MAP_ID)) {
                // A failed load is reported in an error dialog, and the activity continues with no
                // map set restored.
                PF_MapID mapID = PF_MapID.fromString(savedInstanceState.getString(MAP_ID));
                try {
                    PF_MapSet mapSet = new PF_MapSet.Builder().load(mapID, this).build();
                    PF_MapService.getInstance(this).setMapSet(mapSet);

                } catch (Exception e) {
                    PF_ErrorDialog.show(this, "Unable to restore map", e);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PF_MapID mapID = PF_MapService.getInstance(this).getMapID();
        if (mapID != null) {
            // Only the id string goes in the bundle; onCreate loads the map set again from it.
            outState.putString(MAP_ID, mapID.toString());
        }
        PF_MapService.getInstance(this).save();
    }

    /**
     * Tick counter passed to interval addons; it is incremented before each dispatch and never
     * reset, so the first call receives 2 and the count keeps rising across pause and resume.
     */
    private long _count = 1;

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, addons are not told of the pause and the timer is left running; its task
        // cancels itself on the next tick once isFinishing() is true.
        if (this.isFinishing()) {
            return;
        }

        for (PF_ActivityAddon addon : PF_ComponentManager.getAddons(PF_ActivityAddon.class)) {
            try {
                addon.onActivityPause(this);
            } catch (Exception e) {
                PF_Log.e(addon, e);
            }
        }

        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Timer for interval callbacks, created in onPostResume and cancelled and cleared in onPause.
     */
    private Timer timer;

    @Override
    protected void onPostResume() {
        super.onPostResume();
        for (PF_ActivityAddon addon : PF_ComponentManager.getAddons(PF_ActivityAddon.class)) {
            try {
                addon.onActivityResume(this);
            } catch (Exception e) {
                PF_Log.e(addon, e);
            }
        }

        final Activity activity = this;
        // A new Timer is made on every resume, so the cancel in onPause is what keeps only one
        // running.
        timer = new Timer();
        // The addon list is read once per resume; addons registered later are not ticked until the
        // next resume.
        final PF_IntervalAddon[] intervalAddons = PF_ComponentManager.getAddons(PF_IntervalAddon.class);
        // The first tick fires 5 seconds after resume, then every 10 seconds.
        timer.schedule(
            new TimerTask() {
                @Override
                public void run() {

                    if (isFinishing()) {
                        timer.cancel();
                        return;
                    }

                    // Runs on the Timer's background thread, not the main thread, so addons called
                    // here must not touch views directly.
                    _count++;
                    for (PF_IntervalAddon addon : intervalAddons) {
                        try {
                            addon.onInterval(activity, _count);
                        } catch (Exception e) {
                            PF_Log.e(addon, e);
                        }
                    }
                }
            },
            5 * 1000, 10 * 1000 // Every 10 seconds
        );

    }
}
