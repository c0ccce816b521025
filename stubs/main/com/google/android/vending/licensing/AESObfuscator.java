// Stand-in for the Play licensing library (not served by any registry), written for this project.
package com.google.android.vending.licensing;

/** Keeps the salt, application id and device id it is built from; the stand-in stores nothing. */
public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
