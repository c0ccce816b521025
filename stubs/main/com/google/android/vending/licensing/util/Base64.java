// Stand-in for the Play licensing library's Base64 (not served by any registry), written for this
// project: it hands decoding on to Android's Base64.
package com.google.android.vending.licensing.util;

public class Base64 {

    private Base64() {
    }

    /** Decodes standard Base64 (line breaks allowed); bad input throws Base64DecoderException. */
    public static byte[] decode(String source) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
