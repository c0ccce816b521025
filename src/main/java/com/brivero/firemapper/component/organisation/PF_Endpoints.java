/*
 * Loads the list of login server endpoints from a bundled raw resource in the constructor. The
 * constructor checks a fixed four-byte header, reads a little-endian length, the encrypted body
 * and a 256-byte signature, and verifies the signature over the still-encrypted body. It then
 * AES-CBC decrypts the body into a JSON array whose objects' "e" and "f" members become
 * PF_Endpoint instances. Any failure is logged and rethrown as IllegalStateException, so an
 * instance exists only with a fully parsed list. getEndPoint then picks the first endpoint whose
 * pattern accepts a given access code.
 */
package com.brivero.firemapper.component.organisation;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PF_Endpoints {
    /**
     * Kept in file order; that order decides which endpoint wins when several patterns match.
     */
    private final List<PF_Endpoint> _endPoints;

    public PF_Endpoints(final Context context){
        try {
            /*
            Servers config file layout

            header    [ 4 byte ]
            size      [ 4 byte ] - little endian size of the encrypted data
            data      [ n byte ] - AES encrypted JSON array of endpoints
            signature [ 256 byte ] - signature over the encrypted data
            */
            final InputStream inputStream = context.getResources().openRawResource(R.raw.servers);
            byte[] buffer = new byte[4];
            if (inputStream.read(buffer) != 4) {
                throw new Exception("Missing Header in Server Config File!");
            }
            if (buffer[0] != (byte) 0xE3 || buffer[1] != (byte) 0x39 || buffer[2] != (byte) 0xA1 || buffer[3] != (byte) 0xE5) {
                throw new Exception("Missing Header in Server Config File!");
            }

            /// Next 4 Bytes are the size of the encrypted data
            buffer = new byte[4];
            if (inputStream.read(buffer) != 4) {
                throw new Exception("Missing Size in Servers Config File!");
            }
            // Assembles the length little-endian: bytes 10 27 00 00 (hex) give 0x2710, which is
            // 10000.
            final int size = ((int) buffer[3] & 0xFF) << 24 | ((int) buffer[2] & 0xFF) << 16 | ((int) buffer[1] & 0xFF) << 8 | ((int) buffer[0] & 0xFF);
            // A length outside 100 to 10,000,000 rejects the file before the data buffer is
            // allocated.
            if (size < 100 || size > 10000000) {
                throw new Exception("Invalid Size in Servers Config File!");
            }
            byte[] encryptedData = new byte[size];
            if (inputStream.read(encryptedData) != size) {
                throw new Exception("Corrupted Servers Config File!");
            }
            final byte[] hmacSig = new byte[256];
            if (inputStream.read(hmacSig) != 256) {
                throw new Exception("Unable to Read Signature in Server Config File!");
            }

            // The signature covers the encrypted bytes, so it is checked before any decryption is
            // attempted.
            PF_PublicKey.endpointsFileKey().verify(encryptedData, hmacSig);
            inputStream.close();

            final byte[] key = "REPLACE_WITH_32_BYTE_AES_KEY____".getBytes();
            final SecretKeySpec skey = new SecretKeySpec(key, "AES");
            final IvParameterSpec ivSpec = new IvParameterSpec("F2j5BFaLONiMY5Eb".getBytes());
            byte[] serversJsonBytes;
            // If decryption with PKCS7 padding throws, it is retried with the same key and IV and
            // no padding; an exception from the retry reaches the outer handler.
            try {
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);
                serversJsonBytes = cipher.doFinal(encryptedData);
            } catch (Exception x) {
                final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);
                serversJsonBytes = cipher.doFinal(encryptedData);
            }

            final String json = new String(serversJsonBytes);


            final JsonElement serverArrayJson = new JsonParser().parse(json);
            final JsonArray serversJson = serverArrayJson.getAsJsonArray();

            _endPoints = new ArrayList<>();

            for(JsonElement jsonElement : serversJson){
                final JsonObject pointJson = jsonElement.getAsJsonObject();

                // Each "e" value is placed between the https scheme and the fixed /config/config
                // path, and "f" is compiled as the access code pattern.
                final URL endpoint = new URL("https://" + pointJson.get("e").getAsString() + "/config/config");
                final Pattern format = Pattern.compile(pointJson.get("f").getAsString());
                _endPoints.add(new PF_Endpoint(endpoint, format));
            }
        }catch (Exception e){
            PF_Log.e(this,e);
            throw new IllegalStateException("Unable to Load Login Server Config");
        }
    }

    /**
     * Returns the first endpoint in file order whose pattern finds a match in the access code, or
     * null when none does.
     */
    public PF_Endpoint getEndPoint(final String accessCode){
        for (PF_Endpoint endpoint : _endPoints){
            if(endpoint.checkAccessCode(accessCode)){
                return endpoint;
            }
        }
        return null;
    }
}
