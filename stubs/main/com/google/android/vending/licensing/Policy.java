// Stand-in for the Play licensing library (not served by any registry), written for this project.
package com.google.android.vending.licensing;

/** A licensing policy: the stand-in keeps no licence state, so it has no members. */
public interface Policy {
}
