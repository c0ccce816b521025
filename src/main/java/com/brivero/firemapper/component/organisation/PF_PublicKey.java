/*
 * Wraps an RSA public key decoded from a Base64 X.509 SubjectPublicKeyInfo string and checks
 * SHA512withRSA signatures against it. Instances come only from the static factory, and verify
 * signals a mismatch by throwing rather than by returning false.
 */
package com.brivero.firemapper.component.organisation;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

public class PF_PublicKey {

    private final RSAPublicKey _keyRef;

    /**
     * Any Base64, key-spec or cast failure becomes an IllegalStateException with no cause
     * attached, so a malformed key fails when the factory is first called.
     */
    private PF_PublicKey(String key) {
        try {
            byte[] keyData = Base64.decode(key, Base64.DEFAULT);

            KeyFactory kf = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyData);
            this._keyRef = (RSAPublicKey) kf.generatePublic(keySpec);
        } catch (Exception e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Decodes and parses the embedded key again on every call.
     */
    public static PF_PublicKey endpointsFileKey() {
        // This is the public key used to verify the
        // signature of the file containing the endpoints
        return new PF_PublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxKeVecOZT7JbkoG6xaU7NBKKTHZJEmw6wNNlVnGFAd4vC7SwyQjIRG+W8NpcwrltboDl3ySiAp4vKEOPW/D+03qLXh2aEl6fbgNhFsyxTCFI7EvokIzmpq017O/ZJ49D3RIFwJ2cNdHE3pWS/cmNpaQF7ZjMH0RIxEP/nguSeTwMTLLEC++Pi8vNF7V4ewaXeBlN9w6VEm8+3td3vN4wGYPZCPPV3HeDO8yJB15EuPzKZPhDZ1jnMxk0SPpQlCqKBHSuZ95SrLLoaDacgoYlzxB8Ofm5qnL1zXpJMx98oMyQRgH8gzkv2Zac8/jUDj4K+yZ7p1lJaURjRgp6pkheqQIDAQAB");
    }

    /**
     * Returns normally only when the signature matches the data under this key. A mismatch throws
     * a plain Exception, and malformed signature bytes can surface as a SignatureException from
     * Signature.verify.
     */
    public void verify(byte[] data, byte[] signatureData)
            throws Exception {
        Signature rsaSign = Signature.getInstance("SHA512withRSA");
        rsaSign.initVerify(this._keyRef);
        rsaSign.update(data);

        boolean publicSignatureVerified = rsaSign.verify(signatureData);
        if (!publicSignatureVerified) {
            throw new Exception("Invalid Signature!");
        }
    }
}
