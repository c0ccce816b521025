// Stand-in for the Play licensing library (not served by any registry), written for this project.
package com.google.android.vending.licensing;

/** Receives the result of LicenseChecker.checkAccess. */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
