/*
 * Error logging helpers that write only when BuildConfig.DEBUG is true, tagging each entry with
 * the class name of the object passed in. The variants that take a Throwable post to the main
 * looper, so the stack trace is logged later rather than during the call.
 */
package com.brivero.firemapper;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PF_Log {

    public static void e(Object object, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(object.getClass().getName(), msg);
        }
    }

    public static void e(Object object, String msg, Throwable throwable) {
        if (BuildConfig.DEBUG) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String stackTrace = Log.getStackTraceString(throwable);
                    Log.e(object.getClass().getName(), msg + ' ' + stackTrace);
                }
            });
        }
    }

    public static void e(Object object, Throwable throwable) {
        // A null throwable is ignored rather than logged.
        if (BuildConfig.DEBUG && throwable != null) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String stackTrace = Log.getStackTraceString(throwable);
                    Log.e(object.getClass().getName(), stackTrace);
                }
            });
        }
    }
}
