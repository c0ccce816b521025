/*
 * Holds the connection values for the shared-map sync server. Instances come only from fromJson,
 * which leaves the parsing, checks and decryption to PF_LocationSharing and copies its three
 * values.
 */
package com.brivero.firemapper.component.sync_layers;

import com.brivero.firemapper.component.online_tracks.PF_LocationSharing;
import com.google.gson.JsonObject;

import java.net.URL;

/**
 * The shared-map sync server from the organisation config's sync_server block. The block has the
 * same form as location_sharing: "url", the FeatureServer root (https, ending in /, no query or
 * ref), and exactly one of an encrypted "token" or "authorization". It is read by
 * PF_LocationSharing.fromJson, so the checks and the decryption are the same. The layers are
 * numbered from that root: 0 points, 1 lines, 2 photos, 3 areas, 4 map list.
 */
public class PF_SyncConfig {

    /**
     * Set only by the private constructor and final, so a config does not change after fromJson
     * returns.
     */
    public final URL url;
    public final String token;
    public final String authorization;

    private PF_SyncConfig(final URL url, final String token, final String authorization) {
        this.url = url;
        this.token = token;
        this.authorization = authorization;
    }

    /**
     * A block that fails any check or cannot be decrypted gives null, the same as a config without
     * sync_server, so nothing is thrown.
     */
    public static PF_SyncConfig fromJson(final JsonObject json) {
        final PF_LocationSharing server = PF_LocationSharing.fromJson(json);
        if (server == null) {
            return null;
        }
        // Only the url, token and authorization are kept; the PF_LocationSharing object itself is
        // not held.
        return new PF_SyncConfig(server.url(), server.token(), server.authorization());
    }
}
