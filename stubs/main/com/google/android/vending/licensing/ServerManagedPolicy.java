// Stand-in for the Play licensing library (not served by any registry), written for this project.
package com.google.android.vending.licensing;

import android.content.Context;

/** The policy the app builds; the stand-in's checker ignores it and always refuses. */
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
