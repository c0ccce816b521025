/*
 * Parses and validates the online track sharing settings from a JSON object and holds the result.
 * fromJson checks that the server URL is an HTTPS FeatureServer endpoint. It decrypts whichever
 * credential is present and returns a holder with the URL and exactly one of a token or a Basic
 * authorization header. Any failure returns null instead of throwing. The track downloader reads
 * these accessors when it builds its requests.
 */
package com.brivero.firemapper.component.online_tracks;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PF_LocationSharing {
    private URL url;
    private String authorization;
    private String token;

    /**
     * Null input returns null. Every validation failure is thrown as an Exception inside the try
     * and swallowed below, so callers only ever see null and never the reason.
     */
    public static PF_LocationSharing fromJson(JsonElement json) {
        if (json == null) {
            return null;
        }
        try {
            JsonObject object = json.getAsJsonObject();
            if (!object.has("url")) {
                throw new Exception("server url is missing");
            }
            // A malformed URL throws MalformedURLException, which is caught like the explicit
            // checks. The URL must use https, its path must end in a slash and contain
            // /FeatureServer/, and it must have no query or fragment. For example, a path such as
            // /services/x/FeatureServer/0/ passes, while one ending in /0 fails.
            URL url = new URL(object.get("url").getAsString());
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                throw new Exception("server url must start with https://!");
            }
            if (!url.getPath().endsWith("/")) {
                throw new Exception("server url must end with /!");
            }
            if (!url.getPath().contains("/FeatureServer/")) {
                throw new Exception("server url must be a FeatureServer");
            }
            if (url.getQuery() != null) {
                throw new Exception("server url must not contain a query string");
            }
            if (url.getRef() != null) {
                throw new Exception("server url must not contain a ref string");
            }
            String token = null;
            if (object.has("token")) {
                String encrypted = object.get("token").getAsString();
                // Values shorter than ten characters are rejected before any decoding is
                // attempted.
                if (encrypted == null || encrypted.length() < 10) {
                    throw new Exception("token is too small!");
                }

                // The key is derived from the full URL text plus a fixed suffix, so a ciphertext
                // decrypts only for the URL it was made for. SHA-256 yields 32 bytes, which
                // selects AES-256. A wrong key or corrupted input normally makes doFinal fail on
                // padding, which ends in null.
                byte[] encryptedBytes = Base64.decode(encrypted, Base64.NO_PADDING);
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest((url + "TOKEN_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
                SecretKeySpec key = new SecretKeySpec(digest, "AES");
                IvParameterSpec iv = new IvParameterSpec("IV_PLACEHOLDER_1".getBytes());
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
                byte[] decrypted = cipher.doFinal(encryptedBytes);
                token = new String(decrypted, StandardCharsets.UTF_8);
            }
            String authorization = null;
            if (object.has("authorization")) {
                String encrypted = object.get("authorization").getAsString();
                if (encrypted == null || encrypted.length() < 10) {
                    throw new Exception("authorization is too small!");
                }

                // Uses the same scheme as the token but with its own suffix and IV, so each
                // credential needs its own separately prepared ciphertext.
                byte[] encryptedBytes = Base64.decode(encrypted, Base64.NO_PADDING);
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest((url + "AUTH_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
                SecretKeySpec key = new SecretKeySpec(digest, "AES");
                IvParameterSpec iv = new IvParameterSpec("IV_PLACEHOLDER_2".getBytes());
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
                byte[] decrypted = cipher.doFinal(encryptedBytes);
                // The "Basic " prefix lets the value be used directly as an HTTP Authorization
                // header.
                authorization = "Basic " + new String(decrypted, StandardCharsets.UTF_8);
            }

            // Exactly one credential is required. Having both, or having neither, fails the whole
            // configuration.
            if (authorization != null) {
                if (token != null) {
                    throw new Exception("Multiple Authentication Methods Detected");
                }
            } else {
                if (token == null) {
                    throw new Exception("No Authentication Method Provided");
                }
            }

            // Fields are assigned only here, after every check has passed. A returned instance
            // therefore always has a valid URL and exactly one non-null credential.
            PF_LocationSharing sharing = new PF_LocationSharing();
            sharing.url = url;
            sharing.token = token;
            sharing.authorization = authorization;

            return sharing;
        } catch (Exception ignored) {
            // Invalid configuration yields no sharing settings
        }
        return null;
    }

    public URL url() {
        return url;
    }

    /**
     * Null when token authentication is used; otherwise the value already includes the "Basic "
     * prefix.
     */
    public String authorization() {
        return authorization;
    }

    /**
     * Null when Basic authorization is used.
     */
    public String token() {
        return token;
    }
}
