// Stand-in for the Play licensing library (not served by any registry), written for this project.
package com.google.android.vending.licensing.util;

/** Thrown when a string is not valid Base64. */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
