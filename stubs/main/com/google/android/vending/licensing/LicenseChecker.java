// Stand-in for the Play licensing library's checker, written for this project. There is no licence
// server here, so like a licence server that refuses, every check ends in dontAllow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /** The reason handed to dontAllow: the application is not licensed. */
    public static final int NOT_LICENSED = 1;

    /**
     * Ignores its arguments; the library throws IllegalArgumentException for a public key it
     * cannot decode.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /** Answers asynchronously on the main thread, as a server answer would arrive. */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
