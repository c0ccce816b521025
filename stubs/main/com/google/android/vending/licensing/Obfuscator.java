// Stand-in for the Play licensing library (not served by any registry), written for this project.
package com.google.android.vending.licensing;

/** Obscures the policy's stored values; the stand-in stores none. */
public interface Obfuscator {
}
