/*
 * Static wrapper around one shared Otto Bus. post delivers events on the main thread. Called
 * there, it dispatches at once; from any other thread it queues the dispatch on the main looper.
 * Both paths log how many milliseconds the dispatch took.
 */
package com.brivero.firemapper;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.otto.Bus;

/**
 * <p>The Bus will automatically post the call onto the Main Thread (if it's not already there!)</p>
 */
public final class PF_Bus {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Otto's default Bus enforces main-thread use, which is why post hops threads; register and
     * unregister are not marshalled, so call them on the main thread.
     */
    private static final Bus BUS = new Bus();

    public static Bus getInstance() { return BUS; }

    public static void post(final Object event) {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            long startTimeMS = System.currentTimeMillis();
            BUS.post(event);
            long timeTakenMS = System.currentTimeMillis() - startTimeMS;
            Log.v("PF_Bus [main]", event.getClass().getName() + " time: " + timeTakenMS);
        } else {
            // Off the main thread the event is delivered later, after post has already returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long startTimeMS = System.currentTimeMillis();
                    BUS.post(event);
                    long timeTakenMS = System.currentTimeMillis() - startTimeMS;
                    Log.v("PF_Bus [other]", event.getClass().getName() + " time: " + timeTakenMS);
                }
            });
        }
    }

    public static void register(Object object) {
        BUS.register(object);
    }

    public static void unregister(Object object) {
        BUS.unregister(object);
    }

    /**
     * Class can't be instantiated
     */
    private PF_Bus() {}
}
